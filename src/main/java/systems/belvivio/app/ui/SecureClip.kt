/*
 * Puts text on the system clipboard flagged as sensitive and schedules its removal on the main
 * looper after CLEAR_AFTER_S seconds. It also routes Copy from selectable TextViews through that
 * same path. copy records the clip's timestamp in mine and posts a delayed clear carrying that
 * stamp. clear and clearOurs only wipe the clipboard when its current clip still has LABEL and
 * that exact stamp, so a later copy, ours or another app's, survives. The delayed task holds the
 * application context rather than the caller's context.
 */
package systems.belvivio.app.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Presse-papier où _rien_ ne s'attarde.
 *
 * Pour chaque copie :
 *
 *  - le clip est marqué sensible (`ClipDescription.EXTRA_IS_SENSITIVE`) ;
 *  - il est effacé après [CLEAR_AFTER_S] secondes, mais seulement SI le clip est TOUJOURS le nôtre
 *    (même horodatage, même libellé) : une copie faite entre-temps n'est pas touchée ;
 *  - [copy] ne fait rien pour un texte vide.
 */
object SecureClip {
    /** Délai, en secondes, avant l'effacement automatique. */
    const val CLEAR_AFTER_S = 90

    /** Libellé donné au clip — assez précis pour n'effacer que ce qu'on a soi-même posé. */
    private val LABEL get() = L.t(R.string.secure_clip_conclave_coffre_fort)

    /** Horodatage du dernier clip qu'on a posé nous-mêmes. */
    @Volatile
    private var mine: Long? = null

    /**
     * Lazily created handler bound to the main looper, so every delayed clear runs there whichever
     * thread called copy.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Message affiché après la copie. */
    fun said(what: String): String =
        L.t(R.string.secure_clip_sur_ce_telephone_seulement_presse, what, CLEAR_AFTER_S)

    /** Efface le clip s'il porte encore notre libellé et l'horodatage [stamp]. */
    private fun clear(context: Context, stamp: Long) {
        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The description read is wrapped in runCatching, so an exception or an empty clipboard
        // leaves things as they are.
        val desc = runCatching { cb.primaryClipDescription }.getOrNull() ?: return
        // Both checks must pass: a later copy of ours carries a new stamp, and another app's clip
        // carries another label, and either one stops the wipe.
        if (desc.label?.toString() != LABEL || desc.timestamp != stamp) return
        // From API 28 the clip is removed outright.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cb.clearPrimaryClip()
        // Au-dessous : pas d'effacement total — on écrase.
        else cb.setPrimaryClip(ClipData.newPlainText("", ""))
        // mine is reset only while it still names this stamp, so a newer copy's stamp stays
        // available to clearOurs.
        if (mine == stamp) mine = null
    }

    /**
     * Copie [text] dans le presse-papier. No-op si vide. [what] dit ce qui est copié, pour le
     * message de confirmation.
     */
    fun copy(context: Context, text: String, what: String = L.t(R.string.main_activity_copie)) {
        // Returns before any clipboard write, scheduling or confirmation message.
        if (text.isEmpty()) return
        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(LABEL, text)
        // Marque le clip comme sensible, sur la description du clip.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        cb.setPrimaryClip(clip)
        // The stamp is read back after setPrimaryClip so it equals what clear compares later; if
        // no description comes back, the wall clock is used instead.
        val stamp = cb.primaryClipDescription?.timestamp ?: System.currentTimeMillis()
        mine = stamp
        val app = context.applicationContext
        // 90 seconds become 90 000 ms. Each copy posts its own task; earlier tasks stay queued but
        // find a different stamp and do nothing.
        main.postDelayed({ clear(app, stamp) }, CLEAR_AFTER_S * 1000L)
        Notice.done(context, said(what))
    }

    /** Efface le dernier clip qu'on a posé nous-mêmes, s'il est encore dans le presse-papier. */
    fun clearOurs(context: Context) {
        // With no recorded copy this returns at once.
        val stamp = mine ?: return
        clear(context.applicationContext, stamp)
    }

    /**
     * Sécurise la sélection/la copie dans tout l'arbre de vues [root] : les TextView SÉLECTIONNABLES
     * reçoivent un menu de sélection sans partage ni assistance, dont « Copier » passe par
     * [copy] (jamais la copie OS nue).
     */
    fun guard(root: View) {
        // Children are visited first, recursively, so one call on a layout's root covers every
        // descendant.
        if (root is ViewGroup) for (i in 0 until root.childCount) guard(root.getChildAt(i))
        val tv = root as? TextView ?: return
        // Non-selectable TextViews keep their default selection menu.
        if (!tv.isTextSelectable) return
        tv.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // Retire le partage et l'assistance.
                listOf(android.R.id.shareText, android.R.id.textAssist).forEach(menu::removeItem)
                return true
            }
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // Other items return false and are left to the system's own handling.
                if (item.itemId != android.R.id.copy) return false
                // With no selection both ends are -1; clamping gives s = 0 and e = 0, so an empty
                // string reaches copy and nothing happens.
                val s = minOf(tv.selectionStart, tv.selectionEnd).coerceAtLeast(0)
                val e = maxOf(tv.selectionStart, tv.selectionEnd).coerceAtLeast(s)
                copy(tv.context, tv.text.subSequence(s, e).toString())
                // Returning true stops the system from running its own copy after ours.
                mode.finish(); return true
            }
            override fun onDestroyActionMode(mode: ActionMode) {}
        }
    }
}
