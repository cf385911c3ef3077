package systems.belvivio.app.ui

/** Position, retournement, inclinaison et échelle d'une pièce. */
data class Piece(
    val x: Float,
    val y: Float = 0f,
    val flip: Float = 1f,
    val tilt: Float = 0f,
    val scale: Float = 1f,
) {
    /** The form SealMotion writes: [deg] is the flip, [tiltDeg] the tilt. */
    constructor(x: Float, y: Float = 0f, deg: Float, tiltDeg: Float = 0f) : this(x, y, deg, tiltDeg, 1f)
}
