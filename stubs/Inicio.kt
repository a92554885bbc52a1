// Start command: runs the app in its host, Robolectric, the way Android would, against the
// stand-in village server, and writes what the main screen, the live wallpaper and the widget
// show to target/tela/*.png. Not a test: its name keeps it out of the test run; run it with
//   mvn test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false
package com.velbebex.companheiro.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.velbebex.companheiro.MainActivity
import com.velbebex.companheiro.Vila
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Inicio {

    private val pasta = File("target/tela").apply { mkdirs() }

    private fun gravar(nome: String, b: Bitmap) {
        File(pasta, "$nome.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("gravado: target/tela/$nome.png")
    }

    private fun foto(v: View, largura: Int, altura: Int): Bitmap {
        v.measure(View.MeasureSpec.makeMeasureSpec(largura, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(altura, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, largura, altura)
        return Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }

    /** Deixa o tempo correr, rodando a fila da tela, até [condicao] (a rede anda em outras threads). */
    private fun esperar(condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + 20_000
        while (!condicao() && System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test fun iniciar() {
        val servidor = ServidorDaVila()
        try {
            val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = controle.get()
            // O campo do servidor aponta o app para a vila de mentira nesta máquina.
            main.campoServidor.setText(servidor.endereco)
            main.campoCodigo.setText(servidor.codigo)
            main.botaoLigar.performClick()
            esperar { Vila.estado?.nome != null && Vila.arte?.pasta == Vila.estado?.desenho }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val decor = main.window.decorView
            val m = main.resources.displayMetrics
            gravar("tela_principal", foto(decor, m.widthPixels, m.heightPixels))

            val (motor, papel) = motorDoPapel(m.widthPixels, m.heightPixels)
            motor.onVisibilityChanged(true)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            motor.quadro()
            gravar("papel_de_parede", papel)

            val (_, widget) = widgetNaTela(main)
            gravar("widget", foto(widget, (180 * m.density).toInt(), (180 * m.density).toInt()))
            println("pronto em ${SystemClock.uptimeMillis()} ms de relógio do Android")
        } finally {
            servidor.parar()
        }
    }
}
