package com.velbebex.companheiro

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.icu.util.Calendar
import android.media.AudioManager
import android.os.BatteryManager
import android.os.SystemClock
import com.velbebex.companheiro.nucleo.IconeNaTela
import com.velbebex.companheiro.nucleo.Tela
import com.velbebex.companheiro.nucleo.TipoDeApp

/**
 * O celular como os [Olhos] o veem: o app da frente, os ícones da tela inicial e o teclado,
 * mais as contas de uso (aberturas no dia, trocas no minuto, tempo no app).
 */
object Celular {

    @Volatile var pacoteDaFrente = ""
    @Volatile var icones: List<IconeNaTela> = emptyList()
    /** Topo da janela do teclado; -1 fechado. */
    @Volatile var tecladoTopo = -1.0
    /** Os olhos estão ligados (o serviço conectou). */
    @Volatile var olhos = false
        private set

    private var app: Context? = null
    private var nome = ""
    private var desde = 0L
    private var dia = ""
    private val aberturas = HashMap<String, Int>()
    private val trocas = ArrayDeque<Long>()

    fun iniciar(ctx: Context, olhos: Boolean = false) {
        if (app == null) app = ctx.applicationContext
        if (olhos) this.olhos = true
    }

    /** Os olhos foram embora: nada na frente, nenhum ícone, teclado fechado, nenhuma troca vista. */
    @Synchronized
    fun esquecer() {
        pacoteDaFrente = ""
        lancadorVisto = "" to false
        trocas.clear()
        nome = ""
        icones = emptyList()
        tecladoTopo = -1.0
        olhos = false
    }

    /** O último app que veio para a frente e se ele é de tela inicial: visto uma vez, na troca. */
    @Volatile private var lancadorVisto = "" to false

    /** É um app de tela inicial (MAIN/HOME)? */
    fun ehLancador(pacote: String): Boolean {
        val ctx = app ?: return false
        if (pacote.isEmpty()) return false
        lancadorVisto.let { (visto, sim) -> if (visto == pacote) return sim }
        val casa = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(pacote)
        return ctx.packageManager.queryIntentActivities(casa, 0).isNotEmpty()
    }

    /** Outro app veio para a frente. */
    @Synchronized
    fun appNaFrente(ctx: Context, pacote: String) {
        if (pacote == pacoteDaFrente) return
        val pm = ctx.packageManager
        nome = try {
            pm.getApplicationLabel(pm.getApplicationInfo(pacote, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) { "" }
        // Android's calendar, not java.util.Date: the same day on the phone, and the clock a test can move.
        val c = Calendar.getInstance()
        val hoje = "${c.get(Calendar.YEAR)}-${c.get(Calendar.DAY_OF_YEAR)}"
        if (hoje != dia) {
            dia = hoje
            aberturas.clear()
        }
        aberturas[pacote] = (aberturas[pacote] ?: 0) + 1
        val agora = SystemClock.elapsedRealtime()
        trocas.addLast(agora)
        while (trocas.isNotEmpty() && agora - trocas.first() > 60_000) trocas.removeFirst()
        desde = agora
        lancadorVisto = pacote to ehLancador(pacote)
        pacoteDaFrente = pacote
    }

    /** Um nó do lançador vira ícone: um app (pelo rótulo) ou uma pasta; null se não é nenhum. */
    fun icone(ctx: Context, rotulo: String, r: Rect, classe: String): IconeNaTela? {
        val pasta = classe.contains("folder", ignoreCase = true)
        val pm = ctx.packageManager
        val abrir = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val pacote = if (pasta) "" else pm.queryIntentActivities(abrir, 0)
            .firstOrNull { it.loadLabel(pm).toString() == rotulo }?.activityInfo?.packageName ?: return null
        return IconeNaTela(
            nome = rotulo, pacote = pacote,
            x = r.exactCenterX().toDouble(), y = r.exactCenterY().toDouble(),
            lado = minOf(r.width(), r.height()).toDouble(),
            pasta = pasta, tipo = TipoDeApp.de(pacote),
        )
    }

    /** O que o companheiro vê agora. */
    @Synchronized
    fun tela(ctx: Context): Tela {
        val p = pacoteDaFrente
        val inicio = ehLancador(p)
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val bateria = ctx.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val agora = SystemClock.elapsedRealtime()
        return Tela(
            olhos = olhos,
            tipo = if (inicio) "inicio" else TipoDeApp.de(p),
            pacote = p,
            nome = nome,
            telaInicial = inicio,
            icones = icones,
            musica = audio?.isMusicActive == true,
            tecladoTopo = tecladoTopo,
            deitado = ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
            carregando = (bateria?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            trocasNoMinuto = trocas.count { agora - it <= 60_000 },
            aberturasHoje = aberturas[p] ?: 0,
            segundosNoApp = if (p.isEmpty()) 0.0 else ((agora - desde) / 1000).toDouble(),
        )
    }
}
