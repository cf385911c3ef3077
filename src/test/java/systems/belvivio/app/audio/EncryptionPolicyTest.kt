package systems.belvivio.app.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.stub.KeystoreStandIn

/** Audio leaves sealed only once the member confirmed the Conclave key; a changed key holds it again until confirmed. */
@RunWith(RobolectricTestRunner::class)
class EncryptionPolicyTest {
    @Test fun uploadWaitsForAConfirmedConclaveKey() {
        KeystoreStandIn.install()
        val vault = AudioKeyVault(RuntimeEnvironment.getApplication())
        assertTrue(vault.decide() is EncryptionPolicy.Outcome.Hold)
        vault.create()
        assertEquals(KeyPinning.Decision.PIN, vault.observe("rivoli", "box-1"))
        assertEquals("box-1", vault.toConfirm())
        assertTrue(vault.decide() is EncryptionPolicy.Outcome.Hold)
        vault.confirmBox("box-1")
        assertNull(vault.toConfirm())
        assertEquals(EncryptionPolicy.Outcome.Encrypt, vault.decide())
        // The Conclave now serves another key: held until the member compares and confirms it.
        assertEquals(KeyPinning.Decision.CHANGED, vault.observe("rivoli", "box-2"))
        assertEquals("box-2", vault.toConfirm())
        assertTrue(vault.decide() is EncryptionPolicy.Outcome.Hold)
        vault.confirmBox("box-2")
        assertEquals(EncryptionPolicy.Outcome.Encrypt, vault.decide())
        assertEquals(KeyPinning.Decision.OK, vault.observe("rivoli", "box-2"))
    }
}
