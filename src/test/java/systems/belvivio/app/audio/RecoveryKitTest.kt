package systems.belvivio.app.audio

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.R
import systems.belvivio.app.settings.RecoveryKitActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.stub.KeystoreStandIn

/** Recovery kit: the code of a new key restores the same keys on a phone that lost them, typed in the kit screen too. */
@RunWith(RobolectricTestRunner::class)
class RecoveryKitTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun keystore() = KeystoreStandIn.install()

    @Test fun createThenRestoreFromTheCode() {
        val vault = AudioKeyVault(context)
        vault.create()
        val public = vault.ownerPublic
        val pq = vault.pqKid()
        val code = vault.recoveryCode()
        assertNotNull(code)
        assertEquals(2, RecoveryCode.versionOf(code!!))
        vault.markRecoverySaved(2)
        assertTrue(vault.recoverySaved)

        // The phone loses its keys, then types the code back.
        context.getSharedPreferences("audio_keys", Context.MODE_PRIVATE).edit().clear().commit()
        val fresh = AudioKeyVault(context)
        assertEquals(AudioKeyVault.Restore.BAD_CODE, fresh.restore(code.replaceFirst(code[0], if (code[0] == 'A') 'B' else 'A'), null))
        assertEquals(AudioKeyVault.Restore.DONE, fresh.restore(code, null))
        assertEquals(public, fresh.ownerPublic)
        assertEquals(pq, fresh.pqKid())
        assertEquals(Approvals.signingPublic(vault.signingSeed()!!), Approvals.signingPublic(fresh.signingSeed()!!))
    }

    @Test fun theKitScreenRestoresTheKeysFromATypedCode() {
        val vault = AudioKeyVault(context).apply { create() }
        val public = vault.ownerPublic
        val code = vault.recoveryCode()!!
        context.getSharedPreferences("audio_keys", Context.MODE_PRIVATE).edit().clear().commit()
        val screen = Robolectric.buildActivity(RecoveryKitActivity::class.java).setup().get()
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        views(screen.window.decorView).filterIsInstance<EditText>().single().setText(code)
        views(screen.window.decorView).filterIsInstance<Button>().first { it.text.toString() == screen.getString(R.string.recovery_kit_activity_restaurer) }.performClick()
        settle { ShadowDialog.getLatestDialog() != null }
        val said = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(said.toString(), screen.getString(R.string.recovery_kit_activity_cle_restauree) in said)
        assertEquals(public, AudioKeyVault(context).ownerPublic)
    }
}
