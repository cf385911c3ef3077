/*
 * Finds a recorder over Bluetooth LE by matching the serial parsed from its manufacturer
 * advertisement data, then opens a GATT connection and exposes it as a RecorderLink byte pipe. The
 * blocking calls connect and write start a GATT operation and then wait on the events queue, which
 * the GATT callback fills. Notification frames go to a separate queue that read drains. The gatt
 * and disconnected fields are shared between callback threads and callers. connect and reconnect
 * empty both queues, so leftovers from an earlier link cannot satisfy a new wait.
 */
package systems.belvivio.app.recorder

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import systems.belvivio.app.recorder.RecorderProtocol.CCCD_UUID
import systems.belvivio.app.recorder.RecorderProtocol.DIS_FIRMWARE_UUID
import systems.belvivio.app.recorder.RecorderProtocol.DIS_MODEL_UUID
import systems.belvivio.app.recorder.RecorderProtocol.DIS_SERIAL_UUID
import systems.belvivio.app.recorder.RecorderProtocol.DIS_SERVICE_UUID
import systems.belvivio.app.recorder.RecorderProtocol.DeviceAdv
import systems.belvivio.app.recorder.RecorderProtocol.NOTIFY_UUID
import systems.belvivio.app.recorder.RecorderProtocol.SERVICE_UUID
import systems.belvivio.app.recorder.RecorderProtocol.WRITE_UUID

/**
 * The Android Bluetooth LE transport for the recorder: a byte pipe over the vendor GATT service.
 *
 * Threading: BLE callbacks arrive on binder threads. Connection lifecycle events (connect, MTU,
 * services, reads, descriptor and write results) are queued as [Event]s the blocking calls await.
 * Frames from the notify characteristic go to a separate queue that [read] drains.
 */
@SuppressLint("MissingPermission")
class RecorderBleLink(context: Context, private val log: (String) -> Unit) : RecorderLink, AutoCloseable {

    /** A remote with its advertisement, found either by a filtered scan or by a known address. */
    data class Found(val device: BluetoothDevice, val adv: DeviceAdv)

    /**
     * Each subclass carries the arguments of one GATT callback. The status values are the raw GATT
     * status codes as the stack passed them.
     */
    private sealed class Event {
        data class State(val status: Int, val state: Int) : Event()
        data class Mtu(val mtu: Int, val status: Int) : Event()
        data class Services(val status: Int) : Event()
        data class Descriptor(val status: Int) : Event()
        data class Write(val status: Int) : Event()
        data class Read(val uuid: UUID, val value: ByteArray, val status: Int) : Event()
    }

    /**
     * The application context is used because the link can outlive the caller's component, and
     * connectGatt keeps the context it is given.
     */
    private val appContext: Context = context.applicationContext
    /**
     * This is null when the system has no Bluetooth manager or adapter. Every use goes through a
     * safe call, so a missing adapter turns into false or null results instead of a crash.
     */
    private val adapter: BluetoothAdapter? =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Both queues are unbounded, so offer from a binder thread always succeeds and never blocks
     * the callback.
     */
    private val events = LinkedBlockingQueue<Event>()
    private val notifications = LinkedBlockingQueue<ByteArray>()

    /**
     * close sets this to null first. A second close therefore returns early, and alive reports
     * false right away.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Only the callback sets this to true, on any state other than connected. reconnect and the
     * connect retry reset it, and read and write check it.
     */
    @Volatile private var disconnected = false

    /**
     * This is set only after service discovery finds the write characteristic. Until then write
     * fails with "not connected".
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    /** The negotiated ATT MTU; 23 until the MTU exchange succeeds. */
    var mtu: Int = 23
        private set
    /** Device Information strings: "model", "serial", "firmware". */
    val deviceInfo: MutableMap<String, String> = mutableMapOf()

    /**
     * Returns false both when there is no adapter and when Bluetooth is turned off.
     */
    fun bluetoothReady(): Boolean = adapter?.isEnabled == true

