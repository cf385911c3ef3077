/*
 * scrypt (RFC 7914) for the recorder key hand-over code, through BouncyCastle's SCrypt.
 */
package systems.belvivio.app.recorder

import org.bouncycastle.crypto.generators.SCrypt

object Scrypt {
    fun derive(pass: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, dkLen: Int): ByteArray =
        SCrypt.generate(pass, salt, n, r, p, dkLen)
}
