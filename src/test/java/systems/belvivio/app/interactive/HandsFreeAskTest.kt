package systems.belvivio.app.interactive

import org.junit.Assert.assertEquals
import org.junit.Test

/** Hands-free Ask: the wake phrase opens a question, silence closes it and sends it to Ask, the
 *  written answer is spoken sentence by sentence, and the session listens again once all is said. */
class HandsFreeAskTest {

    @Test
    fun wakeAskAnswerSpeak() {
        val effects = mutableListOf<InteractiveSession.Effect>()
        val session = InteractiveSession(canSpeak = { true }).apply { onEffect = { effects += it } }

        session.onset(1.0)
        session.text("dis conclave quel est le budget voté ?", final = true)
        session.tick(3.0, gap = 1.0)
        assertEquals(InteractiveSession.Phase.SEARCHING, session.phase)
        assertEquals(InteractiveSession.Effect.Ask("quel est le budget voté ?"), effects.filterIsInstance<InteractiveSession.Effect.Ask>().single())

        session.found(true, "rien")
        session.chunk("Le budget 2027 est voté. Il ")
        session.chunk("finance la toiture.")
        session.written()
        val spoken = effects.filterIsInstance<InteractiveSession.Effect.Speak>().map { it.sentence }
        assertEquals("Le budget 2027 est voté. Il finance la toiture.", spoken.joinToString(" ").trim())

        spoken.forEach { session.said() }
        assertEquals(InteractiveSession.Phase.LISTENING, session.phase)
        assertEquals("Le budget 2027 est voté. Il finance la toiture.", session.answer)
    }
}