    /** Resolve a remote by address, or null if the address is invalid or Bluetooth is unavailable. */
    fun remote(address: String): Found? {
        // getRemoteDevice throws IllegalArgumentException for a malformed address. The catch turns
        // that, or any other failure, into a null result.
        val device = try { adapter?.getRemoteDevice(address) } catch (_: Throwable) { null }
            ?: return null
        // No advertisement was received, so the DeviceAdv carries only the address, with empty or
        // null values elsewhere.
        return Found(device, DeviceAdv(address, "", null, null, null, ""))
    }

    /**
     * Scan for a remote advertising serial [serial]. Tries the platform manufacturer-ID filter first
     * (when [knownAddress] is known its address filter is added), then, if [unfilteredFallbackMs] is
     * positive, an unfiltered scan. Stops at the first advertisement whose serial matches. [lowPower]
     * uses the balanced scan mode instead of low latency.
     */
    fun scan(
        serial: String,
        timeoutMs: Long,
        knownAddress: String?,
        unfilteredFallbackMs: Long = 0L,
        lowPower: Boolean = false,
    ): Found? {
        // The platform ORs scan filters together. When an address is given, that device passes
        // even if its advertisement lacks the manufacturer data.
        val filters = buildList {
            add(cardFilter())
            if (knownAddress != null) add(ScanFilter.Builder().setDeviceAddress(knownAddress).build())
        }
        val mode = if (lowPower) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_LATENCY
        // A first pass with the filters is followed by an optional unfiltered pass. For example,
        // timeoutMs 8000 and unfilteredFallbackMs 4000 can take up to about 12 s before returning
        // null.
        var found = scanOnce(serial, timeoutMs, filters, mode)
        // An empty list makes scanOnce pass null filters to startScan, which means every
        // advertisement is reported.
        if (found == null && unfilteredFallbackMs > 0) found = scanOnce(serial, unfilteredFallbackMs, emptyList(), mode)
        return found
    }

