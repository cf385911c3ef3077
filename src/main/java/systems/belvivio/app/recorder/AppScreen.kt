/*
 * Counts this process's started and resumed activities through lifecycle callbacks that install
 * registers once. Each callback replaces the shared Counts snapshot through the synchronized
 * change, which applies an immutable update. The volatile field lets covered() read the latest
 * snapshot without taking the lock. Before install, covered() always returns false.
 */
package systems.belvivio.app.recorder

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts this process's started and resumed activities, as reported by the
 * activity lifecycle callbacks registered in [install].
 */
object AppScreen {
    @Volatile
    private var installed = false

    @Volatile
    private var counts = Counts()

    /** True when one of our activities is started but none of them is resumed. */
    fun covered(): Boolean = installed && counts.covered

    fun install(app: Application) {
        // Repeated calls return early, so callbacks are never registered twice and events are
        // never counted twice.
        if (installed) return
        installed = true
        app.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) = change { it.start() }

                override fun onActivityStopped(activity: Activity) = change { it.stop() }

                override fun onActivityResumed(activity: Activity) = change { it.resume() }

                override fun onActivityPaused(activity: Activity) = change { it.pause() }

                override fun onActivityCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?,
                ) {}

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle,
                ) {}

                override fun onActivityDestroyed(activity: Activity) {}
            },
        )
    }

    @Synchronized
    internal fun change(next: (Counts) -> Counts) {
        counts = next(counts)
    }

    data class Counts(
        val started: Int = 0,
        val resumed: Int = 0,
    ) {
        fun start(): Counts = copy(started = started + 1)

        /**
         * stop and pause are floored at zero, so an unmatched event cannot drive a count negative.
         * This happens, for example, when an activity started before install later stops.
         */
        fun stop(): Counts = copy(started = (started - 1).coerceAtLeast(0))

        fun resume(): Counts = copy(resumed = resumed + 1)

        fun pause(): Counts = copy(resumed = (resumed - 1).coerceAtLeast(0))

        /**
         * For example, started=1 and resumed=0 gives true; started=1 and resumed=1 gives false;
         * started=0 always gives false.
         */
        val covered: Boolean get() = started > 0 && resumed == 0

        val onScreen: Boolean get() = resumed > 0
    }
}
