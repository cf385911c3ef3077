package systems.belvivio.app.pairing

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * One secret per [slot] (the device token by default), kept in preferences encrypted with an
 * AES-GCM key that never leaves the Android keystore. Every failure reads as "no token" or
 * "not written", so callers can fall back.
 */
class TokenVault(context: Context, private val slot: String = DEFAULT_SLOT) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Whether an encrypted value is stored in this slot. */
    val hasToken: Boolean get() = prefs.contains(slot)

    fun read(): String? = runCatching {
        val box = Base64.decode(prefs.getString(slot, null) ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, box, 0, IV_BYTES))
        String(cipher.doFinal(box, IV_BYTES, box.size - IV_BYTES), Charsets.UTF_8)
    }.getOrNull()

    /** Encrypts and stores [value]; false when the keystore refuses. */
    fun write(value: String): Boolean = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val box = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(slot, Base64.encodeToString(box, Base64.NO_WRAP)).commit()
    }.getOrDefault(false)

    fun clear() {
        prefs.edit().remove(slot).apply()
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply {
            init(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build())
        }.generateKey()
    }

    companion object {
        const val DEFAULT_SLOT = "device_token"
        private const val PREFS_NAME = "conclave_token_vault"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val ALIAS = "conclave.token.vault"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
    }
}
