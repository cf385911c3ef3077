/*
 * Checks for, downloads, verifies and installs newer builds of the app. latest asks the Conclave
 * server with the device token, falls back to the relay manifest, and parseConclave or parseRelay
 * turns the JSON into a Release. download runs one job at a time under a mutex. It reuses a cached
 * APK whose hash matches, or tries each source in order, writing into a partial file that a Range
 * request can resume; the file is renamed into place only after the SHA-256 and signer checks
 * pass. fastForward wraps a download so that a stale file leads to rereading the manifest and
 * moving to the newer release. Helpers filter release notes against a bounded set of lines already
 * shown, decide whether a pending download should resume, and launch the installer.
 */
package systems.belvivio.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import systems.belvivio.app.tunnel.withTunnel

/**
 * Vérification et téléchargement des mises à jour de l'application.
 *
 * D'abord le serveur Conclave (jeton d'appareil), puis le relai en repli.
 * Le hachage publié et la signature sont contrôlés avant installation.
 */
object AppUpdates {

    /** Ce que l'on peut faire de la version téléchargée en attente. */
    enum class Resume {
        /** Rien en attente. */
        NONE,
        /** Téléchargé, l'installation reprend tout de suite. */
        INSTALL,
        /** Téléchargé, on attend d'abord la permission Android d'installer. */
        ASK,
    }

    // Retient le code propose s'il depasse la version installee, sinon 0.
    fun remember(settings: AppSettings, release: Release, installedCode: Int = 481) {
        // Stores 0 when the release is not strictly newer, so an equal or older code clears any
        // offer remembered earlier; e.g. release 12 against installed 10 stores 12, and release 10
        // stores 0.
        settings.updateAvailableCode = if (release.versionCode > installedCode) release.versionCode else 0
    }

    /** Vrai si la version dépasse à la fois celle installée et celle déjà proposée. */
    fun offersItself(release: Release, installedCode: Int, offeredCode: Int = 0): Boolean =
        release.versionCode > installedCode && release.versionCode > offeredCode

    /** Taille maximale du tampon des lignes de notes déjà distribuées. */
    const val SEEN_KEEP = 200

    /** Lignes non vides des notes, sans leurs puces. */
    fun noteLines(notes: String?): List<String> = (notes ?: "").lines()
        .map { it.trim()
            .removePrefix("- ")
            .removePrefix("* ")
            .removePrefix("\u2022 ")
            .trim() }
        .filter { it.isNotEmpty() }

    /** Identité stable d'une ligne: minuscules et espaces fusionnés. */
    fun lineKey(line: String): String =
        line.lowercase().replace(Regex("\\s+"), " ").trim()

    /** Seules les lignes encore jamais distribuees. */
    fun freshLines(notes: String?, seen: Set<String>): List<String> =
        noteLines(notes).filter { lineKey(it) !in seen }

    /** Le tampon après distribution, limité aux [SEEN_KEEP] dernières entrées. */
    fun seenWith(seen: Set<String>, notes: String?): Set<String> =
        (seen + noteLines(notes).map(::lineKey)).toList().takeLast(SEEN_KEEP).toSet()

    /** Les notes réduites aux lignes encore inconnues, en liste à puces, ou null. */
    fun freshNotes(notes: String?, seen: Set<String>): String? {
        // Lines are filtered on their normalized keys, but the trimmed original text of each line
        // is kept for display.
        val fresh = freshLines(notes, seen)
        // An empty result gives null rather than an empty string, so callers can skip the notes
        // when every line was already seen; e.g. "* Fix\n\n• New" with "fix" in seen gives "-
        // New".
        return fresh.takeIf { it.isNotEmpty() }?.joinToString("\n") { "- $it" }
    }

    /** Noms des fichiers servis par le relai. */
    const val RELAY_MANIFEST = "conclave.json"
    /**
     * Fallback file name used when a relay release carries no apkName of the expected form.
     */
    const val RELAY_APK = "conclave.apk"

