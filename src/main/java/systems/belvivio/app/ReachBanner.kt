/*
 * Connects the reach check to Android and draws its notice. `install` gives `Reach` a device
 * probe, a main-thread scheduler, and lifecycle and network triggers, each of which refreshes
 * routing and reopens the check. The render functions turn a `Reach.Cause` into views. Each one
 * reads the cause's message and maps its `Fix` to an action: connect syncs the tunnel off the main
 * thread, while retry and relink pass the caller's callbacks through. A button appears only when
 * both a fix and an action exist. Every call to `install` registers another set of callbacks and
 * another network watcher.
 */
package systems.belvivio.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View

import systems.belvivio.app.tunnel.TunnelController
import systems.belvivio.app.tunnel.TunnelRoute
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui

/**
 * The android wiring of [Reach]: installs the device probe, the retry schedule and the recovery
 * triggers into [Reach], warms a known tunnel in the background when the app comes back after
 * an absence, and renders the reach notice at three sizes: a plain [line] (wrapped in a card by
 * [view]), a [header] pill for the app bar that opens the details when tapped, and a [fix] pair
 * of label and action.
 */
object ReachBanner {

    const val HEADER_DP = 36

    /** Install the android probes, the retry schedule and the recovery triggers into [Reach]. */
    fun install(app: Context) {
        // The application context is kept so that closures stored in `Reach` and `TunnelRoute`
        // never hold on to an activity.
        val ctx = app.applicationContext
        // The probe takes a fresh snapshot on every call rather than caching one.
        Reach.probe = { device(ctx) }

        // One main-thread scheduler for every retry Reach asks for.
        val handler = Handler(Looper.getMainLooper())
        // Every action `Reach` schedules runs on the main thread after `delayMs`.
        Reach.schedule = { delayMs, action -> handler.postDelayed({ action() }, delayMs) }

        // VPN state is injected into TunnelRoute; wire it here, where the android graph lives.
        TunnelRoute.vpnActive = { vpnActive(ctx) }

        // On the first activity start, refresh routing and reach; after a long enough absence,
        // also bring the tunnel back up in the background.
        (ctx as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                // Counts activities that are started but not yet stopped; the app is in the
                // foreground while this is above zero.
                private var started = 0
                // Zero means the app has not gone to the background yet, so `WarmUp.due` is false
                // on the first launch.
                private var stoppedAt = 0L
                override fun onActivityStarted(a: Activity) {
                    // The post-increment lets only the step from 0 to 1 through. When the app
                    // moves from activity A to B, B starts before A stops, so the count goes 1 to
                    // 2 and nothing refreshes.
                    if (started++ != 0) return
                    fresh()
                    Reach.reopen()
                    // For example, a stop at t and a restart at t+45s warms the tunnel; a restart
                    // at t+10s does not.
                    if (WarmUp.due(stoppedAt, System.currentTimeMillis())) warm(ctx)
                }
                override fun onActivityStopped(a: Activity) {
                    // The clamp keeps the count at zero when a stop arrives for a start that was
                    // never counted, such as an activity started before registration.
                    started = (started - 1).coerceAtLeast(0)
                    // Records when the last visible activity stopped; `WarmUp.due` measures the
                    // absence from this instant.
                    if (started == 0) stoppedAt = System.currentTimeMillis()
                }
                override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityResumed(a: Activity) {}
                override fun onActivityPaused(a: Activity) {}
                override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(a: Activity) {}
            },
        )

