/*
 * Adapts AudioKeyVault to a plain function from identifier to key bytes. Code that expects a
 * (String) -> ByteArray? can then fetch a Conclave key by calling this object directly.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.audio.AudioKeyVault

/**
 * La clé Conclave d'un identifiant, lue dans le coffre.
 */
class RedactionFlowPortKeys(private val vault: AudioKeyVault) : (String) -> ByteArray? {
    /**
     * Returns whatever the vault gives for the key, null included.
     */
    override fun invoke(key: String): ByteArray? = vault.conclaveKey(key)
}