    /**
     * The latch is counted down by the first matching result or by a scan failure. The caller
     * blocks until then or until timeoutMs, stops the scan, and returns whatever result holds.
     */
    private fun scanOnce(serial: String, timeoutMs: Long, filters: List<ScanFilter>, mode: Int): Found? {
        val scanner = adapter?.bluetoothLeScanner ?: return null
        val result = AtomicReference<Found?>(null)
        val done = CountDownLatch(1)
        val seen = mutableSetOf<String>() // one log line per device

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, res: ScanResult) {
                val adv = advertisement(res) ?: return
                if (seen.add(res.device.address)) {
                    log("Seen ${adv.model ?: "recorder"} ${adv.serial ?: "?"} (${res.rssi} dBm)")
                }
                // A null adv.serial never equals the non-null serial argument, so advertisements
                // without a parsed serial are only logged.
                if (adv.serial.equals(serial, ignoreCase = true)) {
                    // compareAndSet keeps the first match. Later matching results that arrive
                    // before stopScan are ignored and do not count down again.
                    if (result.compareAndSet(null, Found(res.device, adv))) done.countDown()
                }
            }
            override fun onScanFailed(errorCode: Int) {
                log("Bluetooth scan failed ($errorCode)")
                // A failed scan releases the wait at once with result still null. The caller then
                // gets null, or the unfiltered pass if one is configured, without waiting out the
                // timeout.
                done.countDown()
            }
        }
        val settings = ScanSettings.Builder().setScanMode(mode).build()
        scanner.startScan(if (filters.isEmpty()) null else filters, settings, cb)
        try {
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // Best-effort stop; never let a scan-stop failure mask the real result.
            try { scanner.stopScan(cb) } catch (_: Throwable) {}
        }
        // Returns null on timeout, on scan failure, or when no serial matched.
        return result.get()
    }

    /** The recorder advertisement in a scan result, or null if it is not one. */
    private fun advertisement(result: ScanResult): DeviceAdv? = advert(result)

    /**
     * Both conditions are needed. gatt stays set after the remote drops until close runs, and
     * disconnected stays false after a local close.
     */
    val alive: Boolean get() = gatt != null && !disconnected

    /** Close and re-establish the whole connection. */
    fun reconnect(device: BluetoothDevice) {
        // The old GATT is released before the queues are cleared, so events it delivered are
        // discarded too.
        close()
        events.clear(); notifications.clear()
        writeChar = null
        // The old link's disconnect callback set this to true. Leaving it would make the new
        // link's read and write fail at once.
        disconnected = false
        connect(device)
    }

    /**
     * Connect and set up the vendor service, retrying the whole sequence once after a short pause on
     * failure.
     */
    fun connect(device: BluetoothDevice) {
        // Attempt 0 failing logs, sleeps 1 s and retries. Attempt 1 failing rethrows. Only
        // RecorderException is retried; other throwables propagate after the first attempt.
        repeat(2) { attempt ->
            try {
                connectOnce(device)
                return
            } catch (exc: RecorderException) {
                // The half-open GATT is released before the pause so the stack can free the
                // connection.
                close()
                if (attempt >= 1) throw exc
                log("Connect failed (${exc.message}); retrying once")
                Thread.sleep(1000)
                // Flush any stale state the failed attempt left behind, then retry.
                events.clear(); notifications.clear(); disconnected = false
            }
        }
    }

    /** Wait for the next event of type [T], failing on a disconnect or when [timeoutMs] runs out. */
    private inline fun <reified T : Event> await(timeoutMs: Long, what: String): T {
        // Events of other types are consumed and dropped while waiting. A late Mtu event arriving
        // during service discovery is lost, for example.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) throw RecorderTimeout("timed out waiting for $what")
            // A timed-out poll returns null and loops, so the next pass sees remaining <= 0 and
            // throws.
            val ev = events.poll(remaining, TimeUnit.MILLISECONDS) ?: continue
            if (ev is T) return ev
            if (ev is Event.State && ev.state != BluetoothProfile.STATE_CONNECTED) {
                throw RecorderException("the recorder disconnected during $what (status ${ev.status})")
            }
        }
    }

    private fun connectOnce(device: BluetoothDevice) {
        // autoConnect false asks for a direct connection attempt. TRANSPORT_LE on API 23 and above
        // keeps the stack from choosing classic Bluetooth for a dual-mode remote.
        val gatt = (if (Build.VERSION.SDK_INT >= 23)
            device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
        else device.connectGatt(appContext, false, callback)) ?: throw RecorderException("could not start a GATT connection")
        // The handle is stored before any wait, so close can release it when a later step throws.
        this.gatt = gatt

        // Waits up to CONNECT_TIMEOUT_MS (25 s) for the first state change.
        val connected: Event.State = await(CONNECT_TIMEOUT_MS, "connection")
        if (connected.state != BluetoothProfile.STATE_CONNECTED) {
            throw RecorderException("connection failed (status ${connected.status}). Wake the recorder and keep it close.")
        }

        // Best-effort speed-ups: high connection priority, a larger MTU and the LE 2M PHY. A refused
        // request keeps whatever the stack negotiated.
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        // 517 is the largest ATT MTU the platform accepts. The wait happens only if the stack
        // accepted the request; a timeout, disconnect or failed status leaves mtu at 23.
        if (gatt.requestMtu(517)) {
            try {
                val m = await<Event.Mtu>(5000, "MTU")
                if (m.status == BluetoothGatt.GATT_SUCCESS) mtu = m.mtu
            } catch (exc: Throwable) {
                // Best-effort: stay at the 23-byte floor, but a dropped link still fails the connect.
                if (disconnected) throw exc
            }
        }
        // No PHY update is awaited, because onPhyUpdate is not handled. The result of this request
        // is never checked.
        if (Build.VERSION.SDK_INT >= 26) {
            gatt.setPreferredPhy(
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED,
            )
        }
        // A false return means discovery never began, so no Services event would arrive to wait
        // for.
        if (!gatt.discoverServices()) throw RecorderException("service discovery did not start")
        val svc: Event.Services = await(15000, "service discovery")
        if (svc.status != BluetoothGatt.GATT_SUCCESS) throw RecorderException("service discovery failed (${svc.status})")
        val service = gatt.getService(SERVICE_UUID)
            ?: throw RecorderException("no recorder service: is this the recorder?")
        val notifyChar = service.getCharacteristic(NOTIFY_UUID)
            ?: throw RecorderException("no notify characteristic")
        writeChar = service.getCharacteristic(WRITE_UUID)
            ?: throw RecorderException("no write characteristic")

        // Read the Device Information strings, best-effort.
        val dis = gatt.getService(DIS_SERVICE_UUID)
        if (dis != null) {
            // The reads run one at a time because Android GATT allows a single outstanding
            // operation. Each read is awaited before the next starts.
            for ((label, uuid) in listOf("model" to DIS_MODEL_UUID, "serial" to DIS_SERIAL_UUID, "firmware" to DIS_FIRMWARE_UUID)) {
                val ch = dis.getCharacteristic(uuid) ?: continue
                // A refused read is skipped, so that label stays absent from deviceInfo.
                if (!gatt.readCharacteristic(ch)) continue
                try {
                    // Any Read event is accepted here; its uuid is not compared with the requested
                    // one.
                    val r = await<Event.Read>(5000, "read $label")
                    if (r.status == BluetoothGatt.GATT_SUCCESS) {
                        // Trailing or leading spaces and NUL padding are stripped from the
                        // fixed-length string fields.
                        deviceInfo[label] = String(r.value, Charsets.UTF_8).trim(' ', '\u0000')
                    }
                } catch (exc: Throwable) {
                    // Best-effort, but a dropped link still fails the connect.
                    if (disconnected) throw exc
                }
            }
        }

        // This only turns on local delivery of changes. The remote starts sending only after the
        // CCCD write below.
        if (!gatt.setCharacteristicNotification(notifyChar, true)) {
            throw RecorderException("could not enable notifications")
        }
        val cccd = notifyChar.getDescriptor(CCCD_UUID)
            ?: throw RecorderException("no notification descriptor")
        // Notifications are preferred when the characteristic supports them; otherwise indications
        // are enabled.
        val prop = if ((notifyChar.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        else
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        writeDescriptor(gatt, cccd, prop)
        // The subscription counts as complete only when onDescriptorWrite reports success.
        await<Event.Descriptor>(5000, "subscribe").let { d ->
            if (d.status != BluetoothGatt.GATT_SUCCESS) throw RecorderException("subscribe failed (${d.status})")
        }
        log("Connected, MTU $mtu, firmware ${deviceInfo["firmware"] ?: "?"}")
    }

    @Suppress("DEPRECATION")
    private fun writeDescriptor(g: BluetoothGatt, d: BluetoothGattDescriptor, value: ByteArray) {
        // API 33 added an overload that takes the value directly. Older releases need the value
        // stored on the descriptor first.
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(d, value)
        } else {
            d.value = value; g.writeDescriptor(d)
        }
    }

    /**
     * Sends one packet as a write without response, retrying while the stack is busy. It then
     * blocks until the stack reports the write finished, which paces callers to one packet in
     * flight.
     */
    override fun write(packet: ByteArray) {
        val g = gatt ?: throw RecorderException("not connected")
        val writeChar = this.writeChar ?: throw RecorderException("not connected")
        if (disconnected) throw RecorderException("the recorder disconnected")
        // A refused write is retried every 20 ms. The 51st refusal throws, after about 50 × 20 ms
        // ≈ 1 s of retries.
        var retries = 0
        while (true) {
            val ok: Boolean
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above a status code is returned instead of a boolean.
                ok = g.writeCharacteristic(writeChar, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                writeChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                @Suppress("DEPRECATION")
                run { writeChar.value = packet; ok = g.writeCharacteristic(writeChar) }
            }
            if (ok) break
            if (++retries > 50) throw RecorderException("the Bluetooth stack stayed busy")
            Thread.sleep(20)
        }
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) throw RecorderTimeout("timed out waiting for write")
            // Events other than Write or a disconnect State are dropped here, the same way await
            // drops them.
            when (val ev = events.poll(remaining, TimeUnit.MILLISECONDS) ?: continue) {
                is Event.Write -> {
                    if (ev.status != BluetoothGatt.GATT_SUCCESS) throw RecorderException("write failed (${ev.status})")
                    return
                }
                is Event.State -> if (ev.state != BluetoothProfile.STATE_CONNECTED) {
                    throw RecorderException("the recorder disconnected during write (status ${ev.status})")
                }
                else -> {}
            }
        }
    }

    /** Next notification frame, or null on timeout. @throws RecorderException if it dropped. */
    override fun read(timeoutMs: Long): ByteArray? {
        // A zero or negative timeout means a non-blocking check for a frame.
        if (timeoutMs <= 0) return notifications.poll()
        val frame = notifications.poll(timeoutMs, TimeUnit.MILLISECONDS)
        // Frames queued before a disconnect are still returned. The exception comes only once the
        // queue is empty and the link has dropped.
        if (frame == null && disconnected) throw RecorderException("the recorder disconnected")
        return frame
    }

    /**
     * Exceptions from disconnect and close are swallowed. The queues and the disconnected flag are
     * left as they are; reconnect and the connect retry reset them.
     */
    override fun close() {
        val g = gatt ?: return
        gatt = null
        try { g.disconnect() } catch (_: Throwable) {}
        try { g.close() } catch (_: Throwable) {}
    }

    /**
     * connectGatt receives this object. Every override only enqueues, so no GATT work runs on the
     * binder thread.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // The flag is set before the event is queued, so a waiter woken by the event already
            // sees disconnected.
            if (newState != BluetoothProfile.STATE_CONNECTED) disconnected = true
            events.offer(Event.State(status, newState))
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { events.offer(Event.Mtu(mtu, status)) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { events.offer(Event.Services(status)) }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) { events.offer(Event.Descriptor(status)) }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { events.offer(Event.Write(status)) }
        // The API 33 overload passes the value as a parameter. The one below reads it from the
        // characteristic.
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) { events.offer(Event.Read(c.uuid, value, status)) }
        @Deprecated("Android 12 and older")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            events.offer(Event.Read(c.uuid, c.value ?: ByteArray(0), status))
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // The frame is copied so the queued array is independent of the buffer the stack
            // passed in.
            if (c.uuid == NOTIFY_UUID) notifications.offer(value.copyOf())
        }
        @Deprecated("Android 12 and older")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Only the vendor notify characteristic feeds read. Changes on other characteristics
            // are ignored.
            if (c.uuid == NOTIFY_UUID) {
                @Suppress("DEPRECATION")
                c.value?.let { notifications.offer(it.copyOf()) }
            }
        }
    }

    companion object {
        /**
         * This bounds only the initial connection state change. Later steps use their own 5 s and
         * 15 s limits.
         */
        private const val CONNECT_TIMEOUT_MS = 25000L

        /**
         * Used as the first scan filter in scan. An empty data array with no mask matches on the
         * manufacturer ID alone.
         */
        fun cardFilter(): ScanFilter {
            // Matches any advertisement carrying manufacturer ID 93.
            val b = ScanFilter.Builder().setManufacturerData(93, ByteArray(0))
            return b.build()
        }

        /** The recorder advertisement parsed from a scan result's manufacturer data, or null. */
        fun advert(result: ScanResult): DeviceAdv? {
            val rec = result.scanRecord ?: return null
            val name = rec.deviceName ?: ""
            val frames = ArrayList<ByteArray>(2)
            // At most one frame comes from this lookup, so the loop below tries either that frame
            // or the fallback entries, never both.
            rec.getManufacturerSpecificData(93)?.let { frames.add(it) }
            if (frames.isEmpty()) {
                val sa = rec.manufacturerSpecificData
                for (i in 0 until sa.size()) sa.valueAt(i)?.let { frames.add(it) }
            }
            for (frame in frames) {
                val a = RecorderProtocol.parseManufacturerData(frame, result.device.address, name, result.rssi)
                // A parse counts as the recorder when it yields a serial, or when the device name
                // contains the marker checked here. Otherwise the next frame is tried.
                if (a.serial != null || "plaud" in name.lowercase()) return a
            }
            return null
        }
    }
}