        // Every network change refreshes the routing and reopens the reach check.
        NetworkWatch(
            ctx,
            onSwitch = {
                fresh()
                Reach.reopen()
            },
            onChange = {
                fresh()
                Reach.reopen()
            },
        ).start()
    }

    /** Bring the tunnel routing verdict and the server connections current. */
    private fun fresh() {
        TunnelRoute.refresh()
        ServerApi.refreshConnections()
    }

    /**
     * Bring an already-enabled tunnel back up on a background thread. No-op when offline or
     * when the tunnel is not known to be enabled; errors of the sync are ignored.
     */
    private fun warm(ctx: Context) {
        // Both conditions are read again at warm time, so a tunnel the user never enabled is not
        // brought up.
        if (!NetworkWatch.isOnline(ctx) || !TunnelController.knownEnabled(ctx)) return
        // Any failure of the sync is swallowed inside the thread, so it never reaches the
        // lifecycle callback that launched it.
        Thread({ runCatching { TunnelController.sync(ctx) } }, "tunnel-warm").start()
    }

    /**
     * Is a VPN currently active? True when we cannot tell (API<23, or the check fails);
     * false when the active network has no capabilities.
     */
    fun vpnActive(ctx: Context): Boolean = runCatching {
        // `activeNetwork` needs API 23, so older devices assume a VPN. Any exception also falls
        // back to true through `getOrDefault`.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null active network or null capabilities gives false, so "no network" reads as "no
            // VPN".
            cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
        }
    }.getOrDefault(true)

    /**
     * Each field reads current state. `needsJoin` falls back to false on error, so building the
     * snapshot does not fail on that field.
     */
    fun device(context: Context): Reach.Device =
        Reach.Device(
            online = NetworkWatch.isOnline(context),
            privateNetwork = TunnelController.knownEnabled(context),
            needsJoin = needsJoin(context),
        )

    /** Whether the device still has to join the tunnel; false when the check fails. */
    private fun needsJoin(context: Context): Boolean = runCatching {
        val settings = AppSettings(context)
        // The host comes from the configured base URL. A blank host counts as not linked even when
        // the settings report themselves configured.
        val host = DirectMode.hostOf(settings.baseUrl)
        Reach.needsJoin(
            linked = settings.isConfigured && host.isNotBlank(),
            hasTunnelIdentity = TunnelController.hasStoredDevice(context),
            knownEnabled = TunnelController.knownEnabled(context),
            nameNetbirdOnly = TunnelRoute.nameNetbirdOnly(host),
        )
    }.getOrDefault(false)

    /** The connect action: syncs the tunnel on a background thread, then runs [onRetry] back on
     *  the main thread, whatever the outcome of the sync. */
    private fun connect(ctx: Context, onRetry: () -> Unit): () -> Unit = {
        val app = ctx.applicationContext
        val mainHandler = Handler(Looper.getMainLooper())
        Thread({
            // The sync result is ignored. `onRetry` is posted whether the sync succeeded or threw,
            // so the caller's check always runs again on the main thread.
            runCatching { TunnelController.sync(app) }
            mainHandler.post(onRetry)
        }, "tunnel-connect").start()
    }

    /** WHY not ready: OFFLINE when there is no network, else the current cause of [Reach]
     *  (an OFFLINE one reads as null while online). */
    fun cause(context: Context): Reach.Cause? {
        // The network watcher's view of offline wins. An OFFLINE left in `Reach.current` while the
        // device is online maps to null, which hides a stale offline notice.
        if (!NetworkWatch.isOnline(context)) return Reach.Cause.OFFLINE
        val truth = Reach.current
        return if (truth == null || truth == Reach.Cause.OFFLINE) null else truth
    }

    /** The cause a UI may show: [cause] gated by [Reach.shown]. */
    fun shown(context: Context): Reach.Cause? = Reach.shown(cause(context))

    /** The [line] of a cause wrapped in a warn card. */
    fun view(
        context: Context,
        ui: Ui,
        cause: Reach.Cause,
        onRetry: () -> Unit,
        onRelink: (() -> Unit)?,
    ): View = ui.card(warn = true) { addView(line(context, ui, cause, onRetry, onRelink)) }

    /**
     * A cause's pill alone, plus the action button when the cause has a recovery, with no card
     * and no margin. [onRetry] re-runs the whole check; [onRelink] sends the user to re-link.
     */
    fun line(
        context: Context,
        ui: Ui,
        cause: Reach.Cause,
        onRetry: () -> Unit,
        onRelink: (() -> Unit)?,
    ): View {
        val copy = Reach.message(cause)
        // A RELINK fix with a null `onRelink` yields no action, so no button is drawn for it.
        val action: (() -> Unit)? = when (copy.fix) {
            Reach.Fix.CONNECT -> connect(context, onRetry)
            Reach.Fix.RETRY -> onRetry
            Reach.Fix.RELINK -> onRelink
            null -> null
        }
        // The action beside the pill keeps the 48dp touch height.
        val row = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            // The pill and button sit at the end of the row and are centred vertically.
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        // OFFLINE uses the muted tone and every other cause uses warn, so a plain lack of network
        // looks less alarming.
        val pill = ui.pill(
            copy.title,
            if (cause == Reach.Cause.OFFLINE) Ui.Tone.MUTED else Ui.Tone.WARN,
            clickable = true,
        )
        (pill.layoutParams as? android.widget.LinearLayout.LayoutParams)?.topMargin = 0
        row.addView(pill)
        // `copy.fix` is tested again so `copy.fix.label` compiles through the smart cast.
        if (copy.fix != null && action != null) {
            val button = ui.text(copy.fix.label) { action() }
            button.textSize = 13f
            // `minHeight` and `minimumHeight` are both set to hold the 48dp touch floor, and the
            // 6dp insets trim the visual padding inside it.
            button.minHeight = ui.dp(48)
            button.minimumHeight = ui.dp(48)
            button.insetTop = ui.dp(6)
            button.insetBottom = ui.dp(6)
            row.addView(button)
        }
        return row
    }

    /** The notice as a pill for the app bar, showing [label] or else the cause's title. Tapping
     *  it calls [onOpen]. While [trying] a retry, a running line stands in for the action. */
    fun header(
        context: Context,
        ui: Ui,
        cause: Reach.Cause,
        trying: Boolean,
        label: String?,
        onOpen: () -> Unit,
        onRetry: () -> Unit,
        onRelink: (() -> Unit)?,
    ): View {
        val copy = Reach.message(cause)
        val action: (() -> Unit)? = when (copy.fix) {
            Reach.Fix.CONNECT -> connect(context, onRetry)
            Reach.Fix.RETRY -> onRetry
            Reach.Fix.RELINK -> onRelink
            null -> null
        }
        val row = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val pillView = ui.pill(
            label ?: copy.title,
            if (cause == Reach.Cause.OFFLINE) Ui.Tone.MUTED else Ui.Tone.WARN,
            clickable = true,
        )
        // Full conversational phrase for the screen reader, decoupled from the short visible word.
        pillView.contentDescription = L.t(R.string.reach_banner_connexion_conclave, label ?: copy.title)
        (pillView.layoutParams as? android.widget.LinearLayout.LayoutParams)?.topMargin = 0
        // A tap anywhere on the pill opens the details, separately from the action button.
        pillView.isClickable = true
        pillView.isFocusable = true
        pillView.setOnClickListener { onOpen() }
        row.addView(pillView)
        // The running line replaces the button only for a RETRY fix. While `trying`, a CONNECT or
        // RELINK fix still shows its button.
        if (trying && copy.fix == Reach.Fix.RETRY) {
            // A running line signals the retry in progress.
            row.addView(RunningLine(context).apply {
                contentDescription = L.t(R.string.reach_banner_nouvel_essai_cours)
                // A 48dp by 2dp line with a 10dp gap from the pill.
                layoutParams = android.widget.LinearLayout.LayoutParams(ui.dp(48), ui.dp(2)).apply {
                    leftMargin = ui.dp(10)
                }
            })
        } else if (copy.fix != null && action != null) {
            // The one action beside the pill, so the recovery needs no trip to the details.
            val button = ui.text(copy.fix.label) { action() }
            button.textSize = 13f
            // The button is 36dp with no insets, the same height as `HEADER_DP`, so it fits the
            // app bar.
            button.minHeight = ui.dp(36)
            button.minimumHeight = ui.dp(36)
            button.insetTop = 0
            button.insetBottom = 0
            row.addView(button)
        }
        return row
    }

    /** The recovery of a cause as label and action; null when the cause has no recovery. */
    fun fix(
        context: Context,
        cause: Reach.Cause,
        onRetry: () -> Unit,
        onRelink: (() -> Unit)?,
    ): Pair<String, () -> Unit>? {
        val copy = Reach.message(cause)
        val action: (() -> Unit)? = when (copy.fix) {
            Reach.Fix.CONNECT -> connect(context, onRetry)
            Reach.Fix.RETRY -> onRetry
            Reach.Fix.RELINK -> onRelink
            null -> null
        }
        // Returns null for a cause with no fix, and for a RELINK fix when `onRelink` is null.
        return if (copy.fix != null && action != null) copy.fix.label to action else null
    }

    /** Whether a return to the foreground owes a background tunnel warm-up. */
    object WarmUp {
        /**
         * Thirty seconds away counts as an absence long enough to warm the tunnel.
         */
        const val AWAY_MS = 30_000L

        /** True when the app was stopped (at [stoppedAt], 0 for never) at least [AWAY_MS] before [now]. */
        fun due(stoppedAt: Long, now: Long): Boolean = stoppedAt > 0 && now - stoppedAt >= AWAY_MS
    }
}
