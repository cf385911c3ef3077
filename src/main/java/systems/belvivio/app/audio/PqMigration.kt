/*
 * Brings this phone's key entry on the Conclave up to the hybrid ML-KEM-1024+P-384 form, then
 * moves encrypted material over to it. sync gathers the keys from the vault and the pinning state,
 * wraps Net so that a failed recording post is remembered, and calls run. run checks the server
 * entry, sends the key with a PUT if it is not yet served, rewraps pending recordings through
 * TextCatchUp, and may reseal items readable under a former seed. sync then persists what the
 * Outcome reports: the rewrap mark, the X-Wing forget, pinning notes and the upload report.
 */
package systems.belvivio.app.audio

import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject
import java.security.GeneralSecurityException
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ScopedKeys
import systems.belvivio.app.ui.KeyUploads
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.audio.PqWrap

/** Republie la clé de ce téléphone avec sa part ML-KEM-1024+P-384 et réemballe ce
 *  qui se lisait sous l'ancienne.
 *
 *  Ordre à tenir : annoncer la clé, réemballer, et seulement après oublier la
 *  graine X-Wing. */
object PqMigration {
    /** Le résultat, ce que l'appelant en fait. [rewrapped] dit qu'il n'y a plus
     *  rien à reprendre, [forgetXwing] qu'on peut jeter la graine X-Wing. [pinned]
     *  veut dire que le Conclave garde une autre clé pour cette racine. */
    data class Outcome(
        val published: Boolean,
        val rewrapped: Boolean,
        val forgetXwing: Boolean,
        val wrapped: Int = 0,
        val failed: Int = 0,
        val pinned: Boolean = false,
        /** Objets repliés sous [Former] vers la clé servie. */
        val resealed: Int = 0,
        val resealDone: Boolean = false,
        /** Le code du `PUT` de clé, s'il a été tenté. */
        val putCode: Int? = null
    )

    /** Le secret d'une génération plus ancienne et son kid. Matière pour le
     *  rescellement. */
    class Former(val seed: ByteArray, val kid: String)

    /** Les clés de ce téléphone : pour publier, signer et lire. */
    class Me(
        val member: String,
        val `public`: String,
        val pq: ByteArray,
        val signSeed: ByteArray,
        val `private`: ByteArray
    )

    /** Les requêtes vers le Conclave. */
    interface Net {
        /** Un `PUT` de clé : le code HTTP retourné. */
        fun put(path: String, body: JsonObject): Int
        /** Une page d'enregistrements pour la clé [kid], lue par [reader]. */
        fun list(kid: String, reader: String): JsonObject
        /**
         * Sends a body for recording [id]. run hands it to TextCatchUp, and reseal treats any
         * exception it throws as a failed post for every envelope in that body.
         */
        fun postRecording(id: String, body: JsonObject)
        /** Le corps de la réponse au dernier [put], s'il est connu. */
        fun putBody(): String? = null
    }

    /**
     * ownEntry accepts only these roles, so an entry with any other role is treated as absent.
     */
    private val ROLES = setOf("owner", "device")
    /**
     * Key name under which the rewrap mark is stored, scoped through ScopedKeys.
     */
    private const val DONE = "rewrapped"
    /**
     * Name of the private SharedPreferences file that holds the rewrap mark.
     */
    private const val PREFS = "niveau5"
    /**
     * Baseline outcome with every flag false. Early exits return it, or copy it to add only pinned
     * or putCode.
     */
    private val NOTHING = Outcome(published = false, rewrapped = false, forgetXwing = false)

    /** Nombre maximal de pages lues par un rescellement. */
    private const val RESEAL_PAGES = 40

    // ========= Constitution =========

    /** L'entrée du Conclave pour cette clé d'appareil, ou `null` : elle doit être
     *  non révoquée et porter un rôle reconnu. */
    fun ownEntry(body: JsonObject, `public`: String): JsonObject? =
        body.get("keys")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.filter { it.isJsonObject }
            ?.map { it.asJsonObject }
            ?.filter { str(it, "public") == `public` }
            ?.firstOrNull {
                // A missing or non-primitive status counts as not revoked. The test is a prefix
                // match, so any status beginning with "révoqu" excludes the entry.
                val revoked = str(it, "status")?.startsWith("révoqu") ?: false
                !revoked && str(it, "role") in ROLES
            }

