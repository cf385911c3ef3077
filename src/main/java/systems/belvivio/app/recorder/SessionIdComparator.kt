/*
 * Orders device recordings ascending by the session id in their info, using the id's natural
 * ordering.
 */
package systems.belvivio.app.recorder

class SessionIdComparator : Comparator<RecorderPuller.DeviceRecording> {
    override fun compare(first: RecorderPuller.DeviceRecording, second: RecorderPuller.DeviceRecording): Int {
        return compareValues(first.info.sessionId, second.info.sessionId)
    }
}
