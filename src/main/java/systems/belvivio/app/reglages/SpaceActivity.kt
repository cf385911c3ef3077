/*
 * Shows and edits the settings of one space (the shared "conclave" space, your own "me" space, or
 * a theme), drawn entirely from the fields below. onCreate draws a first screen from the cached
 * space list, and onResume and reload call load, which fetches the space detail plus either the
 * lexicon editors right (themes) or the corrections memory (the two fixed spaces), stores them and
 * calls render. render rebuilds the screen in a fixed order: intro, sharing, confidential default,
 * sensitive section, lexicon offer, lexicon, then theme or own block. Each edit follows one
 * pattern: set a "sent" hold field, render so the row shows it as saving, call the server, then
 * clear the hold and render again, so at most one save of each kind is shown pending.
 */
package systems.belvivio.app.reglages

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.membres.AccessRow
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.membres.WriteRequestsSync
import systems.belvivio.app.notes.BaseSheets
import systems.belvivio.app.notes.CoffreLexiqueActivity
import systems.belvivio.app.notes.ContributionsActivity
import systems.belvivio.app.notes.Lexique
import systems.belvivio.app.notes.LexiqueActivity
import systems.belvivio.app.notes.NotesScreen
import systems.belvivio.app.reglages.CorrectionsMemory.Memory
import systems.belvivio.app.reglages.ThemeSpaces.Detail
import systems.belvivio.app.reglages.ThemeSpaces.Person
import systems.belvivio.app.reglages.ThemeSpaces.Sharing
import systems.belvivio.app.reglages.ThemeSpaces.Space
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui

/**
 * Pushed detail for one space.
 */
class SpaceActivity : ReglagesScreen() {
    /**
     * Set from the launching intent in onCreate; the activity finishes before anything else reads
     * it if the extra is missing.
     */
    private lateinit var spaceId: String
    /**
     * The space as last known, first from the cached list and then from each successful load;
     * render prefers it over the detail's own copy.
     */
    private var row: Space? = null
    /**
     * The full server detail, kept across failed refreshes; the lexicon offer, context count and
     * routing text need it.
     */
    private var detail: Detail? = null
    /**
     * Only loaded for the conclave and me spaces; the lexicon offer reads its transitions.
     */
    private var corrections: Memory? = null
    /**
     * The lexicon editors right of a theme as the server last answered; the editors section is
     * hidden while both this and sentRight are null.
     */
    private var editors: String? = null
    /**
     * Only set when a load brought no space; render shows it in place of content only if no space
     * is known at all.
     */
    private var error: String? = null

    /** The cadence we last sent and the server has not answered yet; null shows the saved one. */
    private var sentWhen: String? = null
    /** The saved hold on the what-we-saved line, which fades after a beat. */
    private var savedWhen: String? = null

    /**
     * The sharing on screen; a load replaces it only when no cadence or people save is pending.
     */
    private var sharing: Sharing? = null
    /**
     * The whole people list we sent and the server has not answered yet; while set, people rows
     * are not removable and no new save of people starts.
     */
    private var sentPeople: List<Person>? = null
    /** The confidential default we sent and the server has not answered yet. */
    private var sentConfidential: Boolean? = null
    /** The editors right we sent and the server has not answered yet. */
    private var sentRight: String? = null

