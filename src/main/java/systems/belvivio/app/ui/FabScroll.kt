/*
 * Layout arithmetic for a floating button: extra bottom room, and a threshold test.
 */
package systems.belvivio.app.ui

/**
 * Place du bouton flottant par rapport au défilement.
 */
object FabScroll {
    /**
     * Espace à ajouter sous le contenu quand il déborde dans la bande du
     * bouton, pour pouvoir défiler au-delà ; 0 sinon.
     */
    fun room(content: Int, viewport: Int, fab: Int, top: Int): Int =
        if (viewport > 0 && content > viewport - fab)
            /**
             * For example, viewport 1000, fab 150, top 200 and content 900: since 900 > 850, room
             * = 1000 + 200 + 1 − 900 = 301.
             */
            maxOf(0, viewport + top + 1 - content)
        else 0

    /** Vrai quand la position dépasse le seuil donné. */
    fun away(y: Int, top: Int): Boolean = y > top
}
