/*
 * Holds the current account in a volatile memory field backed by a JSON file in the app's files
 * directory. cached serves memory, or reads the file on first use. refresh asks the server and, on
 * success, rewrites the file and memory. forget clears both.
 */
package systems.belvivio.app.home

import android.content.Context
import systems.belvivio.app.AppSettings
import systems.belvivio.app.HubJson
import systems.belvivio.app.ServerApi
import java.io.File

/**
 * Le compte est gardé en mémoire et dans un fichier, et relu du serveur par `refresh`.
 */
object AccountStore {

    private const val FILE = "account-cache.json"
    @Volatile private var memory: State? = null

    fun cached(context: Context): State {
        memory?.let { return it }
        // A missing file, a read failure or a parse failure each yield a State with no account,
        // and that empty State is memoized as well.
        val account = File(context.filesDir, FILE).takeIf { it.isFile }
            ?.let { runCatching { it.readText() } }?.getOrNull()?.let {
                runCatching { HubJson.parseAccount(it) }.getOrNull()
            }
        return State(account).also { memory = it }
    }

    fun refresh(context: Context): State {
        val settings = AppSettings(context)
        // Without a configured server, the cached file is deleted and an empty State is returned.
        if (!settings.isConfigured) return State(null).also {
            memory = it
            forget(context)
        }
        val result = ServerApi(settings.baseUrl, settings.deviceToken).fetchAccount()
        val state = if (result.account != null) {
            // Write failures are ignored; memory still receives the new account.
            runCatching { File(context.filesDir, FILE).writeText(result.raw.orEmpty()) }
            State(result.account).also {
                memory = it
                runCatching { Spaces.remember(context, result.account) }
            }
        } else {
            // On failure the last known account is kept, and the server's error and missing flag
            // are added to it.
            State(cached(context).account, result.error, result.missing)
        }
        memory = state
        return state
    }

    fun forget(context: Context) {
        memory = null
        runCatching { File(context.filesDir, FILE).delete() }
    }

    fun activeName(context: Context): String? = cached(context).account?.active?.name

    data class State(
        val account: ServerApi.Account?,
        val error: String? = null,
        val missing: Boolean = false,
    )
}
