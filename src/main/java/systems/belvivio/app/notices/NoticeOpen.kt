/*
 * Maps each notice target to the Intent that opens it. Most targets bring MainActivity forward
 * with extras naming what to show. Others start their own activity. AssistantRead gets no intent,
 * so callers must handle null.
 */
package systems.belvivio.app.notices

import android.content.Context
import android.content.Intent
import systems.belvivio.app.MainActivity
import systems.belvivio.app.admin.AdminActivity
import systems.belvivio.app.compte.HelpActivity
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.home.SecondFactorActivity
import systems.belvivio.app.membres.AssistantLogins
import systems.belvivio.app.membres.AssistantsActivity

object NoticeOpen {
    /**
     * With CLEAR_TOP and SINGLE_TOP together, a running MainActivity is reused and the activities
     * above it are removed. The extras then arrive as a new intent on that instance.
     */
    private fun Context.main(): Intent =
        Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    fun intent(ctx: Context, t: NoticeTarget.Target): Intent? = when (t) {
        NoticeTarget.Target.Home -> ctx.main()
        is NoticeTarget.Target.Fiche -> ctx.main()
            .putExtra("systems.belvivio.app.extra.OPEN_RECORDING", t.recordingId)
            .also { intent -> t.focus?.let { intent.putExtra("systems.belvivio.app.extra.OPEN_FOCUS", it.encode()) } }
        is NoticeTarget.Target.AssistantLogin ->
            Intent(ctx, AssistantsActivity::class.java).setData(AssistantLogins.link(t.code))
        is NoticeTarget.Target.AssistantRead -> null
        NoticeTarget.Target.Admin -> Intent(ctx, AdminActivity::class.java)
        // Opens the same admin screen as Admin, but adds a section extra that selects devices.
        NoticeTarget.Target.MemberDevices -> Intent(ctx, AdminActivity::class.java)
            .putExtra("systems.belvivio.app.extra.ADMIN_SECTION", AdminActivity.SECTION_DEVICES)
        NoticeTarget.Target.Security -> Intent(ctx, SecondFactorActivity::class.java)
        NoticeTarget.Target.Conclave -> Intent(ctx, ConclaveActivity::class.java)
        is NoticeTarget.Target.MemberRequest -> approvals(ctx, t.requestId)
        is NoticeTarget.Target.DeviceRequest -> approvals(ctx, t.requestId)
        is NoticeTarget.Target.AddedDevice ->
            ctx.main()
                .putExtra("systems.belvivio.app.extra.DEVICE_FOCUS", t.deviceId)
                .putExtra("systems.belvivio.app.extra.DEVICE_GONE", t.gone)
        NoticeTarget.Target.SupportRequest -> Intent(ctx, HelpActivity::class.java)
        is NoticeTarget.Target.ReceiveCard ->
            ctx.main().putExtra("systems.belvivio.app.extra.CARD_RECEIVE", t.serial)
        // Uses a plain focus key, not the package-prefixed extra names used elsewhere.
        NoticeTarget.Target.Update ->
            Intent(ctx, ConclaveActivity::class.java).putExtra("focus", "update")
    }

    /**
     * Shared by member and device requests. Both set the approvals flag along with the id of the
     * request to show.
     */
    private fun approvals(ctx: Context, id: String): Intent =
        ctx.main()
            .putExtra("systems.belvivio.app.extra.OPEN_APPROVALS", true)
            .putExtra("systems.belvivio.app.extra.APPROVAL_ID", id)
}
