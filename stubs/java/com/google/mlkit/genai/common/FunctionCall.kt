// Stand-in (stubs/): a function call the model asks for, not in the tree; written from its callers.
package com.google.mlkit.genai.common

data class FunctionCall(val name: String, val arguments: Map<String, FunctionArgValue>, val id: String?)
