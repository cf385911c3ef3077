/*
 * Builds the devices screen as one vertical list that is emptied and rebuilt on every render()
 * call. The list holds this phone, the linked recording card with any paused, incoming or lost
 * cards, the account's other recorders and devices, registry-only devices and the Android
 * permission states. render() reads local settings, the cached account and the registry listing,
 * and uses an adopted-id set and a serial-tail set so each device appears in only one place. Every
 * action changes state through another object, then calls render() again, sometimes also
 * activity.renderLocal() or refreshAccount(). Server calls run through Pending.send under
 * per-device keys, and Pending.running on those same keys drives the in-progress pills.
 */
package systems.belvivio.app.home

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Date
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SystemBars
import systems.belvivio.app.devices.AddDeviceActivity
import systems.belvivio.app.devices.ConclaveDevices
import systems.belvivio.app.devices.ConclaveDevicesSection
import systems.belvivio.app.devices.DeviceRights
import systems.belvivio.app.devices.DeviceSheet
import systems.belvivio.app.enrol.DeviceEnrolActivity
import systems.belvivio.app.enrol.Step
import systems.belvivio.app.notices.NoticeTarget
import systems.belvivio.app.pairing.PairingFlow
import systems.belvivio.app.recorder.CardContact
import systems.belvivio.app.recorder.CardContactStore
import systems.belvivio.app.recorder.CardFinder
import systems.belvivio.app.recorder.CardNames
import systems.belvivio.app.recorder.CardShareFlow
import systems.belvivio.app.recorder.CardShares
import systems.belvivio.app.recorder.RecorderEntry
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.recorder.RecorderWifiNetwork
import systems.belvivio.app.recorder.WifiJoin
import systems.belvivio.app.recorder.WifiJournal
import systems.belvivio.app.recordings.LocalRecordings
import systems.belvivio.app.recordings.Place
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.settings.Diagnostics
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.CompanionPresence
import systems.belvivio.app.sync.ConclaveSync
import systems.belvivio.app.sync.DeviceState
import systems.belvivio.app.ui.Focus
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.Unavailable

/** Page des appareils : ce téléphone, la carte, les appareils du compte et les autorisations. */
class DevicesPage(private val activity: MainActivity) {
    // Appareil à mettre en vue aux prochains rendus.
    private var focusDevice: String? = null
    /**
     * Cached function returned by Ui.follow. It is built on the first render that needs it and
     * reused afterwards, so the add button is bound to the scroll view only once.
     */
    private var followAdd: (() -> Unit)? = null
    /**
     * Set to true by the first render and never reset here. Before that, the registry and
     * card-share callbacks do nothing. render() reads the old value to detect its first pass,
     * which drives the stagger animation and the one-time card-share refresh.
     */
    private var shown = false

    /**
     * View helper shared with the activity; every pixel size on this page goes through ui.dp.
     */
    private val ui: Ui = activity.ui

    // Vue reconstruite à chaque rendu.
    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Registry section in MINE mode. It supplies the listing (byId, mine) and pending(id) used by
     * almost every row below, and render() only starts it when the phone is configured.
     */
    private val registry = ConclaveDevicesSection(activity, ConclaveDevicesSection.Mode.MINE).also {
        // Registry updates arrive on their own schedule. This guard keeps them from drawing before
        // the first render or while the devices page is closed.
        it.onChanged = { if (shown && activity.devicesOpen) render() }
    }

    /**
     * One formatter with the app locale, shared by the pairing, last-recording and lost-card
     * stamps: day, abbreviated month, hours and minutes, with no year.
     */
    private val stamp = SimpleDateFormat("d MMM, HH:mm", L.locale())

    /**
     * Fills the frame and is padded against the top system bar only; content supplies its own
     * bottom padding.
     */
    private val scroll: NestedScrollView = NestedScrollView(activity).apply {
        layoutParams = FrameLayout.LayoutParams(-1, -1)
        addView(content)
        SystemBars.pad(this, top = true, bottom = false)
    }

    /**
     * Public root view. It is a FrameLayout so the floating add button can sit on top of the
     * scroll view.
     */
    val view: View = FrameLayout(activity).apply {
        layoutParams = ViewGroup.LayoutParams(-1, -1)
        addView(scroll)
    }

    /**
     * Card-share sheets call back here when a share changes state, under the same
     * shown/devicesOpen guard as the registry.
     */
    private val cardShares = CardShareSheets(activity) { if (shown && activity.devicesOpen) render() }

    /**
     * Floating button placed in the root frame. A tap opens AddDeviceActivity.
     */
    private val add: FloatingActionButton =
        ui.addButton(view as FrameLayout, L.t(R.string.recovery_kit_ajouter_appareil), true) { addDevice() }

    /**
     * Only records which row to scroll to on the next render; nothing is drawn here. When the
     * device is gone, any earlier target is cleared and a toast says so, so render() will not try
     * to focus it.
     */
    fun focus(deviceId: String?, gone: Boolean) {
        if (gone) {
            focusDevice = null
            Notice.toast(activity, NoticeTarget.Texts.DEVICE_GONE)
        } else {
            focusDevice = deviceId
        }
    }

    /**
     * Hands the serial of a card being lent to this phone to the share sheets, which run the
     * receive flow.
     */
    fun receiveCard(serial: String) {
        cardShares.receive(serial)
    }

    fun cardSheet(serial: String) {
        // Serials are compared ignoring case. If no linked card matches, the call returns without
        // showing anything.
        val known = Recorders.linked(activity).firstOrNull { it.serial.equals(serial, ignoreCase = true) } ?: return
        // The registry row is looked up under the card id derived from the serial, so the sheet
        // can merge the registry's last contact. It is null while the listing is not loaded.
        recorderSheet(known, registry.listing?.byId(ConclaveDevices.cardId(known.serial)))
    }

    /**
     * Rebuilds the whole page, in this order: header, this phone, card group, your devices,
     * permissions. Then it applies any pending focus. It is called after nearly every action on
     * the page and by the registry and share callbacks.
     */
    fun render() {
        // wasShown is read before shown is set, so first-render-only work runs exactly once for
        // this page instance.
        val wasShown = shown
        val first = !wasShown
        shown = true

        // Settings are read fresh on each render, so pairing or configuration changes made
        // elsewhere appear on the next call.
        val settings = AppSettings(activity)
        // With no cached account, account is null: the subtitle falls back to its fixed text and
        // no server recorders or linked devices are listed.
        val account = AccountStore.cached(activity).account
        val accountName = account?.active?.name

        // Le registre ne sert que si le téléphone est lié au conclave.
        if (settings.isConfigured) registry.start()

        // Resynchroniser les cartes partagées au premier rendu.
        if (settings.isConfigured && !wasShown) {
            // The refresh runs under a fixed Pending key. The page is redrawn only when the
            // callback's flag is true and the devices page is still open.
            Pending.send("card-shares:refresh", work = { CardShareFlow.refresh(activity.applicationContext) }) {
                if ((it || focusDevice != null) && activity.devicesOpen) render()
            }
        }

        // One snapshot is used for the whole render. It is null until the registry has loaded;
        // then every byId lookup returns null and no registry-only rows appear.
        val registryState = registry.listing

        // Every child view is dropped, so nothing kept inside the old row views survives a render.
        content.removeAllViews()
        content.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(40))

