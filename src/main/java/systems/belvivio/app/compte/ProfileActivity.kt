/*
 * Shows the signed-in user's avatar, name and e-mail, and lets them rename, change or remove the
 * photo, and change the e-mail through a request-then-code flow. Each change follows the same
 * order: set a pending flag (sendingName, sendingPhoto, removingPhoto or emailBusy), call render()
 * so the page shows the in-progress state, run the Profile call on Dispatchers.IO inside
 * lifecycleScope, then clear the flag and call render() again. render() builds the page from
 * AccountStore's cached account combined with those flags, so every flag change must be followed
 * by a render. done() reports a failed call in a dialog and refreshes the cached account after a
 * successful one, so the next render shows the server's values.
 */
package systems.belvivio.app.compte

import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.home.AccountPage
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.SecondFactorActivity
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.ConclaveLogo
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.VaultGate

/**
 * Espace profil: photo, nom et e-mail.
 */
class ProfileActivity : ReglagesScreen() {

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. A cancelled pick delivers a null uri, which is ignored.
     */
    private val pickPhoto: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) picked(uri) }
    /**
     * Non-null while a rename is in flight. The new name is shown in place of the account's name,
     * and the name row is disabled until it clears.
     */
    private var sendingName: String? = null
    /**
     * Bytes of the photo being uploaded, shown as a local preview. While this is set or
     * removingPhoto is true, photo taps do nothing.
     */
    private var sendingPhoto: ByteArray? = null
    private var removingPhoto = false

    // L'adresse en attente d'un code.
    private var pendingEmail: String? = null

    // Demande ou confirmation d'e-mail en cours.
    private var emailBusy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the pending address from the cached account, so a request started earlier still
        // offers code entry when the screen opens again.
        pendingEmail = AccountStore.cached(this).account?.user?.emailPending
        render()
    }

    private fun render() {
        val header = header(L.t(R.string.profile_activity_retour), L.t(R.string.main_activity_compte), Profile.Texts.TITLE)
        // An account without an e-mail is treated like a missing one: only the empty state is
        // shown, and nothing else is built.
        val person = AccountStore.cached(this).account?.user?.takeIf { it.email != null }
        if (person == null) {
            content.addView(ui.empty(
                L.t(R.string.profile_activity_compte_indisponible),
                L.t(R.string.profile_activity_informations_lues_retour_reseau),
            ))
            return
        }
        // Le nom en cours d'envoi prime sur celui du compte.
        val visibleName = sendingName ?: person.name
        val initials = AccountPage.initialsOf(visibleName)

        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, ui.dp(24), 0, ui.dp(8))

            // Photo du profil, circulaire.
            addView(if (sendingPhoto != null) {
                // Apercu local pendant l'envoi.
                ui.personAvatar(initials, person.avatarColor, null, 96).apply {
                    // The preview is laid over an avatar built with a null URL, so no remote photo
                    // loads underneath. The oval background together with clipToOutline crops the
                    // bitmap to a circle.
                    addView(ImageView(this@ProfileActivity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                        }
                        clipToOutline = true
                        // The bytes are decoded again on every render while the upload runs.
                        setImageBitmap(BitmapFactory.decodeByteArray(
                            sendingPhoto!!, 0, sendingPhoto!!.size,
                        ))
                    })
                }
            } else if (removingPhoto) {
                // During removal, only the initials are drawn and the photo URL is dropped at
                // once.
                ui.personAvatar(initials, person.avatarColor, null, 96)
            } else {
                // The server's initials match the old name, so they are used only when no rename
                // is pending. Otherwise the initials are computed from the name being sent.
                val avatarInitials = if (sendingName == null) {
                    person.initials ?: initials
                } else initials
                ui.personAvatar(avatarInitials, person.avatarColor, person.avatarUrl, 96)
            }.apply {
                contentDescription = Profile.Texts.PHOTO
                isClickable = true
                foreground = ui.touch()
                // Whether a photo exists decides if photoChoices offers removal or goes straight
                // to the picker.
                setOnClickListener { photoChoices(person.avatarUrl != null) }
            })

            // One caption covers both an upload and a removal in progress.
            if (sendingPhoto != null || removingPhoto) {
                addView(ui.body(Profile.Texts.SENDING, size = 12f).apply {
                    setPadding(0, ui.dp(8), 0, 0)
                })
            }
        })

        section(L.t(R.string.profile_activity_vous))
        content.addView(ui.section {
            addView(ui.row(
                Profile.Texts.NAME,
                // Nom en cours d'envoi : dit au lieu de faire comme si le
                // changement etait deja valide.
                if (sendingName != null) "$visibleName · ${Profile.Texts.SENDING}" else visibleName,
                null,
                sendingName == null,
            ) { if (sendingName == null) editName(person.name) })
            addView(ui.divider())
            addView(ui.row(
                Profile.Texts.PHOTO,
                Profile.Texts.PHOTO_DETAIL,
                null,
                true,
            ) { photoChoices(person.avatarUrl != null) })
            addView(ui.divider())
            // Captured at render time, so the row's text, its pill and its click handler all agree
            // on the same pending address.
            val pending = pendingEmail
            addView(ui.row(
                Profile.Texts.EMAIL,
                // L'adresse actuelle d'abord, puis l'etat de la demande.
                when {
                    emailBusy -> "${person.email}\n${Profile.Texts.SENDING}"
                    pending != null -> "${person.email}\n${
                        Profile.Texts.EMAIL_WAITING.format(pending)
                    }"
                    else -> "${person.email}\n${Profile.Texts.EMAIL_DETAIL}"
                },
                if (pending == null || emailBusy) null
                else ui.pill(L.t(R.string.profile_activity_code_saisir), Ui.Tone.WARN),
                !emailBusy,
            ) {
                // Repeats the busy check inside the handler, in case the row still receives a
                // click.
                if (emailBusy) return@row
                // S'il y a une demande en attente, on saisit son code au lieu
                // d'en creer une autre.
                if (pending != null) askCode(pending) else askEmail(person.email.orEmpty())
            })
        })

        section(Profile.Texts.SIGN_IN)
        content.addView(ui.section {
            addView(ui.row(
                Profile.Texts.SIGN_IN_ROW,
                Profile.Texts.SIGN_IN_DETAIL,
                null,
                true,
            ) { SecondFactorActivity.open(this@ProfileActivity) })
        })

        Ui.stagger(content, header, 3)
    }

    /** Edition du nom. */
    private fun editName(current: String) {
        val field = TextInputEditText(this).apply {
            hint = Profile.Texts.NAME
            setText(current)
            setSelection(current.length)
        }
        Ui.wrapping(field)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
        }
        val dialog = ui.dialog(Profile.Texts.NAME, Profile.Texts.NAME_DETAIL, view = body)
            .setPositiveButton(L.t(R.string.admin_activity_enregistrer)) { _, _ ->
                val typed = field.text?.toString().orEmpty()
                // An invalid entry only shows a toast. A request is sent only when the cleaned
                // name differs from the current one, so saving an unchanged name costs nothing.
                val problem = Profile.nameProblem(typed)
                when {
                    problem != null -> toast(problem)
                    Profile.clean(typed) != current ->
                        rename(Profile.clean(typed))
                }
            }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null)
        Keyboard.show(dialog, field)
    }

    private fun rename(name: String) {
        // Set before render() so the new name appears immediately with the sending marker.
        sendingName = name
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { Profile(settings).rename(name) }
            // done() waits for the account refresh before returning, so the render after
            // sendingName is cleared shows the refreshed name on success, or the old one on
            // failure.
            done(result, L.t(R.string.profile_activity_nom_n_pas_change))
            sendingName = null
            render()
        }
    }

    /**
     * Redemande une verification avant de changer l'adresse.
     */
    private fun askEmail(current: String) {
        // The address dialog is built only inside the callback passed to require, so the
        // new-address prompt sits behind the vault check.
        VaultGate(this).require(
            title = L.t(R.string.profile_activity_changer_ladresse_votre_compte),
            redemand = true,
            reason = Profile.Texts.EMAIL,
            detail = L.t(R.string.profile_activity_confirmez_que_cest_bien_vous),
        ) {
            val field = TextInputEditText(this).apply {
                hint = Profile.Texts.EMAIL_NEW
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or
                    InputType.TYPE_CLASS_TEXT
                setSingleLine()
            }
            val body = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(field)
            }
            val dialog = ui.dialog(Profile.Texts.EMAIL_NEW, Profile.Texts.EMAIL_LEAD, view = body)
                .setPositiveButton(L.t(R.string.profile_activity_envoyer_code)) { _, _ ->
                    val typed = field.text?.toString().orEmpty()
                    // The current address is passed so emailProblem can check the entry against
                    // it. The accepted value is sent trimmed and lowercased.
                    val problem = Profile.emailProblem(typed, current)
                    if (problem != null) toast(problem)
                    else requestEmail(typed.trim().lowercase())
                }
                .setNegativeButton(L.t(R.string.main_activity_annuler), null)
            Keyboard.show(dialog, field)
        }
    }

    private fun requestEmail(email: String) {
        emailBusy = true
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                Profile(settings).requestEmail(email)
            }
            emailBusy = false
            // A non-null person marks success. The code dialog then opens right away for the
            // address the server holds.
            if (result.person != null) {
                // L'adresse retenue par le serveur, sinon la saisie.
                pendingEmail = result.pendingEmail ?: email
                render()
                askCode(pendingEmail!!)
            } else {
                render()
                // A missing error falls back to an empty string before ServerApi.sentence. An
                // unavailable result gets the TOO_OLD text instead.
                ui.dialog(L.t(R.string.profile_activity_code_non_envoye),
                    if (result.unavailable) Profile.Texts.TOO_OLD
                    else ServerApi.sentence(result.error ?: ""))
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    private fun askCode(email: String) {
        val field = TextInputEditText(this).apply {
            hint = Profile.Texts.CODE
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine()
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
        }
        // The lead text is formatted with the address the code was sent to.
        val dialog = ui.dialog(Profile.Texts.CODE, Profile.Texts.CODE_LEAD.format(email), view = body)
            .setPositiveButton(L.t(R.string.profile_activity_valider)) { _, _ ->
                val digits = Profile.digits(field.text?.toString().orEmpty())
                // Exactly six digits must remain after Profile.digits, or only a toast is shown.
                // The neutral button abandons the request, while the negative one closes the
                // dialog and keeps pendingEmail, so the pill stays and the code can be entered
                // later.
                if (digits.length != 6) toast(L.t(R.string.profile_activity_six_chiffres_attendus))
                else confirmEmail(digits)
            }
            .setNeutralButton(L.t(R.string.record_activity_abandonner)) { _, _ -> cancelEmail() }
            .setNegativeButton(L.t(R.string.conclave_key_approval_plus_tard), null)
        Keyboard.show(dialog, field)
    }

    private fun confirmEmail(code: String) {
        emailBusy = true
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                Profile(settings).confirmEmail(code)
            }
            emailBusy = false
            if (result.person == null) {
                // A 409 clears the pending address, so the next tap starts a new request instead
                // of asking for a code again. Other failures keep it so the code can be retried.
                if (result.code == 409) pendingEmail = null
                render()
                ui.dialog(L.t(R.string.profile_activity_adresse_inchangee),
                    ServerApi.sentence(result.error ?: ""))
                    .setPositiveButton(android.R.string.ok, null).show()
                return@launch
            }
            pendingEmail = null
            // Relit le compte pour afficher la nouvelle adresse.
            withContext(Dispatchers.IO) {
                // A failed refresh is swallowed. The following render then uses whatever account
                // is still cached.
                runCatching { AccountStore.refresh(applicationContext) }
            }
            render()
            done(L.t(R.string.profile_activity_adresse_changee))
        }
    }

    /** Abandonne la demande en attente aupres du serveur. */
    private fun cancelEmail() {
        // The local state is cleared and redrawn first. The server call runs afterwards without
        // being awaited, and any failure is ignored.
        pendingEmail = null
        render()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                runCatching { Profile(settings).cancelEmail() }
            }
        }
    }

    private fun photoChoices(hasPhoto: Boolean) {
        // Ignores taps while an upload or removal is running, so only one photo change is in
        // flight at a time.
        if (sendingPhoto != null || removingPhoto) return
        // With no current photo there is nothing to remove, so the picker opens directly.
        if (!hasPhoto) return choose()
        ui.dialog(Profile.Texts.PHOTO, Profile.Texts.PHOTO_DETAIL)
            .setItems(arrayOf(
                L.t(R.string.profile_activity_changer_photo),
                L.t(R.string.profile_activity_retirer_photo),
            )) { _, index -> if (index == 0) choose() else removePhoto() }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    private fun choose() {
        pickPhoto.launch(PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly,
        ))
    }

    private fun picked(uri: Uri) {
        // L'image est preparee hors du thread principal.
        lifecycleScope.launch {
            val prepared = withContext(Dispatchers.IO) {
                ConclaveLogo.prepare(applicationContext, uri)
            }
            // The activity may have closed while the image was being prepared, so the UI is left
            // untouched.
            if (isFinishing || isDestroyed) return@launch
            if (prepared == null) {
                return@launch toast(L.t(R.string.gestion_activity_image_illisible))
            }
            // first holds the bytes that are previewed and uploaded. second is passed to setPhoto
            // alongside them.
            sendingPhoto = prepared.first
            render()
            // Les octets envoyes servent d'image locale pour l'adresse renvoyee.
            val app = applicationContext
            val result = withContext(Dispatchers.IO) {
                Profile(settings).setPhoto(prepared.first, prepared.second)
            }
            // Stores the bytes under the URL the server returned, using the captured application
            // context and the settings base URL.
            result.person?.photoUrl?.let { photoUrl ->
                ConclaveLogo.remember(app, settings.baseUrl, photoUrl, prepared.first)
            }
            done(result, L.t(R.string.profile_activity_photo_n_pas_change))
            // Cleared only after done() returns, so the preview stays until the refresh has
            // finished.
            sendingPhoto = null
            render()
        }
    }

    private fun removePhoto() {
        removingPhoto = true
        render()
        lifecycleScope.launch {
            // Unlike the other actions, removal sends no data and needs no preparation step.
            val result = withContext(Dispatchers.IO) { Profile(settings).removePhoto() }
            done(result, L.t(R.string.profile_activity_photo_reste_affichee))
            removingPhoto = false
            render()
        }
    }

    /**
     * Suspends because it awaits the account refresh. Every caller clears its flag and re-renders
     * only after this returns. A null person means the change did not happen, and the unchanged
     * text becomes the dialog's title.
     */
    private suspend fun done(result: Profile.Result, unchanged: String) {
        if (result.person == null) {
            // Pas de dialogue sur un ecran qui se ferme.
            if (isFinishing) return
            ui.dialog(unchanged,
                if (result.unavailable) Profile.Texts.TOO_OLD
                else ServerApi.sentence(result.error ?: ""))
                .setPositiveButton(android.R.string.ok, null).show()
            return
        }
        // Relit le compte apres un changement reussi.
        withContext(Dispatchers.IO) {
            // Refresh errors are dropped, so a successful change never shows a failure dialog.
            runCatching { AccountStore.refresh(applicationContext) }
        }
    }
}
