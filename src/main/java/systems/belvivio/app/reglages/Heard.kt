package systems.belvivio.app.reglages

/** Ce qui a été entendu, et ce qu'il voulait dire. */
data class Heard(val from: String, val means: String)
