package systems.belvivio.app

import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AppRoutes

/** A Conclave that recommends a newer build: the home shows the update banner, a tap offers the update, Later dismisses it. */
@RunWith(RobolectricTestRunner::class)
class UpdateBannerTest {
    @get:Rule val signedIn = SignedIn()
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { (ShadowDialog.getLatestDialog())?.dismiss(); home?.pause()?.stop()?.destroy() }

    @Test
    fun aRecommendedVersionShowsTheBannerWhichCanBeDismissed() {
        signedIn.server.recommendedVersion = 490
        AppRoutes.publish(signedIn.server, 490, "0.1.490-test", ByteArray(1000), notes = "Faster lists")
        val a = Fixtures.launch(signedIn.app).also { home = it }.get()
        val list = a.findViewById<View>(R.id.mainList)
        val banner = L.t(R.string.client_version_mettez_jour)
        waitFor("the banner") { find(list, banner) != null }

        tap(list, banner)
        waitFor("the update offered") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        tap(list, a.getString(R.string.update_later))
        assertNull(find(list, banner))
        a.findViewById<View>(R.id.nav_shared).performClick()
        a.findViewById<View>(R.id.nav_recordings).performClick()
        assertNull(find(list, banner))
    }
}
