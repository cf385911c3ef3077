/*
 * Opens one piece of vault content: the vault gate first (biometrics or the Conclave code), then
 * [load] off the main thread, then [show] with what it gave, or [fail] with its error.
 */
package systems.belvivio.app.vault

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.ui.KeyWords

object SealedOpen {
    fun <T : Any> open(
        activity: FragmentActivity,
        title: String,
        load: () -> Pair<T?, String?>,
        fail: (String) -> Unit,
        show: (T) -> Unit,
    ) {
        VaultGate(activity).require(title, refused = fail) {
            activity.lifecycleScope.launch {
                val (value, error) = withContext(Dispatchers.IO) { runCatching(load).getOrElse { null to it.message } }
                if (activity.isFinishing) return@launch
                if (value != null) show(value) else fail(error ?: KeyWords.TRY_LATER)
            }
        }
    }
}
