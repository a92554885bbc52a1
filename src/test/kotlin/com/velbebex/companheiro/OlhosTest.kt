/*
 * Runs the accessibility service Olhos under Robolectric and checks what its events become: the
 * foreground app, launcher icons, counts of openings and switches, keyboard, orientation,
 * charging, unlock, and the on/off control on the main screen. Each test installs apps through the
 * shadow package manager, feeds window events into the service, and advances the Android clock
 * together with a Palco stage so the companion can react. Celular is a shared object, so antes and
 * depois clear it and restore the default time zone around every test. Expected thoughts are
 * checked against every line a Pensamentos generator can draw.
 */
package com.velbebex.companheiro

import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityInteractionClient
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.velbebex.companheiro.nucleo.IconeNaTela
import com.velbebex.companheiro.nucleo.Pensamentos
import com.velbebex.companheiro.nucleo.Tela
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.TimeZone
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

/** Os olhos como o Android os roda: o serviço ligado, eventos de apps instalados, e o que chega ao companheiro. */
@RunWith(RobolectricTestRunner::class)
class OlhosTest {
    private lateinit var app: Application
    private lateinit var servico: ServiceController<Olhos>
    private lateinit var olhos: Olhos
    private lateinit var palco: Palco
    /**
     * Default time zone saved before meioDia runs and restored in depois.
     */
    private lateinit var fuso: TimeZone

    @Before fun antes() {
        Celular.esquecer()
        fuso = TimeZone.getDefault()
        meioDia()
        app = RuntimeEnvironment.getApplication()
        servico = Robolectric.buildService(Olhos::class.java).create()
        olhos = servico.get()
        // Called by reflection to reach the connected state that the system would trigger after
        // binding the service.
        ReflectionHelpers.callInstanceMethod<Unit>(olhos, "onServiceConnected")
        // The stage uses seed 47, which the keyboard test relies on for when the keyboard thought
        // shows up.
        palco = Palco(app, 47)
    }

    @After fun depois() {
        servico.destroy()
        Celular.esquecer()
        TimeZone.setDefault(fuso)
    }