    /** La charge du `PUT` de clé, avec la part PQ liée à la clé par `pq_binding`. */
    fun publishBody(me: Me, role: String): JsonObject {
        // The share is encoded once, so the string in the body and the string in the signed
        // binding message are identical.
        val pq = AudioEnvelope.b64u(me.pq)
        return JsonObject().apply {
            addProperty("public", me.public)
            addProperty("role", role)
            addProperty("pq_kem", "mlkem1024-p384")
            addProperty("pq", pq)
            // The binding is signed with signSeed over the member, the public key and the encoded
            // share. This ties the PQ part to this device key.
            addProperty("pq_binding",
                Approvals.sign(me.signSeed, Approvals.pqBindingMessage(me.member, me.public, pq)))
        }
    }

    // ========= L'ordre à tenir =========

    /** Tout, dans l'ordre à tenir.
     *
     * [rewrapDone] vient du cran posé après un réemballage complet. [blocked] dit
     * que le Conclave sert une autre clé pour la racine. [former] est le secret
     * d'avant, pour replier ce qui se lisait sous lui. */
    @Throws(GeneralSecurityException::class)
    fun run(
        body: JsonObject,
        me: Me,
        rewrapDone: Boolean,
        net: Net,
        log: (String) -> Unit = {},
        blocked: Boolean = false,
        former: Former? = null
    ): Outcome {
        // When the body shows the Conclave does not read PQ, nothing is attempted and every flag
        // stays false.
        if (!HybridKeys.conclaveReadsPq(body)) {
            log("niveau 5 : Conclave d'avant, rien à publier"); return NOTHING
        }
        val entry = ownEntry(body, me.public)
        if (entry == null) {
            log("niveau 5 : clé de ce téléphone absente du Conclave"); return NOTHING
        }
        // ownEntry already requires the role to be in ROLES, so this only guards against a
        // non-primitive value.
        val role = str(entry, "role") ?: return NOTHING

        val pq = AudioEnvelope.b64u(me.pq)
        // Only an entry with both the expected KEM name and exactly this share skips the PUT. For
        // example, the same pq with pq_kem missing still triggers a PUT.
        val published = str(entry, "pq_kem") == "mlkem1024-p384" && str(entry, "pq") == pq

        // La part PQ que le Conclave sert pour la racine quand ce n'est pas la nôtre.
        val servedPq = entry.takeIf { !published && role == "owner" &&
            str(it, "pq_kem") == "mlkem1024-p384" }
            ?.let { str(it, "pq") }?.let { runCatching { AudioEnvelope.unb64u(it) }.getOrNull() }
        // kid of the decoded device public key. reseal receives it as the root kid.
        val kid = AudioEnvelope.kid(AudioEnvelope.unb64u(me.public))
        // The pinned path needs three things: an owner role, a served share that is not ours, and
        // the caller's blocked flag.
        if (!published && role == "owner" && blocked) {
            log("niveau 5 : le Conclave sert une autre clé pour la racine, celle de ce téléphone n'est plus publiée")
            // Pas de PUT : on replie seulement vers la clé servie.
            val resealed = if (servedPq != null && former != null)
                // reseal runs only when the served share decodes and a former secret exists.
                // Otherwise the outcome reports 0 resealed and resealDone false.
                reseal(former, servedPq, kid, me.member, net, log)
            else null
            return Outcome(published = false, rewrapped = false, forgetXwing = false,
                pinned = true, resealed = resealed?.first ?: 0,
                resealDone = resealed?.second ?: false)
        }

        var putCode: Int? = null
        if (!published) {
            // Owner keys go to a fixed path segment, and other roles use the entry's name. A
            // device entry without a name ends with NOTHING before any request is made.
            val target = if (role == "owner") "morgan" else (str(entry, "name") ?: return NOTHING)
            val path = "/api/audio/keys/${Uri.encode(target)}"
            // If put throws, the code becomes 0. That falls into the non-2xx branch and is
            // reported as code 0.
            putCode = runCatching { net.put(path, publishBody(me, role)) }.getOrDefault(0)
            // Une autre clé tient déjà la racine : la séance s'arrête, on le dit.
            if (putCode == 409 && role == "owner") {
                log("niveau 5 : clé refusée, le Conclave en garde une autre pour la racine (409)")
                return NOTHING.copy(pinned = true, putCode = putCode)
            }
            // Any non-2xx code stops before rewrapping, so nothing is rewrapped toward a key the
            // server has not accepted.
            if (putCode !in 200..299) {
                log("niveau 5 : clé non publiée ($putCode)")
                return NOTHING.copy(putCode = putCode)
            }
            log("niveau 5 : clé publiée")
        }

        // When the stored mark says the rewrap is done, rewrap starts true and the whole catch-up
        // pass is skipped.
        var wrapped = 0; var failed = 0; var rewrap = rewrapDone
        if (!rewrap) {
            val pqKid = PqWrap.kid(me.pq)
            // Computed the same way as kid above. It is the reader passed to every listing and
            // written into each PqWrap.wrap.
            val reader = AudioEnvelope.kid(AudioEnvelope.unb64u(me.public))
            // The owner catches up as the member. A device uses its entry name and falls back to
            // the member.
            val agent = if (role == "owner") me.member else (str(entry, "name") ?: me.member)
            // Le réemballage n'est complet que si la dernière page a été lue sans reste.
            var last = false; var left = 0
            // runCatching means a failed catch-up is only logged. wrapped and failed then stay 0
            // and rewrap stays false, so the next sync tries again.
            val out = runCatching {
                TextCatchUp.run(
                    listOf(ServedAgent(agent, AudioEnvelope.b64u(me.pq), pqKid, true)), me.private,
                    { page: String ->
                        val p = net.list(page, reader)
                        // Each fetch overwrites last and left, so afterwards they describe the
                        // final page read. left is 0 when absent or non-primitive.
                        last = p.has("recordings")
                        left = p.get("left")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                        p
                    },
                    net::postRecording, { _, _ -> }, false,
                    { dek, pub, keyRef, info -> PqWrap.wrap(dek, pub, keyRef, info, reader) }
                )
            }
            out.exceptionOrNull()?.let { log("niveau 5 : réemballage pas fait (${it.message})") }
            out.getOrNull()?.let {
                wrapped = it.wrapped; failed = it.failed
                // The rewrap is complete only if the final page carried recordings, nothing failed
                // and nothing is left. For example, wrapped 5, failed 0, left 3 gives false.
                rewrap = last && it.failed == 0 && left <= 0
                if (it.wrapped + it.failed > 0) {
                    log("niveau 5 : ${it.wrapped} objet(s) réemballé(s)" +
                        (if (it.failed > 0) ", ${it.failed} en échec" else ""))
                }
            }
        }

        // La graine X-Wing ne s'oublie qu'une fois le réemballage complet.
        val forget = published && str(entry, "xwing") == null && rewrap
        // On the published path, the reseal target is our own share. It runs only for the owner,
        // and only with a former secret whose kid differs from the current share's.
        val resealed = if (published && role == "owner" && former != null &&
            former.kid != PqWrap.kid(me.pq))
            reseal(former, me.pq, kid, me.member, net, log)
        else null
        // published is true here even when the PUT happened in this run. forgetXwing, however,
        // uses the earlier check, so the seed can only be forgotten on a later run that finds the
        // entry already matching, with no xwing field.
        return Outcome(published = true, rewrapped = rewrap, forgetXwing = forget,
            wrapped = wrapped, failed = failed, resealed = resealed?.first ?: 0,
            resealDone = resealed?.second ?: false, putCode = putCode)
    }

