package com.velbebex.companheiro

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velbebex.companheiro.nucleo.ArranjoControles
import java.io.File

/**
 * O jogo da vila num WebView: a página é a do servidor (`/jogar`), mas o que já foi baixado
 * sai do disco; o resto, e a sessão da conta do jogo (CookieManager), vão pela rede.
 */
class TelaDoJogo : Activity() {

    lateinit var web: WebView
        private set
    private lateinit var servidor: String
    private lateinit var arquivos: ArquivosDoJogo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        servidor = Guardado.servidor(this)
        arquivos = ArquivosDoJogo(pasta(this), servidor)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.webViewClient = Entrega()
        web.addJavascriptInterface(Ponte(), "Companheiro")
        setContentView(web)
        web.loadUrl("$servidor/jogar")
    }

    override fun onPause() {
        web.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    /** Entrega do disco o que foi baixado do servidor; o resto (nulo) segue pela rede. */
    inner class Entrega : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, pedido: WebResourceRequest): WebResourceResponse? {
            val url = pedido.url.toString()
            if (pedido.method != "GET" || !(url == servidor || url.startsWith("$servidor/"))) return null
            val f = arquivos.local(pedido.url.encodedPath ?: "") ?: return null
            val tipo = ArquivosDoJogo.tipo(f.name)
            val texto = tipo.startsWith("text/") || tipo.endsWith("javascript") || tipo.endsWith("json") || tipo.endsWith("xml")
            return WebResourceResponse(tipo, if (texto) "UTF-8" else null, ArquivosDoJogo.abrirParaEntregar(f))
        }
    }

    /** O que o jogo chama por `window.Companheiro` (o WebView chama fora da thread principal). */
    inner class Ponte {
        /** O jogo conta onde pôs os controles na orientação de agora; vira o padrão do editor. */
        @JavascriptInterface
        fun controles(texto: String) {
            val (orientacao, caixas) = ArranjoControles.lerPadraoDoJogo(texto) ?: return
            Guardado.guardarPadraoDoJogo(this@TelaDoJogo, orientacao, ArranjoControles.escreverPadrao(caixas))
        }

        /** O arranjo que o dono fez no editor dos controles. */
        @JavascriptInterface
        fun arranjo(): String = Guardado.arranjo(this@TelaDoJogo) ?: ArranjoControles.escreverArranjo(emptyMap())
    }

    companion object {
        /** A pasta dos arquivos baixados do jogo. */
        fun pasta(ctx: Context): File = File(ctx.filesDir, "jogo")
    }
}