    /** Um app com uma Activity; [categoria] dá a ela MAIN com essa categoria (lançador, tela inicial). */
    private fun instalar(pacote: String, nome: String, categoria: String? = null) {
        // Registers a PackageInfo whose label is nome, so a package can be resolved to its visible
        // name, plus an activity named Principal; an intent filter is added only when a category
        // is given, which decides launcher or home status.
        val pm = shadowOf(app.packageManager)
        val tela = ComponentName(pacote, "$pacote.Principal")
        pm.installPackage(PackageInfo().apply {
            packageName = pacote
            applicationInfo = ApplicationInfo().apply { packageName = pacote; nonLocalizedLabel = nome }
        })
        pm.addActivityIfNotPresent(tela)
        if (categoria != null) pm.addIntentFilterForActivity(tela, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(categoria) })
    }

    /**
     * Sends the window-state-changed event the system sends when an activity comes forward;
     * passing another classe lets tests send dialogs or empty class names.
     */
    private fun evento(pacote: String, classe: String = "$pacote.Principal") =
        olhos.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pacote
            className = classe
        })

    /**
     * Moves only the system clock, without running the looper or the stage.
     */
    private fun relogio(segundos: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(segundos))

    /** Quadros de [dt] s no palco, com o relógio do Android andando junto, até [ate] valer. */
    private fun viver(segundos: Double, dt: Double = 0.1, ate: () -> Boolean = { false }): Boolean {
        // Runs segundos/dt frames, so 120 s at 0.1 is 1200 frames. Each frame idles the main
        // looper by dt, letting posted service work and the clock advance, then steps the stage,
        // and returns true as soon as ate holds.
        repeat((segundos / dt).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((dt * 1000).toLong()))
            palco.atualizar(dt)
            if (ate()) return true
        }
        return false
    }

    /** Todas as falas que um sorteio pode dar. */
    private fun linhas(f: (Random) -> String?) = (0..40).mapNotNull { f(Random(it)) }.toSet()

    /**
     * True only while the balloon is a thought and its text is one of the expected lines, so
     * spoken balloons do not count.
     */
    private fun pensou(l: Set<String>) = { palco.comp.balaoPensado && palco.comp.balao in l }

    /**
     * Builds a visible node of the home package; children are attached through the shadow, giving
     * a tree for setRootInActiveWindow.
     */
    private fun no(texto: String, r: Rect, classe: String, vararg filhos: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = INICIO
            text = texto
            className = classe
            setBoundsInScreen(r)
            isVisibleToUser = true
            filhos.forEach { shadowOf(this).addChild(it) }
        }

    @Test fun appNovoNaFrenteEIconesDoLancadorChegamAoCompanheiro() {
        instalar(CAMERA, "Câmera Boa", Intent.CATEGORY_LAUNCHER)
        instalar(INICIO, "Início", Intent.CATEGORY_HOME)
        palco.comp.livre = true
        evento(CAMERA)
        val camera = Tela(olhos = true, tipo = "camera", nome = "Câmera Boa")
        // Passes once the companion thinks any line aoAbrir can give for a camera screen named
        // after the installed label.
        assertTrue(viver(120.0, ate = pensou(linhas { Pensamentos.aoAbrir(camera, false, 50, it) })))
        assertEquals("Câmera Boa", palco.comp.tela.nome)

        // The bubble setting is switched on before the home screen event, and the icons checked
        // below come from the tree set here.
        Guardado.setBolhaLigada(app, true)
        shadowOf(olhos).setRootInActiveWindow(no("", Rect(0, 0, 320, 470), "android.widget.FrameLayout",
            no("Câmera Boa", Rect(10, 10, 74, 90), "android.widget.TextView"),
            no("Jogos", Rect(100, 10, 164, 90), "com.android.launcher3.folder.FolderIcon"),
            no("Sem app", Rect(200, 10, 264, 90), "android.widget.TextView")))
        evento(INICIO)
        viver(1.0)
        val t = palco.comp.tela
        assertTrue(t.telaInicial)
        assertEquals("inicio", t.tipo)
        // O nó sem app instalado com esse nome fica de fora; a pasta não tem pacote.
        assertEquals(setOf(IconeNaTela("Câmera Boa", CAMERA, 42.0, 50.0, 64.0, tipo = "camera"),
            IconeNaTela("Jogos", "", 132.0, 50.0, 64.0, pasta = true)), t.icones.toSet())
    }

    @Test fun tempoAberturasTecladoDeitadoECarregandoViramPensamentos() {
        instalar(VIDEO, "Vídeos")
        instalar(NOTAS, "Notas")
        palco.comp.livre = true
        // Four rounds of 20 s in each app, then one more video event, give Vídeos five openings,
        // the count the expected lines are drawn with.
        repeat(4) { evento(VIDEO); relogio(20); evento(NOTAS); relogio(20) }
        evento(VIDEO)
        assertTrue(viver(60.0, ate = pensou(linhas { Pensamentos.aberturas("Vídeos", 5, it) })))
        // 600 s on the clock pushes the stay in Vídeos past 10 minutes, the figure tempoNoApp
        // lines are drawn with.
        relogio(600)
        assertTrue(viver(120.0, ate = pensou(linhas { Pensamentos.tempoNoApp("Vídeos", 10, it) })))

        // O teclado é pensado uma vez em quatro, no máximo a cada 5 minutos: abre e fecha até vir (com a semente 47, na 13ª).
        val teclado = AccessibilityWindowInfo.obtain().apply {
            shadowOf(this).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
            shadowOf(this).setBoundsInScreen(Rect(0, 300, 320, 470))
        }
        // Replaces the window list and sends TYPE_WINDOWS_CHANGED, as the system does when the
        // keyboard appears or goes away.
        fun janelas(vararg w: AccessibilityWindowInfo) {
            shadowOf(olhos).setWindows(w.toList())
            olhos.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        }
        val tecladoPensado = pensou(linhas { Pensamentos.teclado(it) })
        // Each round opens the keyboard for one second, checks that its top edge of 300 from the
        // Rect reached Celular, then closes it and lives 310 s in half-second frames, just past
        // the 5-minute gap; any stops at the first round that brings the thought, up to 40 rounds.
        assertTrue((1..40).any {
            janelas(teclado); viver(1.0)
            assertEquals(300.0, Celular.tecladoTopo, 0.0)
            janelas(); viver(310.0, 0.5, tecladoPensado)
        })

        // Landscape must be seen within two seconds; the deitou thought is then awaited after
        // turning back to portrait.
        RuntimeEnvironment.setQualifiers("+land")
        viver(2.0)
        assertTrue(palco.comp.tela.deitado)
        RuntimeEnvironment.setQualifiers("+port")
        assertTrue(viver(120.0, ate = pensou(linhas { Pensamentos.deitou(it) })))

        // A sticky battery broadcast reporting AC power is what makes the phone count as charging
        // here.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        assertTrue(viver(120.0, ate = pensou(linhas { Pensamentos.carregando(it) })))
    }

    @Test fun donoDesbloqueandoOuveASaudacaoPrimeiro() {
        palco.dono.ligar()
        // A saudação vem no máximo a cada 10 minutos, contados desde o começo.
        viver(600.0, 0.5)
        val antes = palco.comp.balao
        // ACTION_USER_PRESENT is the unlock broadcast; the greeting must be a spoken balloon
        // different from the one before and one of the lines saudacao gives for the current local
        // hour.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertTrue(viver(60.0) { !palco.comp.balaoPensado && palco.comp.balao.let { it != null && it != antes } })
        assertTrue(palco.comp.balao in linhas { Dono.saudacao(Palco.horaLocal(), it) })
        palco.dono.desligar()
    }

    @Test fun telaPrincipalMostraOsOlhosEOsDesliga() {
        val nosso = ComponentName(app, Olhos::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, nosso)
        // A ligação do serviço com o sistema: disableSelf tira os olhos das configurações, como o Android faz.
        var desligou = false
        // A dynamic proxy implements the connection interface; only disableSelf has an effect, and
        // every call returns null.
        val conexao = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAccessibilityServiceConnection::class.java)) { _, m, _ ->
            if (m.name == "disableSelf") {
                desligou = true
                Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
            }
            null
        } as IAccessibilityServiceConnection
        // Connection id 47 ties the service to the proxy registered on the next line, so the
        // service's disableSelf call reaches it.
        ReflectionHelpers.setField(olhos, "mConnectionId", 47)
        AccessibilityInteractionClient.addConnection(47, conexao, false)

        val main = abrirTela()
        assertTrue(main.textoOlhos.text.startsWith("Olhos ligados"))
        assertEquals("Desligar olhos", main.botaoOlhos.text.toString())
        // The first click turns the eyes off through disableSelf; the second, with the service now
        // off, opens the accessibility settings.
        main.botaoOlhos.performClick()
        assertTrue(desligou)
        assertTrue(main.textoOlhos.text.startsWith("Olhos desligados"))
        assertEquals("Ligar olhos", main.botaoOlhos.text.toString())
        main.botaoOlhos.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test fun aberturasContamPorDiaETrocasPorMinuto() {
        instalar(FILMES, "Filmes")
        instalar(AGENDA, "Agenda")
        instalar(CAMERA, "Câmera Boa")
        // Filmes, Agenda, Filmes within 20 s: Filmes was opened twice today and three switches
        // fall inside the minute.
        evento(FILMES); relogio(10); evento(AGENDA); relogio(10); evento(FILMES)
        assertEquals(2, Celular.tela(app).aberturasHoje)
        assertEquals(3, Celular.tela(app).trocasNoMinuto)
        relogio(45)   // a primeira troca passa de um minuto
        assertEquals(2, Celular.tela(app).trocasNoMinuto)
        // Time in the app counts from the last Filmes event: 45 s of clock.
        assertEquals(45.0, Celular.tela(app).segundosNoApp, 0.0)
        evento(CAMERA)
        // Câmera adds one switch to the two still inside the minute, giving 3.
        assertEquals(3, Celular.tela(app).trocasNoMinuto)
        // A day later the daily count restarts at 1 and the minute holds only this switch.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        evento(FILMES)
        assertEquals(1, Celular.tela(app).aberturasHoje)
        assertEquals(1, Celular.tela(app).trocasNoMinuto)
    }

    @Test fun dialogoNaoEAppELancadorEInicio() {
        instalar(PLAYER, "Player")
        instalar(AGENDA, "Agenda")
        instalar(INICIO, "Início", Intent.CATEGORY_HOME)
        evento(PLAYER)
        // A dialog class and an empty class name from another package leave the foreground app
        // unchanged.
        evento(AGENDA, "android.app.AlertDialog")
        evento(AGENDA, "")
        assertEquals(PLAYER, Celular.pacoteDaFrente)
        // The player's package ends in .video and is typed video; the counters hold only its own
        // opening.
        assertEquals(Tela(olhos = true, tipo = "video", pacote = PLAYER, nome = "Player", trocasNoMinuto = 1, aberturasHoje = 1),
            Celular.tela(app))
        evento(AGENDA)
        assertEquals(AGENDA, Celular.pacoteDaFrente)
        // A package counts as a launcher only through its HOME intent filter, so Agenda stays
        // outro while Início gives inicio with telaInicial set.
        assertFalse(Celular.ehLancador(AGENDA))
        assertEquals("outro", Celular.tela(app).tipo)
        evento(INICIO)
        assertTrue(Celular.ehLancador(INICIO))
        assertEquals(listOf("inicio", true), Celular.tela(app).let { listOf(it.tipo, it.telaInicial) })
    }

    private companion object {
        const val CAMERA = "com.exemplo.camera"
        const val INICIO = "com.exemplo.inicio"
        const val VIDEO = "com.exemplo.video"
        const val NOTAS = "com.exemplo.notas"
        // Aberturas do dia valem entre os testes (Celular é um objeto): cada teste das regras tem os seus apps.
        const val FILMES = "com.exemplo.filmes.video"
        const val AGENDA = "com.exemplo.agenda"
        const val PLAYER = "com.exemplo.player.video"
    }
}
