/*
 * Binds seven stored values to RecorderPuller.save so it fits a six-parameter callback taking an
 * id, data bytes, name, text, duration and count.
 */
package systems.belvivio.app.recorder

import kotlin.jvm.internal.Ref

internal class RunLockedOverWifi(
    private val bytes: Ref.LongRef,
    private val seconds: Ref.DoubleRef,
    private val p: RecorderPuller,
    private val keys: RecorderDeviceKeys,
    private val session: Ref.ObjectRef<RecorderSession>,
    private val link: RecorderBleLink,
    private val pulled: MutableList<String>): Function6<Long, ByteArray, String, String, Double, Int, Unit> {
    /**
     * The six callback arguments follow the stored values, and the shared Ref cells mean any
     * change save makes through them is seen by their creator.
     */
    override fun invoke(id: Long, data: ByteArray, name: String, text: String, duration: Double, count: Int) {
        RecorderPuller.save(this.bytes,
            this.seconds,
            this.p,
            this.keys,
            this.session,
            this.link,
            this.pulled,
            id,
            data,
            name,
            text,
            duration,
            count)
    }
}
