/*
 * The home-screen status widget, in three skins (this default one, ConclaveStatusWidgetClear and
 * ConclaveStatusWidgetGrey). It shows the active Conclave's name, the state of the link (sealed
 * line, connected, connecting, unreachable, offline, or the maintenance line) and how many
 * recordings wait on the recorder card. note() is called on every Reach signal and after each
 * recorder pass: it works out the status key, keeps it with the waiting count, and redraws every
 * placed widget of the three skins. A tap opens the app.
 */
package systems.belvivio.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ConclaveMaintenance
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.Reach
import systems.belvivio.app.ServerApi
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.tunnel.ConnectionStatus

open class ConclaveStatusWidget : AppWidgetProvider() {

    /** The look this widget draws with. */
    open val skin: Skin = Skin.DEFAULT

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val views = views(context, skin)
        ids.forEach { manager.updateAppWidget(it, views) }
    }

    companion object {
        private const val PREFS = "conclave_widget"
        private const val KEY_STATUS = "status"
        private const val KEY_PENDING = "pending"

        /** Set while the Conclave is asked again before "unreachable" shows. */
        private val retesting = AtomicBoolean(false)

        /**
         * Takes the latest link state, and the count of recordings waiting on the card when
         * [pending] is given, then redraws every placed widget.
         */
        fun note(ctx: Context, pending: Int? = null, retested: Boolean = false) {
            val app = ctx.applicationContext
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val incoming = statusKey(app)
            // A Conclave that turns unreachable is asked once more before the widget says so: that answer shows.
            if (!retested && WidgetText.retestFirst(prefs.getString(KEY_STATUS, null), incoming) && retesting.compareAndSet(false, true)) {
                thread {
                    runCatching { AppSettings(app).let { ServerApi(it.baseUrl, it.deviceToken).fetchAccount() } }
                    retesting.set(false)
                    note(app, pending, retested = true)
                }
                return
            }
            prefs.edit().apply {
                putString(KEY_STATUS, incoming)
                if (pending != null) putInt(KEY_PENDING, pending)
            }.apply()
            val manager = AppWidgetManager.getInstance(app) ?: return
            for (skin in Skin.entries) {
                val ids = manager.getAppWidgetIds(ComponentName(app, skin.provider))
                if (ids.isNotEmpty()) {
                    val views = views(app, skin)
                    ids.forEach { manager.updateAppWidget(it, views) }
                }
            }
        }

        /** The key WidgetText reads: unlinked, maintenance, ok, or the Reach cause. */
        internal fun statusKey(ctx: Context): String = when {
            !AppSettings(ctx).isConfigured -> "UNLINKED"
            ConclaveMaintenance.active() -> WidgetText.MAINTENANCE
            else -> Reach.current?.name ?: WidgetText.OK
        }

        /** The widget as [skin] draws it from what note() kept. */
        internal fun views(ctx: Context, skin: Skin): RemoteViews {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val light = WidgetText.light(prefs.getString(KEY_STATUS, null))
            val secure = AppSettingsHttps.secure(ctx)
            val maintenance = if (light == ConnectionStatus.Light.CONNECTING) ConclaveMaintenance.line() else null
            val views = RemoteViews(ctx.packageName, skin.layout)
            views.setTextViewText(R.id.state_card_name, WidgetText.title(AccountStore.activeName(ctx)))
            views.setTextViewText(R.id.state_reach, WidgetText.status(light, secure, maintenance = maintenance))
            views.setImageViewResource(
                R.id.state_mark,
                if (WidgetText.sealed(light, secure)) R.drawable.widget_mark_sealed else R.drawable.widget_mark_open,
            )
            val pending = if (prefs.contains(KEY_PENDING)) prefs.getInt(KEY_PENDING, 0) else null
            views.setTextViewText(
                R.id.state_recorder,
                pending?.let { ctx.resources.getQuantityString(R.plurals.widget_state_pending, it, it) }
                    ?: ctx.getString(R.string.widget_text_jamais_lue),
            )
            val open = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(R.id.state_root, open)
            return views
        }
    }
}

/** The three looks of the status widget, with the layout and provider of each. */
enum class Skin(val layout: Int, val provider: Class<out ConclaveStatusWidget>) {
    DEFAULT(R.layout.widget_state, ConclaveStatusWidget::class.java),
    CLEAR(R.layout.widget_state_clear, ConclaveStatusWidgetClear::class.java),
    GREY(R.layout.widget_state_grey, ConclaveStatusWidgetGrey::class.java),
}
