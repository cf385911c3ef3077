package systems.belvivio.app.pairing

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.stub.KeystoreStandIn

@RunWith(RobolectricTestRunner::class)
class TokenVaultTest {
    @Test
    fun deviceTokenIsKeptEncryptedPerSlot() {
        KeystoreStandIn.install()
        val ctx = RuntimeEnvironment.getApplication()
        assertTrue(TokenVault(ctx).write("tok-secret"))
        assertTrue(TokenVault(ctx, "space:b").write("other"))

        assertEquals("tok-secret", TokenVault(ctx).read())
        assertEquals("other", TokenVault(ctx, "space:b").read())
        val stored = ctx.getSharedPreferences("conclave_token_vault", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("tok-secret"))

        TokenVault(ctx).clear()
        assertFalse(TokenVault(ctx).hasToken)
        assertNull(TokenVault(ctx).read())
        assertEquals("other", TokenVault(ctx, "space:b").read())
    }
}
