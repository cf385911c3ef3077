package systems.belvivio.app.audio

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.stub.KeystoreStandIn

/** Recovery kit: the code of a new key restores the same keys on a phone that lost them. */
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
}