    /** Un tour de rescellement : on lit les pages sous la composante d'avant, on
     *  déballe les enveloppes et on les replie vers la clé servie. Renvoie le
     *  nombre d'objets repliés, et `true` quand tout a été lu sans échec ni reste. */
    fun reseal(
        former: Former, servedPq: ByteArray, rootKid: String, member: String,
        net: Net, log: (String) -> Unit = {}
    ): Pair<Int, Boolean> {
        // A served share whose kid cannot be computed gives (0, false). One whose kid equals the
        // former kid gives (0, true), since there is nothing to move.
        val kid = runCatching { PqWrap.kid(servedPq) }.getOrNull() ?: return 0 to false
        if (kid == former.kid) return 0 to true
        var left = 0
        // Tracks ids across pages, so a recording served again on a later page is not posted
        // twice.
        val seen = LinkedHashSet<String>()
        var last = false
        var resealed = 0; var failed = 0
        val result = runCatching {
            var pass = 0
            // At most RESEAL_PAGES fetches. If left never reaches 0, the loop stops after 40 pages
            // and the result is false because left > 0.
            while (pass < RESEAL_PAGES) {
                val page = net.list(kid, former.kid)
                last = page.has("recordings")
                left = page.get("left")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                val recordings = page.getAsJsonArray("recordings")
                    ?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
                var progressed = false
                for (recording in recordings) {
                    // Recordings with no id, or already handled, are skipped without counting as
                    // failures.
                    val id = str(recording, "id") ?: continue
                    if (!seen.add(id)) continue
                    // A recording without an "objets" object is skipped entirely.
                    val objects = recording.get("objets")?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val share = JsonObject()
                    for ((name, env) in objects.entrySet()) {
                        val wrap = env.takeIf { it.isJsonObject }?.asJsonObject
                            ?.let { wrapFor(it, former.seed, servedPq, member, rootKid) }
                        // An envelope that does not unwrap counts as one failure. The rest of that
                        // recording still proceeds.
                        if (wrap == null) { failed++; continue }
                        share.add(name, wrap)
                    }
                    // A recording is not posted when none of its envelopes rewrapped.
                    if (share.size() == 0) continue
                    val posted = runCatching {
                        net.postRecording(id, JsonObject().apply {
                            // The post names the former kid as the reader of these wraps.
                            add("wraps", share); addProperty("reader", former.kid)
                        })
                    }
                    if (posted.isSuccess) {
                        resealed += share.size(); progressed = true
                    } else {
                        // A failed post counts every envelope it carried as failed. Example: 3
                        // wraps in share gives failed += 3.
                        failed += share.size()
                    }
                }
                // On ne relit que s'il reste des pages et que ce tour a avancé.
                if (left <= 0 || !progressed) break
                pass++
            }
        }
        result.exceptionOrNull()?.let {
            log("niveau 5 : rescellement pas fait (${it.message})")
            // An exception, for example from list, returns the count so far, marked as not done.
            return resealed to false
        }
        if (resealed + failed > 0) {
            log("niveau 5 : $resealed objet(s) rescellé(s) pour la clé servie" +
                (if (failed > 0) ", $failed en échec" else ""))
        }
        // Done requires that the final page had a recordings field, that nothing failed and that
        // nothing is left.
        return resealed to (last && failed == 0 && left <= 0)
    }

