/*
 * Ranks linked devices for sorting by kind alone: MAC is 0, PHONE 1, OTHER 2, and every other
 * kind, ASSISTANT included, 3. Equal kinds compare as 0, so a stable sort keeps their incoming
 * order.
 */
package systems.belvivio.app.home

import systems.belvivio.app.ServerApi

/** Orders linked devices by kind: Macs first, then phones, then other devices, then the rest. */
class DevicesPageRenderComparator<T> : Comparator<Any?> {
    /**
     * Both arguments must be ServerApi.LinkedDevice, because the casts throw otherwise.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val rankA = when ((a as ServerApi.LinkedDevice).kind) {
            ServerApi.LinkedDevice.Kind.MAC -> 0
            ServerApi.LinkedDevice.Kind.PHONE -> 1
            ServerApi.LinkedDevice.Kind.OTHER -> 2
            else -> 3
        }
        val rankB = when ((b as ServerApi.LinkedDevice).kind) {
            ServerApi.LinkedDevice.Kind.MAC -> 0
            ServerApi.LinkedDevice.Kind.PHONE -> 1
            ServerApi.LinkedDevice.Kind.OTHER -> 2
            else -> 3
        }
        return compareValues(rankA, rankB)
    }
}
