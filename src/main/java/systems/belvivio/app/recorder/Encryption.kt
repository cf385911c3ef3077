package systems.belvivio.app.recorder

import java.io.File

import systems.belvivio.app.audio.AudioSeal

/**
 * What sealing needs: the recipient keys and the work dir for the sealed files.
 */
class Encryption(val recipients: List<AudioSeal.Recipient>, val workDir: File)
