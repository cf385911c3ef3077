package systems.belvivio.app.membres

import android.widget.CheckBox
import android.widget.LinearLayout

import com.google.android.material.chip.ChipGroup

import kotlin.jvm.internal.Ref

import systems.belvivio.app.audio.AccessKeys

/**
 * Renvoie vers [AssistantsActivity.setScopeEditor] avec l'état capturé de l'éditeur de portée.
 */
internal fun scopeEditorListener(
    portee: Ref.ObjectRef<AccessKeys.Portee?>,
    syncing: Ref.BooleanRef,
    full: CheckBox,
    privee: ChipGroup,
    reste: ChipGroup,
    priveeConsigne: LinearLayout,
    resteConsigne: LinearLayout,
    partages: CheckBox,
    activity: AssistantsActivity,
    byTheme: LinearLayout,
    onChange: (AccessKeys.Portee) -> Unit,
    update: Ref.ObjectRef<((AccessKeys.Portee) -> Unit)?>,
): (AccessKeys.Portee) -> Unit = { p: AccessKeys.Portee ->
    AssistantsActivity.setScopeEditor(portee, syncing, full, privee, reste, priveeConsigne, resteConsigne, partages, activity, byTheme, onChange, update, p)
}
