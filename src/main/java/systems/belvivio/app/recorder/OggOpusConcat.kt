/*
 * Merges several Ogg Opus inputs into one Ogg stream without decoding the audio. Each input is
 * read packet by packet through PacketReader, and its OpusHead and OpusTags are checked. Only the
 * first file's two header packets are written out, on their own pages with granule 0. Audio
 * packets from every file are batched into pages handed to PageWriter, and a running sample count
 * gives each page's granule. Pages go out in call order, so the BOS header page must come first
 * and the EOS flush last. Any malformed or mismatched input stops the merge with OggException.
 */
package systems.belvivio.app.recorder

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * Concaténation d'Ogg Opus **sans réencodage**.
 *
 * Pages de 50 paquets : la granule positionne les samples *après la fin de chaque page*.
 * Chaque page lue est vérifiée (CRC) : une page abîmée fait échouer la fusion.
 */
object OggOpusConcat {

    /** Numéro de série du flux produit. */
    private const val SERIAL = 0x434F_4E43

    /** Paquets Opus par page — chaque page finit sur une frontière de samples. */
    private const val MAX_PACKETS_PER_PAGE = 50

    class OggException(message: String) : Exception(message)

    data class Result(
        val packets: Int,
        /** Samples 48 kHz des paquets recopiés. */
        val samples48k: Long,
        val pages: Int,
    ) {
        /**
         * 48 samples per millisecond at 48 kHz, so 96000 samples give 2000 ms. Pre-skip is not
         * part of samples48k and is therefore not subtracted here.
         */
        val durationMs: Long get() = samples48k / 48
    }

    /**
     * Recopie les paquets audio de [inputs] dans un seul flux Ogg Opus sur [out]. Les fichiers
     * doivent partager canaux, `input_sample_rate` d'OpusHead ET la suite de l'OpusHead après
     * le gain de sortie (famille de mapping et sa table).
     */
    fun concat(inputs: List<InputStream>, out: OutputStream): Result {
        if (inputs.isEmpty()) throw OggException("aucun fichier à fusionner")
        val writer = PageWriter(out, SERIAL)
        var head: ByteArray? = null
        // Read from the first file only and added to every audio page's granule, as Ogg Opus
        // granules count pre-skip samples.
        var preSkip = 0
        var samples48k = 0L
        var packets = 0
        var pending = ArrayList<ByteArray>()
        var pendingSamples = 0L

        // Adds the batch's samples before writing, so the granule marks the position after the
        // page's last packet. With isLast the EOS page is written even when no packets are
        // pending.
        fun flush(isLast: Boolean) {
            if (pending.isEmpty() && !isLast) return
            samples48k += pendingSamples
            writer.page(
                if (isLast) PageWriter.FLAG_EOS else 0,
                preSkip + samples48k,
                pending,
            )
            pending = ArrayList()
            pendingSamples = 0L
        }

        for ((index, stream) in inputs.withIndex()) {
            val number = index + 1
            val reader = PacketReader(stream)
            // The first two packets of every file must be its headers. For later files they are
            // validated but never written.
            val oggHead = reader.next() ?: throw OggException("fichier $number : vide")
            val tags = reader.next() ?: throw OggException("fichier $number : sans OpusTags")
            checkHead(oggHead, number)
            if (!tags.startsWith("OpusTags")) {
                throw OggException("fichier $number : OpusTags absent")
            }
            if (head == null) {
                // Pre-skip is the 16-bit little-endian value at OpusHead bytes 10–11. For example,
                // bytes 0x38 then 0x01 give 312.
                preSkip = (oggHead[10].toInt() and 0xFF) or ((oggHead[11].toInt() and 0xFF) shl 8)
                head = oggHead
                writer.page(PageWriter.FLAG_BOS, 0, listOf(oggHead))
                writer.page(0, 0, listOf(tags))
            } else if (!compatible(head, oggHead)) {
                throw OggException("fichier $number : canaux ou fréquence différents du premier")
            }
            var hasAudio = false
            while (true) {
                val packet = reader.next() ?: break
                // Flushes before adding, so a page never holds more than MAX_PACKETS_PER_PAGE
                // packets. A file's last packets stay pending and can share a page with the next
                // file's first packets.
                if (pending.size >= MAX_PACKETS_PER_PAGE) flush(false)
                pending.add(packet)
                pendingSamples += samplesOf(packet)
                packets++
                hasAudio = true
            }
            if (!hasAudio) throw OggException("fichier $number : aucun audio")
            // Heads of chained links inside the same file are only collected while audio is read.
            // They can therefore be checked only after the loop has drained the reader.
            for (neck in reader.linkHeads) {
                checkHead(neck, number)
                if (!compatible(head, neck)) {
                    throw OggException("fichier $number : canaux ou fréquence différents du premier")
                }
            }
        }
        // Always writes a final EOS page, carrying whatever packets are still pending.
        flush(true)
        return Result(packets, samples48k, writer.pages)
    }

