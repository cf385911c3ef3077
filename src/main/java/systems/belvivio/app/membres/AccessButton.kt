/*
 * Turns an optional sharing record into a Look, and Control draws a horizontal row from that Look.
 * look() only builds data: up to MAX_FACES faces, an overflow count and a spoken description.
 * Control.render() keeps the Look it was given and rebuilds the row from nothing each time, so
 * callers pass a new Look whenever the sharing changes. Control draws look(null) as soon as it is
 * built, so it shows the single invitation icon before any caller renders.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

/**
 * The access button of a collection. It shows the avatars of who has access, overlapped like a
 * facepile, with the overflow as a "+N". With nothing shared it is a single icon that invites
 * sharing. An access you cannot share further (`Sharing.canShare == false`) is shown as received.
 */
object AccessButton {

    /** How many avatars the facepile draws before the "+N". */
    const val MAX_FACES = 3

    /**
     * What is drawn, as data. [faces] are in display order; [more] is the overflow the "+N" stands
     * for; [said] is the screen-reader description of the button.
     */
    data class Look(
        val faces: List<Face>,
        val more: Int,
        val said: String,
        val received: Boolean = false,
    ) {
        /**
         * This is also true when the only face is the whole-Conclave one and no members are
         * listed.
         */
        val shared: Boolean get() = faces.isNotEmpty()
    }

    /** One avatar in the pile. An [everyone] face stands for the whole Conclave, not a person. */
    data class Face(
        val initials: String,
        val color: String?,
        val everyone: Boolean = false,
    )

    /**
     * With no record the result has no faces, no overflow and received false, which render draws
     * as the invitation icon. For example, conclave plus four members gives five faces: three are
     * shown and more is 2.
     */
    fun look(s: MembresApi.Sharing?): Look {
        if (s == null) {
            return Look(emptyList(), 0, L.t(R.string.access_button_gerer))
        }
        // Sharing with the whole Conclave comes first, as its own face.
        val all = buildList {
            if (s.conclave) add(Face("", null, everyone = true))
            s.members.forEach { add(Face(it.avatar.initials, it.avatar.color)) }
        }
        val shown = all.take(MAX_FACES)
        val who = buildList {
            if (s.conclave) add(L.t(R.string.share_sheet_tout_conclave_2))
            s.members.forEach { add(it.name) }
        }
        /**
         * The whole-Conclave label counts as a name here, so a Conclave-only share still gets the
         * "avec" description. The "recu" text is used only when nobody is listed and the access
         * cannot be shared.
         */
        val said = when {
            who.isEmpty() && s.canShare -> L.t(R.string.access_button_gerer)
            who.isEmpty() -> L.t(R.string.access_button_recu)
            else -> L.t(R.string.access_button_avec, who.joinToString(", "))
        }
        /**
         * The overflow is never negative because take() never returns more than the list holds.
         * The received flag follows canShare alone, whether or not anyone is listed.
         */
        return Look(shown, all.size - shown.size, said, received = !s.canShare)
    }

    /** The button view; [render] repaints it from a [Look]. */
    class Control(context: Context, private val ui: Ui, onClick: () -> Unit) : FrameLayout(context) {

        private val row = LinearLayout(context).also { it.orientation = LinearLayout.HORIZONTAL; it.gravity = Gravity.CENTER_VERTICAL }
        /**
         * Only render changes this, so it always holds what is currently drawn.
         */
        var look: Look = AccessButton.look(null); private set

        init {
            minimumWidth = ui.dp(48)
            setPadding(ui.dp(8), 0, ui.dp(8), 0)
            addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            ui.tappable(this) { onClick() }
            // Draws the look(null) state so the button is never empty before its first render.
            render(look)
        }

        fun render(l: Look) {
            look = l
            contentDescription = l.said
            // Every render starts from an empty row. Without this, faces from earlier renders
            // would pile up.
            row.removeAllViews()
            // Nothing shared, or shared only with the whole Conclave: a single icon, not a pile.
            val door = !l.shared || (l.more == 0 && l.faces.all { it.everyone })
            if (door) {
                row.addView(ImageView(context).apply {
                    tag = SINGLE_ICON
                    // Only the unshared, shareable state gets the invitation; the rest get the shared glyph.
                    setImageResource(if (!l.received && !l.shared) R.drawable.ic_share_people_add else R.drawable.ic_nav_shared)
                    // A received access is tinted in the shared colour whether it shows the
                    // invitation or the shared glyph.
                    setColorFilter(ui.color(if (l.received) R.color.shared else R.color.text_primary))
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)))
                return
            }
            // Each face after the first gets a negative 8dp start margin, so it overlaps the
            // previous 28dp disc.
            l.faces.forEachIndexed { i, f ->
                row.addView(disc(f), LinearLayout.LayoutParams(ui.dp(FACE_DP), ui.dp(FACE_DP)).also { lp ->
                    if (i > 0) lp.marginStart = -ui.dp(8)
                })
            }
            if (l.more > 0) {
                row.addView(ui.body("+${l.more}", center = true, sp = 12f).apply {
                    setPadding(ui.dp(4), 0, 0, 0)
                    // The count is hidden from screen readers because the button's description
                    // already names everyone.
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                })
            }
        }

        /**
         * Builds one disc for the pile. The ring is set as a foreground so its stroke is drawn
         * over the edge of the disc.
         */
        private fun disc(f: Face): View {
            // A ring in the background colour keeps the overlapped faces legible.
            val ring = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(ui.dp(2), ui.color(R.color.app_background))
            }
            return if (f.everyone) {
                // The whole-Conclave face is a disc with the shared glyph.
                FrameLayout(context).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(ui.color(R.color.surface)) }
                    foreground = ring
                    addView(ImageView(context).apply {
                        setImageResource(R.drawable.ic_nav_shared); setColorFilter(ui.color(R.color.text_primary))
                    }, LayoutParams(ui.dp(20), ui.dp(20), Gravity.CENTER))
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            } else {
                ui.avatar(f.initials, f.color, size = FACE_DP).apply { foreground = ring; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
            }
        }
    }

    /** The tag on the single icon that [Control.render] draws when no facepile is shown. */
    const val SINGLE_ICON = "access:single"

    private const val FACE_DP = 28
}
