package systems.belvivio.app.admin

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.URLUtil
import android.content.Intent
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.audio.Approvals
import systems.belvivio.app.home.SetupChecklist
import systems.belvivio.app.home.SetupSection
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.Socks5
import systems.belvivio.app.tunnel.TunnelRoute
import systems.belvivio.app.tunnel.withTunnel
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.VaultGate

/**
 * Panneau d'administration : le panel web ouvert dans une WebView, derrière le coffre, directement ou à travers
 * un pont local vers le tunnel.
 */
class PanelActivity : ThemedActivity() {
    private lateinit var web: WebView

    private lateinit var line: View

    private lateinit var ui: Ui

    /** Hôte du panel, validé par [PanelRoute.allowedHost]. */
    private var host: String = ""

    /** Chemin à atteindre après l'arrivée (ou null : on garde la page ouverte par la session). */
    private var target: String? = null

    /** Client natif des exports, passé par le tunnel. Construit au premier besoin. */
    private val downloader: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .withTunnel()
            .build()
    }

    /** La cible n'est appliquée qu'une seule fois. */
    private var landed = false

    /** Pont local vers le tunnel ; le proxy est retiré et le pont fermé dans [onDestroy]. */
    private var bridge: PanelBridge? = null

    /** Secret Basic du pont, tiré à chaque ouverture. */
    private val bridgeSecret = Approvals.b64u(ByteArray(32).also { SecureRandom().nextBytes(it) })

    /** L'échec est TERMINAL : une fois rencontré, on coupe le rendu et on ferme l'écran. */
    private var failed = false

    /** Page validée au moins une fois : les erreurs suivantes ne coupent plus l'écran. */
    private var verified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        host = PanelRoute.allowedHost(url) ?: run { finish(); return }
        // Le chemin demandé n'est gardé que s'il est sûr ; sinon on reste sur la page par défaut.
        target = Uri.parse(url).path?.takeIf { SetupChecklist.safePath(it) && it != "/" }

        ui = Ui(this)
        web = WebView(this).apply { setBackgroundColor(ui.color(R.color.app_background)) }
        line = RunningLine(this).apply { contentDescription = "En cours" }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.color(R.color.app_background))
            addView(
                ui.back(L.t(R.string.account_page_parametres)) { finish() }.apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8)) }
            )
            addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(2)))
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            // Barre de la checklist quand l'écran est ouvert depuis un élément de configuration.
            intent.getStringExtra(EXTRA_SETUP)?.let { item ->
                addView(ui.divider())
                SetupBar(this@PanelActivity, ::nextSetup).also {
                    setupBar = it
                    it.show(item, SetupSection.cached(this@PanelActivity))
                }.also { addView(it) }
            }
        }
        setContentView(layout)
        SystemBars.pad(layout, true, true, ime = false)

        web.visibility = View.INVISIBLE
        // Back remonte l'historique du panel avant de quitter.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (web.canGoBack()) web.goBack() else finish()
                }
            },
        )
        configure()
        web.webViewClient = client()
        web.webChromeClient = chrome()
        web.setDownloadListener { dlUrl, _, cd, mime, _ -> download(dlUrl!!, cd, mime) }
        signIn()
    }

    /** Le coffre d'abord, puis la session du panel. */
    private fun signIn() {
        VaultGate(this).require(
            L.t(R.string.panel_activity_gate_detail), redemand = true,
            title = L.t(R.string.panel_activity_gate_title), detail = L.t(R.string.panel_activity_gate_detail),
            refused = { finish() },
        ) {
            lifecycleScope.launch {
                when (val r = withContext(Dispatchers.IO) { PanelSession.mint(applicationContext) }) {
                    is PanelSession.Outcome.Open -> route(PanelRoute.page(host, r.path))
                    is PanelSession.Outcome.Refused -> {
                        Notice.failed(this@PanelActivity, r.text)
                        finish()
                    }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configure(): WebSettings = web.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        // Pas d'accès aux fichiers ni au contenu local.
        allowFileAccess = false
        allowContentAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        setSupportMultipleWindows(false)
        setGeolocationEnabled(false)
        // WebAuthn quand la WebView le permet.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(
                this,
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP,
            )
        }
    }

    /**
     * Charge [url] en direct, ou à travers le pont local posé comme proxy de la WebView.
     */
    private fun route(url: String) {
        if (PanelLink.via(host) == PanelRoute.Via.DIRECT) {
            web.loadUrl(url)
            return
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            Notice.failed(this, L.t(R.string.panel_activity_no_proxy))
            finish()
            return
        }
        val b = PanelBridge(host, bridgeSecret, ::tunnelSocket).start().also { bridge = it }
        val rule = ProxyConfig.Builder().addProxyRule("127.0.0.1:${b.port}").build()
        ProxyController.getInstance().setProxyOverride(rule, { runOnUiThread(it) }, { web.loadUrl(url) })
    }

    /** Socket SOCKS vers [h] par le tunnel, seulement si le tunnel sert cet hôte. */
    private fun tunnelSocket(h: String, port: Int): Socket {
        val socks = TunnelRoute.socks
        if (socks == null || TunnelRoute.host != h) throw IOException("tunnel absent")
        return Socks5.Factory(socks).createSocket().apply {
            connect(InetSocketAddress.createUnresolved(h, port), CONNECT_MS)
        }
    }

    private fun client() = object : WebViewClient() {
        /**
         * Toute navigation hors du panel est bloquée.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !PanelRoute.navigationAllowed(request.url.toString(), host)

        /**
         * Toute requête qui n'est pas en https vers l'hôte du panel reçoit un 403.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (request.url.host?.lowercase() == host && request.url.scheme == "https") return null
            return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }

        /**
         * La page de connexion du panel ferme l'écran.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (PanelRoute.isPanelLogin(url)) {
                view.stopLoading()
                finish()
                return
            }
            line.visibility = View.VISIBLE
        }

        /**
         * Répond au défi du proxy local avec le secret du pont ; tout autre défi est refusé.
         */
        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
            if (bridge != null && PanelRoute.answersProxyChallenge(host, realm)) {
                handler.proceed("conclave", bridgeSecret)
            } else {
                handler.cancel()
            }
        }

        /**
         * Vérifie l'épinglage, mène une seule fois à [target], puis affiche la page.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (failed) return
            if (!pinned(view)) return
            val t = target
            if (!landed && t != null && !PanelRoute.isPanelLogin(url) && !url.contains("/login/")) {
                landed = true
                if (Uri.parse(url).path != t) {
                    view.loadUrl(PanelRoute.page(host, t))
                    return
                }
            }
            verified = true
            web.visibility = View.VISIBLE
            line.visibility = View.INVISIBLE
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handler.cancel()
            fail(L.t(R.string.panel_activity_tls))
        }

        /** Échec de la page principale avant toute page vérifiée. */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame && !verified) fail(DirectMode.UNREACHABLE)
        }
    }

    /** Compare l'empreinte réellement servie aux pins acceptés pour l'hôte ; sans certificat, on laisse passer. */
    private fun pinned(view: WebView): Boolean {
        val got = spkiOf(view.certificate) ?: return true
        if (PanelRoute.pinAccepts(host, got)) return true
        fail("${ConclavePins.MISMATCH} ${ConclavePins.MISMATCH_HELP}")
        return false
    }

    /** Coupe le rendu, signale l'échec et ferme l'écran. */
    private fun fail(why: String) {
        if (failed) return
        failed = true
        web.stopLoading()
        web.loadUrl("about:blank")
        Notice.failed(this, why)
        finish()
    }

    /** Sans cela, `<input type="file">` ne déclenche rien. */

    private fun chrome() = object : WebChromeClient() {

        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            chooser?.onReceiveValue(null)
            chooser = callback
            return try {
                pick.launch(params.createIntent())
                true
            } catch (_: Exception) {
                chooser = null
                callback.onReceiveValue(null)
                false
            }
        }
    }

    private var chooser: ValueCallback<Array<Uri>>? = null

    private val pick =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            chooser?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
            chooser = null
        }

    /**
     * Télécharge l'export par le client natif, avec les cookies du panel, puis le propose au partage.
     */
    private fun download(url: String, cd: String?, mime: String?) {
        if (!PanelRoute.navigationAllowed(url, host)) return
        line.visibility = View.VISIBLE
        val cookie = CookieManager.getInstance().getCookie(url)
        lifecycleScope.launch {
            val file =
                withContext(Dispatchers.IO) {
                    runCatching {
                        val dir = File(cacheDir, "exports").apply { mkdirs() }
                        dir.listFiles()?.forEach { it.delete() } // ne garde que le dernier export
                        val name = URLUtil.guessFileName(url, cd, mime).replace(Regex("[^A-Za-z0-9._ -]"), "_")
                        dir.resolve(name)
                            .also { out ->
                                val req =
                                    Request.Builder().url(url).apply {
                                        if (cookie != null) header("Cookie", cookie)
                                    }.build()
                                downloader.newCall(req).execute().use { resp ->
                                    check(resp.isSuccessful)
                                    resp.body!!.byteStream().use { input -> out.outputStream().use { input.copyTo(it) } }
                                }
                            }
                    }.getOrNull()
                }
            line.visibility = View.INVISIBLE
            if (file == null) {
                Notice.failed(this@PanelActivity, DirectMode.UNREACHABLE)
                return@launch
            }
            val uri = FileProvider.getUriForFile(this@PanelActivity, "$packageName.fileprovider", file)
            // Si aucune appli ne peut recevoir le partage, on n'insiste pas.
            runCatching {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType(mime?.takeUnless { it.isBlank() } ?: "application/octet-stream")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        null,
                    )
                )
            }
        }
    }

    /** Barre de la checklist et son rafraîchissement périodique. */
    private var setupBar: SetupBar? = null
    private var setupList: SetupChecklist.Checklist? = null
    private val setupPoll = Handler(Looper.getMainLooper())
    private var setupJob: Job? = null
    private val setupTick = object : Runnable {
        override fun run() {
            val bar = setupBar ?: return
            val self = this
            setupJob = lifecycleScope.launch {
                val list = withContext(Dispatchers.IO) { SetupSection.refresh(applicationContext) }
                if (isFinishing) return@launch
                setupList = list
                bar.show(bar.current, list)
                setupPoll.postDelayed(self, SETUP_POLL_MS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (setupBar != null) setupPoll.post(setupTick)
    }

    override fun onPause() {
        super.onPause()
        setupPoll.removeCallbacks(setupTick)
        setupJob?.cancel()
    }

    private fun nextSetup(next: SetupChecklist.Item?) {
        val path = next?.path
        if (next == null || path == null) {
            finish() // plus rien à ouvrir dans le panel : on quitte
            return
        }
        setupBar?.show(next.id, setupList)
        target = path
        web.loadUrl(PanelRoute.page(host, path))
    }

    /**
     * Retire le proxy, ferme le pont, puis efface cookies, stockage web, cache et historique.
     */
    override fun onDestroy() {
        setupPoll.removeCallbacks(setupTick)
        // web n'existe pas si onCreate est sorti tôt.
        if (!::web.isInitialized) return super.onDestroy()
        bridge?.let {
            runCatching { ProxyController.getInstance().clearProxyOverride({ it.run() }, {}) }
            it.close()
        }
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        web.clearCache(true)
        web.clearHistory()
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"

        /** Délai de connexion du socket tunnelé, en millisecondes. */
        private const val CONNECT_MS = 10_000

        /**
         * Empreinte SPKI du certificat servi, ou null s'il est absent ou illisible.
         */
        fun spkiOf(c: SslCertificate?): String? = runCatching {
            if (c == null) return null
            val der = SslCertificate.saveState(c).getByteArray("x509-certificate") ?: return null
            ConclavePins.spki(CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()))
        }.getOrNull()

        /**
         * Élément de la checklist depuis lequel l'écran a été ouvert.
         */
        const val EXTRA_SETUP = "setup_item"

        /** Intervalle de rafraîchissement de la checklist. */
        private const val SETUP_POLL_MS = 4_000L
    }
}
