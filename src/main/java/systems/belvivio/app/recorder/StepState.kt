/*
 * Converts a pipeline step's raw status strings into StepState. of(mode, versions) reads the
 * status for the mode, going through Correct.state for "corrected", then maps it with of(status).
 * For "fast" only, any state other than DONE becomes SKIPPED once a deep, retouched, context or
 * corrected version is done.
 */
package systems.belvivio.app.recorder

/**
 * Etat d'une etape du pipeline, deduit de son status.
 */
enum class StepState {
    DONE,
    QUEUED,
    RUNNING,
    FAILED,
    NONE,

    /** Etape rapide sautee : une version plus poussee est deja faite. */
    SKIPPED;

    companion object {
        /** Etat d'une etape, face aux versions disponibles. */
        fun of(mode: String, versions: Map<String, String>): StepState {
            val status = if (mode == "corrected") {
                Correct.state(versions)
            } else versions[mode] ?: "none"
            val state = of(status)
            // For example, fast "failed" with deep "done" gives SKIPPED, and fast "done" always
            // stays DONE.
            if (mode != "fast" || state == DONE) return state
            val deeper = versions["deep"] == "done" || versions["retouched"] == "done" ||
                versions["context"] == "done" || versions["corrected"] == "done"
            return if (deeper) SKIPPED else state
        }

        /**
         * "processing" counts as RUNNING, and any unknown string, including "none", gives NONE.
         */
        fun of(status: String): StepState = when (status) {
            "done" -> DONE
            "running", "processing" -> RUNNING
            "claimed", "pending", "queued" -> QUEUED
            "failed" -> FAILED
            else -> NONE
        }

        /** "1er", "2e", "3e", ... pour une position en file. */
        fun rank(n: Int): String = if (n == 1) "1er" else "${n}e"
    }
}
