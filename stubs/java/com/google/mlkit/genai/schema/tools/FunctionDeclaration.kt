// Stand-in (stubs/): a function the model may call, not in the tree; written from its callers.
package com.google.mlkit.genai.schema.tools

class FunctionDeclaration(
    val name: String,
    val description: String,
    val parameters: FunctionSchema?,
    response: FunctionSchema? = null,
) {
    val responseSchema: FunctionSchema? = response
}
