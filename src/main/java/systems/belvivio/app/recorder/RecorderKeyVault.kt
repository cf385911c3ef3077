/*
 * The recorder card key bundles this phone holds (schema plaud-key-transfer/1), one file per card
 * under filesDir/plaud/keys/<serial>.bin, each sealed with the keystore key "plaud_note_wrap"
 * (DeviceSeal). One card is active (prefs "plaud_keys", "active"): RecorderKeyVault(ctx) speaks for
 * it; the others are kept paused until activate() brings one back. A key can only belong to one
 * card: importing the same key id under another serial fails with "already imported".
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonObject
import systems.belvivio.app.audio.DeviceSeal
import java.io.File

class RecorderKeyVault(context: Context, private val only: String? = null) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("plaud_keys", Context.MODE_PRIVATE)
    private val dir = File(app.filesDir, "plaud/keys")

    class Status(val serial: String, val keyId: String, val importedAt: Long, val hardwareBacked: Boolean?)

    private fun file(serial: String) = File(dir, "$serial.bin")
    private fun held(): List<String> = dir.list()?.filter { it.endsWith(".bin") }?.map { it.removeSuffix(".bin") }.orEmpty()

    /** The serial this vault speaks for: the one given, or the active card. */
    fun serial(): String? = (only ?: prefs.getString("active", null))?.takeIf { file(it).isFile }

    fun status(): Status? {
        val serial = serial() ?: return null
        val bundle = bundle(serial) ?: return null
        return Status(serial, bundle.keyId, file(serial).lastModified(), DeviceSeal.hardwareBacked(ALIAS))
    }

    /** Stores [bundle] and makes its card the active one. */
    fun import(bundle: RecorderKeyBundle) {
        held().filter { it != bundle.serial }.forEach { other ->
            if (bundle(other)?.keyId == bundle.keyId) throw IllegalStateException("key already imported for card ${other.takeLast(4)}")
        }
        val json = JsonObject().apply {
            addProperty("schema", RecorderKeyBundle.SCHEMA)
            addProperty("serial", bundle.serial)
            addProperty("bind_token", bundle.bindToken)
            addProperty("signature_b64", Base64Codec.encode(bundle.signature))
            addProperty("private_key_pkcs8_b64", Base64Codec.encode(bundle.privateKey.encoded))
            addProperty("public_key_pem", bundle.publicPem)
            addProperty("certificate_der_b64", Base64Codec.encode(bundle.certificate.encoded))
            addProperty("key_id", bundle.keyId)
        }
        dir.mkdirs()
        file(bundle.serial).writeBytes(DeviceSeal.seal(ALIAS, json.toString().toByteArray(Charsets.UTF_8)))
        prefs.edit().putString("active", bundle.serial).apply()
    }

    /** The keys a pull needs, for the card this vault speaks for. */
    fun deviceKeys(): RecorderDeviceKeys? {
        val bundle = serial()?.let(::bundle) ?: return null
        return RecorderDeviceKeys(bundle.serial, bundle.bindToken, bundle.signature, bundle.keyId, RsaDecryptor(bundle.privateKey))
    }

    /** Forgets this card's key. */
    fun forget() {
        val serial = serial() ?: return
        file(serial).delete()
        if (prefs.getString("active", null) == serial) prefs.edit().remove("active").apply()
    }

    private fun bundle(serial: String): RecorderKeyBundle? = runCatching {
        RecorderKeyBundle.parse(String(DeviceSeal.open(ALIAS, file(serial).readBytes()), Charsets.UTF_8))
    }.getOrNull()

    companion object {
        private const val ALIAS = "plaud_note_wrap"

        fun store(ctx: Context, bundle: RecorderKeyBundle) = RecorderKeyVault(ctx).import(bundle)

        /** Makes a kept card the active one; false when its key is not held here. */
        fun activate(ctx: Context, serial: String): Boolean {
            val vault = holding(ctx, serial) ?: return false
            vault.prefs.edit().putString("active", vault.serial()).apply()
            return true
        }

        /** The vault of a card held here, active or paused. */
        fun holding(ctx: Context, serial: String): RecorderKeyVault? =
            RecorderKeyVault(ctx, serial.uppercase()).takeIf { it.serial() != null }

        /** The cards held here but not active. */
        fun paused(ctx: Context): List<String> {
            val vault = RecorderKeyVault(ctx)
            return vault.held().filter { it != vault.serial() }.sorted()
        }
    }
}
