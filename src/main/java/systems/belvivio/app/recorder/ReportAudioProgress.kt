package systems.belvivio.app.recorder

import systems.belvivio.app.audio.AudioProgress

/** Forwards one step of progress (stage, done amount and total) to [report]. */
internal fun AudioProgress.Throttle.reportProgress(
    stage: AudioProgress.Stage,
    done: Long,
    total: Long,
) = report(stage, done, total)
