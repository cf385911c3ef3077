package systems.belvivio.app.record

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The words that make the live transcript ring. */
class LivePingsTest {

    @Test
    fun triggersRingOnTheirWordsWithAccentsAndCaseFoldedAndLongNamesMisheard() {
        val hits = Pings.find(listOf("Mathilde", "budget final", "Léo"), "Bon, matilde, le Budget Final est prêt, leo ?")
        assertEquals(listOf(Pings.Hit("Mathilde", "matilde"), Pings.Hit("budget final", "Budget Final"), Pings.Hit("Léo", "leo")), hits)
    }

    @Test
    fun shortWordsMatchExactlyAndTriggersAreCleaned() {
        assertTrue(Pings.find(listOf("Léo"), "Lea est là").isEmpty())
        assertEquals(listOf("Anne Marie", "Paul"), Pings.clean(listOf("  Anne   Marie ", "anne marie", "", "Paul")))
        assertEquals(listOf("Claire"), Pings.initial(null, Pings.firstName(" Claire Dubois")))
        assertEquals(3, Pings.distance("kitten", "sitting", 3))
        assertEquals(3, Pings.distance("ab", "abcdefg", 2))
    }
}
