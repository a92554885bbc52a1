package com.velbebex.companheiro

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

import com.velbebex.companheiro.nucleo.IconeNaTela
import com.velbebex.companheiro.nucleo.TipoDeApp

// Os "olhos" do Companheiro: um AccessibilityService que informa ao Celular
// qual app está na frente, lê os ícones da tela inicial quando um lançador
// está aberto e acompanha o topo do teclado.
//
// Além dos eventos, um poll leve a cada 3 s confere o app da frente enquanto
// a tela está ligada.
class Olhos : AccessibilityService() {

    private val laco = Handler(Looper.getMainLooper())

    private val ler = Runnable { lerIcones() }
    private val teclado = Runnable { lerTeclado() }
    // cache "pacote/classe" -> é tela (Activity) do app. Vive enquanto o
    // serviço vive.
    private val ehTela = HashMap<String, Boolean>()

    private val conferir = object : Runnable {
        override fun run() {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Without a PowerManager the screen is treated as on.
            val ligada = pm?.isInteractive ?: true
            if (ligada) {
                val atual = try { rootInActiveWindow?.packageName?.toString() } catch (e: Exception) { null }
                if (atual != null && atual != Celular.pacoteDaFrente && atual != "com.android.systemui") mudou(atual)
            }
            // Reposts even while the screen is off; only the check is skipped.
            laco.postDelayed(this, 3000)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instancia = this
        Celular.iniciar(this, true)
        rootInActiveWindow?.packageName?.toString()?.let { mudou(it) }
        // lê o teclado já, sem esperar o próximo evento
        lerTeclado()
        // Removed first so a reconnect does not start a second 3 s loop.
        laco.removeCallbacks(conferir)
        laco.postDelayed(conferir, 3000)
    }

    override fun onUnbind(intent: Intent?): Boolean { sair(); return super.onUnbind(intent) }
    override fun onDestroy() { sair(); super.onDestroy() }
    private fun sair() {
        // Only clears instancia if it still points here, so a newer connected instance is left
        // alone.
        if (instancia === this) instancia = null
        laco.removeCallbacks(ler)
        laco.removeCallbacks(teclado)
        laco.removeCallbacks(conferir)
        Celular.esquecer()
    }
    override fun onInterrupt() {}

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        if (e == null) return
        // as janelas mudaram (o teclado pode ter aberto, fechado ou mudado de tamanho)
        if (e.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            agendar(teclado, 150)
            return
        }
        val pacote = e.packageName?.toString() ?: return
        // troca de janela: confere se é tela de app; no lançador, mudança de
        // conteúdo ou rolagem agenda nova leitura dos ícones
        when (e.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                agendar(teclado, 200)
                val classe = e.className?.toString().orEmpty()
                // Dialogs and popups leave the front app unchanged; a launcher's own non-Activity
                // window just triggers a fresh icon read.
                if (ehTelaDeApp(pacote, classe)) mudou(pacote)
                else if (pacote == Celular.pacoteDaFrente && Celular.ehLancador(pacote)) agendar(ler, 250)
            }
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
            AccessibilityEvent.TYPE_VIEW_SCROLLED ->
                if (pacote == Celular.pacoteDaFrente && Celular.ehLancador(pacote)) agendar(ler, 400)
        }
    }

    private fun mudou(pacote: String) {
        // a interface do sistema não é um app — descarta sem tocar o foco
        if (pacote == "com.android.systemui") return
        Celular.iniciar(this)
        Celular.appNaFrente(this, pacote)
        if (Celular.ehLancador(pacote)) agendar(ler, 250)
        else laco.removeCallbacks(ler)   // saiu do lançador: nada a ler
    }

    /**
     * Each call cancels the pending run, so a burst of events collapses into one run after the
     * last delay.
     */
    private fun agendar(r: Runnable, ms: Long) { laco.removeCallbacks(r); laco.postDelayed(r, ms) }

    // É tela (Activity) do app, e não popup? Ligações sempre contam; o resto
    // é conferido no PackageManager e guardado no cache.
    private fun ehTelaDeApp(pacote: String, classe: String): Boolean {
        if (TipoDeApp.de(pacote) == "ligacao") return true
        val chave = "$pacote/$classe"
        ehTela[chave]?.let { return it }
        // Empty class or any lookup failure counts as not a screen, and that false is cached too,
        // so it is not retried.
        val sim = classe.isNotEmpty() && try {
            packageManager.getActivityInfo(ComponentName(pacote, classe), 0); true
        } catch (e: PackageManager.NameNotFoundException) { false } catch (e: Exception) { false }
        // Cache is cleared wholesale past 400 entries rather than evicted one by one.
        if (ehTela.size > 400) ehTela.clear()
        ehTela[chave] = sim
        return sim
    }

    private fun raizDoLancador(): AccessibilityNodeInfo? {
        val pkg = Celular.pacoteDaFrente
        if (!Celular.ehLancador(pkg)) return null
        // Prefers the active window when it belongs to the launcher; otherwise the launcher's
        // application window, used when another window holds focus.
        rootInActiveWindow?.let { if (it.packageName?.toString() == pkg) return it }
        // senão: a janela de aplicativo do lançador
        return try {
            windows?.firstOrNull { w ->
                w.type == AccessibilityWindowInfo.TYPE_APPLICATION &&
                    w.root?.packageName?.toString() == pkg
            }?.root
        } catch (e: Exception) { null }
    }

    // ícones da tela inicial: nós visíveis com rótulo, tamanho entre 26dp e
    // 180x220dp e dentro da tela.
    private fun lerIcones() {
        // bolha desligada: não lê a tela
        if (!Guardado.getBolhaLigada(this)) { Celular.icones = emptyList(); return }
        val raiz = raizDoLancador() ?: run { Celular.icones = emptyList(); return }
        val d = resources.displayMetrics.density
        val tela = Rect(0, 0, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        val min = (26 * d).toInt(); val maxW = (180 * d).toInt(); val maxH = (220 * d).toInt()
        val achados = ArrayList<IconeNaTela>()
        val fila = ArrayDeque<Pair<AccessibilityNodeInfo, Int>>()
        fila.add(raiz to 0)
        var vistos = 0
        val r = Rect()
        // Breadth-first, capped at 900 nodes and depth 40, so huge launcher trees cost bounded
        // work and shallow nodes are read first.
        while (fila.isNotEmpty() && vistos < 900) {
            val (n, prof) = fila.removeFirst(); vistos++
            if (!n.isVisibleToUser) continue
            n.getBoundsInScreen(r)
            val rotulo = (n.contentDescription ?: n.text)?.toString()?.trim().orEmpty()
            if (rotulo.isNotEmpty() && r.width() in min..maxW && r.height() in min..maxH && Rect.intersects(r, tela)) {
                // Copied because r is reused for every node; a null from Celular.icone is skipped.
                Celular.icone(this, rotulo, Rect(r), n.className?.toString().orEmpty())?.let { achados.add(it) }
            }
            // prof limita a profundidade da varredura
            if (prof < 40) for (i in 0 until n.childCount) n.getChild(i)?.let { fila.add(it to prof + 1) }
        }
        // dedup por proximidade, do menor para o maior
        val unicos = ArrayList<IconeNaTela>()
        // Smallest first, so in a cluster the smallest survives. A candidate is dropped if closer
        // than half a kept icon's side: kept side 100 at (0,0), candidate at (30,40) is 50 away,
        // not under 50, so kept.
        for (a in achados.sortedBy { it.lado }) {
            if (unicos.none { b -> Math.hypot(b.x - a.x, b.y - a.y) < b.lado * 0.5 }) unicos.add(a)
        }
        if (BuildConfig.DEBUG) Log.d("Companheiro", "olhos: ${unicos.size} ícones na tela inicial ($vistos nós)")
        Celular.icones = unicos
    }

    // o topo da janela do teclado aberto; -1 = fechado.
    private fun lerTeclado() {
        Celular.tecladoTopo = try {
            windows?.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
                ?.let { val rt = Rect(); it.getBoundsInScreen(rt); rt.top.toDouble() } ?: -1.0
        } catch (e: Exception) { -1.0 }
    }

    companion object {
        @Volatile var instancia: Olhos? = null
            private set
        val ativos get() = instancia != null

        fun ligadoNasConfiguracoes(ctx: Context): Boolean {
            val lista = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            val nosso = ComponentName(ctx, Olhos::class.java)
            // Compared as ComponentName so short and full class forms in the colon-separated
            // setting both match.
            return lista.split(':').any { ComponentName.unflattenFromString(it) == nosso }
        }
        fun desligar() { instancia?.disableSelf() }
    }
}