        // The back row is labelled with the current tab title and closes the devices page.
        content.addView(ui.back(activity.currentTabTitle()) { activity.closeDevices() })
        content.addView(ui.hero(L.t(R.string.main_activity_appareils)).apply { setPadding(0, ui.dp(6), 0, 0) })
        content.addView(ui.subtitle(accountName ?: L.t(R.string.devices_page_carte_liee_seul_conclave_fois)))

        // Mis en cache : le suivi du bouton d'ajout n'est posé qu'une fois.
        val follow = followAdd ?: Ui.follow(add, scroll) { AppSettings(activity).isConfigured }.also { followAdd = it }
        // Invoked on every render. The lambda re-reads isConfigured each time, so the button's
        // behaviour follows the current configuration.
        follow()

        // Le téléphone d'abord.
        content.addView(section(L.t(R.string.main_activity_ce_telephone)))
        // The phone card receives the same listing snapshot so its pending state matches the rows
        // below.
        content.addView(phoneCard(settings, registryState))

        // All linked cards are read, but only the first gets the full card. All of their serials
        // still feed shownSerials further down.
        val recorders = Recorders.linked(activity)
        // Ids of registry rows already shown through a card, server recorder or linked device; the
        // registry loop skips them.
        val adopted = HashSet<String>()

        // The first linked card is the one whose paused siblings, battery and transfer controls
        // are shown.
        val cardContact = recorders.firstOrNull()
        // Paused cards are fetched relative to the current card's serial, which is null when no
        // card is linked.
        val paused = CardShareFlow.paused(activity, cardContact?.serial)
        val toReceive = CardShareFlow.toReceive(activity)
        val lost = Recorders.lost(activity)

        // The card-group heading appears only when at least one of the four card lists has
        // content.
        if (recorders.isNotEmpty() || paused.isNotEmpty() || toReceive.isNotEmpty() || lost.isNotEmpty()) {
            content.addView(section(L.t(R.string.card_group_section)))
        }

        // The linked card's registry row is marked adopted so the same card is not listed again as
        // a registry-only device.
        if (cardContact != null) {
            val row = registryState?.byId(ConclaveDevices.cardId(cardContact.serial))
            if (row != null) adopted.add(row.id)
            // Paused cards are drawn inside this card, so the else branch below only handles
            // paused cards when no card is linked.
            content.addView(recorderCard(cardContact, row, settings.isConfigured, paused))
        } else if (paused.isNotEmpty()) {
            // Pas de carte liée ici, mais des cartes en pause : elles restent visibles.
            content.addView(rowsCard(paused.map { pausedRow(it) }))
        }

        // Each card waiting to be received and each card declared lost gets its own separate card.
        toReceive.forEach { content.addView(toReceiveCard(it)) }
        lost.forEach { content.addView(lostCard(it)) }

        // Rows for the "your devices" card, in order: server recorders, linked devices grouped by
        // kind (Macs, phones, others, assistants) and sorted by title within, then registry-only rows.
        val rows = ArrayList<View>()
        // Maps each shown id to its view, so the focus step at the end can scroll to it.
        val viewed = HashMap<String, View>()

        // Les cartes du compte déjà montrées plus haut sont écartées, par fin de n° de série.
        val shownSerials = (recorders.map { it.serial } + paused.map { it.serial }).map { Recorders.tail(it) }.toSet()
        // A server recorder whose registry row exists is adopted, so its registry entry is not
        // shown twice.
        account?.recorders?.filter { it.serialTail !in shownSerials }?.forEach { r ->
            val row = registryState?.byId(r.id)
            if (row != null) adopted.add(row.id)
            val v = serverRecorderRow(r, row)
            viewed[r.id] = v
            rows.add(v)
        }

        (account?.devices ?: emptyList()).sortedBy { it.title }.sortedWith(DevicesPageRenderComparator<ServerApi.LinkedDevice>()).forEach { device ->
            val row = registryState?.byId(device.id)
            if (row != null) adopted.add(row.id)
            val v = linkedRow(device, row)
            viewed[device.id] = v
            rows.add(v)
        }

        // Les appareils du registre pas encore montrés, sauf ce téléphone.
        val paired = settings.pairing?.deviceId
        // Only rows from the registry's own list are considered, minus everything already adopted
        // and this phone, which the phone card shows.
        registryState?.mine?.filter { it.id !in adopted && it.id != paired }?.forEach { row ->
            val v = registryRow(row)
            viewed[row.id] = v
            rows.add(v)
        }

        // With no rows and no card at all, a short note replaces the section. If a card is linked
        // or paused, nothing is added.
        if (rows.isNotEmpty()) {
            content.addView(section(L.t(R.string.devices_page_vos_appareils)))
            content.addView(rowsCard(rows))
        } else if (recorders.isEmpty() && paused.isEmpty()) {
            content.addView(ui.body(L.t(R.string.devices_page_aucun_autre_appareil), size = 13f).apply { setPadding(0, ui.dp(8), 0, 0) })
        }

        // The permissions section is always last and is shown whether or not the phone is
        // configured.
        content.addView(section(L.t(R.string.devices_page_autorisations_android)))
        content.addView(permissionsCard())

        // first tells Ui.stagger whether this is the page's initial draw.
        Ui.stagger(content, first)

