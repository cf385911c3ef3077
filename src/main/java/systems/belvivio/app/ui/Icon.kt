/*
 * Shared icon sizes as plain Ints, with no unit attached.
 */
package systems.belvivio.app.ui

/**
 * The icon sizes.
 */
object Icon {
    const val INLINE = 16

    const val META = 14

    const val ROW = 20

    const val ACTION = 24
}
