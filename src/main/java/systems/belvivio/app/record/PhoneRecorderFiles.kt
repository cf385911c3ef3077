/*
 * The rules of the phone-recorder import, without Android: which MediaStore audio entries come from
 * the phone's own recorder app, which are new, which have settled and which were already taken.
 * An entry is the recorder's when MediaStore names the recorder app as its owner or, where the
 * owner is unknown, when it lies in a recordings folder; this app's own files never count. An
 * entry has settled once it is no longer pending and its size is the one seen at the previous
 * scan, or it has not changed for SETTLE_S seconds; until then it waits. A taken recording is
 * remembered by its id, the time it was added and its size, and the most recent MAX_RECORDS are
 * kept.
 */
package systems.belvivio.app.record

/** Les fichiers de l'enregistreur du téléphone : tri, attente et mémoire de ce qui est pris. */
object PhoneRecorderFiles {

    /** Seconds without a change after which a file counts as finished. */
    const val SETTLE_S = 30L

    /** How many taken recordings are remembered. */
    const val MAX_RECORDS = 500

    /** One MediaStore audio row; times in seconds. */
    data class Entry(
        val id: Long,
        val relativePath: String?,
        val owner: String?,
        val size: Long,
        val addedS: Long,
        val modifiedS: Long,
        val pending: Boolean,
        val name: String? = null,
        val durationMs: Long? = null,
    )

    /** What a scan does: take these now, look again at those, and the sizes seen for the latter. */
    data class Plan(val take: List<Entry>, val wait: List<Entry>, val sizes: Map<Long, Long>)

    private fun key(e: Entry) = "${e.id}:${e.addedS}:${e.size}"

    /** Whether this recording was taken before. */
    fun seen(entry: Entry, records: List<String>): Boolean = key(entry) in records

    /** The records with [taken] added, the most recent [MAX_RECORDS] kept. */
    fun remember(records: List<String>, taken: List<Entry>): List<String> =
        (records + taken.map(::key)).distinct().takeLast(MAX_RECORDS)

    /** Whether the entry was made by the phone's recorder app (and not by this app). */
    fun fromRecorder(e: Entry, recorderPkg: String?, ownPkg: String): Boolean = when {
        e.owner == ownPkg -> false
        e.owner != null -> e.owner == recorderPkg
        else -> e.relativePath?.contains("record", ignoreCase = true) == true
    }

    private fun candidate(e: Entry, recorderPkg: String?, ownPkg: String, records: List<String>) =
        e.size > 0 && fromRecorder(e, recorderPkg, ownPkg) && !seen(e, records)

    /** Splits the entries added since [cutoff] into those to take now and those still being written. */
    fun plan(
        entries: List<Entry>, cutoff: Long, recorderPkg: String?, ownPkg: String,
        records: List<String>, sizes: Map<Long, Long>, nowS: Long,
    ): Plan {
        val take = ArrayList<Entry>()
        val wait = ArrayList<Entry>()
        for (e in entries) {
            if (e.addedS < cutoff || !candidate(e, recorderPkg, ownPkg, records)) continue
            val settled = !e.pending && (sizes[e.id] == e.size || nowS - maxOf(e.addedS, e.modifiedS) >= SETTLE_S)
            if (settled) take += e else wait += e
        }
        return Plan(take, wait, wait.associate { it.id to it.size })
    }

    /** The recorder's finished files added before [cutoff], not taken yet, newest first. */
    fun older(entries: List<Entry>, cutoff: Long, recorderPkg: String?, ownPkg: String, records: List<String>): List<Entry> =
        entries.filter { it.addedS < cutoff && !it.pending && candidate(it, recorderPkg, ownPkg, records) }
            .sortedByDescending { it.addedS }
}
