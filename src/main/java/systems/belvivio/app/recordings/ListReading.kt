/*
 * Keeps the rows shown on screen by merging two sources: rows from the cache and rows read from
 * the network during this visit. It then drops the keys hidden through forget. Every mutator
 * updates its source and ends with compose, so rows always reflects the latest state. On the
 * network side, head first replaces, merges into or restarts the verified list. After that, older
 * pages are appended until olderQuery becomes null. When a server total is known, it is compared
 * with the shown count to decide whether the list is complete.
 */
package systems.belvivio.app.recordings

/**
 * Le journal de lecture de la liste. Les lignes ont deux origines: celles du
 * cache ([kept]) et celles lues cette visite ([verified]); [rows] est leur
 * fusion, sans les lignes sorties par [forget]. Tout passe par [compose].
 */
class ListReading<T>(private val id: (T) -> String) {
    /** Les lignes du cache. */
    var kept: List<T> = emptyList(); private set
    /** Le cache a été lu au-delà de sa première page. */
    var keptRead = false; private set
    /**
     * True once the cache is known to hold the whole list; checkTotal resets it when the shown
     * count disagrees with the server total.
     */
    var keptWhole = false; private set
    /** Les lignes lues au réseau pendant cette visite. */
    var verified: List<T> = emptyList(); private set
    var verifiedWhole = false; private set
    /** La requête de la page plus ancienne à lire, ou null s'il n'y en a plus. */
    var olderQuery: String? = null; private set
    /** Position de lecture comptée en lignes LUES, pas acceptées. */
    private var olderRead = 0
    /**
     * The server total is kept only when the head page ends with MORE, and is null otherwise.
     */
    private var total: Int? = null
    /** Les clés sorties de l'affichage. */
    private val gone = HashSet<String>()

    /** Les lignes affichées. */
    var rows: List<T> = emptyList(); private set

    val whole: Boolean get() = verifiedWhole || (keptRead && keptWhole)

    /** Le démarrage: le cache pose les lignes. */
    fun start(rows: List<T>, all: Boolean, whole: Boolean) {
        kept = rows; keptRead = all; keptWhole = whole; compose()
    }

    /** Le cache lu en entier; une liste vide garde le socle déjà posé. */
    fun keptLoaded(all: List<T>) {
        // Only the first full read counts; later calls are ignored.
        if (keptRead) return
        kept = all.ifEmpty { kept }
        keptRead = true
        compose(); checkTotal()
    }

    /** Une sortie à chaud. Le total baisse si la ligne était affichée. */
    fun forget(key: String) {
        gone += key
        // For example, a total of 30 becomes 29 only if a shown row had this key; an unknown total
        // stays null.
        total = total?.let { it - if (rows.any { row -> id(row) == key }) 1 else 0 }
        compose()
    }

    /** Rend les lignes sorties sous ces clés. */
    fun unforget(keys: Collection<String>) {
        if (gone.removeAll(keys.toSet())) compose()
    }

    /** La première page lue au réseau. */
    fun head(head: List<T>, page: Pages.Page, limit: Int) {
        val end = Pages.end(page, limit)
        val heldKeys = verified.mapTo(HashSet(), id)
        // Counts the head rows not already in verified; a count below head.size means the page
        // overlaps rows already read.
        val novel = head.count { id(it) !in heldKeys }
        total = if (end == Pages.End.MORE) page.total else null
        if (end == Pages.End.LAST) {
            // La liste tient entière en cette page.
            verified = head; verifiedWhole = true; keptWhole = true
            olderQuery = null
        } else if (end == Pages.End.MORE && novel < head.size) {
            // La page recoupe des lignes déjà lues: elle s'y recolle.
            verified = Pages.merge(verified, head, false, id)
        } else {
            // Rien à quoi coller: la page prend la place du journal.
            restart(head, page, end)
        }
        compose()
        // Une liste tenue pour complète qui contredit le total du serveur repart de cette page.
        val expected = total
        if (verifiedWhole && end == Pages.End.MORE && expected != null && rows.size != expected) {
            restart(head, page, end); compose()
        }
        checkTotal()
    }

    private fun checkTotal() {
        val expected = total ?: return
        if (keptRead && !verifiedWhole && rows.size != expected) {
            keptWhole = false
        }
    }

    /**
     * Repart de [head]. Le cache se fige d'abord sur l'affichage courant, puis la
     * requête de suite repart de cette page.
     */
    private fun restart(head: List<T>, page: Pages.Page, end: Pages.End) {
        // rows already excludes forgotten keys, so kept is frozen to exactly what is shown.
        if (keptRead) kept = rows
        verified = head; verifiedWhole = false
        if (end == Pages.End.UNKNOWN) {
            val s = Pages.first(200)
            // With an unknown end, a head of 200 or more rows stops further reading; otherwise
            // reading restarts from the first page at offset zero.
            olderQuery = if (head.size >= 200) null else s
            olderRead = 0
        } else {
            olderQuery = Pages.after(page, page.rows.size, 100)
            olderRead = page.rows.size
        }
    }

    /** Une page plus ancienne lue au réseau. */
    fun older(more: List<T>, page: Pages.Page, query: String) {
        val heldKeys = verified.mapTo(HashSet(), id)
        // add returns false for keys already held, so duplicates inside more are dropped as well.
        val novel = more.filter { heldKeys.add(id(it)) }
        // Counts every row read, duplicates included, so after a 100-row page the next offset
        // moves from 100 to 200.
        olderRead += page.rows.size
        // A query with limit=50& gives 50; without a readable limit, 100 is used.
        val limit = query.substringAfter("limit=", "").substringBefore("&").toIntOrNull() ?: 100
        val end = Pages.end(page, limit)
        verified = verified + novel
        // Une page sans ligne nouvelle arrête la suite.
        olderQuery = if (end == Pages.End.MORE && novel.isNotEmpty()) Pages.after(page, olderRead, 100) else null
        if (end == Pages.End.LAST) { verifiedWhole = true; keptWhole = true }
        compose()
    }

    private fun compose() {
        val merged = Pages.merge(kept, verified, verifiedWhole, id)
        rows = merged.filter { id(it) !in gone }
    }
}
