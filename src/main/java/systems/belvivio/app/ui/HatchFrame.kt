/*
 * Holds the hatch parameters with defaults. `squeeze` defaults to 1, `stroke` to 1.5 and
 * `lined` to true; the rest default to zero. Being a data class, it supports `copy` and value
 * equality.
 */
package systems.belvivio.app.ui

data class HatchFrame(
    val theta: Double = 0.0,
    val shift: Float = 0f,
    val squeeze: Float = 1f,
    val curl: Float = 0f,
    val curlPhase: Double = 0.0,
    val wave: Float = 0f,
    val phase: Double = 0.0,
    val stroke: Float = 1.5f,
    val band: Float = 0f,
    val fill: Float = 0f,
    val lined: Boolean = true,
    val sweep: Float = 0f,
    val sweepPhase: Double = 0.0,
    // The motion values HatchState hands on beside the drawing ones.
    val offset: Float = 0f,
    val push: Float = 0f,
    val spin: Float = 0f,
    val reveal: Double = 0.0,
    val spinSpeed: Float = 0f,
    val hold: Float = 0f,
    val settled: Float = 0f,
    val upload: Float = 0f,
    val audit: Double = 0.0,
)
