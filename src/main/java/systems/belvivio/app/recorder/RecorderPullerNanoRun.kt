package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.audio.NanoBench

internal suspend fun RecorderPuller.runNanoBench(todo: RecorderPuller.NanoTodo): NanoBench.Result =
    NanoBench.run(todo.audio, L.locale()) { say("Nano: $it") }
