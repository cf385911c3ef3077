/*
 * Ties an ElasticRefresh's refresh event to a caller-supplied reload. The reload receives a
 * callback and reports null or an error string through it. run posts a timeout and a delayed
 * reload to the main looper. Both paths finish in Ending.end, which runs its body once, clears the
 * refreshing state and, on a non-blank error, shows a toast whose action retries the reload.
 */
package systems.belvivio.app.ui

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.widget.NestedScrollView

import systems.belvivio.app.ServerApi

/**
 * The one way a screen refreshes. Releasing a pull reloads, and the refresh ends only after the reload
 * answers or [TIMEOUT_MS] passes.
 *
 * Two entry points, one behaviour. [wrap] is for an ordinary scroll view; [attach] gives an existing
 * [ElasticRefresh] the pull.
 */
object PullRefresh {

    /** Delay between releasing the pull and starting the reload. */
    const val SETTLE_MS = 320L

    /** After this long the refresh ends even if the reload never answered. */
    const val TIMEOUT_MS = 20 * 1000L

    /**
     * Main-looper handler shared by every refresh, so posting, removing the timeout and ending all
     * happen on the UI thread.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Puts [scroll] inside a pull view and returns it, for the caller to add to the screen. */
    fun wrap(
        scroll: NestedScrollView,
        reload: ((String?) -> Unit) -> Unit,
    ): ElasticRefresh {
        val refresh = ElasticRefresh(scroll.context)
        refresh.addView(
            scroll,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        attach(refresh, underStatusBar = true, reload = reload)
        return refresh
    }

    /** Gives an existing [refresh] the pull. [underStatusBar] is not used here. */
    fun attach(refresh: ElasticRefresh, underStatusBar: Boolean, reload: ((String?) -> Unit) -> Unit) {
        // Each refresh event makes a fresh Ending, so the state of one pull never carries into the
        // next.
        refresh.setOnRefreshListener { run(refresh, reload) }
    }

    /** Holds the refreshing state until the reload finishes or [TIMEOUT_MS] passes. */
    internal fun run(refresh: ElasticRefresh, reload: ((String?) -> Unit) -> Unit) {
        val ending = Ending(refresh, reload)
        // The timeout is posted before the reload, so even a reload that never calls back is
        // covered.
        main.postDelayed(ending.timeout, TIMEOUT_MS)
        // Ending is the single exit: it stops the refresh and, on failure, shows the error.
        main.postDelayed({
            // Skips the reload if this refresh has already ended by the time the settle delay
            // passes.
            if (!ending.ended) reload { error ->
                // The callback may come from any thread; the release must not.
                main.post { ending.end(error) }
            }
        }, SETTLE_MS)
    }

    /** The one way a refresh stops. */
    internal class Ending(
        private val refresh: ElasticRefresh,
        private val reload: (((String?) -> Unit) -> Unit)? = null,
    ) {
        var ended = false
            private set

        val timeout = Runnable { end(null) }

        /** [error] is what the reload refused with, or null when it did not. */
        fun end(error: String?) {
            // Whichever comes first, the reload's answer or the timeout, ends the refresh; any
            // later call returns here.
            if (ended) return
            ended = true
            main.removeCallbacks(timeout)
            refresh.isRefreshing = false
            // Null or blank means success, so only a real message produces a toast.
            if (!error.isNullOrBlank()) {
                val ctx = refresh.context
                Notice.toast(
                    ctx,
                    ServerApi.sentence(error),
                    error = true,
                    action = reload?.let { reload ->
                        {
                            // The retry calls reload directly, without a new Ending, so it never
                            // turns the refreshing state back on. It only reports a further error.
                            reload { e ->
                                main.post {
                                    // The answer may arrive off the main thread; the toast must not.
                                    if (!e.isNullOrBlank()) Notice.toast(ctx, ServerApi.sentence(e), error = true)
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}