    /** Une enveloppe, dépliée sous [seed] (celle d'avant), repliée sous [servedPq].
     *  `null` si elle ne se déballe pas. */
    @Throws(GeneralSecurityException::class)
    private fun wrapFor(
        env: JsonObject, seed: ByteArray, servedPq: ByteArray, member: String, rootKid: String
    ): JsonObject? {
        // An envelope without a primitive "ref" cannot be unwrapped and yields null.
        val key = str(env, "ref") ?: return null
        // Any unwrap failure becomes null. fk is the recovered file key, unwrapped under the
        // former seed.
        val fk = runCatching { PqWrap.unwrapAny(AudioSeal.recipientsOf(env), key, seed) }.getOrNull() ?: return null
        try {
            // fk is zeroed in finally, even when wrapping or entryOf throws.
            return AgentCatchUp.entryOf(PqWrap.wrap(fk, servedPq, key, member, rootKid))
        } finally { fk.fill(0) }
    }

    // ========= Cran, pour ne pas repasser =========

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The mark joins the server base URL and the PQ kid. Switching server or PQ key therefore
     * makes rewrapDone false again.
     */
    private fun mark(context: Context, pqKid: String): String =
        "${AppSettings(context).baseUrl}|$pqKid"

    /** Le réemballage de cette composante, sur ce serveur, a-t-il déjà été fait ? */
    fun rewrapDone(context: Context, pqKid: String): Boolean =
        ScopedKeys.read(prefs(context), context, DONE) == mark(context, pqKid)

    /**
     * Written under the scoped key that rewrapDone reads back.
     */
    fun noteRewrapped(context: Context, pqKid: String) =
        prefs(context).edit().putString(ScopedKeys.key(context, DONE), mark(context, pqKid)).apply()

    // ========= Tournée =========

