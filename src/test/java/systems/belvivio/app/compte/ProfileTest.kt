package systems.belvivio.app.compte

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AccountRoutes

/** Profile: the account's name read from the Conclave, then renamed; a photo uploaded, then removed. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val signedIn = SignedIn()
    private val server = signedIn.server
    private val app = signedIn.app
    private val kept = mutableListOf<ActivityController<*>>()

    @After fun close() = kept.asReversed().forEach { it.pause().stop().destroy() }

    @Test
    fun renamesTheAccount() {
        server.store.account.getAsJsonObject("user")?.addProperty("name", "Ana Lopes")
            ?: server.store.account.add("user", com.google.gson.JsonObject().apply { addProperty("name", "Ana Lopes"); addProperty("email", "ana@conclave.test") })

        val a = Fixtures.profile(app, "Ana Lopes", kept)
        waitFor("the profile") { find(a.content, "Ana Lopes") != null }
        tap(a.content, Profile.Texts.NAME)
        first(dialog(), EditText::class.java).setText("  Ana Lopes-Ruiz ")
        positive()
        waitFor("the new name") { server.store.account.getAsJsonObject("user")["name"].asString == "Ana Lopes-Ruiz" }
        waitFor("the name on screen") { find(a.content, "Ana Lopes-Ruiz") != null }
    }

    @Test
    fun anUploadedPhotoIsThenOfferedForRemoval() {
        val a = Fixtures.profile(app, "Alice Martin", kept)
        waitFor("the profile") { find(a.content, Profile.Texts.PHOTO) != null }
        tap(a.content, Profile.Texts.PHOTO)
        val png = File(app.cacheDir, "me.png").apply { outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor("the upload, read back") { AccountRoutes.state(server).photo != null && find(a.content, Profile.Texts.SENDING) == null }
        tap(a.content, Profile.Texts.PHOTO)
        Fixtures.pick(L.t(R.string.profile_activity_retirer_photo))
        waitFor("the removal, taken by the screen") { AccountRoutes.state(server).photo == null && Fixtures.answered(a) }
    }
}