    /**
     * @property source  D'où vient ce relevé.
     * @property apkName Le nom de l'APK tiré de l'URL du relevé du relai,
     *   null pour tout ce qui ne vient pas du relai.
     */
    data class Release(
        val versionCode: Int,
        val versionName: String,
        val key: String,
        val file: String?,
        val sha256: String?,
        val notes: String?,
        val source: Source = Source.CONCLAVE,
        val offerCode: Int? = null,
        val securityCode: Int? = null,
        val apkName: String? = null,
    )

    /** D'où vient un relevé de version. */
    enum class Source { CONCLAVE, RELAY }

    /** Le client du relai, sans tunnel. */
    private val relayClient: OkHttpClient by lazy {
        // Direct client with a shorter connect timeout than the Conclave client; the long read
        // timeout covers slow APK bodies.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Dernière version connue, ou null.
     *
     * Le serveur d'abord, le relai s'il ne donne rien.
     */
    suspend fun latest(settings: AppSettings): Release? = withContext(Dispatchers.IO) {
        // Pas de vérification en mode démo.
        if (Demo.active) return@withContext null
        // Both lookups are lambdas, so the relay is contacted only when the Conclave attempt
        // returned null or threw.
        firstAnswer({ fromConclave(settings) }, { fromRelay() })
    }

    /**
     * Interroge [relay] seulement si [conclave] ne donne rien.
     *
     * Les erreurs sont journalisées au lieu de remonter.
     */
    suspend fun firstAnswer(
        conclave: suspend () -> Release?,
        relay: suspend () -> Release?,
    ): Release? {
        // Any exception from the Conclave lookup, such as a connection failure, is logged and
        // treated like no answer, so the relay is still tried.
        val primary = try {
            conclave()
        } catch (e: Exception) {
            AppLog.append("Update: Conclave did not answer: ${e.javaClass.simpleName} ${e.message}")
            null
        }
        // A non-null Conclave release wins without comparing versions, even if the relay might
        // hold a higher versionCode.
        if (primary != null) return primary
        return try {
            // The log line is written only when the relay actually returned a release.
            relay()?.also { AppLog.append("Update: checked through the relay (${it.versionName})") }
        } catch (e: Exception) {
            AppLog.append("Update: relay did not answer: ${e.javaClass.simpleName} ${e.message}")
            null
        }
    }

    // Texte d'un fichier du relai, par son nom; null sur toute erreur.
    fun relayText(name: String): String? = runCatching {
        // runCatching turns connection errors and bad URLs into null, and a non-2xx status or
        // missing body also gives null.
        relayClient.newCall(
            Request.Builder().url(relayUrl(name)).header("Accept", "application/json").build(),
        ).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.string() else null
        }
    }.getOrNull()

