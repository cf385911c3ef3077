/*
 * Binds seven stored values to RecorderPuller.pullRecording so it can be invoked with just one
 * device recording.
 */
package systems.belvivio.app.recorder

import kotlin.jvm.internal.Ref

/**
 * The Ref holders are shared mutable cells, so any value written through them is seen by everyone
 * holding the same Ref.
 */
class DeviceRecordingHandler(
    private val puller: RecorderPuller,
    private val session: Ref.ObjectRef<RecorderSession>,
    private val bytes: Ref.LongRef,
    private val seconds: Ref.DoubleRef,
    private val keys: RecorderDeviceKeys,
    private val link: RecorderBleLink,
    private val pulled: MutableList<String>) : Function1<Any?, Any?> {
    override fun invoke(recording: Any?): Any? {
        return RecorderPuller.pullRecording(this.puller,
            this.session,
            this.bytes,
            this.seconds,
            this.keys,
            this.link,
            this.pulled,
            recording as RecorderPuller.DeviceRecording)
    }
}
