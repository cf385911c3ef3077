/*
 * Runs one Wi-Fi transfer round against a recorder: the session opens the recorder's hotspot, the
 * phone joins it, the recorder dials in to a local socket, and after a handshake the wanted
 * sessions are downloaded and handed to the caller's save callback. A step value tracks progress,
 * so any failure becomes a WifiStop that names where the round stopped and how long it ran.
 * Display state is published through volatile companion fields. Teardown in finally closes the
 * pipe and server, then the hotspot, then releases the join.
 */
package systems.belvivio.app.recorder

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class RecorderPuller {

    /**
     * One Wi-Fi round: opens the recorder's hotspot, joins it, waits for the recorder to dial in,
     * lists its files and pulls the wanted ones. Returns null when the round ran through,
     * otherwise why it stopped.
     */
    @Throws(InterruptedException::class)
    private fun wifiRound(
        session: RecorderSession,
        keys: RecorderDeviceKeys,
        wanted: List<RecorderProtocol.SessionInfo>,
        save: (Long, ByteArray, String, String?, Double?, Int?) -> Unit,
        hello: RecorderWifiNetwork,
        done: MutableSet<Long>,
        emptying: Emptying,
    ): WifiStop? {
        // Where we got to, for the detail a failure carries.
        var step = WifiLeg.Step.OPEN
        var joined: RecorderWifiNetwork.Joined? = null
        // Atomic holders because the onLost callback may close these from another thread while the
        // round is running.
        val pipe = AtomicReference<WifiPipe?>()
        val server = AtomicReference<WifiSocketServer?>()

        // Set once the round is over, so a late loss of the network is ignored.
        val listener = AtomicBoolean(false)
        // Every WifiStop carries the time elapsed since here in milliseconds.
        val startedAt = System.currentTimeMillis()
        // Early returns still pass through finally, so this flag keeps closeWifi from running when
        // the hotspot never opened.
        var hotspot = false
        return try {
            live = Live("connect")
            val opened = session.openWifi()
            if (!opened.ok) {
                return WifiStop(step, "recorder refused: ${opened.error}", System.currentTimeMillis() - startedAt, newUnit = true)
            }
            hotspot = true
            // When the recorder leaves out the name or password, both are derived from its serial.
            val ssid = opened.ssid ?: RecorderWifi.hotspotSsid(keys.serial)
            val pwd = opened.password ?: RecorderWifi.defaultPassword(keys.serial)
            say("Wi-Fi: hotspot $ssid is up")

            step = WifiLeg.Step.JOIN

            val foreground = foreground()
            // Republish the live state only when the approval prompt appears or goes away.
            joined = hello.join(keys.serial, ssid, pwd, timeoutMs = 30_000, foreground) { needed ->
                if (askingApproval != needed) {
                    askingApproval = needed
                    live = live
                }
            } ?: return WifiStop(step, "hotspot not joined (" + (hello.lastFailure?.outcome?.word ?: "no request") + ")", System.currentTimeMillis() - startedAt, userNote = WifiJoin.note(hello.lastFailure, approved = hello.approved(keys.serial)))

            // A successful join clears any earlier note.
            wifiNote = null
            joined.onLost {
                if (!listener.get()) {
                    say("Wi-Fi: network lost at $step")
                    pipe.get()?.close()
                    server.get()?.close()
                }
            }

            step = WifiLeg.Step.DIAL
            // The listening socket is bound to the address on the joined network, so only the
            // recorder's side can reach it. A 30-second accept that returns null is thrown as
            // RecorderTimeout, and catch reports it at step DIAL.
            val socketServer = WifiSocketServer(8081, joined.localAddress)
            server.set(socketServer)
            val dialled = socketServer.accept(30_000) ?: throw RecorderTimeout("the recorder did not dial in on port 8081")
            pipe.set(dialled)

            step = WifiLeg.Step.HANDSHAKE
            val channel = RecorderWifiTransfer(dialled, session.sessionCipher, keys.bindToken, ::say)
            channel.handshake()
            say("Wi-Fi: link ready" + (channel.hello?.get("version")?.let { ", firmware ${it.asString}" } ?: ""))

            step = WifiLeg.Step.TRANSFER
            // A failed listing is logged and treated as an empty list, so every wanted session
            // then takes the no-file branch.
            val files = runCatching { channel.listFiles() }
                .onFailure { say("Wi-Fi: file list failed (${it.message}); scene 0") }
                .getOrDefault(emptyList())

            // When two entries share a sessionId, the later one wins.
            val pending = files.associateBy { it.sessionId }
            STOP.run {
                each(wanted) { session ->
                    val entry = pending[session.id]
                    if (entry == null) {
                        say("Wi-Fi: no file for session ${session.filename}; nothing to pull")
                        // A session with no file is still added to done, just like one that was
                        // pulled.
                        done.add(session.id)
                        return@each
                    }
                    val bytes = channel.download(entry)
                    // The id goes into done before save runs, so it stays there even if save
                    // throws.
                    done.add(session.id)
                    // A blank md5 is passed as null.
                    save(session.id, bytes, "wifi", entry.md5.ifBlank { null }, null, null)
                }
                // Empty the card only after a round that was not stopped and that listed files.
                if (!emptying.done && requested() == null && pending.isNotEmpty()) emptyCard(channel, keys.serial, pending.values.toList(), emptying)
            }
            null
        // Out of memory ends the round; the file stays on the recorder.
        } catch (e: Exception) { WifiStop(step, "" + e.javaClass.simpleName + ": " + e.message, System.currentTimeMillis() - startedAt, e is RecorderHandshakeError, joined?.lost == true) } catch (e: OutOfMemoryError) { say("Wi-Fi: out of memory while saving (" + e.message + "); the file stays on the recorder"); WifiStop(step, "out of memory", System.currentTimeMillis() - startedAt, userNote = null, outOfMemory = true) } finally {
            // This is set before closing, so the onLost callback stays quiet while this block
            // closes the pipe and server.
            listener.set(true)
            pipe.get()?.close()
            server.get()?.close()

            // Close the hotspot only if it was opened.
            if (hotspot) runCatching { session.closeWifi() }

            // The join is released last, after the hotspot has been asked to close.
            joined?.let { hello.release(it) }
        }
    }

    companion object {
        @Volatile var live: Live? = null
            internal set
        /** Whether a join is waiting for the person to approve the connection. */
        @Volatile var askingApproval: Boolean = false

        @Volatile var wifiNote: String? = null

        /**
         * Held in the companion, so every instance shares one TransferStop.
         */
        private val STOP = TransferStop()
    }
}
