/*
 * Binds five stored values to RecorderPuller.pullSession so it can be called with one session
 * info.
 */
package systems.belvivio.app.recorder

class SessionInfoHandler(
    private val byName: Map<*, *>,
    private val puller: RecorderPuller,
    private val transfer: RecorderWifiTransfer,
    private val save: Function6<*, *, *, *, *, *, *>,
    private val seen: Set<*>) : Function1<Any?, Any?> {
    override fun invoke(info: Any?): Any? {
        // The unchecked cast throws ClassCastException for any other argument type.
        return RecorderPuller.pullSession(this.byName,
            this.puller,
            this.transfer,
            this.save,
            this.seen,
            info as RecorderProtocol.SessionInfo)
    }
}
