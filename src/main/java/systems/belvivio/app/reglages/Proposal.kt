package systems.belvivio.app.reglages

/** A proposal, identified by [id]. */
data class Proposal(val id: String, val heard: Heard, val by: String?, val recording: String?, val at: String?)
