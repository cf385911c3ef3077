// Stand-in (stubs/): a function call the model made, as a piece of the conversation (see Part).
package com.google.mlkit.genai.prompt;

import com.google.mlkit.genai.common.FunctionCall;

public final class FunctionCallPart extends Part {
    private final FunctionCall functionCall;

    public FunctionCallPart(FunctionCall functionCall) {
        this.functionCall = functionCall;
    }

    public FunctionCall getFunctionCall() {
        return functionCall;
    }
}
