package com.velbebex.companheiro

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import com.velbebex.companheiro.nucleo.Json
import com.velbebex.companheiro.stubs.ServidorDaVila
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Roda a fila da thread principal até [condicao] valer (o trabalho de rede corre em outras threads). */
fun esperar(segundos: Int = 10, condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + segundos * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicao()) return
        if (System.currentTimeMillis() > fim) throw AssertionError("a condição não chegou em $segundos s")
        Thread.sleep(15)
    }
}

/** Um servidor de mentira com uma cópia da vila que o teste pode mudar. */
fun servidorDeTeste(): ServidorDaVila {
    val vila = File.createTempFile("vila", ".json").apply { deleteOnExit() }
    File("stubs/dados/vila.json").copyTo(vila, overwrite = true)
    return ServidorDaVila(arquivoDaVila = vila)
}

/** Um campo privado de [c], aberto para o teste ler e mudar. */
fun campo(c: Class<*>, nome: String) = c.getDeclaredField(nome).apply { isAccessible = true }

/**
 * Cada teste é um processo novo do app: o que os objetos Vila, Celular e Widget guardam de um
 * teste anterior (na mesma JVM do Robolectric) volta ao começo.
 */
fun reiniciar() {
    (campo(Vila::class.java, "iniciado").get(null) as AtomicBoolean).set(false)
    for (n in listOf("estado", "arte")) campo(Vila::class.java, n).set(null, null)
    campo(Vila::class.java, "ultimaConsulta").setLong(null, 0L)
    Vila.bolhaNoPapel = false
    Vila.papelDeParedeNaTela = false
    Celular.esquecer()
    for (n in listOf("ultimaPasta", "ultimoNome")) campo(Widget::class.java, n).set(null, "")
}

/** A tela principal aberta como o Android abre, num processo novo do app. */
fun abrirTela(): MainActivity {
    reiniciar()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Os textos visíveis em [v] e abaixo dele. */
fun textos(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
    else -> emptyList()
}

/** Liga o celular à vila pela tela, com o código, e espera o estado chegar. */
fun ligar(main: MainActivity, servidor: ServidorDaVila, codigo: String = servidor.codigo) {
    main.campoServidor.setText(servidor.endereco)
    main.campoCodigo.setText(codigo)
    main.botaoLigar.performClick()
    esperar { Vila.estado?.nome == "Tonho" && Vila.arte?.pasta != "heroi_viajante" }
    consultaAcabada()
}

/**
 * Espera a consulta da vila em curso acabar e roda o aviso que ela pôs na fila da thread principal:
 * o estado muda antes do aviso e do widget, que ela republica fora da thread principal.
 */
fun consultaAcabada() {
    esperar { !(campo(Vila::class.java, "consultando").get(null) as AtomicBoolean).get() }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Muda a vila do servidor de mentira e faz a vila do app consultar na hora. */
fun mudarVila(servidor: ServidorDaVila, ctx: Context, muda: MutableMap<String, Any?>.() -> Unit) {
    val vila = Json.objeto(servidor.arquivoDaVila.readText()).toMutableMap().apply(muda)
    servidor.arquivoDaVila.writeText(Json.escrever(vila))
    consultarJa(ctx)
}

/** A vila do app consulta o servidor agora e o teste espera a consulta acabar. */
fun consultarJa(ctx: Context) {
    // Uma consulta que ainda termina (a da ligação) faria esta ser pulada.
    consultaAcabada()
    var pronto = false
    Vila.consultarSeFor(ctx, forcar = true) { pronto = true }
    esperar { pronto }
}

/** Um toque de [acao] em ([x], [y]) de [v], entregue como o Android entrega. */
fun toque(v: View, acao: Int, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, acao, x, y, 0))
}

/** Põe o relógio local perto do meio-dia: à noite o companheiro dorme. Quem chama guarda e devolve o fuso de antes. */
fun meioDia() {
    val h = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
    TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(12 - h)))
}

/** Base dos testes que abrem a tela principal com um servidor de mentira próprio. */
abstract class TesteComAVila {
    protected lateinit var servidor: ServidorDaVila
    protected lateinit var main: MainActivity

    @Before fun abrir() {
        servidor = servidorDeTeste()
        // Os servidores de mentira ficam todos em 127.0.0.1, e o cookie vale para o host, não para a porta.
        CookieManager.getInstance().removeAllCookies(null)
        main = abrirTela()
    }

    @After fun pararServidor() = servidor.parar()
}
