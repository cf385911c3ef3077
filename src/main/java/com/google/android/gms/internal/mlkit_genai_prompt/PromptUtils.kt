/*
 * Maps a generation config and feature type to an integer model id through a fixed lookup on
 * release stage, preference and feature type. It also exposes the shared application context held
 * lazily by GenerativeModelImpl.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import com.google.mlkit.genai.prompt.GenerationConfig

/**
 * Object containing utility functions for PromptAPI.
 */
object PromptUtils {
    /**
     * Reading the lazy value initializes it on the first call. Later calls return that same
     * context.
     */
    fun getAppContext(): Context = GenerativeModelImpl.appContextLazy.value

    // Picks the model id from release stage (0 or 1) and preference (1 or 2); -1 when nothing matches.
    fun resolveModelId(
        options: GenerationConfig,
        featureType: FeatureType,
    ): Int {
        val modelConfig = options.modelConfig
        // For example, releaseStage 1 with preference 2 and PAID returns 652. Any stage or
        // preference outside these pairs yields -1 rather than throwing.
        return when (modelConfig.releaseStage) {
            0 ->
                when (modelConfig.preference) {
                    2 ->
                        when (featureType) {
                            FeatureType.FREE -> 636
                            FeatureType.PAID -> 648
                        }
                    1 ->
                        when (featureType) {
                            FeatureType.FREE -> 645
                            FeatureType.PAID -> 651
                        }
                    else -> -1
                }
            1 ->
                when (modelConfig.preference) {
                    2 ->
                        when (featureType) {
                            FeatureType.FREE -> 647
                            FeatureType.PAID -> 652
                        }
                    1 ->
                        when (featureType) {
                            FeatureType.FREE -> 646
                            FeatureType.PAID -> 653
                        }
                    else -> -1
                }
            else -> -1
        }
    }
}