    /** Synchronise la clé de ce téléphone sur le Conclave : publie l'hybride au
     *  besoin, réemballe ce qui se lisait sous l'ancienne, puis rescelle. */
    @Throws(GeneralSecurityException::class)
    fun sync(context: Context, vault: AudioKeyVault, body: JsonObject, net: Net, log: (String) -> Unit) {
        // A missing member or owner public key, a vault without a key, or a Conclave that does not
        // read PQ ends the sync with no request.
        val member = str(body, "member") ?: return
        val ownerPublic = vault.ownerPublic ?: return
        if (!vault.hasKey || !HybridKeys.conclaveReadsPq(body)) return
        // A failure of ensurePq is ignored here. If it leaves no PQ public key, the next line
        // returns.
        runCatching { vault.ensurePq() }
        val pq = vault.pqPublic() ?: return
        val pqKid = PqWrap.kid(pq)
        val signSeed = vault.signingSeed() ?: return
        val privateKey = vault.privateKey()
        // signSeed is zeroed on this exit because the finally block below has not been entered
        // yet.
        if (privateKey == null) { signSeed.fill(0); return }

        // On retient ce que le Conclave sert pour la racine, par son kid.
        val entry = ownEntry(body, ownerPublic)
        // Only an owner entry records what the server serves. A non-hybrid KEM passes null to
        // kidOf.
        if (entry != null && str(entry, "role") == "owner") {
            val raw = str(entry, "pq")
            PqPinned.noteServed(context, vault,
                PqPinned.kidOf(if (str(entry, "pq_kem") != "mlkem1024-p384") null else raw))
        }
        val blocked = PqPinned.blocked(context, vault)
        val served = PqPinned.served(context)
        // Sous la garde, la composante à replier est la nôtre ; sinon celle d'avant,
        // si elle diffère de l'actuelle.
        val formerKid = if (blocked) pqKid
                        else vault.formerPqKid()?.takeIf { it != pqKid }
        // A former secret is built only when a served kid is known and the pair has not been
        // marked as resealed. When blocked, the seed comes from pqSeedFor with the owner kid.
        val former = formerKid?.takeIf { served != null && !PqPinned.resealed(context, it, served) }
            ?.let { kid ->
                val seed = if (!blocked) vault.formerPqSeed()
                    else vault.ownerKid?.let { vault.pqSeedFor(it) }
                seed?.let { Former(it, kid) }
            }
        // Retient l'échec d'un envoi, sauf pour un enregistrement disparu.
        var refused: Throwable? = null
        // Delegates every call to net and overrides only postRecording, to observe failures.
        val watched = object : Net by net {
            override fun postRecording(id: String, body: JsonObject) {
                try {
                    net.postRecording(id, body)
                } catch (e: Exception) {
                    // A Gone error is rethrown but not kept as a refusal.
                    if (e !is TextCatchUp.Gone) refused = e
                    throw e
                }
            }
        }
        try {
            val own = Me(member, ownerPublic, pq, signSeed, privateKey)
            val done = rewrapDone(context, pqKid)
            val outcome = run(body, own, done, watched, log, blocked, former)
            // The upload report is written before any local state changes.
            note(context, outcome, refused)
            // The rewrap mark is stored only when run reached the published path with a complete
            // rewrap.
            if (outcome.rewrapped && outcome.published) noteRewrapped(context, pqKid)
            // Graine oubliée seulement une fois tout en place, ordre à tenir.
            if (outcome.forgetXwing && vault.hasXwing) { vault.forgetXwing(); log("niveau 5 : graine X-Wing oubliée") }
            // A pin is passed to noteRefused only when this sync was not already blocked, with the
            // key id the Conclave's 409 names.
            if (outcome.pinned && !blocked) {
                PqPinned.noteRefused(context, vault, PqPinned.servedKidOf409(outcome.putCode ?: 0, net.putBody()))
            }
            // After a complete reseal, the pair is marked done. The former seed is forgotten only
            // when not blocked, because when blocked the resealed component was our own current
            // one.
            if (outcome.resealDone && formerKid != null && served != null) {
                PqPinned.noteResealed(context, formerKid, served)
                if (!blocked) { vault.forgetFormerPq(); log("niveau 5 : graine d'avant oubliée") }
            }
        } finally { signSeed.fill(0); privateKey.fill(0); former?.seed?.fill(0) }
    }

    /** Reporte le résultat de l'envoi de clé au tableau des envois, sauf si la clé
     *  est tenue par une autre. */
    fun note(context: Context, out: Outcome, refused: Throwable?) {
        val kind = KeyUploads.Kind.LEVEL5
        // Pinned outcomes leave the upload table untouched.
        if (out.pinned) return
        val code = out.putCode
        when {
            // A non-2xx PUT code, including 0 from a thrown put, takes precedence over a refused
            // post.
            code != null && code !in 200..299 -> KeyUploads.failed(context, kind, code)
            refused != null -> KeyUploads.failed(context, kind, KeyUploads.codeOf(refused), refused.message)
            // A run that stopped before publishing, with no code and no refusal, records nothing.
            out.published -> KeyUploads.succeeded(context, kind)
        }
    }

    /** Le champ [name] de [body] s'il est primitif, sinon `null`. */
    private fun str(body: JsonObject, name: String): String? =
        body.get(name)?.takeIf { it.isJsonPrimitive }?.asString
}
