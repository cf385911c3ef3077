package systems.belvivio.app

import android.view.View
import android.view.ViewGroup

/**
 * The "recommended update" banner above the list, while the Conclave recommends a newer build than this one
 * ([ClientVersion.bannerShown]): a tap opens the update prompt, Later dismisses it until tomorrow.
 */
internal fun MainActivity.updateBanner(): View? {
    if (!ClientVersion.bannerShown(this)) return null
    return ui.card(onClick = { checkForUpdate(true) }) { card ->
        addView(ui.body(L.t(R.string.client_version_mettez_jour), dim = false))
        addView(ui.text(getString(R.string.update_later)) {
            ClientVersion.dismissBanner()
            ((card.parent as? View)?.parent as? ViewGroup)?.removeView(card.parent as View)
        })
    }
}
