// Stand-in (stubs/): ML Kit's background executor, not in the tree: a small fixed pool.
package com.google.mlkit.common.sdkinternal

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class MlKitThreadPool : Executor {
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "mlkit").apply { isDaemon = true } }

    override fun execute(command: Runnable) = pool.execute(command)
}
