// Stand-in (stubs/): the options of a generation client, not in the tree; written from its callers
// (the model's release stage, 0 stable or 1 preview, and preference, 1 or 2).
package com.google.mlkit.genai.prompt

class GenerationConfig(val modelConfig: ModelConfig = ModelConfig()) {
    class ModelConfig(val releaseStage: Int = 0, val preference: Int = 1)
}
