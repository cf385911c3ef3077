// Stand-in (stubs/): a piece of a prompt or answer, not in the tree; written from its callers, which
// go through every kind (text, image, function call, function response, system instruction).
package com.google.mlkit.genai.prompt;

public abstract sealed class Part permits TextPart, ImagePart, FunctionCallPart, FunctionResponsePart, SystemInstruction {
    Part() {
    }
}
