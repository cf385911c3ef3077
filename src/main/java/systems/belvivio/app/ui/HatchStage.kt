/*
 * Lists the glyph's stages in order and derives flags from them. `flat` compares ordinals, so
 * reordering the constants changes which stages are flat.
 */
package systems.belvivio.app.ui

/**
 * The hatch glyph's stages.
 */
enum class HatchStage {
    WAITING,

    FETCHING,

    RETRIEVED,

    ENCRYPTING,

    UPLOADING,

    RECEIVED,

    QUEUED,

    TRANSCRIBING,

    /** A provisional transcript. */
    PROVISIONAL,

    DEEP,

    READY,
    ;

    /** True for RECEIVED and every stage after it. */
    val flat: Boolean
        get() = ordinal >= RECEIVED.ordinal

    /** The ring-flow speed: FETCHING runs backwards at [speed], every other stage is still. */
    fun velocity(speed: Float): Float = when (this) {
        // Example: velocity(2f) gives -2f for FETCHING and 0f for any other stage.
        FETCHING -> -speed
        else -> 0f
    }

    /** True for TRANSCRIBING and DEEP. */
    val waving: Boolean
        get() = this == TRANSCRIBING || this == DEEP

    /** True for PROVISIONAL and READY. */
    val receives: Boolean
        get() = this == PROVISIONAL || this == READY
}
