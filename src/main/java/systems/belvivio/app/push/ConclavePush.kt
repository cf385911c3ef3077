/*
 * Registers this device's Firebase token with the configured server and withdraws it when
 * PushRules says it should not be kept. init must run first. It initialises Firebase only when a
 * config exists and the package matches, then sets ready. Every other entry point returns early
 * while ready is false, except the local clearing in forget. sync, onNewToken and heartbeat all
 * lead to send. send posts the token and records the host-qualified token and the send time in
 * SharedPreferences, under keys scoped through ScopedKeys. sent and sentAt read that record back,
 * falling back to unscoped legacy keys, and feed the resend and active decisions in PushRules.
 */
package systems.belvivio.app.push

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ConclaveTarget
import systems.belvivio.app.DirectMode
import systems.belvivio.app.ScopedKeys
import systems.belvivio.app.ServerApi
import systems.belvivio.app.home.AccountStore

// La LIAISON entre Firebase et le gardien : envoie le jeton au serveur, et le
// retire quand il ne doit plus être gardé. Les règles sont dans PushRules ; cet
// objet ne fait qu'appeler Firebase et le réseau.
object ConclavePush {

    const val FIREBASE_PACKAGE = "systems.belvivio.app"
    const val PATH = "/api/conclave/push"

    // Identifiants Firebase de l'application.
    val config: PushRules.FirebaseConfig? = PushRules.config(
        "YOUR_FIREBASE_APP_ID",
        "YOUR_FIREBASE_PROJECT_ID",
        "YOUR_FIREBASE_API_KEY",
        "YOUR_GCM_SENDER_ID",
    )