    private fun ByteArray.startsWith(text: String): Boolean {
        if (size < text.length) return false
        return text.indices.all { this[it] == text[it].code.toByte() }
    }

    private fun checkHead(h: ByteArray, n: Int) {
        // 19 bytes is the fixed OpusHead length up to the mapping family byte. Byte 8 is the
        // version, which must be 1.
        if (h.size < 19 || !h.startsWith("OpusHead")) {
            throw OggException("fichier $n : ce n'est pas de l'Ogg Opus")
        }
        if (h[8].toInt() != 1) throw OggException("fichier $n : version d'OpusHead inconnue")
    }

    /**
     * Compares channel count (byte 9), input sample rate (bytes 12–15), mapping family (byte 18)
     * and any mapping table after it. Pre-skip and output gain (bytes 10–11 and 16–17) are not
     * compared.
     */
    private fun compatible(a: ByteArray, b: ByteArray): Boolean =
        a[9] == b[9] &&
            (12..15).all { a[it] == b[it] } &&
            a[18] == b[18] &&
            a.size == b.size &&
            (19 until a.size).all { a[it] == b[it] }

    /**
     * Nombre de samples 48 kHz d'un paquet Opus, lu dans son TOC : la config
     * du TOC donne la durée de trame, son «code» (bits 0-1) le nombre de trames.
     */
    fun samplesOf(packet: ByteArray): Long {
        if (packet.isEmpty()) throw OggException("paquet Opus vide")
        val toc = packet[0].toInt() and 0xFF
        // The top five TOC bits select the config. Config 0–11 is SILK, 12–15 is hybrid and 16–31
        // is CELT, each with its own set of frame durations.
        val config = toc shr 3
        val frameSamples = when {
            // For example, TOC 0xFC gives config 31, which falls in the last branch: 31 % 4 = 3,
            // so 960 samples. Its code 0 means one frame, giving 960 samples, which is 20 ms.
            config < 12 -> intArrayOf(480, 960, 1920, 2880)[config % 4]
            config < 16 -> intArrayOf(480, 960)[config % 2]
            else -> intArrayOf(120, 240, 480, 960)[config % 4]
        }
        val frames = when (toc and 0x3) {
            0 -> 1
            1, 2 -> 2
            else -> {
                // Code 3 packets carry their frame count in the low six bits of the second byte,
                // so a one-byte packet is rejected.
                if (packet.size < 2) throw OggException("paquet Opus tronqué")
                val count = packet[1].toInt() and 0x3F
                if (count == 0) throw OggException("paquet Opus sans trame")
                count
            }
        }
        return frameSamples.toLong() * frames
    }

    /**
     * Lecteur Ogg minimal. Une page dont le CRC ne correspond pas fait échouer la lecture.
     * Le flux doit ne porter qu'un seul numéro de série — sauf la juxtaposition de flux :
     * une page BOS d'un flux inconnu ouvre un nouveau maillon de la chaîne si elle suit un
     * EOS. Un BOS arrivant alors qu'un flux n'a pas encore été déclaré fini reste une erreur.
     */
    private class PacketReader(input: InputStream) {
        private val data = DataInputStream(input)
        /**
         * Completed packets from the last page read, handed out one at a time by next.
         */
        private val ready = ArrayDeque<ByteArray>()
        /**
         * Bytes of a packet still being assembled. A lacing value of 255 keeps it open, possibly
         * across page boundaries.
         */
        private var partial: ByteArrayOutputStream? = null
        /**
         * Serial number of the current link, fixed by the first page read.
         */
        private var serial: Int? = null
        /**
         * Set once an EOS page is seen. It is the only state in which a new serial with BOS may
         * start the next link.
         */
        private var sawEnd = false

        /** Têtes (OpusHead) des maillons enchaînés — à valider contre le premier fichier. */
        val linkHeads = ArrayList<ByteArray>()

        /** Paquets d'en-tête (OpusHead, OpusTags) restant à sauter dans le maillon en cours. */
        private var skipHeaders = 0

        /** Prochain paquet, ou null en fin de (chaîne de) flux. */
        fun next(): ByteArray? {
            while (true) {
                if (ready.isEmpty()) {
                    if (!readPage()) return null
                } else {
                    val packet = ready.removeFirst()
                    when {
                        skipHeaders > 0 -> {
                            // Of the two header packets skipped per new link, the first is its
                            // OpusHead and is kept for validation. OpusTags is dropped.
                            if (skipHeaders == 2) linkHeads.add(packet)
                            skipHeaders--
                        }
                        else -> return packet
                    }
                }
            }
        }