    /**
     * A missing space id finishes the activity at once; otherwise the cached row gives a first
     * render before any network answer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spaceId = intent.getStringExtra(EXTRA_SPACE) ?: run {
            finish()
            return
        }
        row = ThemeSpaces.cached(this)?.firstOrNull { it.id == spaceId }
        sharing = row?.sharing
        render()
    }

    /**
     * Reloads on every resume, so changes made on pushed screens show when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    override fun reload(done: (String?) -> Unit) = load(done)

    /**
     * Both server calls run inside one Pending.send keyed by the space id, and the callback
     * destructures the Triple; for a theme the third item is null, for the fixed spaces the second
     * is.
     */
    private fun load(done: ((String?) -> Unit)? = null) {
        val id = spaceId
        // Without a cached row, any id other than "conclave" or "me" is taken as a theme: id "me"
        // then fetches corrections and no lexicon right, while id "abc" fetches the lexicon right
        // and no corrections.
        val theme = row?.isTheme ?: (id != "conclave" && id != "me")
        Pending.send("space:$id", work = {
            val api = ReglagesApi(settings)
            Triple(
                api.space(id),
                if (theme) api.lexiconRight(id).value else null,
                if (!theme) api.corrections().value else null,
            )
        }) { (space, right, memory) ->
            if (isFinishing || isDestroyed) return@send
            // Only a successful answer replaces detail and row; a failed one leaves what is
            // already on screen.
            space.value?.let {
                detail = it
                row = it.space
                // A pending save keeps its own sharing on screen.
                if (sentWhen == null && sentPeople == null) it.space.sharing?.let { shared -> sharing = shared }
            }
            // A null right or memory (not fetched, or failed) keeps the previous value rather than
            // clearing it.
            right?.let { editors = it }
            memory?.let { corrections = it }
            // A failed refresh must not throw away content we already have.
            error = if (space.value == null) space.error else null
            render()
            // The caller hears of an error only when old content stays on screen and this refresh
            // failed; with no detail yet the error is shown in the page instead and done gets
            // null.
            done?.invoke(space.error?.takeIf { detail != null && space.value == null })
        }
    }

    /**
     * Passed to ThemeSpaces.name so space names are worded from the viewer's side.
     */
    private fun opener() = WriteRequestsSync.opener(this)

    /**
     * Reads only fields, so every change of state sets a field and calls render again rather than
     * editing views in place.
     */
    private fun render() {
        val space = row ?: detail?.space
        header(
            intent.getStringExtra(EXTRA_BACK) ?: L.t(R.string.tab_pages_regles),
            "",
            space?.let { ThemeSpaces.name(it, opener()) } ?: L.t(R.string.tab_pages_lexique),
        )
        // With no space known yet, the page shows a loading state, or the unavailable state with
        // the stored error text once a load has failed.
        space ?: run {
            content.addView(
                if (error == null) waiting(L.t(R.string.spaces_loading))
                else ui.empty(L.t(R.string.spaces_unavailable), error.orEmpty())
            )
            return
        }
        // Checked in order: the two fixed ids first, then a subtheme (named through its parent),
        // then a personal theme, else a conclave theme; a personal subtheme therefore reads as a
        // subtheme.
        intro(
            when {
                space.id == "conclave" -> L.t(R.string.spaces_conclave_detail)
                space.id == "me" -> L.t(R.string.spaces_me_detail)
                space.parent != null -> L.t(R.string.spaces_subtheme_of, parentName(space))
                space.scope == "personal" -> L.t(R.string.spaces_personal_theme)
                else -> L.t(R.string.spaces_conclave_theme)
            }
        )
        // The order of these calls is the order of sections on screen; the sharing and
        // confidential blocks return early for non-themes.
        sharingBlock(space)
        confidentialBlock(space)
        if (space.isTheme) SensitiveThemeSection.add(this, ui, content, space.id)
        offer(space)
        lexiconBlock(space)
        if (space.isTheme) themeBlock(space) else ownBlock(space)
        // Only the general space adds the links to all theme defaults and the automatic share.
        if (space.id == "conclave") conclaveRules()
    }

