/*
 * Maps a player Phase to its status-line text, and to two UI choices: whether the progress bar
 * shows and whether a fetch may start. Callers turn a progress stage into a phase with phaseOf,
 * then pass that same phase, plus any AudioFailure, to text, showsBar and canFetch so all three
 * agree. canFetch treats FAILED with no failure as retryable.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AudioFailure
import systems.belvivio.app.audio.AudioProgress

/**
 * Le texte de la ligne d'état du lecteur, d'une situation en mots.
 */
object PlayerStatus {

    enum class Phase {
        /** On regarde où en est l'audio. */
        CHECKING,
        /** À télécharger. */
        TO_FETCH,
        /** À télécharger, mais hors ligne. */
        OFFLINE,
        /** Le téléchargement chiffré est en cours. */
        DOWNLOAD,
        /** Le déchiffrement est en cours. */
        DECRYPT,
        /** Ça a flanché ([AudioFailure]). */
        FAILED,
        /** Téléchargé : il n'y a rien à expliquer. */
        READY,
        /** En cours d'enregistrement ici même. */
        LIVE,
    }

    /** Le déchiffrement, sinon le téléchargement. */
    fun phaseOf(stage: AudioProgress.Stage): Phase =
        if (stage == AudioProgress.Stage.DECRYPT) Phase.DECRYPT else Phase.DOWNLOAD

    /**
     * La ligne d'état, vide quand le son est prêt.
     *
     * @param done/[total] l'avancée de l'étape en cours, passée à [AudioProgress.fraction].
     */
    fun text(phase: Phase, done: Long = 0, total: Long = 0, failure: AudioFailure? = null): String = when (phase) {
        Phase.CHECKING -> AudioProgress.OPENING
        Phase.TO_FETCH -> AudioProgress.TO_FETCH
        Phase.OFFLINE -> AudioProgress.OFFLINE
        Phase.LIVE -> L.t(R.string.player_bar_enregistrement_en_cours)
        Phase.READY -> ""
        Phase.DOWNLOAD -> {
            val what = L.t(R.string.player_status_reception_audio_chiffre)
            // When fraction gives null, only the label is shown. Otherwise the spaces in the
            // percent become no-break spaces so it cannot wrap apart, and it is joined to the
            // label by " · ".
            val pct = AudioProgress.fraction(done, total)
                ?.let { L.percent((it * 100).toInt()).replace(' ', '\u00a0') }
            listOfNotNull(what, pct).joinToString(" · ")
        }
        Phase.DECRYPT -> L.t(R.string.player_status_dechiffrement_audio)
        // Retryable failures get the retry hint appended. A missing failure falls back to the
        // download failure's line.
        Phase.FAILED ->
            failure?.let { if (it.retryable) it.line + L.t(R.string.player_status_reessayer) else it.line }
                ?: AudioFailure.DOWNLOAD.line
    }

    /** La barre de progression ne s'affiche qu'au téléchargement et au déchiffrement. */
    fun showsBar(phase: Phase): Boolean = phase == Phase.DOWNLOAD || phase == Phase.DECRYPT

    /** Un téléchargement peut-il être lancé ou relancé depuis cette phase ? */
    fun canFetch(phase: Phase, failure: AudioFailure? = null): Boolean =
        phase == Phase.TO_FETCH || phase == Phase.OFFLINE
            || (phase == Phase.FAILED && (failure?.retryable ?: true))
}