    /**
     * Without a device token the server is never asked, so latest goes straight to the relay.
     */
    private fun fromConclave(settings: AppSettings): Release? {
        if (settings.deviceToken.isBlank()) return null
        val req = Request.Builder()
            .url(settings.url("/api/conclave/app/version"))
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .header("Accept", "application/json")
            .build()
        // Blocking call on the tunnelled client, which is why latest runs on Dispatchers.IO; a
        // non-2xx status or empty body returns null, while connection errors propagate to
        // firstAnswer.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // The elvis return leaves the whole function from inside use, which still closes the
            // response.
            return parseConclave(resp.body?.string() ?: return null)
        }
    }

    private fun fromRelay(): Release? {
        val req = Request.Builder().url(relayUrl(RELAY_MANIFEST))
            .header("Accept", "application/json").build()
        // Same shape as fromConclave, but over the direct relay client and without an
        // authorization header.
        relayClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return parseRelay(resp.body?.string() ?: return null)
        }
    }

    /** `{"versionCode": ..., "versionName": "...", "key": "...", "file": "...", "sha256": "...", "notes": "...", "offerCode": ..., "securityCode": ...}`. */
    fun parseConclave(body: String): Release? {
        // Malformed JSON or a top level that is not an object gives null instead of throwing.
        val a = runCatching {
            JsonParser.parseString(body).asJsonObject
        }.getOrNull() ?: return null
        // Only versionCode and versionName are required; the other fields are optional, and key
        // falls back to an empty string.
        val code = a.intOf("versionCode") ?: return null
        val version = a.stringOf("versionName") ?: return null
        // source keeps its CONCLAVE default and apkName stays null, so relay file names for this
        // release come from relayFile.
        return Release(
            versionCode = code,
            versionName = version,
            key = a.stringOf("key").orEmpty(),
            file = a.stringOf("file"),
            sha256 = a.stringOf("sha256"),
            notes = a.stringOf("notes"),
            offerCode = a.intOf("offerCode"),
            securityCode = a.intOf("securityCode"),
        )
    }

    // Hachage SHA256: 64 chiffres hexadecimaux en minuscules.
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /**
     * Accepts only names such as conclave-1.2.3.apk with exactly three numeric parts;
     * conclave-1.2.apk or a name with a path does not match, so only matching names are appended
     * to the relay URL.
     */
    private val APK_NAME = Regex("^conclave-\\d+\\.\\d+\\.\\d+\\.apk$")

    // Codes HTTP d'un fichier qui n'est plus servi.
    private val GONE = setOf(404, 409, 410)

    /** `{"versionCode": ..., "versionName": "...", "sha256": "...", "file": "...", "notes": "...", "url": "..."}`. */
    fun parseRelay(body: String): Release? {
        // Same lenient parse as parseConclave: malformed JSON gives null.
        val a = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        // A relay manifest must carry a hash: it is trimmed and lowercased before the 64-hex
        // check, and a missing or malformed hash rejects the whole manifest, because nothing else
        // can verify a relay file.
        val sha = a.stringOf("sha256")?.trim()?.lowercase()?.takeIf(SHA256::matches) ?: return null
        val code = a.intOf("versionCode") ?: return null
        // Unlike the Conclave parse, a blank versionName is rejected here too.
        val version = a.stringOf("versionName")?.takeIf(String::isNotBlank) ?: return null
        val file = a.stringOf("file")
        val notes = a.stringOf("notes")
        // Nom de l'APK pris dans l'URL, s'il a la forme attendue.
        val apk = a.stringOf("url")
            ?.substringAfterLast('/')
            ?.takeIf(APK_NAME::matches)
        // Relay releases never carry a key, and their RELAY source makes sources return the relay
        // alone for them.
        return Release(
            versionCode = code,
            versionName = version,
            key = "",
            file = file,
            sha256 = sha,
            notes = notes,
            source = Source.RELAY,
            offerCode = a.intOf("offerCode"),
            securityCode = a.intOf("securityCode"),
            apkName = apk,
        )
    }

    // Nom de l'APK a demander au relai pour un releve du relai.
    fun relayApk(release: Release): String = release.apkName ?: RELAY_APK

    /** Le relevé frais s'il a un versionCode au moins égal, sinon celui montré. */
    fun newest(shown: Release, fresh: Release?): Release =
        if (fresh != null && fresh.versionCode >= shown.versionCode) fresh else shown

    /** Vrai si l'échec tient au fichier lui-même, qu'une relecture du relevé peut corriger:
     *
     *  - [UpdateRefused] avec [SHA_MISMATCH]: le fichier ne correspond pas au hachage publié.
     *  - [Gone]: le point d'entrée ne sert plus ce fichier. */
    fun stale(error: Throwable): Boolean =
        (error is UpdateRefused && error.message == SHA_MISMATCH) || error is Gone

    /**
     * Télécharge la dernière version: [read] relit le relevé, [fetch] télécharge.
     *
     * Quand le fichier ne tient plus (§[stale]), on relit le relevé et on avance,
     * au plus [MAX_MOVES] fois; [onRelease] reçoit chaque nouveau relevé.
     * Un relevé inchangé n'est retéléchargé qu'une fois.
     */
    suspend fun fastForward(
        shown: Release,
        read: suspend () -> Release?,
        fetch: suspend (Release) -> File,
        onRelease: (Release) -> Unit,
    ): Pair<Release, File> {
        val max = MAX_MOVES
        // The first reread happens before any download, so a manifest that changed since it was
        // shown is used at once; e.g. shown 10 and reread 12 gives 12, while a reread of 9 or a
        // failed reread keeps 10.
        var release = fastForwardReread(read)?.let { newest(shown, it) } ?: shown
        // Called once with the starting release even when it equals shown, so the caller always
        // learns what is being fetched.
        onRelease(release)
        var moves = 0
        var recheck = false
        while (true) {
            // Success returns the release and its file at once; any throwable, including
            // cancellation, becomes the failure value.
            val failure = runCatching { fetch(release) }
                .fold({ return release to it }) { it }
            // runCatching also captures cancellation, so it is rethrown here; any failure other
            // than a hash mismatch or Gone ends the loop.
            if (failure is CancellationException || !stale(failure)) throw failure
            // newest compares against the current release, not shown, so the loop never moves to a
            // lower versionCode.
            val next = fastForwardReread(read)?.let { newest(release, it) } ?: release
            // Relevé inchangé: un seul nouvel essai du même fichier.
            if (next.versionCode == release.versionCode && next.sha256 == release.sha256 && next.source == release.source) {
                // After one retry of an unchanged release, a second stale failure is thrown; e.g.
                // mismatch, a reread with the same code, hash and source, a retry, then another
                // mismatch ends here.
                if (recheck) throw failure
                AppLog.append("Update: ${release.versionName} did not match its record, downloading it once more")
                recheck = true
                continue
            }
            // Only real changes count towards MAX_MOVES; with 5, the sixth change throws the last
            // failure.
            if (++moves > max) throw failure
            // Resetting the flag gives each new release its own single retry.
            recheck = false
            AppLog.append("Update: ${release.versionName} changed at its source, now ${next.versionName}")
            // Fires before the new release is fetched, so the caller can update what it shows.
            onRelease(next)
            release = next
        }
    }

    const val MAX_MOVES = 5

    private suspend fun fastForwardReread(read: suspend () -> Release?): Release? =
        try {
            read()
        } catch (e: Exception) {
            // Seule l'annulation remonte; tout autre échec donne null.
            if (e is CancellationException) throw e
            // Returning null makes callers keep the current release, so a failed reread counts as
            // an unchanged release and uses up the single retry.
            null
        }

    /**
     * Only JSON primitives are read: objects, arrays and JSON null give null, and numbers come
     * back in string form.
     */
    private fun JsonObject.stringOf(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A string that is not a number gives null through runCatching instead of throwing.
     */
    private fun JsonObject.intOf(name: String): Int? =
        get(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

    /**
     * Built lazily through withTunnel, so the builder runs only when a Conclave request is first
     * made.
     */
    private val client: OkHttpClient by lazy {
        withTunnel(OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS))
            .build()
    }

    /**
     * Nom du fichier du relai pour ce relevé, ou null si le nom n'a pas la
     * forme attendue.
     */
    fun relayFile(release: Release): String? {
        // A relay release uses the name taken from its manifest URL; otherwise the name is built
        // from versionName, so 1.2.3 gives conclave-1.2.3.apk and 1.2.3-beta gives null.
        val name = release.apkName ?: "conclave-${release.versionName}.apk"
        return name.takeIf(APK_NAME::matches)
    }

    // Un seul téléchargement à la fois.
    private val downloads = Mutex()

    /**
     * Moves to IO and waits on the mutex, so a second call for the same release runs after the
     * first and finds its finished file in the cache.
     */
    suspend fun download(
        context: Context,
        settings: AppSettings,
        release: Release,
        onProgress: (Float?) -> Unit = {},
        onVerify: () -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        downloads.withLock { downloadOnce(context, settings, release, onProgress, onVerify) }
    }

    private fun downloadOnce(
        context: Context,
        settings: AppSettings,
        release: Release,
        onProgress: (Float?) -> Unit,
        onVerify: () -> Unit,
    ): File {
        // The final path depends only on versionName, so a republished file under the same name is
        // caught by the hash comparison below.
        val target = fileFor(context, release)
        // Reuse needs both an existing file and a published hash equal to its digest; a release
        // without sha256 is always downloaded again.
        if (!target.exists() || !reusable(release, sha256(target))) {
            // Les sources dans l'ordre de [sources]; on passe à la suivante en cas d'échec.
            val alternatives = sources(release)
            // Each source gets a full fetch with its own checks; the first success returns.
            for ((index, source) in alternatives.withIndex()) {
                try {
                    fetch(context, settings, release, source, target, onProgress, onVerify)
                    // Logged only when a Conclave release was served by the relay, which sources
                    // allows only when a valid published hash is there to check it.
                    if (source != release.source) {
                        AppLog.append("Update: ${release.versionName} fetched through the relay, checked against the Conclave's sha256")
                    }
                    return target
                } catch (e: Exception) {
                    // L'annulation et l'échec de la dernière source remontent.
                    if (e is CancellationException || index == alternatives.lastIndex) throw e
                    // Earlier failures are only logged, so the Conclave download still runs after
                    // a failed relay attempt.
                    AppLog.append("Update: ${source.name.lowercase()} failed (${e.javaClass.simpleName} ${e.message}), trying the next source")
                }
            }
        } else {
            // Fichier déjà en cache avec le bon sha256: seule la signature reste à contrôler.
            onVerify()
            // The signer is checked again for a cached file because reuse skips the fetch path
            // that normally checks it.
            try {
                checkSigner(context, target)
                AppLog.append("Update: ${release.versionName} reused from the cache")
            } catch (e: Exception) {
                // A cached file that fails the signer check is deleted, so the next call downloads
                // it afresh.
                target.delete()
                throw e
            }
        }
        // Reached only through the cache branch; sources never returns an empty list, so the
        // download branch always returns or throws inside the loop.
        return target
    }

    /**
     * Les sources à essayer: le relai seul pour un relevé du relai; le relai
     * puis le Conclave quand un sha256 valide permet de vérifier le fichier
     * du relai; sinon le Conclave seul.
     */
    fun sources(release: Release): List<Source> {
        // A relay release has no Conclave counterpart to fall back to.
        if (release.source == Source.RELAY) return listOf(Source.RELAY)
        // The relay comes first for a Conclave release only when its hash is valid and a relay
        // file name can be formed, so the relay copy is checked against the Conclave's hash.
        if (release.sha256?.trim()?.lowercase()?.let(SHA256::matches) == true && relayFile(release) != null) {
            return listOf(Source.RELAY, Source.CONCLAVE)
        }
        return listOf(Source.CONCLAVE)
    }

    /**
     * Télécharge dans un fichier partiel, vérifie le sha256 puis la signature,
     * et seulement alors renomme le fichier à son emplacement définitif.
     */
    private fun fetch(
        context: Context,
        settings: AppSettings,
        release: Release,
        source: Source,
        target: File,
        onProgress: (Float?) -> Unit,
        onVerify: () -> Unit,
    ) {
        // The partial name comes from the target, and partFor first deletes the partials of other
        // targets.
        val part = partFor(target)
        // Bytes left by an interrupted attempt become the resume offset.
        val have = if (part.exists()) part.length() else 0L
        val req = when (source) {
            // Conclave downloads are authorized with the device token.
            Source.CONCLAVE -> Request.Builder()
                .url(settings.url("/api/conclave/app/apk"))
                .header("Authorization", "Bearer ${settings.deviceToken}")
            // A relay release uses its own APK name; a Conclave release uses the name built by
            // relayFile.
            Source.RELAY -> Request.Builder()
                .url(relayUrl(if (release.source == Source.RELAY) relayApk(release) else relayFile(release) ?: RELAY_APK))
        }
        // A Range request is sent only when bytes are already on disk; with If-Range, a server
        // that no longer holds the same file sends it whole instead of the range.
        if (have > 0) {
            req.header("Range", "bytes=$have-")
            // The quoted published hash serves as the entity tag; without a valid hash no If-Range
            // is sent.
            ifRange(release)?.let { req.header("If-Range", it) }
        }
        // Relay downloads use the direct client, Conclave downloads the tunnelled one.
        val call = if (source == Source.RELAY) relayClient else client
        call.newCall(req.build()).execute().use { resp ->
            // 404, 409 ou 410: le fichier n'est plus servi.
            if (resp.code in GONE) throw Gone(resp.code)
            // Other non-2xx answers throw a plain exception, which stale does not treat as
            // recoverable.
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("r\u00e9ponse vide")
            // Reprise seulement sur un 206 qui commence là où on s'est arrêté;
            // sinon le fichier partiel est réécrit depuis le début.
            val append = resumes(have, resp.code, resp.header("Content-Range"))
            // Longueur totale du fichier pour la progression, -1 si inconnue.
            val contentLength = body.contentLength()
                .let { if (it <= 0) -1L else if (append) it + have else it }
            if (append) AppLog.append("Update: resuming ${release.versionName} at $have bytes")
            // With append false the stream truncates the partial file, so a 200 after a Range
            // request starts again from zero; on a 206 of 4,000 bytes after 1,000 stored, progress
            // uses a total of 5,000.
            FileOutputStream(part, append).use { out ->
                copy(body.byteStream(), out, contentLength, onProgress, if (append) have else 0L)
            }
        }
        // Vérification du fichier complet; un fichier refusé est supprimé.
        onVerify()
        // The hash is checked before the signer; a mismatch throws UpdateRefused(SHA_MISMATCH),
        // which fastForward treats as stale.
        try {
            checkSha256(release, sha256(part))
            checkSigner(context, part)
        } catch (e: Exception) {
            // Deleting the rejected partial keeps a bad file from being resumed on the next
            // attempt.
            part.delete()
            throw e
        }
        // Only a fully verified file reaches the final name, which later cache reuse relies on.
        if (!part.renameTo(target)) throw IllegalStateException("rename")
    }

    /** Valeur de If-Range: le sha256 publié entre guillemets, ou null s'il n'est pas valide. */
    fun ifRange(release: Release): String? = release.sha256
        ?.trim()?.lowercase()?.takeIf(SHA256::matches)?.let { "\"$it\"" }

    // La reponse reprend le fichier partiel seulement sur un 206 dont le
    // Content-Range commence a [have].
    fun resumes(have: Long, code: Int, contentRange: String?): Boolean = have > 0L
        && code == 206
        && contentRange?.trim()?.startsWith("bytes $have-") == true

    private fun partFor(target: File): File {
        val name = "$PART${target.name}"
        // Les autres fichiers partiels du dossier sont supprimés.
        target.parentFile?.listFiles { file -> file.name.startsWith(PART) && file.name != name }
            ?.forEach { it.delete() }
        // Partials of other targets are gone by now, leaving at most this target's partial in the
        // updates folder.
        return File(target.parentFile, name)
    }

    fun copy(
        input: java.io.InputStream,
        output: java.io.OutputStream,
        total: Long,
        onProgress: (Float?) -> Unit,
        already: Long = 0L,
    ) {
        val buf = ByteArray(64 * 1024)
        var read = already
        var lastPct = -1
        // An initial report lets a resumed download show its starting fraction at once, e.g. 1,000
        // of 5,000 bytes gives 0.2; an unknown total reports null.
        onProgress(if (total > 0) (read.toFloat() / total).coerceIn(0f, 1f) else null)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            output.write(buf, 0, n)
            read += n
            if (total > 0) {
                // Progression signalée par pas de 1 %.
                val pct = ((read * 100) / total).toInt().coerceIn(0, 100)
                // Reporting only on change keeps callbacks to at most about one per percent.
                if (pct != lastPct) {
                    lastPct = pct
                    onProgress(pct / 100f)
                }
            }
        }
    }

    fun fileFor(context: Context, release: Release): File {
        // mkdirs is called every time so the folder exists before any write; its result is not
        // checked.
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Characters other than letters, digits, underscore, dot and hyphen become underscores;
        // e.g. "2.0 beta/1" gives "2.0_beta_1".
        val safeName = release.versionName.replace(Regex("[^\\w.-]"), "_")
        return File(dir, "conclave-$safeName.apk")
    }

    /** Vrai si le fichier en cache a le sha256 publié; jamais sans sha256 publié. */
    fun reusable(release: Release, actual: String): Boolean {
        // Both sides are lowercased, so a hash published in upper case still matches the lowercase
        // digest from sha256.
        val expected = release.sha256?.lowercase()?.trim()
        return if (expected.isNullOrBlank()) false else actual.lowercase() == expected
    }

    // Que faire d'une version telechargee en attente: rien si elle n'est pas plus
    // recente que l'installee ou si elle date de plus de [RESUME_WINDOW_MS].
    fun resume(
        awaitingCode: Int,
        awaitingAt: Long,
        now: Long,
        installedCode: Int,
        canInstall: Boolean,
    ): Resume = when {
        // A pending build at or below the installed code has already been installed or replaced.
        awaitingCode <= installedCode -> Resume.NONE
        // A clock that moved back before awaitingAt also drops the offer; with the 30-minute
        // window, a download finished 31 minutes ago gives NONE.
        now < awaitingAt || now - awaitingAt > RESUME_WINDOW_MS -> Resume.NONE
        !canInstall -> Resume.ASK
        else -> Resume.INSTALL
    }

    /** Vrai si l'application peut demander l'installation de paquets. */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /**
     * Refuse un fichier dont le sha256 diffère de celui publié, ou un fichier
     * du relai sans sha256 publié.
     */
    fun checkSha256(release: Release, actual: String) {
        // A Conclave release without a published hash passes, leaving the signer check as its only
        // check; a relay release without one is refused.
        val expected = release.sha256?.lowercase()?.trim()
        if (expected.isNullOrBlank()) {
            if (release.source == Source.RELAY) throw UpdateRefused(UNVERIFIED)
            return
        }
        // stale compares the exception message with SHA_MISMATCH, so a mismatch must be thrown
        // with exactly this value.
        if (actual.lowercase() != expected) throw UpdateRefused(SHA_MISMATCH)
    }

    /**
     * Read through L.t on each access, so the text follows the current translation.
     */
    val SHA_MISMATCH get() = L.t(R.string.app_updates_fichier_telecharge_ne_correspond_pas)
    val UNVERIFIED get() = L.t(R.string.app_updates_version_publiee_ne_peut_pas)

    /** Refuse une archive d'un autre paquet ou d'un autre signataire; une archive illisible est laissée à Android. */
    private fun checkSigner(context: Context, file: File) {
        // An unreadable archive or any error while reading it skips the check, leaving the
        // signature to the system installer.
        val archive = runCatching { packageInfo(context, file) }.getOrNull()
        if (archive == null) {
            AppLog.append("Update: archive signer unreadable, left to Android")
            return
        }
        // If the installed certificates cannot be read, the empty set means only the package name
        // is compared.
        val installed = runCatching { installedCerts(context) }.getOrDefault(emptySet())
        signerVerdict(context.packageName, installed, archive.first, archive.second)
            ?.let { throw UpdateRefused(it) }
    }

    /**
     * Message de refus, ou null si l'archive convient.
     *
     * Refus pour un autre paquet, ou quand aucun certificat de l'application
     * installée ne se retrouve dans l'archive; sans certificats d'un côté,
     * rien n'est refusé.
     */
    fun signerVerdict(
        ownPackage: String,
        ownCerts: Set<String>,
        archivePackage: String?,
        archiveCerts: Set<String>,
    ): String? = when {
        // A different package name is refused even when no certificates are known; a null archive
        // package is not compared.
        archivePackage != null && archivePackage != ownPackage -> WRONG_SIGNER
        // One shared certificate digest is enough; e.g. own {a, b} and archive {b} passes.
        ownCerts.isNotEmpty() && archiveCerts.isNotEmpty() ->
            if (ownCerts.any { it in archiveCerts }) null else WRONG_SIGNER
        else -> null
    }

    val WRONG_SIGNER get() = L.t(R.string.app_updates_ce_fichier_nest_pas_signe)
    val NO_LONGER_SERVED get() = L.t(R.string.app_updates_version_plus_disponible)

    private fun packageInfo(context: Context, file: File): Pair<String?, Set<String>>? {
        val pm = context.packageManager
        // API 28 and later request signing certificates; older versions use the deprecated
        // signatures flag.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            pm.getPackageArchiveInfo(file.path, @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)
        } ?: return null
        return info.packageName to certsOf(info)
    }

    private fun installedCerts(context: Context): Set<String> {
        val pm = context.packageManager
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            pm.getPackageInfo(context.packageName, @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)
        }
        return certsOf(info)
    }

    private fun certsOf(info: PackageInfo): Set<String> {
        val signers = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return emptySet()
            // Several signers use the current content signers; a single signer uses its
            // certificate history, so a certificate from an earlier key in the lineage can still
            // match.
            if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info.signatures
        }) ?: return emptySet()
        // Each certificate becomes the lowercase hex SHA-256 of its encoded bytes, the form that
        // signerVerdict compares.
        return signers.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).hex()
        }.toSet()
    }

    /** Lance l'installation du fichier; sans permission, ouvre d'abord ses réglages
     *  si [askPermission]. Avec [launch], l'intent demande un résultat. */
    fun install(
        context: Context,
        file: File,
        askPermission: Boolean = true,
        launch: ((Intent) -> Unit)? = null,
    ): Boolean {
        // Before API 26 canInstall is always true, so the settings screen opens only on newer
        // systems.
        if (!canInstall(context)) {
            if (askPermission) {
                // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the settings
                // screen.
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            // false means no installer was launched; installation must be requested again once the
            // permission is granted.
            return false
        }
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared for the app.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        if (launch != null) {
            // ACTION_INSTALL_PACKAGE with EXTRA_RETURN_RESULT makes the installer report back, and
            // installFailure reads that result.
            launch(
                Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true),
            )
            return true
        }
        // Without a launcher a plain view intent is started as a new task, and no result comes
        // back.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return true
    }

    /** Message d'échec d'installation, ou null si le résultat n'est pas un échec.
     *  -4: stockage insuffisant, -7: signataire différent, -25: retour arrière. */
    fun installFailure(resultCode: Int, status: Int?, versionName: String): String? = when {
        // Any resultCode other than 1 gives null; only that code leads to a failure message.
        resultCode != 1 -> null
        status == -4 -> L.t(R.string.update_install_failed_storage, versionName)
        status == -7 -> L.t(R.string.update_install_failed_signer, versionName)
        status == -25 -> L.t(R.string.update_install_failed_downgrade, versionName)
        // An unlisted nonzero status still gets a message carrying the raw code; null or 0 falls
        // back to the generic text.
        status != null && status != 0 -> L.t(R.string.update_install_failed_code, versionName, status)
        else -> L.t(R.string.update_install_failed, versionName)
    }

    /** Préfixe des fichiers partiels. */
    private const val PART = ".part-"

    /** Durée pendant laquelle une version téléchargée peut reprendre (§[Resume]). */
    const val RESUME_WINDOW_MS = 30 * 60_000L

    const val EXTRA_INSTALL_RESULT = "android.intent.extra.INSTALL_RESULT"

    /**
     * trimEnd strips any trailing slash from the base, so exactly one slash separates it from
     * name.
     */
    private fun relayUrl(name: String): String =
        "https://relay.example/telecharger/".trimEnd('/') + "/" + name

    /**
     * Reads the file in 64 KiB blocks, so a large APK is hashed without being loaded whole.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().hex()
    }

    /**
     * Two lowercase hex digits per byte, the same form the SHA256 pattern expects of published
     * hashes.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    /** Le fichier n'est plus servi par ce point d'entrée (404, 409 ou 410). */
    class Gone(val code: Int) : UpdateRefused(NO_LONGER_SERVED)

    /** Mise à jour refusée. */
    open class UpdateRefused(message: String) : IllegalStateException(message)
}
