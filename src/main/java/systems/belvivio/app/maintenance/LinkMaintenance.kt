package systems.belvivio.app.maintenance

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ClientVersion
import systems.belvivio.app.ConclaveTarget
import systems.belvivio.app.Demo
import systems.belvivio.app.DirectMode
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.KeyPass
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.home.Spaces
import systems.belvivio.app.pairing.TokenVault
import systems.belvivio.app.push.ConclavePush
import systems.belvivio.app.recorder.IntranetUploader
import java.util.concurrent.TimeUnit

/**
 * Background upkeep of every linked Conclave: for each linked host this publishes the
 * member key, runs the key pass, deposits pending text keys, heartbeats the push
 * registration, and notes whether a catch-up is due at the next open.
 *
 * [LinkMaintenance] takes the links it keeps and the pass it runs, so the multi-link
 * behaviour can be exercised with a custom [Pass]. The [Worker] runs a periodic sweep
 * (every [PERIOD_MINUTES] minutes when online) over every linked Conclave.
 */
object LinkMaintenance {

    const val PERIOD_MINUTES = 60L
    const val WORK = "link-maintenance"
    const val WORK_NOW = "link-maintenance-now"
    private const val PREFS = "link_maintenance"
    private const val DUE = ""
    private const val LAST = "last:"

    /** One linked Conclave with a stored token. */
    data class Link(
        val space: Spaces.Space,
        val target: ConclaveTarget.Target,
        val active: Boolean,
    ) {
        val host: String get() = target.host
    }

    /** The result of one sweep of one link. */
    data class Report(val host: String, val outcome: String, val keyLocked: Boolean = false)

    /**
     * One link per saved space that has a non-blank token. A link is marked active when its
     * base URL matches [activeBaseUrl] (ignoring case) and its token matches [activeToken].
     */
    fun links(
        spaces: List<Spaces.Space>,
        activeBaseUrl: String,
        activeToken: String,
        token: (Spaces.Space) -> String?,
    ): List<Link> {
        val active = activeBaseUrl.trim().trimEnd(*charArrayOf())
        return spaces.mapNotNull { space ->
            val t = token(space)?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val target = ConclaveTarget.Target(
                baseUrl = space.baseUrl.trim().trimEnd(*charArrayOf()),
                token = t,
                deviceId = space.deviceId,
                deviceName = space.deviceName,
                scopes = space.scopes,
            )
            Link(
                space = space,
                target = target,
                active = target.baseUrl.equals(active, ignoreCase = true) && t == activeToken.trim(),
            )
        }
    }

    fun links(context: Context): List<Link> {
        if (Demo.active) return emptyList()
        val settings = AppSettings(context)
        return links(
            spaces = Spaces.saved(context),
            activeBaseUrl = AppSettings.activeBaseUrl(context),
            activeToken = settings.deviceToken,
            token = { TokenVault(context, it.slot).read() },
        )
    }

    /**
     * One catch-up pass for one link: member key, the audio keys it holds, text keys, and
     * the push heartbeat.
     */
    fun interface Pass {
        fun run(context: Context, link: Link): Report
    }

    object DefaultPass : Pass {
        @Suppress("ReturnCount")
        override fun run(context: Context, link: Link): Report {
            val host = link.host
            val target = link.target
            if (!DirectMode.isDirect(target.baseUrl)) return Report(host, "not a Conclave")
            if (ClientVersion.blocked(ClientVersion.state(host))) {
                runCatching { TextKeys(context).publishIfNeeded() }
                if (ClientVersion.blocked(ClientVersion.state(host))) {
                    return Report(host, "client_outdated")
                }
            }
            val vault = AudioKeyVault(context)
            val parts = mutableListOf<String>()
            if (vault.supported) {
                val member = runCatching { TextKeys(context).publishIfNeeded() }.getOrNull()
                parts += "member key " + (member?.javaClass?.simpleName ?: "error")
                if (ClientVersion.blocked(ClientVersion.state(host))) {
                    return Report(host, "client_outdated")
                }
            }
            var keyLocked = false
            if (vault.supported && vault.hasKey) {
                val uploader = IntranetUploader(
                    baseUrl = target.baseUrl,
                    token = target.token,
                    appVersion = "0.1.480",
                )
                // Refresh the served key list before the key pass reads it.
                runCatching { vault.observe("rivoli", AudioKeyVault.boxKey(uploader.servedKeys())) }
                val keys = runCatching { KeyPass(context).run(uploader, vault) }
                keys.exceptionOrNull()?.let {
                    parts += "keys " + it.javaClass.simpleName
                }
                val held = keys.getOrNull()
                held?.let { parts += "keys ok" }
                keyLocked = held?.let { !it.private } ?: false
                if (keyLocked) parts += "catch-up due on open"
            }
            val deposited = runCatching { TextKeys(context).depositPending() }.getOrNull()
            if (deposited != null && deposited > 0) parts += "text $deposited"
            runCatching { ConclavePush.heartbeat(context) }
            return Report(host, parts.joinToString(", ").ifEmpty { "nothing" }, keyLocked)
        }
    }

    /** Run the pass for every link, collecting one report per link; a failing link reports its error. */
    fun runAll(
        context: Context,
        links: List<Link>,
        pass: Pass = DefaultPass,
    ): List<Report> = links.map { link ->
        runCatching {
            if (link.active) pass.run(context, link)
            else ConclaveTarget.with(link.target) {
                MemberKey.startBackgroundPass()
                pass.run(context, link)
            }
        }.getOrElse {
            Report(host = link.host, outcome = "error " + it.javaClass.simpleName)
        }.also { note(context, it) }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Persist when a host was last swept and whether it left a catch-up due. */
    private fun note(context: Context, r: Report) {
        prefs(context).edit()
            .putLong("$LAST${r.host}", System.currentTimeMillis())
            .apply {
                if (r.keyLocked) putBoolean("$DUE${r.host}", true) else remove("$DUE${r.host}")
            }
            .apply()
    }

    /** Did any sweep find a locked peer this phone owes catch-up to? The on-open trigger. */
    fun dueOnOpen(context: Context): Boolean =
        prefs(context).all.any { (k, v) -> k.startsWith(DUE) && v == true }

    fun lastRun(context: Context, host: String): Long =
        prefs(context).getLong("$LAST${host.lowercase()}", 0L)

    /** Keep the periodic sweep registered. `KEEP` leaves an already registered sweep in place. */
    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(Worker::class.java, PERIOD_MINUTES, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            ).build()
        runCatching {
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }

    /**
     * Trigger a sweep now if one is due — the on-open catch-up. `KEEP`, so repeated
     * foregrounds collapse into the one sweep already waiting on the network.
     */
    fun runIfDue(context: Context) {
        if (!dueOnOpen(context)) return
        val request = OneTimeWorkRequest.Builder(Worker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            ).build()
        runCatching {
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NOW,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }

    /** Sweeps every link on the IO dispatcher, logs the reports and always succeeds. */
    class Worker(appContext: Context, params: WorkerParameters) :
        CoroutineWorker(appContext, params) {
        override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
            val reports = runAll(applicationContext, links(applicationContext))
            if (reports.isNotEmpty()) {
                AppLog.append(
                    "Link maintenance: " + reports.joinToString("; ") { "${it.host} ${it.outcome}" },
                )
            }
            Result.success()
        }
    }
}
