// Stand-in (stubs/): ML Kit's background executor, not in the tree: a small fixed pool.
package com.google.mlkit.common.sdkinternal

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MlKitThreadPool : ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, LinkedBlockingQueue(), { r ->
    Thread(r, "mlkit").apply { isDaemon = true }
})