    // Vrai une fois Firebase initialisé pour le bon paquet.
    @Volatile internal var ready = false
    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later launches still
     * run. The IO dispatcher suits the blocking Tasks.await and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        val cfg = config ?: return
        if (!PushRules.firebasePackage(context.packageName, FIREBASE_PACKAGE)) return
        ready = runCatching {
            // Initialisation is skipped when any FirebaseApp already exists, so a repeated init
            // does not create a second default app; ready still becomes true.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(
                    context,
                    FirebaseOptions.Builder()
                        .setApplicationId(cfg.appId)
                        .setProjectId(cfg.projectId)
                        .setApiKey(cfg.apiKey)
                        .setGcmSenderId(cfg.senderId)
                        .build()
                )
            }
            true
        }.onFailure {
            AppLog.append("Push : Firebase non initialisé (${it.message})")
        }.getOrDefault(false)
        // Rattrapage au lancement, seulement une fois l'appli configurée.
        if (ready && AppSettings(context).isConfigured) {
            // The coroutine is given the application context so it does not hold a shorter-lived
            // context.
            scope.launch { sync(context.applicationContext) }
        }
    }

    // Garde ou retire le jeton selon la configuration, le mode direct et le
    // réglage de notifications instantanées du compte.
    fun sync(context: Context, account: ServerApi.Account? = AccountStore.cached(context).account) {
        if (!ready) return
        val settings = AppSettings(context)
        // The first argument is true because ready was already checked. When no account is cached,
        // the device counts as wanting instant notifications.
        val wantToken = PushRules.keepToken(
            true,
            settings.isConfigured,
            DirectMode.isDirect(settings.baseUrl),
            account?.instantNotifications ?: true,
        )
        val messaging = FirebaseMessaging.getInstance()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!wantToken) {
            // Retire le jeton du serveur et oublie ce qui a été envoyé.
            if (sent(context) != null) {
                // The DELETE is sent only when the app is configured, but the local record is
                // cleared either way.
                if (settings.isConfigured) {
                    ServerApi(settings.baseUrl, settings.deviceToken)
                        .call("DELETE", PATH)
                }
                // Both the scoped keys and the unscoped legacy keys are removed, so afterwards
                // sent returns null and sentAt returns 0.
                prefs.edit().remove(ScopedKeys.key(context, KEY_SENT_TOKEN))
                    .remove(ScopedKeys.key(context, KEY_SENT_AT))
                    .remove(KEY_SENT_TOKEN).remove(KEY_SENT_AT).apply()
            }
            // Cible surchargée : on ne touche pas à l'identité Firebase.
            if (ConclaveTarget.overridden) return
            // Coupe l'auto-init et efface le jeton chez Firebase.
            messaging.isAutoInitEnabled = false
            // A failure, or a timeout of the 20-second wait, is swallowed. Auto-init has already
            // been switched off.
            runCatching { Tasks.await(messaging.deleteToken(), 20, TimeUnit.SECONDS) }
            return
        }
        // Auto-init is turned back on before a token is requested, undoing any earlier withdrawal.
        messaging.isAutoInitEnabled = true
        // If the token cannot be fetched within 20 seconds, or the fetch fails, nothing is sent.
        val token = runCatching { Tasks.await(messaging.token, 20, TimeUnit.SECONDS) }
            .getOrNull() ?: return
        // This call is not forced, so PushRules.resend decides whether the token is posted again.
        send(context, token)
    }

    // Jeton neuf : envoyé sans condition de délai s'il doit être gardé.
    fun onNewToken(context: Context, token: String) {
        val app = context.applicationContext
        // ready is read inside the coroutine, unlike sync, which checks it before doing anything.
        scope.launch {
            val settings = AppSettings(app)
            val account = AccountStore.cached(app).account
            val accountSays = account?.instantNotifications ?: true
            if (PushRules.keepToken(ready, settings.isConfigured,
                    DirectMode.isDirect(settings.baseUrl), accountSays)) {
                // force skips the resend check, so a rotated token is posted even when the
                // previous send is recent.
                send(app, token, force = true)
            }
        }
    }

    // Vrai si les règles jugent le dernier envoi réussi encore valable.
    fun active(context: Context): Boolean =
        ready && PushRules.active(sentAt(context), System.currentTimeMillis())

    private const val PREFS = "conclave_push"
    private const val KEY_SENT_TOKEN = "sent_token"
    private const val KEY_SENT_AT = "sent_at"

    // Le jeton envoyé pour la base courante. Une ancienne valeur non scopée
    // n'est reprise que si elle porte l'hôte courant, ou si l'hôte est inconnu.
    private fun sent(context: Context): String? {
        val scoped = ScopedKeys.key(context, KEY_SENT_TOKEN)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = prefs.getString(scoped, null)
        if (current != null) return current
        // The legacy fallback applies only when no value exists for the scoped key.
        val legacy = prefs.getString(KEY_SENT_TOKEN, null) ?: return null
        // With a current host of h1, a legacy value "h1|tok" is returned and "h2|tok" gives null.
        // If the host is empty, any legacy value is accepted.
        return legacy.takeIf {
            it.startsWith(hostOf(context) + "|") || hostOf(context).isEmpty()
        }
    }

    private fun sentAt(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val scoped = ScopedKeys.key(context, KEY_SENT_AT)
        // La date scopée prime ; sinon celle héritée avec le jeton non scopé.
        if (prefs.contains(scoped)) return prefs.getLong(scoped, 0)
        // The legacy timestamp is used only when a legacy token exists and sent accepted it for
        // the current host. Otherwise 0 is returned.
        if (prefs.getString(KEY_SENT_TOKEN, null) != null && sent(context) != null) {
            return prefs.getLong(KEY_SENT_AT, 0)
        }
        return 0L
    }

    /**
     * A base URL that cannot be parsed, or has no host, gives "".
     */
    private fun hostOf(context: Context): String =
        runCatching { URI(AppSettings(context).baseUrl).host.orEmpty() }.getOrDefault("")

    // En mode direct, renvoie le jeton courant quand les règles le demandent.
    fun heartbeat(context: Context) {
        if (!ready) return
        val settings = AppSettings(context)
        val direct = DirectMode.isDirect(settings.baseUrl)
        // Only a configured app in direct mode sends anything from here.
        if (!settings.isConfigured || !direct) return
        // Ne pas réveiller une identité éteinte.
        if (!FirebaseMessaging.getInstance().isAutoInitEnabled) return
        val token = runCatching {
            Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
        }.getOrNull() ?: return
        send(context, token)
    }

    // Efface l'état local, puis le jeton chez Firebase.
    fun forget(context: Context) {
        // Clears the whole preference file, including every base's scoped keys and the legacy
        // keys, even when ready is false.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        if (!ready) return
        runCatching { FirebaseMessaging.getInstance().deleteToken() }
    }

    private fun send(context: Context, token: String, force: Boolean = false) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val settings = AppSettings(context)
        val host = runCatching { URI(settings.baseUrl).host.orEmpty() }.getOrDefault("")
        // The stored value and the value compared by resend is target, not the raw token.
        val target = PushRules.sentKey(host, token)
        // Sans force, on ne renvoie que si les règles le jugent nécessaire.
        if (!force && !PushRules.resend(target, sent(context), sentAt(context), now)) return
        val body = JsonObject()
        // Sealing requires a host, so a direct base URL without a parsable host sends the plain
        // token field instead.
        if (DirectMode.isDirect(settings.baseUrl) && host.isNotEmpty()) {
            // En mode direct, le jeton part scellé pour le relais.
            body.add("sealed", PushRules.sealForRelay(token, host))
        } else {
            body.addProperty("token", token)
        }
        body.addProperty("version", "0.1.480")
        val result = ServerApi(settings.baseUrl, settings.deviceToken)
            .call("POST", PATH, body.toString())
        // L'envoi n'est enregistré qu'en cas de succès.
        if (result.error == null) {
            // Only the scoped keys are written. Legacy keys stay until a withdrawal removes them.
            prefs.edit().putString(ScopedKeys.key(context, KEY_SENT_TOKEN), target)
                 .putLong(ScopedKeys.key(context, KEY_SENT_AT), now).apply()
        } else {
            // Seul le code reçu est journalisé, jamais le jeton.
            AppLog.append("Push : jeton non enregistré (${result.code})")
        }
    }
}
