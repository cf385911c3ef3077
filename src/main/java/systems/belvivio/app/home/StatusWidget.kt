/*
 * The recorder widget: the recorder card's last battery reading and how many recordings wait on
 * it, as the recorder passes saved them in DeviceState. refresh() is called after each pass
 * (RecorderAlerts) and redraws every placed widget; a tap opens the app.
 */
package systems.belvivio.app.home

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.sync.DeviceState

class StatusWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val views = views(context)
        ids.forEach { manager.updateAppWidget(it, views) }
    }

    companion object {
        /** The recorder's key in DeviceState. */
        private const val DEVICE = "plaud"

        /** Redraws every placed recorder widget from the last readings. */
        fun refresh(app: Context) {
            val manager = AppWidgetManager.getInstance(app) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(app, StatusWidget::class.java))
            if (ids.isEmpty()) return
            val views = views(app)
            ids.forEach { manager.updateAppWidget(it, views) }
        }

        internal fun views(ctx: Context): RemoteViews {
            val views = RemoteViews(ctx.packageName, R.layout.widget_recorder)
            val battery = DeviceState.battery(ctx, DEVICE)
            views.setTextViewText(
                R.id.widget_battery,
                when {
                    battery.level < 0 -> ctx.getString(R.string.status_widget_batterie_inconnue)
                    battery.charging -> ctx.getString(R.string.status_widget_batterie_en_charge, battery.level)
                    else -> ctx.getString(R.string.status_widget_batterie, battery.level)
                },
            )
            val waiting = DeviceState.waiting(ctx, DEVICE)
            views.setTextViewText(
                R.id.widget_detail,
                if (waiting < 0) ctx.getString(R.string.widget_text_jamais_lue)
                else ctx.resources.getQuantityString(R.plurals.widget_state_pending, waiting, waiting),
            )
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    ctx, 1,
                    Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            return views
        }
    }
}