        // The focus target stays for the renders before the registry's listing and the card
        // shares' refresh, which rebuild its row: each marks the live row and places it while the
        // page settles. Once the page has settled on it, it is cleared, so later renders leave the
        // scroll alone. If it is absent, for example before the account loads, the target waits.
        focusDevice?.let { target ->
            viewed[target]?.let { row ->
                if (!settings.isConfigured || registryState != null && !Pending.running("card-shares:refresh")) focusDevice = null
                Focus.on(row, scroll, ui, settle = true)
            }
        }
    }

    /**
     * A card of rows with a divider between neighbours and none before the first: three rows give
     * row, divider, row, divider, row.
     */
    private fun rowsCard(rows: List<View>): View = ui.card {
        setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4))
        rows.forEachIndexed { i, row ->
            if (i > 0) addView(ui.divider())
            addView(row)
        }
    }

    /**
     * Common row builder. Null and blank lines are dropped and the rest are joined with newlines
     * into one preview that keeps its spans. For example, a level-and-seen line, a null lent line
     * and one share line give a two-line preview. pending adds an animated warning pill.
     */
    private fun deviceRow(
        title: String,
        lines: List<CharSequence?>,
        pending: Boolean,
        tile: View? = null,
        badge: View? = null,
        onClick: () -> Unit,
    ): View {
        // When every line is null or blank, preview stays null rather than an empty string.
        val present = lines.filterNotNull().filter { it.isNotBlank() }
        val preview = if (present.isEmpty()) {
            null
        } else {
            SpannableStringBuilder()
                .also { text -> present.forEachIndexed { i, item -> if (i > 0) text.append("\n"); text.append(item) } }
        }
        // Only an in-progress pill can appear as the trailing action; other actions come from the
        // sheet opened by onClick.
        val action = if (pending) {
            ui.pill(L.t(R.string.main_activity_en_cours), Ui.Tone.WARN, animated = true)
        } else {
            null
        }

        return ui.row(title, preview, action, true, avatar = tile, badge = badge, onClick = onClick)
    }

    /**
     * Icon tile of 36 or 48 dp. tint null leaves the drawable uncoloured, and lent adds the
     * shared-with-me colour as the last argument.
     */
    private fun tile(
        icon: Int,
        small: Boolean = false,
        tint: Int? = R.color.text_primary,
        lent: Boolean = false,
    ): View =
        ui.iconTile(icon, if (small) 36 else 48, tint, R.color.app_background, if (lent) R.color.shared_with_me else null)

    /**
     * Computer and phone kinds get uncoloured illustrations; every other kind gets the sparkle
     * icon with the default tint.
     */
    private fun linkedTile(d: ServerApi.LinkedDevice): View = when (d.kind) {
        ServerApi.LinkedDevice.Kind.MAC -> tile(R.drawable.ill_computer, tint = null)
        ServerApi.LinkedDevice.Kind.PHONE -> tile(R.drawable.ill_phone, tint = null)
        else -> tile(R.drawable.ic_sparkle)
    }

    /** Ligne "prêtée" ou "confiée par …" quand la carte est prêtée à ce téléphone. */
    private fun lentLine(serial: String): CharSequence? {
        // Returns null for cards not lent to this phone, or when the owner's name is unknown.
        // Callers then fall back to share lines or the paused text.
        if (!CardShareFlow.lentToMe(activity, serial)) return null
        val who = CardShareFlow.ownerName(activity, serial) ?: return null
        // Si le nom de la carte contient déjà le prénom du propriétaire, on ne le redit pas.
        val firstName = CardNames.firstName(who)
        // When the card's label already contains the owner's first name, ignoring case, the short
        // "lent" text is used instead of repeating the name.
        val nameAlreadyKnows = firstName != null && CardShareFlow.label(activity, serial).contains(firstName, ignoreCase = true)
        // The span covers the whole text, so the entire line takes the shared-with-me colour.
        return SpannableString(if (nameAlreadyKnows) L.t(R.string.card_group_pretee) else L.t(R.string.card_share_confiee_par, who))
            .apply { setSpan(ForegroundColorSpan(ui.color(R.color.shared_with_me)), 0, length, 0) }
    }

    /**
     * Opens the add-device screen, passing the devices title as its back label.
     */
    private fun addDevice() {
        AddDeviceActivity.open(activity, L.t(R.string.main_activity_appareils))
    }

    /**
     * Section headings all go through ui.heading so they share one style.
     */
    private fun section(text: String): TextView = ui.heading(text)

    /**
     * The card's display name comes from the share flow for both owned and lent cards, so the row,
     * sheet and rename dialog all show the same label.
     */
    private fun recorderName(r: Recorders.Known): String = CardShareFlow.label(activity, r.serial)

    // ── Carte liée ───────────────────────────────────────────────────────────

    private fun recorderCard(
        r: Recorders.Known,
        row: ConclaveDevices.Row?,
        configured: Boolean,
        paused: List<CardShares.Card>,
    ): View {
        // Dernier état de batterie connu.
        val battery = DeviceState.battery(activity, "plaud")
        // Merged contact from the phone and the registry row; null when neither has one.
        val phoneSaw = lastContact(row)
        // A non-null current transfer changes the seen line and disables reset, fetch and the
        // Wi-Fi approval action.
        val running = RecorderPuller.current()

        return ui.card {
            // The level is shown only when it lies within 0..100; a missing or out-of-range value
            // hides the battery part. Charging wraps the percentage in its charging text.
            val level = battery.level?.takeIf { it in 0..100 }?.let {
                if (battery.charging) L.t(R.string.card_line_en_charge, L.percent(it)) else L.percent(it)
            }

            // A pending share on this serial also sets the row's in-progress pill.
            val shareCard = CardShareFlow.pending(r.serial)
            // Order of priority: an active transfer first, then a recorded contact time above
            // zero, else the never-read text.
            val seen = when {
                running != null && RecorderPuller.stopping() -> L.t(R.string.recorder_activity_stopping)
                running != null -> L.t(R.string.card_line_transfert_cours)
                phoneSaw != null && phoneSaw.at > 0 -> CardContact.seen(phoneSaw.at, System.currentTimeMillis())
                else -> L.t(R.string.devices_page_pas_encore_lu_par_ce)
            }

            // Les lignes de partage, sans "en cours" que la pastille dit déjà.
            val lent = lentLine(r.serial)
            // When the lent line is present, the share lines are dropped so the row does not
            // repeat who the card belongs to.
            val busyLine = if (lent == null) {
                cardShares.lines(r.serial).filter { it != L.t(R.string.main_activity_en_cours) }
            } else {
                emptyList()
            }

            // The "active" pill only appears when paused cards exist, to tell the active card
            // apart from them.
            val linked = if (paused.isNotEmpty()) ui.pill(L.t(R.string.card_group_active), Ui.Tone.OK) else null

            // The first preview line joins level and seen with " · ", behind the battery icon filled
            // to the level (in the warning colour when low). When the level is missing it is just the
            // seen text; the lent line, the card's backlog and share lines follow below it.
            val reading = battery.level?.takeIf { it in 0..100 }?.let { CardLine.Battery(it, battery.charging) }
            val first = SpannableStringBuilder(listOfNotNull(level, seen).joinToString(" · "))
            reading?.let { b ->
                val icon = BatteryIcon(b.level, ui.color(R.color.text_secondary), ui.color(if (b.low) R.color.status_warn else R.color.status_ok), activity.resources.displayMetrics.density)
                icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                first.insert(0, "  ").setSpan(ImageSpan(icon), 0, 1, 0)
            }
            addView(
                deviceRow(
                    recorderName(r),
                    listOf(first, lent, activity.cardBacklog) + busyLine,
                    pending = (row != null && registry.pending(row.id)) || shareCard,
                    tile = tile(R.drawable.ill_card, tint = null, lent = lent != null),
                    badge = linked,
                ) { recorderSheet(r, row) }.apply { contentDescription = CardLine.spokenRow(recorderName(r), seen, reading) },
            )

            // Dire pourquoi le Bluetooth manque.
            val perm = Permissions.state(activity, Permissions.Kind.BLUETOOTH)
            // Any state other than GRANTED adds a warning, with a different text for BLOCKED than
            // for not yet asked.
            if (perm != Permissions.State.GRANTED) {
                addView(
                    ui.body(
                        L.t(if (perm == Permissions.State.BLOCKED) R.string.devices_page_bluetooth_refuse_autoriser_dans_parametr else R.string.devices_page_bluetooth_pas_encore_autorise),
                        size = 13f,
                    ).apply { setPadding(0, ui.dp(10), 0, 0); setTextColor(ui.color(R.color.status_warn)) },
                )
            }

            // The auto-fetch switch gets the same permission state, so it can warn when it is on
            // without Bluetooth.
            addView(autoRow(perm))
            // Wi-Fi actions that start work need both no running transfer and a configured phone.
            addView(wifiRow(r, canRun = running == null && configured))

            // The share sheets decide which of share, reset and fetch apply to this serial.
            val actions = cardShares.buttons(r.serial)
            val btnShare = if (actions.share) ui.ghost(L.t(R.string.card_page_partager)) { cardShares.share(r.serial) } else null
            // Primary button priority: missing Bluetooth permission first, then reset, then fetch.
            // Only one primary appears at a time.
            val btnPrimary = when {
                perm != Permissions.State.GRANTED -> ui.ghost(
                    L.t(if (perm == Permissions.State.BLOCKED) R.string.devices_page_ouvrir_parametres_android else R.string.devices_page_autoriser_bluetooth),
                ) {
                    // askPermission covers both the first request and the blocked case, whose
                    // label points to Android settings.
                    activity.askPermission(Permissions.Kind.BLUETOOTH)
                }

                // Reset is disabled while a transfer runs and asks for confirmation through the
                // share sheets.
                actions.reset -> ui.ghost(L.t(R.string.card_page_reinitialiser), running == null) { cardShares.confirmRevoke(r.serial) }

                // Fetch needs a configured phone and no running transfer, and asks the activity
                // for a transfer of "all".
                actions.fetch -> ui.ghost(L.t(R.string.devices_page_recuperer), running == null && configured) { activity.transfer("all", null) }
                else -> null
            }

            // Null buttons are filtered out, so the bar can be empty, hold one button or hold two.
            addView(ui.buttons(*listOfNotNull(btnShare, btnPrimary).toTypedArray()))

            // Une ligne par carte en pause.
            paused.forEach { card ->
                addView(ui.divider().apply { (layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(12) })
                // Paused cards sit inside the linked card, each preceded by a divider with a 12 dp
                // top margin.
                addView(pausedRow(card))
            }
        }
    }

    /**
     * Switch and optional action row for fast Wi-Fi transfer, which depends on the Android
     * version, the user setting, the queued Wi-Fi flag and the per-serial Android approval.
     */
    private fun wifiRow(r: Recorders.Known, canRun: Boolean): View {
        val recorderWifi = RecorderWifiNetwork(activity)
        // Android 10 (API 29, Q) or later is required; on older versions the switch is shown but
        // disabled.
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val enabled = SyncSettings.recorderWifiFast(activity)
        // Android hid the card's access point for want of precise location: offered once.
        val precise = WifiJoin.offerPrecise(Build.VERSION.SDK_INT, RecorderWifiNetwork.hiddenAccessPoint(activity),
            activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED,
            RecorderWifiNetwork.preciseOffered(activity))
        // First match wins. For example, on a supported phone with the setting on, no Wi-Fi
        // queued, no approval yet and approval needed, the state shows the "Android must allow
        // Wi-Fi" text.
        val state = when {
            !supported -> L.t(R.string.devices_page_necessite_android_10_ou_version)
            !enabled -> L.t(R.string.devices_page_gros_fichiers_passent_bluetooth_plus)
            // When the puller has Wi-Fi queued for the next run, the activity's shared text is
            // shown and no action is offered.
            RecorderPuller.wifiNext -> MainActivity.WIFI_AFTER_STOP
            precise -> L.t(R.string.devices_page_precise_location)
            recorderWifi.approved(r.serial) -> L.t(R.string.devices_page_gros_fichiers_par_wi_fi)
            recorderWifi.needsApproval(r.serial) -> L.t(R.string.devices_page_android_doit_autoriser_wi_fi)
            else -> L.t(R.string.devices_page_android_demandera_son_accord_premiere)
        }
        // The action label and its handler come as a pair, and both are null whenever no action
        // applies.
        val (action, onAction) = when {
            !supported || !enabled || RecorderPuller.wifiNext -> null to null
            precise -> L.t(R.string.unlock_page_autoriser) to {
                RecorderWifiNetwork.markPreciseOffered(activity)
                activity.askLocation(android.Manifest.permission.ACCESS_FINE_LOCATION) { render() }
            }
            // An already approved serial can ask Android again, after a confirmation dialog.
            recorderWifi.approved(r.serial) -> L.t(R.string.devices_page_redemander_accord_android) to { confirmWifiReset(r) }
            // Approval with nothing running goes through askWifi, which first checks that files
            // are waiting on the card.
            recorderWifi.needsApproval(r.serial) && canRun -> L.t(R.string.unlock_page_autoriser) to { askWifi(r) }
            // If a transfer is already running, the approval action asks the activity to switch it
            // to Wi-Fi directly, without resetting the stored approval.
            recorderWifi.needsApproval(r.serial) && RecorderPuller.current() != null -> L.t(R.string.unlock_page_autoriser) to { activity.forceWifi() }
            else -> null to null
        }

        // Block layout: a divider first, then the switch, then the optional action row.
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(12), 0, 0)
            addView(ui.divider())
        }
        // The switch shows on only when supported, and can only be toggled when supported. A
        // toggle writes the value straight into the sync settings preferences and re-renders, so
        // the state and action are computed again.
        layout.addView(
            ui.switchRow(L.t(R.string.devices_page_transfert_rapide_wi_fi), state, enabled && supported, supported) { on ->
                activity.getSharedPreferences("sync_settings", 0)
                    .edit().putBoolean("plaud_wifi_fast", on).apply()
                render()
            },
        )
        // The action row is added only when both the label and the handler are set.
        if (action != null && onAction != null) {
            layout.addView(ui.row(action, chevron = true, onClick = { onAction() }))
        }
        return layout
    }

    private fun askWifi(r: Recorders.Known) {
        // Demander l'accord Android seulement si des enregistrements attendent sur la carte.
        val files = runCatching { LocalRecordings.load(activity.applicationContext).second }.getOrDefault(emptyList())
        // Only files still on the recorder and not being recorded right now count as something to
        // fetch.
        val fetchesNow = files.any { it.place == Place.RECORDER && !it.recordingNow }

        // With files waiting, the stored approval is reset and Wi-Fi is forced at once; otherwise
        // a dialog explains that Android asks when there is something to fetch.
        if (fetchesNow) {
            forceWifi(r)
            Notice.toast(activity, L.t(R.string.devices_page_recuperation_wi_fi_android_va))
        } else {
            AlertDialog.Builder(activity)
                .setTitle(L.t(R.string.devices_page_rien_recuperer_pour_instant))
                .setMessage(L.t(R.string.devices_page_android_donne_son_accord_moment))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /** Interrupteur de la récupération automatique de la carte. */
    private fun autoRow(perm: Permissions.State): View {
        // Current auto-fetch setting; the switch is drawn with this value.
        val on = SyncSettings.recorderEnabled(activity)
        // The Bluetooth warning replaces the usual detail only when auto-fetch is on and the
        // permission is not granted.
        val detail = if (on && perm != Permissions.State.GRANTED) {
            L.t(R.string.devices_page_bluetooth_non_autorise)
        } else {
            L.t(R.string.devices_page_carte_videe_seule_quand_elle)
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(12), 0, 0)
            addView(ui.divider())
        }
        layout.addView(
            ui.switchRow(activity.getString(R.string.pref_recorder_enabled), detail, on) { checked ->
                ConclaveSync.setRecorderEnabled(activity, checked)
                // Turning it on also schedules sync and, when needed, asks for Bluetooth. Turning
                // it off only stores the setting.
                if (checked) {
                    ConclaveSync.schedule(activity)
                    if (perm != Permissions.State.GRANTED) activity.askPermission(Permissions.Kind.BLUETOOTH)
                }
                // Re-rendering updates the detail line and the Bluetooth warning on the linked
                // card.
                render()
            },
        )
        return layout
    }

    /**
     * Confirmation before forgetting the stored Wi-Fi approval; only the positive button acts.
     */
    private fun confirmWifiReset(r: Recorders.Known) {
        AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.devices_page_redemander_accord_android))
            .setMessage(L.t(R.string.devices_page_utiliser_quand_gros_enregistrements_repa))
            .setPositiveButton(L.t(R.string.devices_page_redemander)) { _, _ -> forceWifi(r) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Oublier l'accord avant de relancer le transfert Wi-Fi.
    private fun forceWifi(r: Recorders.Known) {
        // The approval is cleared before the transfer is forced, so Android asks for its consent
        // again.
        RecorderWifiNetwork(activity).resetApproval(r.serial)
        activity.forceWifi()
    }

    /**
     * Local rename dialog. key is the DeviceNames slot, current the displayed name and original
     * the default shown as the hint. Save stores the typed text, and the neutral button stores
     * null to restore the original.
     */
    private fun rename(key: String, current: String, original: String) {
        val input = EditText(activity).apply {
            // Le champ reste vide tant que le nom est l'original, montré en indice.
            setText(current.takeIf { it != original })
            hint = original
            setSingleLine(true)
            // Names are capped at 40 characters as they are typed.
            filters = arrayOf(InputFilter.LengthFilter(40))
            // Puts the cursor after any existing text.
            setSelection(text.length)
        }
        val box = FrameLayout(activity).apply {
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
            addView(input)
        }

        // The builder is handed to Keyboard.show along with the field. Both buttons redraw this
        // page and the activity's local view, since the name appears in both.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.conclave_activity_renommer))
            .setView(box)
            .setPositiveButton(L.t(R.string.admin_activity_enregistrer)) { _, _ ->
                DeviceNames.set(activity, key, input.text.toString())
                render()
                activity.renderLocal()
            }
            .setNeutralButton(L.t(R.string.devices_page_nom_origine)) { _, _ ->
                DeviceNames.set(activity, key, null)
                render()
                activity.renderLocal()
            }
            .setNegativeButton(R.string.cancel, null)
        Keyboard.show(dialog, input)
    }

    /** Fiche de la carte liée à ce téléphone. */
    private fun recorderSheet(r: Recorders.Known, row: ConclaveDevices.Row?) {
        // Le nom local est rangé sous la fin du n° de série.
        val key = DeviceNames.recorderKey(Recorders.tail(r.serial))
        // One timestamp is taken so every relative time in the sheet uses the same now.
        val now = System.currentTimeMillis()
        // Stored card position; null hides the "show on map" entry.
        val position = CardContactStore.position(activity)

        // The serial tail appears first, followed by any share status lines.
        val related = listOfNotNull("n° …" + Recorders.tail(r.serial)) + cardShares.lines(r.serial)

        val actions = mutableListOf<DeviceSheet.Item>()

        // Fetch is offered here only with Bluetooth granted, no transfer running and no fetch
        // button already offered by the share sheets.
        if (Permissions.state(activity, Permissions.Kind.BLUETOOTH) == Permissions.State.GRANTED &&
            RecorderPuller.current() == null && !cardShares.buttons(r.serial).fetch
        ) {
            actions.add(DeviceSheet.Item(L.t(R.string.devices_page_recuperer), L.t(R.string.card_page_recuperer_detail)) { activity.transfer("all", null) })
        }

        // The finder gets a callback that re-renders this page when it is done.
        actions.add(DeviceSheet.Item(L.t(R.string.card_contact_chercher), L.t(R.string.card_contact_chercher_detail)) { CardFinder.open(activity, r.serial) { render() } })

        if (position != null) {
            actions.add(
                DeviceSheet.Item(
                    L.t(R.string.card_contact_voir_carte),
                    L.t(R.string.card_contact_position_le, CardContact.whenSaid(position.at, now)),
                ) { showOnMap(position, recorderName(r)) },
            )
        }
        // Whether position capture is on sets the checked state of the toggle entry.
        val localizing = CardContactStore.positionOn(activity)
        actions.add(
            DeviceSheet.Item(
                L.t(R.string.card_contact_position),
                L.t(R.string.card_contact_position_detail),
                checked = localizing,
            ) { togglePosition() },
        )

        actions.add(
            DeviceSheet.Item(L.t(R.string.conclave_activity_renommer), recorderName(r)) {
                // Renaming stores under the serial-tail key, with the owner-based default as the
                // original.
                rename(key, recorderName(r), defaultName(r.serial))
            },
        )

        // A null intent means the presence pairing cannot be started here.
        val intent = ConclaveSync.presencePairingIntent(activity, "plaud")
        if (intent != null) {
            val detected = CompanionPresence.observed(activity, "plaud")
            actions.add(
                DeviceSheet.Item(
                    activity.getString(R.string.recorder_presence),
                    ConclaveSync.presenceSummary(activity, "plaud"),
                    checked = detected,
                ) {
                    // A tap on a detected presence forgets it only on API 31 and later; on older
                    // versions it only re-renders. An undetected presence starts the pairing
                    // intent.
                    if (detected) {
                        if (Build.VERSION.SDK_INT >= 31) CompanionPresence.forget(activity, "plaud")
                        render()
                    } else {
                        activity.startActivity(intent)
                    }
                },
            )
        } else if (Build.VERSION.SDK_INT < 31) {
            // Below API 31 with no intent, a no-op entry explains that presence is unsupported.
            // From API 31 with no intent, no presence entry is added.
            val unavailable = Unavailable.device(activity.getString(R.string.presence_unsupported))
            actions.add(DeviceSheet.Item(activity.getString(R.string.recorder_presence), unavailable.summary) {})
        }

        // Share actions for this serial come from the share sheets and are placed after the
        // presence entry.
        actions.addAll(cardShares.items(r.serial))

        // Only an explicit true selects the secure-chip text; false or null selects the keystore
        // text.
        val keySubtitle = L.t(
            if (r.hardwareBacked == true) R.string.devices_page_cle_dans_puce_securisee_telephone else R.string.devices_page_cle_dans_keystore_android,
        )
        // Opens the card's key and Bluetooth log screen.
        actions.add(DeviceSheet.Item(L.t(R.string.devices_page_cle_bluetooth_journal), keySubtitle) { activity.startActivity(RecorderEntry.intent(activity)) })

        actions.add(
            DeviceSheet.Item(
                L.t(R.string.parite_journal_carte),
                L.t(R.string.parite_journal_carte_detail),
            ) { shareCardJournal() },
        )
        // Both destructive entries are flagged as danger and lead to a confirmation dialog.
        actions.add(
            DeviceSheet.Item(L.t(R.string.devices_page_delier_cette_carte), L.t(R.string.devices_page_efface_cle_ce_telephone_carte), danger = true) { confirmUnlink(r) },
        )
        actions.add(
            DeviceSheet.Item(L.t(R.string.devices_page_declarer_perdu), L.t(R.string.devices_page_efface_cle_ce_telephone_marque), danger = true) { confirmLost(r) },
        )

        // The last element pairs a heading with the merged contact lines, computed with the same
        // now as the rest of the sheet.
        DeviceSheet.show(
            activity,
            recorderName(r),
            related,
            actions,
            L.t(R.string.card_contact_dernier_contact) to CardContact.lines(lastContact(row), now),
        )
    }

    /** Partage du journal de la carte ; le jeton de l'appareil en est retiré avant l'envoi. */
    private fun shareCardJournal() {
        // Plain-text report: an app line, Android release, API level, manufacturer and model, a
        // blank line, a heading and the Wi-Fi journal lines.
        val report = buildString {
            appendLine("Conclave 0.1.480 (481)")
            // Build.VERSION.RELEASE is the user-visible Android version string and SDK_INT its API
            // level.
            appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine()
            appendLine(L.t(R.string.parite_journal_carte))
            (WifiJournal.read(activity).ifEmpty { listOf("—") }).forEach { appendLine(it) }
        }
        // The device token is passed to Diagnostics.redact so it can be removed from the report
        // before anything leaves the app.
        val sent = Diagnostics.redact(report, listOf(AppSettings(activity).deviceToken))
        // ACTION_SEND with text/plain lets any app that accepts text receive the report; the
        // subject repeats the journal title.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, L.t(R.string.parite_journal_carte))
            .putExtra(Intent.EXTRA_TEXT, sent)
        // The chooser asks the user to pick a target every time.
        activity.startActivity(Intent.createChooser(intent, L.t(R.string.parite_journal_carte)))
    }

    /**
     * Unlink confirmation. The message shows the serial tail, but Recorders.unlink takes only the
     * activity. The local view and this page are both redrawn afterwards.
     */
    private fun confirmUnlink(r: Recorders.Known) {
        AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.devices_page_delier_carte))
            .setMessage(L.t(R.string.devices_page_cle_carte_sera_effacee_ce, Recorders.tail(r.serial)))
            .setPositiveButton(L.t(R.string.devices_page_delier)) { _, _ ->
                Recorders.unlink(activity)
                activity.renderLocal()
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Declaring lost passes the serial, so the card then shows in the lost list until it is
     * removed by hand.
     */
    private fun confirmLost(r: Recorders.Known) {
        AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.devices_page_declarer_carte_perdue))
            .setMessage(L.t(R.string.devices_page_ce_telephone_efface_sa_cle))
            .setPositiveButton(L.t(R.string.devices_page_declarer_perdu)) { _, _ ->
                Recorders.declareLost(activity, r.serial)
                activity.renderLocal()
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Lecture seule : ce n'est pas ce téléphone qui parle à la carte. */
    private fun serverRecorderRow(r: ServerApi.Recorder, row: ConclaveDevices.Row?): View {
        // The name key is built from the server's serial tail, or from an empty tail when there is
        // none.
        val key = DeviceNames.recorderKey(r.serialTail.orEmpty())
        // A local name wins; otherwise a generic card label is used.
        val label = DeviceNames.get(activity, key) ?: L.t(R.string.admin_activity_carte)
        // When a tail exists, it is appended as " · …" plus the tail; without one, the title is
        // just the label.
        val menu = r.serialTail?.let { " · …$it" }.orEmpty()
        val title = label + menu
        // The last-recording stamp appears only when the server date parses.
        val lastSync = Recordings.parseDate(r.lastRecordingAt)
            ?.let { L.t(R.string.devices_page_dernier) + stamp.format(Date(it)) }
        val state = L.t(R.string.devices_page_vu_par_serveur_pas_lie)
        // Counts above 1 use the plural string; 0 and 1 use the singular. A null count is left
        // out.
        val count = r.recordings?.let {
            if (it > 1) {
                L.t(
                    R.string.admin_activity_enregistrements,
                    it,
                )
            } else {
                L.t(R.string.devices_page_enregistrement, it)
            }
        }
        // State, count and date are joined with " · " into one line, skipping missing parts.
        val text = listOfNotNull(state, count, lastSync).joinToString(" · ")
        return deviceRow(
            title,
            listOf(text),
            pending = row != null && registry.pending(row.id),
            tile = tile(R.drawable.ill_card, tint = null),
        ) {
            // The sheet is read-only apart from an optional rename.
            DeviceSheet.show(
                activity,
                title,
                listOfNotNull(text),
                listOfNotNull(
                    // Sans n° de série, pas de clé sous laquelle ranger un nom.
                    if (r.serialTail != null) {
                        DeviceSheet.Item(L.t(R.string.conclave_activity_renommer), label) { rename(key, label, L.t(R.string.admin_activity_carte)) }
                    } else {
                        null
                    },
                ),
            )
        }
    }

    /**
     * Row for a device linked to the account. Its pill shows while an unlink or rename request for
     * its id is running, or while the registry has work pending on its row.
     */
    private fun linkedRow(d: ServerApi.LinkedDevice, row: ConclaveDevices.Row?): View {
        val busy =
            Pending.running(UNLINK_KEY + d.id) ||
                Pending.running(RENAME_KEY + d.id) ||
                (row != null && registry.pending(row.id))

        // The preview uses LinkedDevices.detail; the sheet adds the rights and identifier lines
        // and offers rename and unlink.
        return deviceRow(d.title, listOf(LinkedDevices.detail(d)), busy, tile = linkedTile(d)) {
            DeviceSheet.show(
                activity,
                d.title,
                listOfNotNull(LinkedDevices.may(d), LinkedDevices.detail(d), LinkedDevices.identifier(d)),
                listOfNotNull(
                    DeviceSheet.Item(L.t(R.string.conclave_activity_renommer), d.title) { renameDevice(d) },
                    DeviceSheet.Item(
                        L.t(R.string.devices_page_delier_cet_appareil),
                        LinkedDevices.unlinkEffects(d).firstOrNull(),
                        danger = true,
                    ) { confirmUnlinkDevice(d) },
                ),
            )
        }
    }

    /**
     * Row for a registry device not shown elsewhere. The kind label is dropped when it equals the
     * name, and a plugged marker is added when plugged; tapping opens the registry's own sheet.
     */
    private fun registryRow(r: ConclaveDevices.Row): View = deviceRow(
        r.name,
        listOf(listOfNotNull(r.kindLabel.takeIf { it != r.name }, L.t(R.string.conclave_devices_section_branche_conclave).takeIf { r.plugged }).joinToString(" · ")),
        pending = registry.pending(r.id),
        tile = tile(R.drawable.ic_nav_devices, tint = R.color.text_secondary),
    ) { registry.openSheet(r) }

    /** Renommer un appareil du conclave ; le bouton neutre retire le nom donné. */
    private fun renameDevice(d: ServerApi.LinkedDevice) {
        // The field starts with the current nickname, and the hint shows what it stands for.
        val input = EditText(activity).apply {
            setText(d.nickname)
            hint = L.t(R.string.profile_nom)
            setSingleLine(true)
            // Same 40-character cap as the local rename.
            filters = arrayOf(InputFilter.LengthFilter(40))
            setSelection(text.length)
        }
        val box = FrameLayout(activity).apply {
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
            addView(input)
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.conclave_activity_renommer))
            .setView(box)
            .setPositiveButton(R.string.save) { _, _ -> sendNickname(d, input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)

        // Le bouton n'apparaît que s'il y a un nom à retirer.
        if (!d.nickname.isNullOrBlank()) {
            // The remove button sends an empty string, which goes through the same nickname
            // conversion as a typed name.
            dialog.setNeutralButton(L.t(R.string.devices_page_retirer_nom)) { _, _ -> sendNickname(d, "") }
        }
        Keyboard.show(dialog, input)
        // Focus is requested after the dialog is handed to Keyboard.show.
        input.requestFocus()
    }

    /**
     * Sends the nickname to the server under RENAME_KEY plus the device id; that key is what
     * linkedRow checks for its busy pill.
     */
    private fun sendNickname(d: ServerApi.LinkedDevice, typed: String) {
        val settings = AppSettings(activity)
        val app = activity.applicationContext

        // A new ServerApi is built from the current base URL and device token for each request.
        Pending.send(RENAME_KEY + d.id, work = {
            ServerApi(settings.baseUrl, settings.deviceToken).renameDevice(d.id, LinkedDevices.nickname(typed))
        }) { err ->
            if (err != null) Notice.failed(app, ServerApi.sentence(err)) else Notice.done(app, LinkedDevices.renameDone(typed))
            // If the activity is finishing, the page is not touched after the request.
            if (activity.isFinishing) return@send
            render()
            // The account is refreshed only on success, to pick up the new name.
            if (err == null) activity.refreshAccount()
        }

        // Re-rendering right after queuing lets the row reflect the running key while the request
        // is in flight.
        render()
    }

    /**
     * Confirmation that lists the unlink effects and the shared relink note; only the positive
     * button calls unlinkDevice.
     */
    private fun confirmUnlinkDevice(d: ServerApi.LinkedDevice) {
        ui
            .dialog(
                LinkedDevices.unlinkTitle(d),
                d.title,
                listOf(null to LinkedDevices.unlinkEffects(d)),
                details = LinkedDevices.RELINK,
            ).setPositiveButton(L.t(R.string.devices_page_delier)) { _, _ ->
                unlinkDevice(d)
            }.setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Same pattern as sendNickname, under UNLINK_KEY plus the device id.
     */
    private fun unlinkDevice(d: ServerApi.LinkedDevice) {
        val settings = AppSettings(activity)
        val app = activity.applicationContext

        Pending.send(UNLINK_KEY + d.id, work = {
            ServerApi(settings.baseUrl, settings.deviceToken).unlinkDevice(d.id)
        }) { err ->
            if (err != null) Notice.failed(app, ServerApi.sentence(err)) else Notice.done(app, L.t(R.string.devices_page_delie, d.title))
            if (activity.isFinishing) return@send
            render()
            // Here the account is refreshed on failure as well as on success.
            activity.refreshAccount()
        }

        // Immediate render so the row can show its in-progress state.
        render()
    }

    // ── Carte en pause ───────────────────────────────────────────────────────

    private fun pausedRow(c: CardShares.Card): View {
        // Row for a paused card. It shows the lent line or the paused text, plus share lines when
        // not lent, and a trailing "activate" action or an in-progress pill.
        val label = CardShareFlow.label(activity, c.serial)
        val lent = lentLine(c.serial)
        val busyLine = if (lent == null) {
            cardShares.lines(c.serial).filter { it != L.t(R.string.main_activity_en_cours) }
        } else {
            emptyList()
        }
        val pending = CardShareFlow.pending(c.serial)
        // The card counts as switching while a share is pending or the share sheets report a
        // switch in progress.
        val switching = pending || cardShares.switching(c.serial)
        // The activate action is offered only when no switch is under way, and it asks for
        // confirmation first.
        val end = if (switching) null else ui.chevronAction(L.t(R.string.card_group_activer)) { cardShares.confirmSwitch(c.serial) }
        // The first line is always present: the lent text when the card is lent, otherwise the
        // paused text.
        val shownLines = listOf(lent ?: L.t(R.string.card_switch_en_pause)) + busyLine
        val text = SpannableStringBuilder()
            .also { b -> shownLines.forEachIndexed { i, line -> if (i > 0) b.append("\n"); b.append(line) } }
        // A small tile, with the lent tint when lent; a tap opens a sheet with the paused actions
        // plus a rename.
        return ui.row(
            label,
            text,
            if (switching) ui.pill(L.t(R.string.main_activity_en_cours), Ui.Tone.WARN, animated = true) else end,
            avatar = tile(R.drawable.ill_card, true, null, lent != null),
            onClick = {
                DeviceSheet.show(
                    activity,
                    label,
                    listOfNotNull(lent?.toString(), "n° …" + Recorders.tail(c.serial)) + busyLine,
                    cardShares.pausedItems(c.serial) + DeviceSheet.Item(L.t(R.string.conclave_activity_renommer), label) {
                        // Same serial-tail name key as the linked card, so a rename follows the
                        // card whether it is active or paused.
                        rename(DeviceNames.recorderKey(Recorders.tail(c.serial)), label, defaultName(c.serial))
                    },
                )
            },
        )
    }

    /**
     * The default name is built from the owner's first name, if known, and whether the app
     * language is English.
     */
    private fun defaultName(serial: String): String =
        CardNames.default(CardNames.firstName(CardShareFlow.ownerName(activity, serial)), L.locale().language == "en")

    /** Carte confiée à ce téléphone, pas encore reçue. */
    private fun toReceiveCard(c: CardShares.Card): View = ui.card {
        // Card lent to this phone that is still waiting to be received; a tap starts the receive
        // flow.
        setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4))

        // The owner name comes first, then whoever shared the card, then a generic "a member"
        // text.
        val owner = c.ownerName ?: c.sharedByName ?: L.t(R.string.card_share_un_membre)
        addView(
            deviceRow(
                title = L.t(R.string.card_share_vous_confie_sa_carte, owner),
                lines = listOf(L.t(R.string.card_share_touchez_pour_recevoir)),
                pending = CardShareFlow.pending(c.serial),
                tile = tile(R.drawable.ill_card, tint = null, lent = true),
            ) { cardShares.receive(c.serial) },
        )
    }

    /** Carte déclarée perdue : reste listée jusqu'à ce qu'on la retire à la main. */
    private fun lostCard(l: Recorders.Lost): View = ui.card(error = true) {
        // Error-styled card headed by a pill with the loss stamp.
        addView(
            ui.pills(
                listOf(ui.pill(L.t(R.string.devices_page_perdu) + stamp.format(Date(l.at)), Ui.Tone.ERROR)),
            ).apply { setPadding(0, 0, 0, ui.dp(4)) },
        )
        // Title made of the card type label and the serial tail.
        addView(ui.title("${l.type.label} · …${Recorders.tail(l.serial)}"))
        addView(ui.body(L.t(R.string.devices_page_cle_effacee_ce_telephone), size = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
        addView(
            ui.buttons(
                ui.text(L.t(R.string.devices_page_retirer_liste)) {
                    // Removing the card from the list re-renders at once; this does nothing to the
                    // key, which was already erased when the card was declared lost.
                    Recorders.dismissLost(activity, l.serial)
                    render()
                },
                textToGhost = 4,
            ),
        )
    }

    // ── Ce téléphone ─────────────────────────────────────────────────────────

    private fun phoneCard(settings: AppSettings, listing: ConclaveDevices.Listing?): View {
        // Without a pairing record the phone can still be configured by hand, so every use of
        // pairing below is null-safe.
        val pairing = settings.pairing
        // A blank paired name falls back to the Android model name.
        val original = pairing?.deviceName?.takeIf { it.isNotBlank() } ?: Build.MODEL
        // A local rename stored under "phone" overrides both.
        val name = DeviceNames.get(activity, "phone") ?: original
        // An unlink of the pairing in progress marks the phone row as pending.
        val running = Pending.running("pairing:deliaison")

        // The configured phone gets a single row that opens its sheet; an unconfigured phone gets
        // the enrolment card below.
        if (settings.isConfigured) {
            val row = listing?.byId(pairing?.deviceId)
            // The paired host and pairing time when paired; otherwise the manually set base URL.
            val linked = if (pairing != null) {
                L.t(R.string.devices_page_lie, pairing.host, stamp.format(Date(pairing.pairedAt)))
            } else {
                L.t(R.string.devices_page_lie_main, settings.baseUrl)
            }
            // The rights text is only computed from the pairing's scopes when a pairing exists.
            val may = pairing?.let { DeviceRights.may("android", it.scopes, "vos") }

            return ui.card {
                setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4))
                // The host falls back to the one parsed from the base URL when there is no
                // pairing.
                val host = pairing?.host ?: Uri.parse(settings.baseUrl).host
                addView(
                    deviceRow(
                        title = name,
                        lines = listOf(host),
                        pending = running || (row != null && registry.pending(row.id)),
                        tile = tile(R.drawable.ill_phone, tint = null),
                    ) { phoneSheet(settings, name, original, linked, may, row) },
                )
            }
        }

        // Unconfigured phone: a primary button starts enrolment, and the secondary one opens a
        // sheet with scan, invitation code and manual token.
        return ui.card {
            addView(ui.title(name, 18f))
            addView(ui.body(L.t(R.string.devices_page_pas_encore_lie_conclave), size = 13f).apply { setPadding(0, ui.dp(2), 0, 0) })
            addView(
                ui.buttons(
                    ui.primary("Commencer") { activity.startActivity(DeviceEnrolActivity.intent(activity)) },
                    ui.text(L.t(R.string.devices_page_autrement)) {
                        DeviceSheet.show(
                            activity,
                            L.t(R.string.devices_page_lier_ce_telephone),
                            emptyList(),
                            listOf(
                                DeviceSheet.Item(PairingFlow.SCAN, L.t(R.string.devices_page_liaison_page_compte_ou_invitation)) { activity.pairing.startScan() },
                                DeviceSheet.Item(L.t(R.string.devices_page_saisir_code_invitation), L.t(R.string.devices_page_huit_caracteres_donnes_par_administrateu)) { activity.pairing.joinWithCode() },
                                DeviceSheet.Item(activity.getString(R.string.pref_manual_token), activity.getString(R.string.pref_manual_token_summary)) { activity.pairing.manual() },
                            ),
                        )
                    },
                ),
            )
        }
    }

    /**
     * Sheet for this phone. The access lines are rights, link and key storage, and the entries
     * lead to local rename, relink, sign-in, enrolment at the device step, manual token and
     * unlink.
     */
    private fun phoneSheet(settings: AppSettings, name: String, original: String, linked: String, may: String?, row: ConclaveDevices.Row?) {
        // Missing rights text is skipped; the key storage line depends on whether the token is
        // stored encrypted.
        val access = listOfNotNull(may, linked, DeviceRights.kept(settings.tokenEncrypted))

        DeviceSheet.show(
            activity,
            name,
            access,
            listOfNotNull(
                DeviceSheet.Item(L.t(R.string.conclave_activity_renommer), L.t(R.string.devices_page_sur_ce_telephone_seulement)) { rename("phone", name, original) },
                DeviceSheet.Item(L.t(R.string.devices_page_relier), L.t(R.string.devices_page_relier_detail)) { activity.pairing.startScan() },
                DeviceSheet.Item(L.t(R.string.devices_page_se_connecter_mon_conclave), L.t(R.string.devices_page_sur_page_connexion_conclave)) { activity.pairing.boxLogin() },
                DeviceSheet.Item(L.t(R.string.devices_page_preparer_cet_appareil), L.t(R.string.devices_page_nom_cle_audio_notifications)) {
                    // Enrolment opens directly at its device step rather than at the start.
                    activity.startActivity(DeviceEnrolActivity.intent(activity, Step.DEVICE))
                },
                DeviceSheet.Item(activity.getString(R.string.pref_manual_token), activity.getString(R.string.pref_manual_token_summary)) { activity.pairing.manual() },
                DeviceSheet.Item(activity.getString(R.string.pref_unlink), activity.getString(R.string.pref_unlink_summary), danger = true) { activity.pairing.confirmUnlink() },
            ),
        )
    }

    // ── Autorisations ────────────────────────────────────────────────────────

    private fun permissionsCard(): View = ui.section {
        // Three permission kinds, each with a label and the reason it is needed.
        val kinds = listOf(
            Triple(Permissions.Kind.MICROPHONE, L.t(R.string.permissions_microphone), L.t(R.string.permissions_microphone_why)),
            Triple(
                Permissions.Kind.BLUETOOTH,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) L.t(R.string.devices_page_appareils_proximite) else "Localisation (Bluetooth)",
                L.t(R.string.devices_page_trouver_carte_recuperer_ses_enregistreme),
            ),
            Triple(Permissions.Kind.NOTIFICATIONS, L.t(R.string.devices_page_notifications), L.t(R.string.devices_page_transcriptions_pretes_alertes_appareils)),
        )

        // Dividers go between entries, never before the first.
        kinds.forEachIndexed { i, (kind, label, why) ->
            if (i > 0) addView(ui.divider())

            // State is read fresh on every render, so a permission granted in settings shows on
            // the next render.
            val state = Permissions.state(activity, kind)
            // The when covers all three states with no else, so a new state would have to be
            // handled here.
            val (status, detail) = when (state) {
                Permissions.State.GRANTED -> ui.pill(L.t(R.string.devices_page_accordee), Ui.Tone.OK) to why
                Permissions.State.ASK -> ui.pill(L.t(R.string.unlock_page_autoriser), Ui.Tone.WARN) to why
                // A blocked permission replaces its reason with instructions to allow it in
                // Android settings.
                Permissions.State.BLOCKED -> ui.pill(L.t(R.string.unlock_page_refusee), Ui.Tone.ERROR) to L.t(R.string.devices_page_autoriser_dans_parametres_android_rubriq)
            }

            // Toucher la ligne redemande l'autorisation manquante.
            addView(
                ui.row(
                    label,
                    detail,
                    status,
                    state != Permissions.State.GRANTED,
                    onClick = if (state != Permissions.State.GRANTED) { { activity.askPermission(kind) } } else { null },
                ),
            )
        }
    }

    /** Le plus récent des deux contacts : celui du téléphone et celui du registre. */
    private fun lastContact(row: ConclaveDevices.Row?): CardContact.Shown? =
        CardContact.merge(CardContactStore.local(activity), row?.lastContact)

    /** Couper est immédiat ; activer passe par un consentement puis l'autorisation de localisation. */
    private fun togglePosition() {
        // Turning off is immediate. Turning on needs consent and then location permission, and is
        // stored only if permission is granted.
        val store = CardContactStore
        // A tap while capture is on switches it off without asking.
        if (store.positionOn(activity)) {
            store.setPositionOn(activity, false)
            render()
            return
        }

        // The consent dialog only starts the permission request; Cancel changes nothing.
        ui
            .dialog(L.t(R.string.card_contact_position), L.t(R.string.card_contact_position_consentement))
            .setPositiveButton(L.t(R.string.card_contact_activer)) { _, _ ->
                // Activé seulement une fois l'autorisation accordée.
                activity.askLocation { granted ->
                    if (granted) store.setPositionOn(activity, true) else Notice.failed(activity, L.t(R.string.card_contact_localisation_non_autorisee))
                    // The page is redrawn whatever the outcome, so the toggle shows the stored
                    // state.
                    render()
                }
            }.setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Sans application de cartes, on le dit au lieu d'échouer en silence. */
    private fun showOnMap(p: CardContactStore.Position, label: String) {
        // geo URI built from the stored latitude, longitude and card label.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(CardContact.geoUri(p.lat, p.lon, label)))
        // runCatching turns a failed start, such as no app able to handle the URI, into a notice.
        if (runCatching { activity.startActivity(intent) }.isFailure) {
            Notice.failed(activity, L.t(R.string.card_contact_pas_application_cartes))
        }
    }

    /**
     * Key prefixes joined to a device id: one shared key for sending a request with Pending.send
     * and for checking it with Pending.running.
     */
    private companion object {
        const val RENAME_KEY = "devices.rename."
        const val UNLINK_KEY = "devices.unlink."
    }
}