        /** Lit une page ; false = fin de flux. */
        private fun readPage(): Boolean {
            val hdr = ByteArray(27)
            val first = data.read()
            // A clean end of stream is only accepted at a page boundary. A stop inside a page is
            // reported as truncation.
            if (first < 0) return false // fin de flux
            hdr[0] = first.toByte()
            try {
                data.readFully(hdr, 1, 26)
            } catch (e: EOFException) {
                throw OggException("page tronquée")
            }
            if (hdr[0] != 'O'.code.toByte() || hdr[1] != 'g'.code.toByte() ||
                hdr[2] != 'g'.code.toByte() || hdr[3] != 'S'.code.toByte()
            ) {
                throw OggException("ce n'est pas de l'Ogg")
            }
            val headerType = hdr[5].toInt()
            // Serial number field of the page header at offset 14.
            val pageSerial = RecorderProtocol.readU32(hdr, 14).toInt()
            val known = serial
            if (known == null) {
                serial = pageSerial
            } else if (pageSerial != known) {
                // Flux juxtaposés : une page de BOS ouvre le maillon suivant, derrière un EOS.
                if (!sawEnd || headerType and PageWriter.FLAG_BOS == 0) {
                    throw OggException("plusieurs flux mêlés dans un fichier")
                }
                serial = pageSerial
                sawEnd = false
                partial = null
                skipHeaders = 2
            }
            // Bit 0x4 is EOS, recorded so that a following BOS with another serial is allowed.
            if (headerType and PageWriter.FLAG_EOS != 0) sawEnd = true
            val segments = hdr[26].toInt() and 0xFF
            val table = ByteArray(segments)
            try {
                data.readFully(table)
            } catch (e: EOFException) {
                throw OggException("page tronquée")
            }
            var bodyLength = 0
            // The body length is the sum of all lacing values. For example, a table of 255, 255
            // and 10 gives 520 bytes.
            for (lacing in table) bodyLength += lacing.toInt() and 0xFF
            val page = ByteArray(27 + segments + bodyLength)
            System.arraycopy(hdr, 0, page, 0, 27)
            System.arraycopy(table, 0, page, 27, segments)
            try {
                data.readFully(page, 27 + segments, bodyLength)
            } catch (e: EOFException) {
                throw OggException("page tronquée")
            }
            val expectedCrc = RecorderProtocol.readU32(page, 22)
            // The CRC is computed with its own field zeroed, so the stored value is read first and
            // the bytes are then cleared.
            for (index in 22..25) page[index] = 0
            if (RecorderProtocol.oggCrc(page).toLong() and 0xFFFFFFFFL != expectedCrc) {
                throw OggException("audio abîmé (CRC d'une page)")
            }
            // Without the continuation flag 0x1, a leftover partial packet cannot belong to this
            // page and is discarded.
            if (headerType and 0x1 == 0 && partial != null) partial = null
            var offset = 27 + segments
            for (lacing in table) {
                val size = lacing.toInt() and 0xFF
                val buffer = partial ?: ByteArrayOutputStream().also { partial = it }
                buffer.write(page, offset, size)
                offset += size
                // A lacing value below 255 ends a packet, including 0, which ends a packet whose
                // length is a multiple of 255.
                if (size < 255) {
                    ready.addLast(buffer.toByteArray())
                    partial = null
                }
            }
            return true
        }
    }

    /** Écrivain de pages Ogg : granule de samples, CRC calculé au sérialiseur. */
    private class PageWriter(private val out: OutputStream, private val serial: Int) {
        var pages = 0
            private set

        fun page(headerType: Int, granule: Long, packets: List<ByteArray>) {
            val table = ByteArrayOutputStream()
            for (packet in packets) {
                // A packet's length becomes lacing values: one 255 for each full 255 bytes, then
                // the remainder. For example, 300 bytes give 255 then 45, and 510 bytes give 255,
                // 255, 0.
                repeat(packet.size / 255) { table.write(255) }
                table.write(packet.size % 255)
            }
            val segments = table.toByteArray()
            // An Ogg page holds at most 255 lacing values. A page whose packets need more is
            // refused rather than split.
            if (segments.size > 255) throw OggException("page trop pleine")
            val page = ByteArrayOutputStream()
            page.write("OggS".toByteArray(Charsets.US_ASCII))
            page.write(0) // version
            page.write(headerType)
            // The granule is written as 8 bytes, low byte first.
            val granuleBytes = ByteArray(8) { (granule ushr (it * 8)).toByte() }
            page.write(granuleBytes)
            page.write(RecorderProtocol.u32le(serial.toLong() and 0xFFFFFFFFL))
            // The page sequence number is the count of pages already written, starting at 0 with
            // the BOS page.
            page.write(RecorderProtocol.u32le(pages.toLong()))
            page.write(ByteArray(4)) // CRC, posé après sérialisation
            page.write(segments.size)
            page.write(segments)
            for (packet in packets) page.write(packet)
            val bytes = page.toByteArray()
            val crc = RecorderProtocol.oggCrc(bytes)
            // The CRC is computed over the whole page while its field is still zero, then stored
            // at offset 22.
            System.arraycopy(RecorderProtocol.u32le(crc.toLong() and 0xFFFFFFFFL), 0, bytes, 22, 4)
            out.write(bytes)
            pages++
        }

        companion object {
            const val FLAG_BOS = 0x2
            const val FLAG_EOS = 0x4
        }
    }
}
