package systems.belvivio.app.record

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.content.ContentUris
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.home.Permissions
import systems.belvivio.app.recorder.AudioImports
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.ui.Ui

/**
 * Imports recordings made by the phone's own recorder app, read from MediaStore
 * audio.
 *
 * Only files added after the import was switched on (the cutoff) are scanned
 * automatically; older ones are imported only when chosen by hand.
 *
 * Scans, claims and older imports are serialised on one lock.
 */
object PhoneRecorderImport {

    /** Preference key in [SyncSettings] for the import switch. */
    const val KEY_ENABLED = "phone_recorder_import"

    private const val PREFS = "phone_recorder"
    private const val K_CUTOFF = "cutoff_s"
    private const val K_ASKED = "asked"
    private const val K_SEEN = "seen"
    private const val K_SIZES = "sizes"

    private const val TRIGGER = "phone-recorder-trigger"
    private const val RECHECK = "phone-recorder-recheck"

    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= 29

    /** READ_MEDIA_AUDIO from API 33, READ_EXTERNAL_STORAGE before. */
    val permission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val lock = Any()
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "phone-recorder") }
    private val main = Handler(Looper.getMainLooper())

    fun granted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    fun asked(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ASKED, false)

    fun enabled(ctx: Context): Boolean = SyncSettings.prefs(ctx).getBoolean(KEY_ENABLED, false)

    fun cutoffS(ctx: Context): Long = prefs(ctx).getLong(K_CUTOFF, 0L)

    /** Whether the import is running: supported, switched on, permitted and with a cutoff set. */
    fun watching(ctx: Context): Boolean =
        supported && enabled(ctx) && granted(ctx) && cutoffS(ctx) > 0

    /** How the media permission stands. */
    fun state(activity: Activity): Permissions.State = Permissions.classify(
        granted(activity),
        Permissions.askedBefore(activity, permission),
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    )

    fun settingsIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))

    /** Marks the moment a request is made for real. */
    fun asking(ctx: Context) {
        prefs(ctx).edit().putBoolean(K_ASKED, true).apply()
        Permissions.markAsked(ctx, arrayOf(permission))
    }

    /** Saying no in our own dialog: remembered as asked, and the import switched off. */
    fun declined(ctx: Context) {
        prefs(ctx).edit().putBoolean(K_ASKED, true).apply()
        SyncSettings.prefs(ctx).edit().putBoolean(KEY_ENABLED, false).apply()
    }

    fun answered(ctx: Context, ok: Boolean) {
        SyncSettings.prefs(ctx).edit().putBoolean(KEY_ENABLED, ok).apply()
        if (ok) start(ctx)
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        SyncSettings.prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply()
        if (on) start(ctx) else WorkManager.getInstance(ctx.applicationContext).apply {
            cancelUniqueWork(TRIGGER)
            cancelUniqueWork(RECHECK)
        }
    }

    /** Stamp the cutoff the first time, then make sure the watch is armed. */
    private fun start(ctx: Context) {
        if (!supported || !granted(ctx) || !enabled(ctx)) return
        if (cutoffS(ctx) <= 0) prefs(ctx).edit()
            .putLong(K_CUTOFF, System.currentTimeMillis() / 1000).apply()
        observe(ctx)
        arm(ctx)
        later(ctx)
    }

    /** Restarts the watch when the app opens, once the app is set up. */
    fun onOpen(ctx: Context) {
        if (!AppSettings(ctx).isConfigured) return
        start(ctx)
    }

    /**
     * Offers the import once, before the recordings list opens.
     *
     * Allowing hands the system request to [askAndroid]; declining or dismissing
     * switches the import off and calls [open]. When there is nothing to ask,
     * [open] is called straight away.
     */
    fun ask(activity: Activity, ui: Ui, askAndroid: (String) -> Unit, open: () -> Unit) {
        if (!supported || asked(activity) || granted(activity)) {
            // A permission granted outside the app switches the import on without asking.
            if (supported && granted(activity) && !asked(activity) && AppSettings(activity).isConfigured) {
                prefs(activity).edit().putBoolean(K_ASKED, true).apply(); answered(activity, true)
            }
            return open()
        }
        // Not asked before the app is set up.
        if (!AppSettings(activity).isConfigured) return open()

        var handled = false
        ui.dialog(PhoneRecorderText.ASK_TITLE, PhoneRecorderText.ASK_LEAD,
            note = PhoneRecorderText.ASK_NOTE)
            .setPositiveButton(PhoneRecorderText.ALLOW) { _, _ ->
                handled = true
                asking(activity)
                askAndroid(permission)
            }
            .setNegativeButton(PhoneRecorderText.NOT_NOW) { _, _ ->
                handled = true
                declined(activity)
                open()
            }
            .setOnDismissListener { if (!handled) { declined(activity); open() } }
            .show()
    }

    /**
     * The package of the activity that answers a record-sound intent, or null
     * when none does, when it is the system or when it is this app.
     */
    fun recorderPackage(ctx: Context): String? = runCatching {
        val act = ctx.packageManager.resolveActivity(
            Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION),
            PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        act.takeIf { it != null && it != "android" && it != ctx.packageName }
    }.getOrNull()

    private fun collection(): Uri =
        if (Build.VERSION.SDK_INT >= 29) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    private fun entries(ctx: Context, sinceS: Long?, beforeS: Long?): List<PhoneRecorderFiles.Entry> {
        if (!supported || !granted(ctx)) return emptyList()
        val proj = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.OWNER_PACKAGE_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.IS_PENDING,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION
        )
        val where = ArrayList<String>()
        val args = ArrayList<String>()
        if (sinceS != null) { where.add("${MediaStore.Audio.Media.DATE_ADDED} >= ?"); args.add(sinceS.toString()) }
        if (beforeS != null) { where.add("${MediaStore.Audio.Media.DATE_ADDED} < ?"); args.add(beforeS.toString()) }
        val out = ArrayList<PhoneRecorderFiles.Entry>()
        runCatching {
            ctx.contentResolver.query(collection(), proj,
                where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray().ifEmpty { null },
                "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            )?.use { c ->
                val idx = proj.map { c.getColumnIndex(it) }
                while (c.moveToNext() && out.size < 500) {
                    val id = c.longAt(idx[0]) ?: continue
                    out.add(PhoneRecorderFiles.Entry(
                        id,
                        c.stringAt(idx[1]),
                        c.stringAt(idx[2]),
                        c.longAt(idx[3]) ?: 0,
                        c.longAt(idx[4]) ?: 0,
                        c.longAt(idx[5]) ?: 0,
                        (c.longAt(idx[6]) ?: 0) != 0L,
                        c.stringAt(idx[7]),
                        c.longAt(idx[8])
                    ))
                }
            }
        }.onFailure { AppLog.append("Phone recorder: query failed: ${it.message}") }
        return out
    }

    private fun Cursor.stringAt(i: Int): String? =
        if (i >= 0 && !isNull(i)) getString(i) else null
    private fun Cursor.longAt(i: Int): Long? =
        if (i >= 0 && !isNull(i)) getLong(i) else null

    private fun records(ctx: Context): List<String> =
        prefs(ctx).getString(K_SEEN, null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()

    private fun sizes(ctx: Context): Map<Long, Long> =
        prefs(ctx).getString(K_SIZES, null)?.split('\n')
            ?.mapNotNull { "$it".split(':').takeIf { a -> a.size == 2 }
                ?.let { a -> a[0].toLongOrNull()?.let { id -> id to (a[1].toLongOrNull() ?: return@mapNotNull null) } } }
            ?.toMap() ?: emptyMap()

    private fun uri(id: Long): Uri = ContentUris.withAppendedId(collection(), id)

    // ---- the scan ----

    /**
     * Scan and hand over what passes. Returns the number handed over.
     *
     * [wait] is passed through to [AudioImports.add].
     */
    fun scan(ctx: Context, wait: Boolean = false): Int = synchronized(lock) {
        val app = ctx.applicationContext
        val app2 = if (watching(app) && AppSettings(app).isConfigured)
            app else return 0
        val cutoff = cutoffS(app)
        val plan = PhoneRecorderFiles.plan(
            entries(app, cutoff, null),
            cutoff,
            recorderPackage(app2),
            app2.packageName,
            records(app2),
            sizes(app2),
            System.currentTimeMillis() / 1000
        )
        // Remembered before handing over, so a crash cannot file the same recording twice.
        prefs(app2).edit()
            .putString(K_SEEN, PhoneRecorderFiles.remember(records(app2), plan.take).joinToString("\n"))
            .putString(K_SIZES, plan.sizes.entries.joinToString("\n") { "${it.key}:${it.value}" })
            .commit()  // commit(), not apply(): written before the hand-off
        if (plan.take.isNotEmpty()) {
            val uris = plan.take.map { uri(it.id) }
            AudioImports.add(app2, uris, "phone", wait).also {
                AppLog.append("Phone recorder: ${plan.take.size} taken, ${it.size} refused")
            }
        }
        // Files still settling are looked at again later.
        if (plan.wait.isNotEmpty()) recheck(app2)
        plan.take.size
    }

    /**
     * Whether a media URI opened from outside should be taken. False only when
     * the same recording has already been seen; otherwise it is remembered as
     * seen and true is returned.
     */
    fun claim(ctx: Context, uri: Uri): Boolean = synchronized(lock) {
        val app = ctx.applicationContext
        if (!supported || uri.authority != MediaStore.AUTHORITY) return true
        if (!granted(app)) return true
        val id = runCatching { ContentUris.parseId(uri) }.getOrNull()?.takeIf { it >= 0 } ?: return true
        // A failed read takes the file.
        val e = runCatching {
            app.contentResolver.query(uri,
                arrayOf(MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.SIZE),
                null, null, null)?.use { c ->
                if (!c.moveToFirst()) return true
                PhoneRecorderFiles.Entry(id, null, null, c.getLong(1), c.getLong(0), 0, false)
            }
        }.getOrNull() ?: return true
        if (PhoneRecorderFiles.seen(e, records(app))) return false
        // Remembered, so the next scan does not take it again.
        prefs(app).edit()
            .putString(K_SEEN, PhoneRecorderFiles.remember(records(app), listOf(e)).joinToString("\n"))
            .commit()
        return true
    }

    /** Recordings added before the cutoff, offered for the older import. */
    fun older(ctx: Context): List<PhoneRecorderFiles.Entry> {
        val app = ctx.applicationContext
        val cutoff = cutoffS(app).takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000)
        return PhoneRecorderFiles.older(entries(app, null, cutoff), cutoff,
            recorderPackage(app), app.packageName, records(app))
    }

    /** The same hand-off as a scan, over a user-chosen list. */
    fun importOlder(ctx: Context, chosen: List<PhoneRecorderFiles.Entry>): List<String> = synchronized(lock) {
        val app = ctx.applicationContext
        if (chosen.isEmpty()) return emptyList()
        // Remembered before handing over, as in scan.
        prefs(app).edit().putString(K_SEEN,
            PhoneRecorderFiles.remember(records(app), chosen).joinToString("\n")).commit()
        AudioImports.add(app, chosen.map { uri(it.id) }, "phone")
    }

    // ---- when, and what for ----

    /** Runs a scan off the main thread. */
    fun later(ctx: Context) {
        val app = ctx.applicationContext
        executor.execute { runCatching { scan(app, wait = false) }
            .onFailure { AppLog.append("Phone recorder: scan failed: ${it.message}") } }
    }

    @Volatile private var observer: ContentObserver? = null

    /**
     * Watches MediaStore audio for as long as the process lives; a burst of
     * changes is debounced into one [later].
     */
    private fun observe(ctx: Context) {
        if (observer != null) return
        val app = ctx.applicationContext
        val kick = Runnable { later(app) }
        val o = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) { main.removeCallbacks(kick)
                main.postDelayed(kick, 2_000) }
        }
        runCatching { app.contentResolver.registerContentObserver(collection(), true, o) }
        observer = o
    }

    /** Enqueues the one-shot job that wakes on a change in MediaStore audio. */
    fun arm(ctx: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        val req = OneTimeWorkRequestBuilder<TriggerWorker>()
            .setConstraints(Constraints.Builder()
                .addContentUriTrigger(collection(), true)
                // let a burst of changes finish
                .setTriggerContentUpdateDelay(5, TimeUnit.SECONDS)
                .setTriggerContentMaxDelay(1, TimeUnit.MINUTES)
                .build())
            .build()
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork(TRIGGER, policy, req)
    }

    private fun recheck(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<RecheckWorker>()
            .setInitialDelay(20, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork(RECHECK, ExistingWorkPolicy.REPLACE, req)
    }

    /** Scans again after files were left waiting. */
    class RecheckWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
        override fun doWork(): Result {
            runCatching { scan(applicationContext, wait = true) }
                .onFailure { AppLog.append("Phone recorder: recheck failed: ${it.message}") }
            return Result.success()
        }
    }

    class TriggerWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
        override fun doWork(): Result {
            runCatching { scan(applicationContext, wait = true) }
                .onFailure { AppLog.append("Phone recorder: trigger failed: ${it.message}") }
            // Re-armed before returning, so the next change is caught too.
            if (watching(applicationContext)) arm(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
            return Result.success()
        }
    }
}