    /** The sharing of the general space: general theme defaults and the automatic share. */
    private fun conclaveRules() {
        section(L.t(R.string.spaces_conclave_rules))
        content.addView(ui.section {
            addView(
                ui.row(
                    L.t(R.string.conclave_activity_themes_conclave),
                    L.t(R.string.tab_pages_noms_couleurs_regles_chaque_theme),
                    chevron = true,
                ) {
                    // The back label passed on is the name of the first starter space.
                    startActivity(
                        Intent(this@SpaceActivity, ThemesActivity::class.java)
                            .putExtra("systems.belvivio.app.extra.THEMES_BACK", ThemeSpaces.name(ThemeSpaces.STARTER[0]))
                    )
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            )
            addView(ui.divider())
            addView(
                ui.row(
                    L.t(R.string.conclave_activity_partage_automatique),
                    L.t(R.string.tab_pages_par_theme_apres_24_h),
                    chevron = true,
                ) {
                    startActivity(Intent(this@SpaceActivity, AutoShareActivity::class.java))
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            )
        })
    }

    /**
     * The sharing of a theme: the people with access (a removable row per person, an add row, and a
     * management row where the access is managed on the theme's own screen), then what gets shared
     * (read-only) and when (one picker).
     */
    private fun sharingBlock(s: Space) {
        // Nothing is drawn until a sharing is known, from the cached row or a load, and never for
        // the two fixed spaces.
        val sharing = sharing ?: return
        if (!s.isTheme) return
        section(L.t(R.string.theme_sharing_section))
        content.addView(ui.eyebrow(L.t(R.string.share_sheet_avec_acces)).apply {
            setPadding(0, ui.dp(8), 0, ui.dp(4))
        })
        // People are edited here only on a personal theme we may manage, and not while a save is pending.
        val canManage = s.scope == "personal"
        // A pending people save shows the list as sent, so a removal or addition appears at once.
        val people = sentPeople ?: sharing.people
        // Rows are editable only when the server allows managing people, the theme is personal and
        // no people save is pending.
        val editable = sharing.canManagePeople && canManage && sentPeople == null
        content.addView(ui.section {
            var first = true
            // Puts a divider before every row but the first, whatever mix of rows ends up in the
            // section.
            fun add(view: View) {
                if (!first) addView(ui.divider())
                first = false
                addView(view)
            }
            when {
                // A theme shared with everyone or with admins lists that group as a single row
                // instead of people; the people list is then not drawn.
                sharing.everyone -> add(
                    AccessRow.view(
                        this@SpaceActivity, ui,
                        L.t(R.string.theme_sharing_everyone), null,
                        null, false, true
                    ) {}
                )
                sharing.admins -> add(
                    AccessRow.view(
                        this@SpaceActivity, ui,
                        L.t(R.string.theme_sharing_admins), null,
                        null, false, true
                    ) {}
                )
                else -> people.forEach { person ->
                    add(
                        AccessRow.view(
                            this@SpaceActivity, ui,
                            person.name,
                            MembresApi.Avatar(AccessRow.initials(person.name), null),
                            listOfNotNull(
                                L.t(R.string.theme_sharing_creator).takeIf { person.owner },
                                L.t(R.string.share_sheet_vous).takeIf { person.you },
                            ).joinToString(" · ").takeIf { it.isNotEmpty() },
                            editable && !person.owner,
                        ) { setPeople(s, people.filter { it.id != person.id }) }
                    )
                }
            }
            // A change of people the server has not confirmed yet.
            if (sentPeople != null) {
                // Shown as a disabled row while a people change awaits the server.
                add(
                    ui.row(
                        L.t(R.string.coffre_lexique_activity_enregistrement_cours),
                        null,
                        enabled = false,
                    )
                )
            }
            // Opens the member picker with the people already on screen.
            if (editable) add(
                ui.row(
                    L.t(R.string.theme_sharing_add_people),
                    null,
                    chevron = true,
                ) { addPeople(s, people) }
            )
            // A shared theme's access is managed on its own screen, once the tag catalogue has it.
            if (sharing.canManagePeople && !canManage && (TagsStore.cached(this@SpaceActivity))?.tag(s.id) != null) add(
                ui.row(
                    L.t(R.string.theme_sharing_manage_access),
                    L.t(R.string.theme_sharing_manage_access_detail),
                    chevron = true,
                ) {
                    // Shown only for a theme that is not personal, when the server allows managing
                    // people and the cached catalogue has the tag.
                    startActivity(
                        ThemeActivity.intent(this@SpaceActivity, s.id)
                            .putExtra("systems.belvivio.app.extra.THEMES_BACK", ThemeSpaces.name(s, opener()))
                    )
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            )
        })
        // What is shared: read-only.
        content.addView(
            ui.eyebrow(L.t(R.string.theme_sharing_what)).apply {
                setPadding(0, ui.dp(16), 0, ui.dp(4))
            }
        )
        // This row has no click action, so what gets shared is shown but not changed here.
        content.addView(
            ui.section {
                addView(
                    ui.row(
                        ThemeSharing.what(sharing),
                        L.t(R.string.theme_sharing_what_detail),
                    )
                )
            }
        )
        content.addView(
            ui.eyebrow(L.t(R.string.theme_sharing_when)).apply {
                setPadding(0, ui.dp(16), 0, ui.dp(4))
            }
        )
        content.addView(
            ui.section {
                // Tags on the section and on each option row (WHEN_PREFIX plus the value) let
                // other code find these views.
                tag = WHEN_OPTIONS
                // A theme shared with nobody shows one fixed line and no options.
                if (sharing.onlyYou) {
                    // Nothing is shared, so there is no cadence to choose.
                    addView(ui.row(L.t(R.string.theme_sharing_only_you), null))
                    return@section
                }
                // A pending cadence shows as chosen until the server answers.
                val pick = sentWhen ?: sharing.timing
                ThemeSpaces.WHENS.forEachIndexed { i, value ->
                    if (i > 0) addView(ui.divider())
                    // While any cadence save is pending no option is clickable; options missing
                    // from the server's list are drawn disabled.
                    val offered = value in sharing.options && sentWhen == null
                    val current = value == pick
                    val check = ImageView(this@SpaceActivity).apply {
                        setImageResource(R.drawable.ic_check)
                        imageTintList = ColorStateList.valueOf(ui.color(R.color.action))
                        visibility = if (current) View.VISIBLE else View.INVISIBLE
                        contentDescription = if (current) L.t(R.string.spaces_chosen) else null
                        layoutParams = LinearLayout.LayoutParams(ui.dp(24), ui.dp(24))
                    }
                    addView(
                        ui.row(
                            ThemeSharing.label(sharing, value),
                            detail = when {
                                // The detail line shows "saving" for the sent value, then "saved"
                                // for the value held in savedWhen, else the option's normal
                                // description.
                                sentWhen == value -> L.t(R.string.coffre_lexique_activity_enregistrement_cours)
                                savedWhen == value -> L.t(R.string.membres_enregistre)
                                else -> ThemeSharing.detail(sharing, value)
                            },
                            trailing = check,
                            enabled = value in sharing.options,
                        ) {
                            // Tapping the option already chosen does nothing.
                            if (offered && !current) setWhen(s, value)
                        }.also { it.tag = WHEN_PREFIX + value }
                    )
                }
            }
        )
    }

    /**
     * Whether new themes of this space start confidential. Only offered where the tag allows
     * setting it; the state is the tag's flag in the catalogue.
     */
    private fun confidentialBlock(s: Space) {
        // Offered only for themes whose cached catalogue entry allows setting the default; without
        // a cached catalogue the block is absent.
        if (!s.isTheme) return
        val tag = TagsStore.cached(this)?.tag(s.id) ?: return
        if (!PersonalThemes.canSetConfidentialDefault(tag)) return
        // A pending value shows on the switch until the answer comes back.
        val on = sentConfidential ?: tag.confidentialDefault
        content.addView(
            fullWidth(ui.section {
                addView(
                    ui.switchRow(
                        L.t(R.string.private_theme_confidential_default),
                        L.t(R.string.private_theme_confidential_default_detail),
                        on,
                        sentConfidential == null,
                    ) { want ->
                        if (sentConfidential == null && want != tag.confidentialDefault)
                            // Ignored while a save is pending, and when the switch lands back on
                            // the stored value.
                            setConfidentialDefault(s, want)
                    }.also { it.tag = CONFIDENTIAL_DEFAULT }
                )
            }, 16)
        )
    }

    /** Ask the server for the default; keep the catalogue from the answer, drop the hold. */
    private fun setConfidentialDefault(s: Space, want: Boolean) {
        // The hold shows the wanted state right away.
        sentConfidential = want
        render()
        call(
            { it.setConfidentialDefault(s.id, want) },
            tag = "space-confidential:${s.id}",
        ) { r ->
            r.value?.let { TagsStore.keep(applicationContext, it, r.raw) }
            // The hold is dropped on success and failure alike; after a failure the switch falls
            // back to the catalogue's stored flag.
            sentConfidential = null
            render()
        }
    }

    /** Save the sharing cadence; the answer carries the updated sharing. */
    private fun setWhen(s: Space, value: String) {
        // Clearing savedWhen stops an older "saved" line from showing beside the new pending one.
        sentWhen = value
        savedWhen = null
        render()
        // On failure only the hold is cleared, so the picker returns to the saved timing.
        call({ it.setThemeWhen(s.id, value) }, tag = "space-when:${s.id}") { r ->
            sentWhen = null
            r.value?.let { sharing ->
                this.sharing = sharing
                // The answer's timing, not the sent value, is marked saved and copied into the
                // catalogue.
                savedWhen = sharing.timing
                TagsStore.withSharing(applicationContext, s.id, sharing)
                // The what-we-saved line fades after a beat; only the newest save's own hold may clear it.
                content.postDelayed({
                    // Each delayed task clears only its own save: after saving "a" and then "b"
                    // within 1800 ms, the task from "a" finds savedWhen equal to "b" and leaves
                    // it.
                    if (savedWhen == sharing.timing) {
                        savedWhen = null
                        if (!isFinishing && !isDestroyed) render()
                    }
                }, SAVED_MS)
            }
            render()
        }
    }

    /** Pick members to add to the theme; the picked people are appended and saved. */
    private fun addPeople(s: Space, people: List<Person>) {
        // The current member ids go to the picker; confirming with nothing picked changes nothing.
        BaseSheets.pick(
            this,
            ui,
            people.map { it.id }.toSet(),
            L.t(R.string.personal_themes_invite_title),
            L.t(R.string.personal_themes_invite_lead),
            L.t(R.string.theme_sharing_add_people),
        ) { picked ->
            if (picked.isEmpty()) return@pick
            // New members are appended with only an id and name, so they carry no creator or you
            // tag until the reload.
            setPeople(
                s,
                people + picked.map { Person(id = it.id, name = it.name) }
            )
        }
    }

    /** Save the whole set of theme members, then keep the returned catalogue. */
    private fun setPeople(s: Space, people: List<Person>) {
        // A second people change is dropped while one is pending.
        if (sentPeople != null) return
        // Duplicate ids are collapsed, keeping the first entry, before the list is shown as
        // pending.
        sentPeople = people.distinctBy { it.id }
        render()
        call({ settings -> settings.setThemeMembers(s.id, ThemeSharing.memberIds(people)) }, tag = "space-people:${s.id}") { result ->
            val optimistic = sentPeople
            sentPeople = null
            if (result.value != null && optimistic != null) {
                TagsStore.keep(applicationContext, result.value, result.raw)
                // Show the saved people, then reload the detail.
                sharing = sharing?.copy(people = optimistic)
                // On failure the list falls back to the last confirmed sharing.
                load()
            }
            render()
        }
    }

    /**
     * Looks the parent up in the cached space list by id or by name; with no cache or no match the
     * raw parent value is shown, and a space without a parent gives an empty string.
     */
    private fun parentName(s: Space): String =
        s.parent?.let { parentId ->
            listOfNotNull(ThemeSpaces.cached(this))
                .flatten()
                .find { it.id == parentId || it.name == parentId }
                ?.let { ThemeSpaces.name(it, opener()) } ?: parentId
        }.orEmpty()

    /**
     * The lexicon offer: a quiet card with its reason, a dismiss and an action, shown when
     * LexiconOffer finds a reason.
     */
    private fun offer(s: Space) {
        // No detail means no offer; the transitions come from the conclave memory for the general
        // space and from your own memory otherwise.
        val detail = detail ?: return
        val transitions = corrections?.let { if (s.id == "conclave") it.conclave.transitions else it.mine.transitions }
            .orEmpty()
        // A null reason, including once the space is dismissed, draws no card.
        val reason = LexiconOffer.reason(
            s, detail.lexiconText, detail.context, detail.sealed,
            transitions, LexiconOffer.dismissed(this),
        ) ?: return
        content.addView(ui.card {
            addView(ui.title(LexiconOffer.title(), 16f))
            addView(ui.body(LexiconOffer.said(reason)).apply { setPadding(0, ui.dp(4), 0, 0) })
            addView(ui.body(LexiconOffer.assistant(), size = 13f).apply {
                setPadding(0, ui.dp(8), 0, 0)
            })
            addView(
                ui.buttons(
                    ui.ghost(L.t(R.string.lexicon_offer_dismiss)) {
                        // Dismissing records it and re-renders, and LexiconOffer.reason then
                        // returns null so the card disappears.
                        LexiconOffer.dismiss(this@SpaceActivity, s.id)
                        render()
                    },
                    ui.primary(LexiconOffer.action(reason)) { openLexicon(s, null) },
                )
            )
        }.apply { tag = OFFER_TAG })
    }

    /** The lexicon of the space and its instructions. */
    private fun lexiconBlock(s: Space) {
        // Drawn even before the detail loads; the context row then falls back to its generic text.
        val detail = detail
        section(L.t(R.string.tab_pages_lexique))
        content.addView(ui.section {
            addView(
                ui.row(
                    L.t(R.string.tab_pages_lexique),
                    ThemeSpaces.rightWords(s.lexicon),
                    chevron = true,
                ) { openLexicon(s, null) }
            )
            addView(ui.divider())
            addView(
                ui.row(
                    L.t(R.string.lexique_rubrique_contexte),
                    detail?.context?.takeIf { it > 0 }?.let {
                        // A count above zero is worded as a plural, falling back to the generic
                        // text if no plural comes back; zero or no detail shows the generic text.
                        L.plural(R.plurals.spaces_context_count, it) ?: L.t(R.string.spaces_context_detail)
                    } ?: L.t(R.string.spaces_context_detail),
                    chevron = true,
                ) { openLexicon(s, Lexique.INSTRUCTIONS) }
            )
        })
    }

    /** A theme's routing, shown where its lexicon already is; editors rights below them. */
    private fun themeBlock(s: Space) {
        val detail = detail
        section(L.t(R.string.spaces_routing_section))
        content.addView(ui.section {
            // A sealed or sensitive theme never shows its description; a blank one shows the empty
            // text.
            val routing = when {
                detail?.sealed == true || s.sensitive -> L.t(R.string.spaces_description_sealed)
                detail?.description.isNullOrBlank() -> L.t(R.string.spaces_description_empty)
                else -> detail?.description.orEmpty()
            }
            addView(
                ui.row(
                    L.t(R.string.write_requests_part_description),
                    routing,
                    // Only a theme with a catalogue entry opens its management screen.
                    chevron = TagsStore.cached(this@SpaceActivity)?.tag(s.id) != null,
                ) {
                    // The catalogue is checked again on tap, since the cached entry may be absent
                    // when the row is clicked.
                    TagsStore.cached(this@SpaceActivity)?.tag(s.id) ?: return@row // entry not staged (yet)
                    startActivity(
                        ThemeActivity.intent(this@SpaceActivity, s.id)
                            .putExtra("systems.belvivio.app.extra.THEMES_BACK", ThemeSpaces.name(s, opener()))
                    )
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            )
        })

        // Without an editors right there is nothing to show.
        val current = sentRight ?: editors ?: return
        section(L.t(R.string.spaces_editors_section))
        // With a catalogue entry my rights over this theme decide; otherwise the space's routing flag.
        val catalogue = TagsStore.cached(this@SpaceActivity)
        // Without a catalogue entry the space's routing flag decides; an entry defers to
        // PersonalThemes.canEdit.
        val canEdit = catalogue?.tag(s.id)
            ?.let { PersonalThemes.canEdit(catalogue, it) }
            ?: s.routing
        content.addView(ui.section {
            // Read-only readers see the current right in the same words, with a note that the
            // creator sets it.
            if (!canEdit) {
                // Read-only reading of the same words: still true, no verb.
                addView(ui.row(ThemeSpaces.editorsWords(current), L.t(R.string.spaces_editors_set_by_creator)))
                return@section
            }
            // Exactly two rights are offered, each with a check on the current one, which includes
            // a pending value.
            listOf("members", "creator").forEachIndexed { i, value ->
                if (i > 0) addView(ui.divider())
                val selected = value == current
                val check = ImageView(this@SpaceActivity).apply {
                    setImageResource(R.drawable.ic_check)
                    imageTintList = ColorStateList.valueOf(ui.color(R.color.action))
                    visibility = if (selected) View.VISIBLE else View.INVISIBLE
                    contentDescription = if (selected) L.t(R.string.spaces_chosen) else null
                    layoutParams = LinearLayout.LayoutParams(ui.dp(24), ui.dp(24))
                }
                addView(
                    ui.row(
                        ThemeSpaces.editorsWords(value),
                        detail = if (sentRight == value && editors != value) {
                            // "Saving" shows only while the sent value differs from the stored
                            // one.
                            L.t(R.string.coffre_lexique_activity_enregistrement_cours)
                        } else null,
                        trailing = check,
                    ) { if (!selected) setRight(s, value) }
                )
            }
        })
    }

    /**
     * The corrections of the conclave or own space; the own space also lists its contributions
     * and its sealed lexicon.
     */
    private fun ownBlock(s: Space) {
        section(L.t(R.string.spaces_corrections_section))
        content.addView(ui.section {
            // Only the "me" space is treated as mine; every other non-theme, in practice
            // "conclave", opens the shared corrections scope.
            val myself = s.id == "me"
            addView(
                ui.row(
                    if (myself) L.t(R.string.rules_search_vos_corrections) else L.t(R.string.tab_pages_corrections_partagees),
                    if (myself) L.t(R.string.tab_pages_remplacements_appris_partages_ou_gardes) else L.t(R.string.tab_pages_remplacements_appris_membres),
                    chevron = true,
                ) {
                    startActivity(
                        Intent(this@SpaceActivity, CorrectionsActivity::class.java)
                            .putExtra("systems.belvivio.app.extra.CORRECTIONS_SCOPE", if (myself) "mine" else "conclave")
                    )
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            )
            // Contributions and the sealed lexicon are listed only for your own space.
            if (myself) {
                addView(ui.divider())
                addView(
                    ui.row(
                        L.t(R.string.tab_pages_appris_vous),
                        L.t(R.string.tab_pages_garder_pour_vous_ou_retirer),
                        chevron = true,
                    ) {
                        NotesScreen.start(this@SpaceActivity, ContributionsActivity::class.java, ThemeSpaces.name(s))
                    }
                )
                addView(ui.divider())
                addView(
                    ui.row(
                        L.t(R.string.spaces_sealed_lexicon),
                        L.t(R.string.spaces_sealed_lexicon_detail),
                        chevron = true,
                    ) {
                        NotesScreen.start(this@SpaceActivity, CoffreLexiqueActivity::class.java, ThemeSpaces.name(s))
                    }
                )
            }
        })
    }

    /**
     * Same hold pattern as the other saves: a failure keeps the old editors value, a success
     * replaces it.
     */
    private fun setRight(s: Space, value: String) {
        sentRight = value
        render()
        call({ it.setLexiconRight(s.id, value) }, tag = "space-right:${s.id}") { r ->
            r.value?.let { editors = it }
            sentRight = null
            render()
        }
    }

    private fun openLexicon(s: Space, rubrique: String?) {
        // The two fixed spaces take their base from the launching intent, which may lack it;
        // themes always build "theme:" plus the id.
        val base = when (s.id) { // The base id of this space
            "conclave" -> intent.getStringExtra(EXTRA_CONCLAVE_BASE)
            "me" -> intent.getStringExtra(EXTRA_MY_BASE)
            else -> "theme:${s.id}"
        }
            ?: run {
                // A missing base stops here with a message instead of opening an empty lexicon.
                toast(L.t(R.string.tab_pages_consignes_indisponibles_hors_ligne))
                return
            }
        NotesScreen.start(
            this,
            LexiqueActivity::class.java,
            ThemeSpaces.name(s, opener()),
        ) {
            putExtra(NotesScreen.EXTRA_BASE, base)
            // The title follows whether a rubric was asked for; the rubric extra is added only
            // when given.
            putExtra(
                LexiqueActivity.EXTRA_TITLE,
                L.t(if (rubrique != null) R.string.lexique_rubrique_contexte else R.string.tab_pages_lexique),
            )
            rubrique?.let { putExtra(LexiqueActivity.EXTRA_RUBRIQUE, it) }
        }
    }

    /**
     * Always true, so this screen takes part in the base screen's refresh, which reload routes
     * into load.
     */
    override val refreshes: Boolean
        get() = true

    companion object {
        const val EXTRA_SPACE = "systems.belvivio.app.extra.SPACE"
        const val EXTRA_BACK = "systems.belvivio.app.extra.SPACE_BACK"
        const val EXTRA_CONCLAVE_BASE = "systems.belvivio.app.extra.SPACE_CONCLAVE_BASE"
        const val EXTRA_MY_BASE = "systems.belvivio.app.extra.SPACE_MY_BASE"
        /**
         * Public tags that let the cadence picker and its option rows be found by view tag.
         */
        const val WHEN_OPTIONS = "space:when"
        const val WHEN_PREFIX = "space:when:"
        /**
         * How long, in milliseconds, the "saved" line stays beside a new cadence.
         */
        private const val SAVED_MS = 1800L
        const val CONFIDENTIAL_DEFAULT = "space:confidential-default"

        /** The tag carried by the lexicon offer card. */
        const val OFFER_TAG = "lexicon-offer"
        /** Opens the detail of one space. */
        fun open(from: Activity, id: String, back: String, conclaveBase: String?, myBase: String?) {
            // The base extras are put only when non-null, so a missing one reaches openLexicon as
            // null.
            from.startActivity(
                Intent(from, SpaceActivity::class.java)
                    .putExtra(EXTRA_SPACE, id)
                    .putExtra(EXTRA_BACK, back)
                    .apply {
                        conclaveBase?.let { putExtra(EXTRA_CONCLAVE_BASE, it) }
                        myBase?.let { putExtra(EXTRA_MY_BASE, it) }
                    }
            )
            // Opens with an upward enter animation, unlike the sideways slides of the screens this
            // one pushes.
            from.overridePendingTransition(R.anim.enter_up, R.anim.hold)
        }
    }
}
