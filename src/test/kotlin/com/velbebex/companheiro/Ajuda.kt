package com.velbebex.companheiro

import android.os.Looper
import com.velbebex.companheiro.stubs.ServidorDaVila
import java.io.File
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

/** A tela principal aberta como o Android abre. */
fun abrirTela(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Liga o celular à vila pela tela, com o código, e espera o estado chegar. */
fun ligar(main: MainActivity, servidor: ServidorDaVila, codigo: String = servidor.codigo) {
    main.campoServidor.setText(servidor.endereco)
    main.campoCodigo.setText(codigo)
    main.botaoLigar.performClick()
    esperar { Vila.estado?.nome == "Tonho" && Vila.arte?.pasta != "heroi_viajante" }
}
