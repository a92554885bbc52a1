/*
 * Robolectric tests for the floating overlay service, which is started through the main screen's
 * switch and moved forward by the main looper's fake clock. Each test builds the service from the
 * intent that the screen really started and keeps its controller for teardown. Afterwards the
 * shared Vila and Celular state and the default time zone go back to their starting values,
 * because they outlive a test inside one JVM. The tests cover the foreground notification's
 * actions, the companion picking a home-screen icon and teasing it, taps and drags on the touch
 * handle, and how the character passes between the wallpaper and the bubble.
 */
package com.velbebex.companheiro

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.velbebex.companheiro.nucleo.IconeNaTela
import com.velbebex.companheiro.nucleo.Modo
import com.velbebex.companheiro.stubs.motorDoPapel
import java.time.Duration
import java.util.TimeZone
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** A bolha ligada pela tela principal e rodada pelo Robolectric como o Android roda o serviço. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class BolhaTest {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  /**
   * Set by ligarBolha. A test that destroys the service itself sets this back to null, so depois
   * destroys only a service that is still running.
   */
  private var controle: ServiceController<Bolha>? = null
  /**
   * Read when the test object is built, before any test calls meioDia, so depois can put the same
   * zone back.
   */
  private val fuso = TimeZone.getDefault()

  @After fun depois() {
    controle?.destroy()
    Celular.esquecer()
    Vila.bolhaNoPapel = false
    Vila.papelDeParedeNaTela = false
    Vila.xNoPapel = -1.0
    Vila.chaoNoPapel = -1.0
    TimeZone.setDefault(fuso)
  }

  /**
   * The overlay permission has to be granted before the switch is checked. The intent that was
   * started is passed to buildService, and startCommand runs one start with id 1.
   */
  private fun ligarBolha(): Bolha {
    ShadowSettings.setCanDrawOverlays(true)
    abrirTela().chaveDaBolha.isChecked = true
    val pedido = shadowOf(app).nextStartedService
    assertEquals(Bolha::class.java.name, pedido.component?.className)
    return Robolectric.buildService(Bolha::class.java, pedido).create().startCommand(0, 1).also { controle = it }.get()
  }

  private fun janelas(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

  /**
   * Moves the main looper's clock forward by ms and runs every task that falls due in that time.
   * The companion's animation moves forward only through this.
   */
  private fun passar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test fun ligaPelaTelaEEscondePeloAviso() {
    val bolha = ligarBolha()
    assertTrue(Guardado.getBolhaLigada(app))
    assertTrue(bolha.palco.comp.livre)
    assertTrue(janelas().containsAll(listOf(bolha.tela, bolha.alca)))
    val p = bolha.tela.layoutParams as WindowManager.LayoutParams
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, p.type)
    // The drawing window lets touches pass through it, while the handle window (alca) takes them.
    // The next line checks that the same flag bit is clear on the handle.
    assertTrue(p.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
    assertTrue((bolha.alca.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0)
    val n = shadowOf(bolha).lastForegroundNotification
    assertEquals(Bolha.CANAL, n.channelId)
    assertEquals(app.getString(R.string.bolha_aviso), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(listOf("Esconder", "Falar"), n.actions.map { it.title.toString() })
    passar(500)

    // Sends the saved intent of the first action ("Esconder") back as a second start command with
    // id 2. The service is expected to stop itself and clear the saved switch.
    controle!!.withIntent(shadowOf(n.actions[0].actionIntent).savedIntent).startCommand(0, 2)
    assertTrue(shadowOf(bolha).isStoppedBySelf)
    controle!!.destroy()
    controle = null
    assertFalse(Guardado.getBolhaLigada(app))
    assertFalse(janelas().contains(bolha.tela) || janelas().contains(bolha.alca))
    assertFalse(abrirTela().chaveDaBolha.isChecked)
  }

  @Test fun zoaUmIconeDaTelaInicial() {
    meioDia()
    val casa = ComponentName("com.exemplo.lancador", "com.exemplo.lancador.Casa")
    shadowOf(app.packageManager).addActivityIfNotPresent(casa)
    // An activity with a MAIN/HOME intent filter makes this package the launcher, so putting it in
    // front reads as the home screen.
    shadowOf(app.packageManager).addIntentFilterForActivity(
      casa, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
    val bolha = ligarBolha()
    val comp = bolha.palco.comp
    Celular.iniciar(app, true)
    Celular.pacoteDaFrente = casa.packageName
    // Six icons of side 150: x 250, 500 and 750, each at y 1000 and y 1350.
    Celular.icones = listOf(250.0, 500.0, 750.0).flatMap { x ->
      listOf(1000.0, 1350.0).map { y -> IconeNaTela("App ${x.toInt()}-${y.toInt()}", "com.exemplo.a${x.toInt()}", x, y, 150.0) }
    }
    var alvo: IconeNaTela? = null
    // Até 5 minutos de relógio, em passos de 50 ms: ele escolhe um ícone, vai até ele e o marca
    // (ou sobe nele, ou bate nele).
    repeat(6000) {
      passar(50)
      // The first target chosen is kept even if alvoIcone changes later, so success is judged
      // against that icon. 6000 steps of 50 ms make 300 s.
      alvo = alvo ?: comp.alvoIcone
      val a = alvo ?: return@repeat
      if (comp.marcas.any { it.nome == a.nome } || comp.emCimaDe == a.nome ||
        (comp.zoeira.isNotEmpty() && comp.efeitos.isNotEmpty())) {
        // Within three icon sides: for a 150 px icon, |comp.x − a.x| must be under 450.
        assertTrue("longe do ícone", abs(comp.x - a.x) < a.lado * 3)
        return
      }
    }
    throw AssertionError(if (alvo == null) "não escolheu ícone" else "não zoou ${alvo.nome}")
  }

  @Test fun toqueFalaArrastoCarregaESoltaOndeEsta() {
    val bolha = ligarBolha()
    passar(300)
    val comp = bolha.palco.comp
    // The body box drawn at the current position. The handle window must sit at its top-left
    // corner.
    val caixa = bolha.palco.desenho.corpo(comp, bolha.palco.arte, comp.x.toFloat(), comp.peY.toFloat())
    val janela = bolha.alca.layoutParams as WindowManager.LayoutParams
    assertEquals(caixa.x.toInt(), janela.x)
    assertEquals(caixa.y.toInt(), janela.y)
    val (cx, cy) = caixa.x + caixa.w / 2 to caixa.y + caixa.h / 2
    toque(bolha.alca, MotionEvent.ACTION_DOWN, cx, cy)
    toque(bolha.alca, MotionEvent.ACTION_UP, cx, cy)
    assertNotNull(comp.balao)

    val (x0, y0) = comp.x to comp.py
    toque(bolha.alca, MotionEvent.ACTION_DOWN, cx, cy)
    toque(bolha.alca, MotionEvent.ACTION_MOVE, cx - 60, cy - 90)
    // After a single move of (−60, −90) from the press, the companion is already carried.
    assertEquals(Modo.CARREGADO, comp.modo)
    toque(bolha.alca, MotionEvent.ACTION_MOVE, cx - 120, cy - 200)
    toque(bolha.alca, MotionEvent.ACTION_UP, cx - 120, cy - 200)
    // The drop leaves the character moved by exactly the drag (−120, −200). The handle window's x
    // moves by the same amount.
    assertEquals(x0 - 120, comp.x, 0.01)
    assertEquals(y0 - 200, comp.py, 0.01)
    assertEquals(comp.x - x0 + caixa.x, janela.x.toDouble(), 1.0)
    passar(400)
    // After 400 ms it is no longer carried, and its position has not changed, so it stays where it
    // was dropped.
    assertFalse(comp.modo == Modo.CARREGADO)
    assertEquals(x0 - 120, comp.x, 0.01)
    assertEquals(y0 - 200, comp.py, 0.01)
  }

  @Test fun comABolhaNaTelaOPapelNaoPintaOPersonagem() {
    val m = app.resources.displayMetrics
    // A wallpaper engine at the display size. While visible, it publishes its character's x to
    // Vila.xNoPapel.
    val (motor, _) = motorDoPapel(m.widthPixels, m.heightPixels)
    motor.onVisibilityChanged(true)
    passar(200)
    assertTrue(Vila.papelDeParedeNaTela)
    assertEquals(motor.palco.comp.x, Vila.xNoPapel, 0.0)

    // A bolha começa onde o personagem do papel está (o papel some um instante e não anda).
    motor.onVisibilityChanged(false)
    val bolha = ligarBolha()
    assertEquals(Vila.xNoPapel, bolha.palco.comp.x, 0.0)
    assertEquals(Vila.chaoNoPapel, bolha.palco.comp.py, 0.0)
    motor.onVisibilityChanged(true)
    passar(200)
    assertTrue(Vila.bolhaNoPapel)
    // A marker value of −7 that survives 1 s of ticks shows that the wallpaper stops writing its x
    // while the bubble is up. Its clock keeps moving all the same.
    Vila.xNoPapel = -7.0
    val antes = motor.palco.comp.agora
    passar(1000)
    assertTrue(motor.palco.comp.agora > antes)
    assertEquals(-7.0, Vila.xNoPapel, 0.0)

    // Sem a bolha, o papel volta a ter o personagem.
    controle!!.destroy()
    controle = null
    assertFalse(Vila.bolhaNoPapel)
    passar(300)
    // Once the bubble is destroyed, the wallpaper writes its position again within 300 ms.
    assertEquals(motor.palco.comp.x, Vila.xNoPapel, 0.0)
    motor.onVisibilityChanged(false)
    motor.onDestroy()
  }
}
