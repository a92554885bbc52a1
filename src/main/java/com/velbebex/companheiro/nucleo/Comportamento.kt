/*
 * Runs the on-screen companion as a time-driven state machine: the host passes game snapshots to
 * novoEstado, screen observations to verTela, and touches to tocar, pegar and soltar, then
 * advances time with atualizar and reads the public fields plus animacao and quadro to draw.
 * Incoming state never moves the character at once. It queues urgent lines or deferred game
 * actions, and the PARADO branch of atualizar drains them when the current mode's duration runs
 * out. Training, real fights, icon gags and portal trips are built by scheduling closures in
 * agenda at absolute times on the agora clock. Every random choice uses the single seeded sorte.
 */
package com.velbebex.companheiro.nucleo

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * A máquina de estados do Ponto 47.
 *
 * Decide para onde ele anda na tela, quais falas (balões) ele emite, quais apps abre,
 * as brincadeiras com os ícones e as coreografias de luta.
 *
 * Quem usa chama [atualizar] com o tempo decorrido e depois lê o estado
 * (posição, animação, balão, efeitos...) para desenhar o bichinho.
 */
class Comportamento(semente: Int) {
    /**
     * Changes only through trocar, which also resets noModo and duracao, or directly inside
     * forcar.
     */
    var modo = Modo.PARADO
        private set
    /**
     * x is the horizontal position of the feet. y is the jump height above chaoY in ground mode.
     * py is the vertical feet position in free mode, where peY reads py instead of chaoY - y.
     */
    var x = 300.0
    var y = 0.0
    var py = 800.0
    /**
     * Ground line used by peY when livre is false; there y is subtracted from it, so a larger y
     * draws him higher.
     */
    var chaoY = 0.0
    /**
     * When true he moves in two dimensions between limiteCima and limiteBaixo, and several
     * behaviours (icon gags, thoughts, dancing, app training) only happen in this mode.
     */
    var livre = false
    /**
     * Uses the encoding from direcaoPara: 1 right, -1 left, 2 facing away, 0 facing the viewer.
     */
    var direcao = 1
    /**
     * Every clamp against these limits uses max(low, high) as the upper bound, so limits that
     * cross after a resize collapse to the low edge instead of making coerceIn throw.
     */
    var limiteEsq = 50.0
    var limiteDir = 1000.0
    var limiteCima = 200.0
    var limiteBaixo = 1800.0
    /**
     * Pixels per second for walking; the free-mode pull back into bounds in atualizar moves at
     * five times this.
     */
    var velocidade = 120.0
    /**
     * Distance kept from the target by the ranged styles, and the yardstick for projectile flight
     * time in golpe.
     */
    var alcance = 400.0
    /**
     * Distance used for the melee style's target, and how far to the side a portal opens.
     */
    var pertoDoCorpo = 140.0
    /**
     * Most vertical offsets for effects, numbers and the body's footprint are fractions of this
     * value.
     */
    var alturaDoCorpo = 200.0
    /**
     * At night the talk interval grows to 90 s, training, gags and dancing are off, and an idle
     * character goes back to sleep once acordadoAte has passed.
     */
    var noite = false
    /**
     * Lengthens most cooldowns and silences several optional lines.
     */
    var discreto = false

    /**
     * Simulation clock in seconds, advanced by atualizar and jumped by forcar; every deadline
     * field in the class is an absolute time on this clock.
     */
    var agora = 0.0
        private set
    var estado: Estado? = null
        private set

    /**
     * Seconds since the last trocar. duracao is the target length; 999 is used where the mode must
     * end through a callback or arrival rather than a timer.
     */
    private var noModo = 0.0
    private var duracao = 0.0
    private var alvoX = 0.0
    private var alvoY = 0.0
    /**
     * Runs once when a walk reaches its target; it is cleared before being called so the callback
     * can start a new walk.
     */
    private var aoChegar: (() -> Unit)? = null
    /**
     * At night the idle branch will not sleep again until this time. Touching him or a wake
     * complaint pushes it forward.
     */
    private var acordadoAte = 0.0
    /**
     * Open and close times of the app panel. They drive aberturaDoApp and the clearing of appId.
     */
    private var appAte = 0.0
    private var appDesde = 0.0
    private var balaoAte = 0.0
    /**
     * Continuation for the end of a jump, used by jump chains such as stepping off an icon or
     * bouncing on it.
     */
    private var depoisDoPulo: (() -> Unit)? = null
    /**
     * Size of the icon he is standing on, kept so that stepping off can land 0.95 of that size
     * lower.
     */
    private var emCimaLado = 0.0
    private var inicioDaFase = 0.0
    /**
     * Round-robin indices into the owner lines and the regular lines. indiceDaFala restarts at 0
     * on every novoEstado.
     */
    private var proximaDoDono = 0
    private var indiceDaFala = 0
    private var puloAltura = 0.0
    private var quedaVel = 0.0
    /**
     * Absolute time at which AUSENTE ends and voltar runs.
     */
    private var voltarEm = 0.0

    /**
     * Single source of randomness; sorting weights, positions, texts and damage all draw from it,
     * so the call order matters for reproducing a run.
     */
    private val sorte: Random = Random(semente)
    /**
     * Negative starting timestamps let cooldowns lapse soon after start. For example, with
     * ultimaFala at -15, the 20 s daytime talk interval is met once agora passes 5.
     */
    private var ultimaFala = -15.0
    private var ultimoApp = -30.0
    private var ultimoTreino = -10.0
    private var ultimaConversa = -40.0
    /**
     * Starts far in the past so the lunge and the attack animation stay idle until the first
     * scheduled hit sets it.
     */
    private var inicioDoGolpe = -99.0
    /**
     * Lines spoken before any regular pick. novoEstado appends alerts, and donoVoltou and tocar
     * consume or insert at the front.
     */
    private val urgentes = ArrayDeque<Fala>()
    /**
     * Remembers alert texts already queued, so the same alert arriving in later snapshots is not
     * repeated.
     */
    private val alertasDitos = HashSet<String>()
    /**
     * Deferred reactions to game changes (travel, level up, end of an attack). One is run per idle
     * turn, and they also wake him from sleep.
     */
    private val acoesDoJogo = ArrayDeque<() -> Unit>()

    /**
     * Owner lines set from outside; they are merged with the game's "dono" lines in
     * conversarComODono.
     */
    var falasDoDono: List<String> = emptyList()

    /**
     * Personality values copied from each snapshot; they act only as weights for random choices.
     */
    var coragem = 50
        private set
    var sociabilidade = 50
        private set
    var ambicao = 50
        private set
    var disciplina = 50
        private set

    /**
     * Example: coragem 80 and ambicao 20 give (80 + 80) / 2 = 80.
     */
    val curiosidade: Int
        get() = (coragem + 100 - ambicao) / 2

    /**
     * Current speech or thought text. atualizar clears it after balaoAte, and pegar and forcar
     * clear it at once.
     */
    var balao: String? = null
        private set
    var balaoPensado = false
        private set
    /**
     * Content of the app panel, loaded from Apps.conteudo when falar opens one.
     */
    var appId: String? = null
        private set
    var appTitulo = ""
        private set
    var appLinhas: List<String> = emptyList()
        private set
    /**
     * The panel opens toward whichever horizontal side has more room, and he faces that side.
     */
    var appADireita = true
        private set
    /**
     * Both values come from Combate. estilo picks the branch in golpe: "tiro" and "magia" are
     * ranged, and anything else is melee.
     */
    var elemento = "arcano"
        private set
    var estilo = "golpe"
        private set
    /**
     * When it equals "bala", the tiro projectile uses the lanca_raio sprite instead of the
     * element's one.
     */
    private var tiro = ""

    /**
     * Live visual effects read by the renderer; each is dropped once agora passes its inicio plus
     * duracao.
     */
    val efeitos = ArrayList<EfeitoVivo>()
    /**
     * Pending actions keyed by absolute time. Several entry points clear it wholesale, which
     * cancels any unfinished choreography.
     */
    private val agenda = ArrayList<Pair<Double, () -> Unit>>()

    /**
     * The current target. atualizar removes it 0.9 s after its morreu time. A negative morreu
     * means it is still alive.
     */
    var bicho: Bicho? = null
        private set
    /**
     * Drawn while open; atualizar removes it after its fecha time.
     */
    var portal: Portal? = null
        private set

    val ausente: Boolean
        get() = modo == Modo.AUSENTE

    /**
     * "viagem" for a change of world, "pulo" for a random portal hop. It is empty once he comes
     * back.
     */
    var motivoDaAusencia = ""
        private set
    /**
     * Empty means the home village; any other value is the name of the other world he is in.
     */
    var lugar = ""
        private set
    /**
     * lugarDepois is the place applied when he comes back through the portal. lugarPedido is the
     * last place requested, so repeated snapshots do not enqueue the same trip again.
     */
    private var lugarDepois = ""
    private var lugarPedido = ""

    val noOutroMundo: Boolean
        get() = lugar.isNotEmpty()

    /**
     * Fight reported by the game, rebuilt on every connected snapshot in acertarLuta. While it is
     * set, the idle branch fights 85% of the time.
     */
    var lutaDoJogo: LutaReal? = null
        private set
    /**
     * Travel destination, set while a trip through the portal is under way and cleared on return
     * or on a random hop.
     */
    var destino = ""
        private set
    /**
     * Portal sub-phase: "indo" walks to the portal, "entrando" shrinks into it, "saindo" grows
     * back out.
     */
    private var faseDoPortal = ""
    /**
     * Body scale and opacity, animated only during the portal phases and reset to 1 at the end.
     */
    var escalaDoCorpo = 1.0
        private set
    var alfaDoCorpo = 1.0
        private set

    /**
     * Latest screen observation. verTela compares each new one against this to detect transitions.
     */
    var tela = Tela()
        private set
    /**
     * Overlays drawn on home-screen icons, such as a crack, a moustache or a flag. seguirIcones
     * keeps them on their icons when the icons move.
     */
    val marcas = ArrayList<MarcaNoIcone>()
    /**
     * Icon being played with and the gag's name. terminarZoeira or desistirDaZoeira clears both.
     */
    var alvoIcone: IconeNaTela? = null
        private set
    var zoeira = ""
        private set
    /**
     * Name of the icon he stands on. andarPara first jumps down while it is set.
     */
    var emCimaDe: String? = null
        private set

    private var ultimoPensamento = -30.0
    private var ultimaZoeira = -15.0
    /**
     * -1 means no reaction is pending. Otherwise it is the time from which a reaction to the newly
     * opened app may fire, tested as `in 0.0..agora`.
     */
    private var reagirEm = -1.0
    /**
     * The last three icons played with, which escolherIcone avoids when it has other choices.
     */
    private val iconesRecentes = ArrayDeque<String>()
    /**
     * Time-in-app milestones already commented on for the current app; cleared when the foreground
     * package changes.
     */
    private val minutosDitos = HashSet<Int>()
    /**
     * These start at -999 so the first keyboard, wake or app-switch reaction is never held back by
     * its cooldown.
     */
    private var ultimaReclamacaoDeTroca = -999.0
    private var ultimoTeclado = -999.0
    private var ultimoAcordar = -999.0
    /**
     * Thoughts waiting for a quiet moment; verTela keeps only the two newest.
     */
    private val pendentes = ArrayDeque<String>()

    /**
     * Start and end points of the current jump, interpolated linearly in the PULANDO branch.
     */
    private var puloDe: Pair<Double, Double> = 0.0 to 0.0
    private var puloPara: Pair<Double, Double> = 0.0 to 0.0
    private var puloDuracao = 0.45

    /** Altura dos pés na tela: no modo livre é [py]; senão, o chão menos a altura do pulo. */
    val peY: Double
        get() = if (livre) py else chaoY - y

    /**
     * Takes in a game snapshot: copies personality and combat style, queues urgent lines, and
     * turns differences from the previous snapshot into deferred actions before syncing the real
     * fight.
     */
    fun novoEstado(e: Estado) {
        val antes = estado
        estado = e
        indiceDaFala = 0
        // Element and style are recomputed on every snapshot, so later hits use the new values
        // even in a choreography already scheduled.
        elemento = Combate.elemento(e.elemento, e.idDoDesenho)
        estilo = Combate.estilo(e.arma)
        tiro = e.tiro
        coragem = e.coragem
        sociabilidade = e.sociabilidade
        ambicao = e.ambicao
        disciplina = e.disciplina
        // Alertas (e o resumo do primeiro estado) são ditos uma vez só.
        for (f in e.falas) {
            // A summary line is taken only from the very first snapshot. Alerts are taken whenever
            // their text is new, because alertasDitos.add returns false for a duplicate.
            if ((f.tipo == "alerta" || (antes == null && f.tipo == "resumo")) && alertasDitos.add(f.texto)) {
                urgentes.addLast(f)
            }
        }
        // With nothing urgent on the first snapshot, its first line is spoken anyway, as an
        // opening line.
        if (antes == null && urgentes.isEmpty() && e.falas.isNotEmpty()) {
            urgentes.addLast(e.falas[0])
        }
        // A disconnected snapshot still updates lines and personality, but leaves place, level and
        // fight untouched, so lutaDoJogo keeps its previous value.
        if (e.semConexao) return
        // A trip with an empty map name still counts as being away, under the label "outro mundo".
        val onde = if (e.viajando) e.nomeDoMapa.ifEmpty { "outro mundo" } else ""
        // The first snapshot sets the place directly with no portal, so starting the app while
        // away does not play a travel scene.
        if (antes == null) {
            lugar = onde
            lugarPedido = onde
        } else if (onde != lugarPedido) {
            lugarPedido = onde
            acoesDoJogo.addLast { atravessar(onde) }
        }
        // Only a rise from a connected snapshot celebrates, so the first snapshot or a
        // reconnection after a disconnected one does not.
        if (antes != null && !antes.semConexao && e.nivel > antes.nivel) {
            acoesDoJogo.addLast { subiuDeNivel(e.nivel) }
        }
        // The end of an attack is celebrated only when the snapshot shows him at home.
        if (antes != null && antes.ataqueFase == "ativo" && e.ataqueFase != "ativo" && !e.viajando) {
            acoesDoJogo.addLast { comemorar("O ataque acabou! Ninguém mexe com o Ponto 47.") }
        }
        acertarLuta(e)
    }

    /**
     * Builds the fight reported by the game: a fight while away uses the bicho fields, and an
     * active attack at home uses the attacker with a fixed 100 health. There is none while the
     * game reports jogando.
     */
    private fun acertarLuta(e: Estado) {
        var luta: LutaReal? = null
        if (!e.jogando) {
            if (e.viajando && e.lutando) {
                luta = LutaReal(e.bichoId, e.bichoNome, e.bichoChefe, e.bichoVida)
            } else if (!e.viajando && e.ataqueFase == "ativo" && e.ataqueBicho.isNotEmpty()) {
                luta = LutaReal(e.ataqueBicho, e.ataqueNome, e.ataqueTipo == "chefe", 100)
            }
        }
        lutaDoJogo = luta
        val b = bicho ?: return
        // A live real target is kept only if the game still fights the same name and the reported
        // health is at most 20 above what is shown. Example: vidaDoJogo 50 keeps a report of 65
        // but knocks down on 80 or on a different name.
        if (b.real && b.morreu < 0.0) {
            if (luta != null && luta.bicho == b.nome && luta.vida <= b.vidaDoJogo + 20.0) {
                b.vidaDoJogo = luta.vida.toDouble()
                // The displayed bar may run at most 12 ahead of the reported health. Example:
                // vidaPct 90 with vida 60 becomes 72.
                if (b.vidaPct > luta.vida + 12) {
                    b.vidaPct = luta.vida + 12.0
                }
            } else {
                derrubar(b)
            }
        }
    }

    /**
     * Every mode change goes through here (except in forcar), so noModo always measures time in
     * the current mode.
     */
    private fun trocar(m: Modo, segundos: Double) {
        modo = m
        noModo = 0.0
        duracao = segundos
    }

    /**
     * Uniform value in [a, b) from the shared generator.
     */
    private fun entre(a: Double, b: Double): Double = sorte.nextDouble() * (b - a) + a

    /**
     * One simulation tick. It advances the clock, expires the bubble and app, runs scheduled
     * actions that are due, purges finished effects and marks, clamps the position, then applies
     * the current mode's logic.
     */
    fun atualizar(dt: Double) {
        agora += dt
        noModo += dt
        if (balao != null && agora > balaoAte) balao = null
        if (appId != null && agora > appAte) appId = null
        if (agenda.isNotEmpty()) {
            // Due actions are taken out of the list before any runs, so an action that schedules
            // new ones or clears agenda does not disturb this pass. New ones wait for a later
            // tick.
            val prontos = agenda.filter { it.first <= agora }
            agenda.removeAll(prontos.toSet())
            // Sorted by time, so several hits that became due in one long tick still run in their
            // planned order.
            for ((_, acao) in prontos.sortedBy { it.first }) {
                acao()
            }
        }
        efeitos.removeAll { agora > it.inicio + it.duracao }
        marcas.removeAll { agora > it.ate }
        val b = bicho
        // morreu may be set in the future (derrubar uses +0.2), so removal happens 0.9 s after
        // that moment, not after the call.
        if (b != null && b.morreu >= 0.0 && agora > b.morreu + 0.9) bicho = null
        val p = portal
        if (p != null && agora > p.fecha) portal = null
        // While carried, the position is left as the drag puts it; the bounds are applied again
        // after release.
        if (modo != Modo.CARREGADO) {
            x = x.coerceIn(limiteEsq, max(limiteEsq, limiteDir))
            if (livre) {
                // Volta para dentro dos limites aos poucos, sem teleportar.
                val dentro = py.coerceIn(limiteCima, max(limiteCima, limiteBaixo))
                // At most five times walking speed per tick. Example: velocidade 120 and dt 0.016
                // move at most 9.6 px, so a rotated screen eases him back instead of snapping.
                val salto = velocidade * 5.0 * dt
                py = if (abs(dentro - py) > salto) py + (if (dentro > py) salto else -salto) else dentro
            }
        }
        when (modo) {
            Modo.CARREGADO -> return
            Modo.PULANDO -> {
                // t runs 0 to 1 over puloDuracao, and y = 4·h·t·(1−t) peaks at h when t is 0.5.
                // Example: h 60 and t 0.25 give 45.
                val t = (noModo / puloDuracao).coerceIn(0.0, 1.0)
                x = puloDe.first + (puloPara.first - puloDe.first) * t
                py = puloDe.second + (puloPara.second - puloDe.second) * t
                y = 4.0 * puloAltura * t * (1.0 - t)
                if (t >= 1.0) {
                    y = 0.0
                    val depois = depoisDoPulo
                    depoisDoPulo = null
                    // Without a continuation the jump ends in a short idle.
                    if (depois != null) depois() else trocar(Modo.PARADO, entre(1.5, 3.0))
                }
            }
            Modo.CAINDO -> {
                // Constant downward acceleration of 2600 px/s², applied to the jump height y until
                // he reaches the ground.
                quedaVel += 2600.0 * dt
                y -= quedaVel * dt
                if (y <= 0.0) {
                    y = 0.0
                    quedaVel = 0.0
                    dizer(listOf("Ufa!", "Ei, cuidado aí!", "Cheguei inteiro.")[sorte.nextInt(3)], 2.2)
                    trocar(Modo.PARADO, entre(1.5, 3.0))
                }
            }
            Modo.ANDANDO -> {
                if (andarAte(dt)) {
                    val chegou = aoChegar
                    aoChegar = null
                    // Without an arrival callback a plain walk ends in a 2–5 s idle.
                    if (chegou != null) chegou() else trocar(Modo.PARADO, entre(2.0, 5.0))
                }
            }
            Modo.PORTAL -> passoDoPortal(dt)
            Modo.AUSENTE -> if (agora >= voltarEm) voltar()
            // These modes only run out their timer. Their content (bubble, scheduled hits, app
            // panel) was set up when they started.
            Modo.FALANDO, Modo.COMEMORANDO, Modo.APP, Modo.ATACANDO, Modo.DANCANDO, Modo.ZOANDO -> {
                if (noModo >= duracao) trocar(Modo.PARADO, entre(1.5, 4.0))
            }
            Modo.DORMINDO -> {
                // While asleep at night he wakes grumbling only when the phone is being watched,
                // an app reaction is due, the screen type is not one of the three listed, and 600
                // s have passed since the last such wake. He then stays awake 40 s.
                val reclamar = noite && tela.olhos && reagirEm in 0.0..agora &&
                    tela.tipo !in setOf("inicio", "nosso", "ligacao") && agora - ultimoAcordar > 600.0
                if (reclamar) {
                    ultimoAcordar = agora
                    acordadoAte = agora + 40.0
                }
                // He also wakes for any queued game action and, by day, when the nap's timer ends.
                // At night a nap lasts until one of the other triggers.
                if (acoesDoJogo.isNotEmpty() || reclamar || (!noite && noModo >= duracao)) {
                    trocar(Modo.PARADO, 0.0)
                }
            }
            Modo.PARADO -> {
                // Idle priority, in order: finish the idle time, run one game action, sleep at
                // night, speak an urgent line at least 6 s after the last, fight the real fight
                // with 85% chance, react to the phone in free mode, and otherwise pick an activity
                // at random.
                if (noModo < duracao) return
                if (acoesDoJogo.isNotEmpty()) {
                    acoesDoJogo.removeFirst()()
                    return
                }
                // Once acordadoAte has passed at night, this return to sleep comes before urgent
                // lines and fights, so those wait until he is woken.
                if (noite && agora > acordadoAte) {
                    trocar(Modo.DORMINDO, entre(60.0, 120.0))
                    direcao = 0
                    return
                }
                val e = estado
                if (urgentes.isNotEmpty() && agora - ultimaFala > 6.0) {
                    falar(urgentes.removeFirst())
                    return
                }
                val luta = lutaDoJogo
                if (luta != null && sorte.nextDouble() < 0.85) {
                    lutar(luta)
                    return
                }
                if (livre && tela.olhos && reagirAoCelular()) return
                decidir(e)
            }
        }
    }

    /** Sorteia a próxima atividade, com pesos que dependem da personalidade. */
    private fun decidir(e: Estado?) {
        // Cooldown between regular lines: 90 s at night, 40 s when discreto, 20 s otherwise.
        val intervalo = if (noite) 90.0 else if (discreto) 40.0 else 20.0
        val podeFalar = e != null && e.falas.isNotEmpty() && agora - ultimaFala > intervalo
        // Training needs daytime, being home, no real fight, a cooldown and a snapshot that is not
        // jogando; a missing snapshot does not block it.
        val podeTreinar = !noite && !noOutroMundo && lutaDoJogo == null &&
            agora - ultimoTreino > (if (discreto) 30.0 else 22.0) && e?.jogando != true
        val podeConversar = agora - ultimaConversa > (if (discreto) 50.0 else 30.0) && agora - ultimaFala > 8.0 &&
            (falasDoDono.isNotEmpty() || e?.falas?.any { it.tipo == "dono" } == true)

        // Each option's weight grows with one trait. Example: sociabilidade 50 gives talking
        // 0.05·1.5 + 0.14 = 0.215, against the fixed 0.45 for walking.
        val opcoes = ArrayList<Pair<Double, () -> Unit>>()
        if (podeFalar) {
            opcoes.add(sociabilidade * 0.0015 + 0.14 to { falar(proximaFala()) })
        }
        if (podeConversar) {
            opcoes.add(sociabilidade * 0.0025 + 0.06 to { conversarComODono() })
        }
        if (podeTreinar) {
            opcoes.add(coragem * 0.002 + 0.08 to { treinar() })
        }
        val iconesNaTela = livre && tela.olhos && tela.telaInicial && tela.icones.isNotEmpty()
        val podeZoar = iconesNaTela && !noite && lutaDoJogo == null && e?.jogando != true &&
            agora - ultimaZoeira > (if (discreto) 20.0 else 14.0)
        if (podeZoar) {
            // If the gag cannot start (no valid spot), the turn falls back to walking.
            opcoes.add(curiosidade * 0.003 + 0.3 to { if (!zoarIcone()) andar() })
        }
        // Training against an app is offered only in free mode with no icons in view, so it does
        // not compete with icon gags.
        if (podeTreinar && livre && !iconesNaTela) {
            opcoes.add(coragem * 0.0015 + 0.04 to { treinar("app") })
        }
        if (livre && tela.olhos && agora - ultimoPensamento > (if (discreto) 35.0 else 22.0) &&
            agora - ultimaFala > 6.0
        ) {
            opcoes.add((100 - sociabilidade) * 0.0008 + 0.05 to { pensarNoMomento() })
        }
        if (livre && tela.olhos && tela.musica && !noite) {
            opcoes.add((100 - disciplina) * 0.001 + 0.1 to { dancar() })
        }
        // A short daytime nap of 8–16 s becomes possible 15 s after the last line.
        if (!noite && agora - ultimaFala > 15.0) {
            opcoes.add((100 - disciplina) * 0.0008 + 0.02 to {
                trocar(Modo.DORMINDO, entre(8.0, 16.0))
                direcao = 0
                if (!discreto) dizer("Vou só descansar o olho...", 2.5)
            })
        }
        opcoes.add(0.45 to { andar() })
        opcoes.add(0.08 to {
            direcao = 0
            trocar(Modo.PARADO, entre(2.0, 4.0))
        })

        // Weighted draw: r is uniform over the total weight, and each option's weight is
        // subtracted until r drops to zero or below.
        var r = sorte.nextDouble() * opcoes.sumOf { it.first }
        for ((peso, acao) in opcoes) {
            r -= peso
            if (r <= 0.0) {
                acao()
                return
            }
        }
        // Reached only if rounding leaves r slightly positive after the loop; the last option is
        // taken.
        opcoes.last().second()
    }

    /**
     * Starts a plain walk with no arrival callback, which ends in a short idle.
     */
    private fun andar() {
        val largura = limiteDir - limiteEsq
        aoChegar = null
        if (livre) {
            val altura = limiteBaixo - limiteCima
            var ax = x
            var ay = py
            // Procura um destino que não seja perto demais de onde ele está.
            for (tentativa in 0 until 6) {
                ax = entre(limiteEsq, limiteDir)
                ay = entre(limiteCima, limiteBaixo)
                if (hypot(ax - x, ay - py) > min(largura, altura) * 0.25) break
            }
            andarPara(ax, ay)
            return
        }
        // Ground mode walks 15–50% of the width to a random side, clamped inside a margin of at
        // most 80 px. Example: a width of 950 gives a margin of 80 and a step of 142–475 px.
        val margem = min(80.0, largura / 4.0)
        val perto = entre(0.15 * largura, 0.5 * largura) * (if (sorte.nextBoolean()) -1 else 1)
        alvoX = (x + perto).coerceIn(limiteEsq + margem, max(limiteEsq + margem, limiteDir - margem))
        // When clamping leaves him within 20 px of where he is (pressed against an edge), he walks
        // a quarter width toward the roomier side instead.
        if (abs(alvoX - x) < 20.0) {
            alvoX = if (x - limiteEsq > limiteDir - x) x - largura * 0.25 else x + largura * 0.25
        }
        direcao = if (alvoX >= x) 1 else -1
        // The 999 s duration is never reached; the walk ends on arrival in andarAte.
        trocar(Modo.ANDANDO, 999.0)
    }

    /**
     * Walks to a point, clamped into the limits, and runs chegou on arrival; in ground mode the
     * vertical target is ignored.
     */
    private fun andarPara(tx: Double, ty: Double, chegou: (() -> Unit)? = null) {
        // Se estiver em cima de um ícone, primeiro pula para baixo.
        if (emCimaDe != null && livre) {
            emCimaDe = null
            val lado = if (tx >= x) 1 else -1
            // The landing is 0.95 of the icon's size below the current feet, 0.3 body heights to
            // the side he is heading. The walk is then retried from the ground through the
            // callback.
            val desce = (py + emCimaLado * 0.95).coerceIn(limiteCima, max(limiteCima, limiteBaixo))
            pularPara(
                (x + lado * alturaDoCorpo * 0.3).coerceIn(limiteEsq, max(limiteEsq, limiteDir)),
                desce,
                alturaDoCorpo * 0.25
            ) { andarPara(tx, ty, chegou) }
            return
        }
        alvoX = tx.coerceIn(limiteEsq, max(limiteEsq, limiteDir))
        alvoY = if (livre) ty.coerceIn(limiteCima, max(limiteCima, limiteBaixo)) else py
        aoChegar = chegou
        direcao = direcaoPara(alvoX - x, if (livre) alvoY - py else 0.0)
        trocar(Modo.ANDANDO, 999.0)
    }

    /**
     * Stores the jump's endpoints, height, length and continuation; the PULANDO branch of
     * atualizar plays it and calls depois at the end.
     */
    private fun pularPara(tx: Double, ty: Double, altura: Double, duracao: Double = 0.45, depois: (() -> Unit)? = null) {
        puloDe = x to py
        puloPara = tx to ty
        puloAltura = altura
        puloDuracao = duracao
        depoisDoPulo = depois
        // The facing changes only for a real sideways jump, so bouncing in place keeps his current
        // direction.
        if (abs(tx - x) > 2.0) {
            direcao = if (tx >= x) 1 else -1
        }
        trocar(Modo.PULANDO, 999.0)
    }

    /** Dá um passo em direção ao alvo; devolve true quando chegou. */
    private fun andarAte(dt: Double): Boolean {
        // A tela pode ter mudado (girou) no meio do caminho: o alvo volta para dentro dos limites,
        // senão o passo e o limite se anulam e ele anda no lugar para sempre.
        alvoX = alvoX.coerceIn(limiteEsq, max(limiteEsq, limiteDir))
        // In ground mode alvoY is left alone because the vertical distance is taken as zero.
        if (livre) alvoY = alvoY.coerceIn(limiteCima, max(limiteCima, limiteBaixo))
        // He moves passo pixels along the straight line to the target. Example: velocidade 120 and
        // dt 0.05 give 6 px, so a target 5 px away snaps and arrives.
        val passo = velocidade * dt
        val dx = alvoX - x
        val dy = if (livre) alvoY - py else 0.0
        val falta = hypot(dx, dy)
        if (falta <= passo) {
            x = alvoX
            if (livre) py = alvoY
            return true
        }
        x += dx / falta * passo
        if (livre) py += dy / falta * passo
        return false
    }

    /** 1 direita, -1 esquerda, 2 de costas (para cima), 0 de frente (para baixo). */
    private fun direcaoPara(dx: Double, dy: Double): Int =
        if (abs(dx) >= abs(dy)) {
            // Ties go to the horizontal directions. Screen y grows downward, so a negative dy
            // (going up) shows his back.
            if (dx >= 0.0) 1 else -1
        } else {
            if (dy < 0.0) 2 else 0
        }

    /**
     * Callers check that the snapshot has lines; the non-null assertion relies on that.
     */
    private fun proximaFala(): Fala {
        val todas = estado!!.falas
        // Owner lines are skipped unless they are the only ones.
        val f = todas.filter { it.tipo != "dono" }.ifEmpty { todas }
        return f[indiceDaFala++ % f.size]
    }

    /**
     * Marks a line as spoken, shows the text and plays the celebration for as long as it takes to
     * read.
     */
    private fun comemorar(texto: String) {
        ultimaFala = agora
        dizer(texto, tempoDeLeitura(texto))
        direcao = 0
        trocar(Modo.COMEMORANDO, tempoDeLeitura(texto))
    }

    /**
     * Empty text is ignored, so the current bubble stays up.
     */
    private fun dizer(texto: String, segundos: Double) {
        if (texto.isEmpty()) return
        balao = texto
        balaoAte = agora + segundos
        balaoPensado = false
    }

    /**
     * Same as dizer but shown as a thought, and it restarts the thought cooldowns checked by
     * decidir and the reactions.
     */
    fun pensar(texto: String, segundos: Double = tempoDeLeitura(texto)) {
        if (texto.isEmpty()) return
        ultimoPensamento = agora
        balao = texto
        balaoAte = agora + segundos
        balaoPensado = true
    }

    /**
     * Example: 40 characters give 40·0.065 + 2.8 = 5.4 s. The 10 s cap is reached at about 110
     * characters.
     */
    private fun tempoDeLeitura(texto: String): Double = min(10.0, texto.length * 0.065 + 2.8)

    /**
     * Speaks a line. When it names an app and either 40 s have passed since the last app or it is
     * an alert, the panel opens for 1.5 s longer than the reading time.
     */
    fun falar(f: Fala) {
        ultimaFala = agora
        val ler = tempoDeLeitura(f.texto)
        val e = estado
        if (f.app.isNotEmpty() && e != null && (agora - ultimoApp > 40.0 || f.tipo == "alerta")) {
            abrirApp(f.app, e, ler + 1.5)
            dizer(f.texto, 0.8 + ler)
            trocar(Modo.APP, 1.5 + ler)
            return
        }
        dizer(f.texto, ler)
        direcao = 0
        // The line's acao field decides between celebrating and plain talking; other values just
        // talk.
        trocar(if (f.acao == "comemorar") Modo.COMEMORANDO else Modo.FALANDO, ler)
    }

    /**
     * Owner lines set from outside come first in the cycle, then the game's "dono" lines. The
     * index keeps growing, so a change in the list size shifts which line comes next.
     */
    fun conversarComODono() {
        val doJogo = estado?.falas?.filter { it.tipo == "dono" }?.map { it.texto } ?: emptyList()
        val todas = falasDoDono + doJogo
        if (todas.isEmpty()) return
        val texto = todas[proximaDoDono++ % todas.size]
        ultimaConversa = agora
        ultimaFala = agora
        direcao = 0
        val ler = tempoDeLeitura(texto)
        dizer(texto, ler)
        trocar(Modo.FALANDO, ler)
    }

    /**
     * Greets the returning owner at most once every 600 s. The greeting goes to the front of the
     * urgent queue and is ignored while he is away, in a portal or being carried.
     */
    fun donoVoltou(texto: String) {
        if (agora - ultimaConversa >= 600.0 && !ausente && modo != Modo.PORTAL && modo != Modo.CARREGADO) {
            ultimaConversa = agora
            urgentes.addFirst(Fala(texto, "acenar", "", "dono"))
        }
    }

    /**
     * Records the cooldown and the opening time, and faces the side with more room, where the
     * panel opens.
     */
    private fun abrirApp(app: String, e: Estado, segundos: Double) {
        ultimoApp = agora
        appADireita = x - limiteEsq < limiteDir - x
        direcao = if (appADireita) 1 else -1
        appId = app
        appDesde = agora
        appAte = agora + segundos
        val (titulo, linhas) = Apps.conteudo(app, e)
        appTitulo = titulo
        appLinhas = linhas
    }

    /** De 0 a 1: quanto a janela do app está aberta (anima na abertura e no fechamento). */
    val aberturaDoApp: Double
        get() = if (appId == null) 0.0
        else min((agora - appDesde) / 0.25, (appAte - agora) / 0.25).coerceIn(0.0, 1.0)

    /**
     * Starts a trip to another world, or home when novo is empty. A live real target is knocked
     * down first, since the fight does not follow him.
     */
    private fun atravessar(novo: String) {
        // A request for the current place is skipped unless a portal or absence is under way, so a
        // request made during a trip still restarts the crossing toward it.
        if (novo == lugar && modo != Modo.AUSENTE && modo != Modo.PORTAL) return
        val b = bicho
        if (b != null && b.real && b.morreu < 0.0) derrubar(b)
        destino = novo
        lugarDepois = novo
        val texto = when {
            novo.isEmpty() -> "Hora de voltar pra vila!"
            lugar.isEmpty() -> "Partiu $novo!"
            else -> "Agora é $novo!"
        }
        dizer(texto, 2.5)
        // The return time of 0 is raised later in the "entrando" phase to at least 1.2 s after he
        // disappears.
        entrarNoPortal("viagem", 0.0)
    }

    /**
     * A random hop: no destination, and he comes back 2–5 s from now at a random spot.
     */
    private fun pularDePortal() {
        destino = ""
        if (!discreto) {
            dizer(listOf("Atalho!", "Já venho.", "Pelo portal é mais rápido.")[sorte.nextInt(3)], 1.6)
        }
        entrarNoPortal("pulo", agora + entre(2.0, 5.0))
    }

    /**
     * Opens a portal one pertoDoCorpo toward the roomier side and makes him walk into it; only
     * alvoX and alvoY are set, so the walk uses the portal phases, not aoChegar.
     */
    private fun entrarNoPortal(motivo: String, ate: Double) {
        motivoDaAusencia = motivo
        voltarEm = ate
        val lado = if (x - limiteEsq > limiteDir - x) -1 else 1
        val px = (x + lado * pertoDoCorpo).coerceIn(limiteEsq, max(limiteEsq, limiteDir))
        portal = Portal(px, peY, agora)
        alvoX = px
        alvoY = py
        direcao = lado
        faseDoPortal = "indo"
        inicioDaFase = agora
        escalaDoCorpo = 1.0
        alfaDoCorpo = 1.0
        trocar(Modo.PORTAL, 999.0)
    }

    private fun voltar() {
        if (modo != Modo.AUSENTE) return
        val viagem = motivoDaAusencia == "viagem"
        val antes = lugar
        if (!viagem) {
            if (livre) {
                x = entre(limiteEsq, limiteDir)
                py = entre(limiteCima, limiteBaixo)
            } else {
                x = entre(limiteEsq, limiteDir)
            }
        }
        portal = Portal(x, peY, agora)
        // The 0.35 s delay lets the new portal appear before he grows out of it.
        inicioDaFase = agora + 0.35
        faseDoPortal = "saindo"
        escalaDoCorpo = 0.05
        alfaDoCorpo = 0.0
        direcao = 0
        motivoDaAusencia = ""
        destino = ""
        if (viagem) {
            lugar = lugarDepois
            val texto = if (lugar.isEmpty()) "Voltei de $antes! Lá é outra coisa." else "Cheguei em $lugar!"
            agendar(agora + 1.0) { dizer(texto, tempoDeLeitura(texto)) }
        }
        trocar(Modo.PORTAL, 999.0)
    }

    /**
     * Drives the portal scene, advancing from "indo" to "entrando" to AUSENTE, and from "saindo"
     * back to idle once voltar has run.
     */
    private fun passoDoPortal(dt: Double) {
        val p = portal
        when (faseDoPortal) {
            "entrando" -> {
                val t = ((agora - inicioDaFase) / 0.6).coerceIn(0.0, 1.0)
                // Over 0.6 s the scale falls from 1 to 0.05 and the opacity from 1 to 0. Example:
                // 0.3 s in gives a scale of 0.525 and an opacity of 0.5.
                escalaDoCorpo = 1.0 - 0.95 * t
                alfaDoCorpo = 1.0 - t
                if (t >= 1.0) {
                    p?.fecha = agora + 0.35
                    escalaDoCorpo = 0.0
                    alfaDoCorpo = 0.0
                    // max keeps any later return already planned (the hop's 2–5 s). A trip,
                    // planned with 0, gets 1.2 s; otherwise he stays 2–4 s.
                    voltarEm = max(voltarEm, agora + (if (motivoDaAusencia == "viagem") 1.2 else entre(2.0, 4.0)))
                    trocar(Modo.AUSENTE, 999.0)
                }
            }
            "saindo" -> {
                if (agora < inicioDaFase) return
                val t = ((agora - inicioDaFase) / 0.6).coerceIn(0.0, 1.0)
                escalaDoCorpo = 0.95 * t + 0.05
                alfaDoCorpo = t
                if (t >= 1.0) {
                    p?.fecha = agora + 0.35
                    escalaDoCorpo = 1.0
                    alfaDoCorpo = 1.0
                    trocar(Modo.PARADO, entre(1.5, 3.0))
                }
            }
            "indo" -> {
                // He stands beside the new portal for 0.35 s before walking; animacao uses the
                // same threshold to switch to walking.
                if (agora - inicioDaFase < 0.35) return
                if (andarAte(dt)) {
                    faseDoPortal = "entrando"
                    inicioDaFase = agora
                    direcao = 2
                }
            }
        }
    }

    /**
     * Adds a burst and a rising "NÍVEL n!" number at his feet, then celebrates for 3 s.
     */
    private fun subiuDeNivel(nivel: Int) {
        efeitos.add(EfeitoVivo("folha", "nivel", x, peY, inicio = agora, duracao = 1.8, escala = 1.0))
        efeitos.add(
            EfeitoVivo(
                "numero", x0 = x, y0 = peY - alturaDoCorpo * 1.05, y1 = peY - alturaDoCorpo * 1.5,
                inicio = agora, duracao = 1.8, escala = 1.3, texto = "NÍVEL $nivel!", cor = 0xFAD741
            )
        )
        dizer("Subi pro nível $nivel! Sentiu o poder?", 3.5)
        direcao = 0
        trocar(Modo.COMEMORANDO, 3.0)
    }

    /**
     * Practice fight against a random creature, or against an app when alvo is "app". It clears
     * agenda first, so any unfinished choreography is cancelled.
     */
    fun treinar(alvo: String = "bicho") {
        ultimoTreino = agora
        agenda.clear()
        val (bx, by) = lugarDoBicho(if (estilo == "golpe") pertoDoCorpo else alcance)
        var dir = direcaoPara(bx - x, by - peY)
        // In ground mode facing front or back is replaced by the target's side.
        if (!livre && (dir == 2 || dir == 0)) {
            dir = if (bx >= x) 1 else -1
        }
        direcao = dir
        val app = alvo == "app"
        val b = Bicho(
            if (app) "app" else Combate.BICHOS[sorte.nextInt(Combate.BICHOS.size)],
            bx, by, agora, tipo = alvo, cor = sorte.nextInt(6)
        )
        bicho = b
        if (app) {
            if (!discreto) {
                dizer(
                    listOf("Esse app tá esquisito...", "Tem bicho nesse app!", "Esse app tá possuído!")[sorte.nextInt(3)],
                    1.8
                )
            }
        } else {
            efeitos.add(EfeitoVivo("folha", "chegada", bx, by, inicio = agora, duracao = 0.9, escala = 0.9))
        }
        // Three hits at 0.8, 1.6 and 2.4 s, the last one strong. golpe returns absolute landing
        // times, so fim ends as the last landing.
        val golpes = listOf(0.8, 1.6, 2.4)
        var fim = 0.0
        for ((k, t) in golpes.withIndex()) {
            fim = max(fim, golpe(b, agora + t, k == golpes.size - 1))
        }
        // XP shown is 8–17; it is display only.
        val xp = sorte.nextInt(10) + 8
        // fim is already an absolute time, so the target dies 0.25 s after the last hit lands.
        agendar(0.25 + fim) {
            b.morreu = agora
            efeitos.add(
                EfeitoVivo(
                    "folha", if (app) "impacto_$elemento" else "chegada", b.x, b.peY,
                    inicio = agora, duracao = 0.8, escala = 1.0
                )
            )
            efeitos.add(
                EfeitoVivo(
                    "numero", x0 = b.x, y0 = b.peY - alturaDoCorpo * 0.6, y1 = b.peY - alturaDoCorpo * 1.1,
                    inicio = agora, duracao = 1.2, texto = "+$xp XP", cor = 0x7DE36B
                )
            )
            if (app) {
                dizer(
                    listOf("Limpei o app. De nada!", "Esse app tava com bicho!", "App consertado no braço.")[sorte.nextInt(3)],
                    2.2
                )
            } else if (!discreto && sorte.nextInt(3) == 0) {
                dizer(listOf("Mais um!", "Esse foi fácil.", "Treino é treino.")[sorte.nextInt(3)], 1.8)
            }
        }
        // ATACANDO lasts until 1.3 s after the last hit lands.
        trocar(Modo.ATACANDO, fim - agora + 1.3)
    }

    /**
     * Stages the real fight reported by the game. A target with the same name that is still alive
     * is reused, so health and position carry over between rounds.
     */
    fun lutar(l: LutaReal) {
        ultimoTreino = agora
        var b = bicho
        if (b == null || !b.real || b.nome != l.bicho || b.morreu >= 0.0) {
            val (bx, by) = lugarDoBicho(if (estilo == "golpe") pertoDoCorpo else alcance)
            b = Bicho(
                l.bicho, bx, by, agora, tipo = "real", chefe = l.chefe, rotulo = l.nome,
                vidaPct = l.vida.toDouble(), vidaDoJogo = l.vida.toDouble()
            )
            bicho = b
            efeitos.add(
                EfeitoVivo("folha", "chegada", bx, by, inicio = agora, duracao = 0.9, escala = if (l.chefe) 1.3 else 0.9)
            )
            if (l.chefe) {
                dizer(listOf("É o ${l.nome}! Segura essa!", "Chefão na área: ${l.nome}!")[sorte.nextInt(2)], 2.4)
            } else if (!discreto && sorte.nextInt(3) == 0) {
                dizer(listOf("Lá vem mais um!", "Esse é meu!", "Bora!")[sorte.nextInt(3)], 1.6)
            }
        }
        var dir = direcaoPara(b.x - x, b.peY - peY)
        if (!livre && (dir == 2 || dir == 0)) {
            dir = if (b.x >= x) 1 else -1
        }
        direcao = dir
        // Four hits from 0.5 to 3.2 s, and only a third of the time is the last one strong. The
        // target is not killed here; it dies only when acertarLuta or atravessar calls derrubar.
        val golpes = listOf(0.5, 1.4, 2.3, 3.2)
        var fim = agora
        for ((k, t) in golpes.withIndex()) {
            fim = max(fim, golpe(b, agora + t, k == golpes.size - 1 && sorte.nextInt(3) == 0))
        }
        trocar(Modo.ATACANDO, fim - agora + 0.8)
    }

    /**
     * Ends a target only once, since a later call sees morreu already set.
     */
    private fun derrubar(b: Bicho) {
        if (b.morreu >= 0.0) return
        // Death is set 0.2 s ahead, so the target disappears 1.1 s from now in atualizar.
        b.morreu = agora + 0.2
        b.vidaPct = 0.0
        // XP shown is 60–99 for a chief and 10–24 otherwise.
        val xp = if (b.chefe) sorte.nextInt(40) + 60 else sorte.nextInt(15) + 10
        agendar(agora + 0.2) {
            efeitos.add(
                EfeitoVivo(
                    "folha", "chegada", b.x, b.peY, inicio = agora, duracao = 0.8,
                    escala = if (b.chefe) 1.4 else 1.0
                )
            )
            efeitos.add(
                EfeitoVivo(
                    "numero", x0 = b.x, y0 = b.peY - alturaDoCorpo * 0.6, y1 = b.peY - alturaDoCorpo * 1.1,
                    inicio = agora, duracao = 1.2, texto = "+$xp XP", cor = 0x7DE36B
                )
            )
            if (b.chefe) {
                dizer("Derrubei ${b.rotulo}!", 2.6)
            }
        }
    }

    /**
     * Picks where a new target appears at the given distance. In free mode the direction is random
     * and the vertical offset is flattened to 70%.
     */
    private fun lugarDoBicho(distancia: Double): Pair<Double, Double> {
        if (livre) {
            val angulo = sorte.nextDouble() * 2.0 * PI
            var bx = (x + cos(angulo) * distancia).coerceIn(limiteEsq, max(limiteEsq, limiteDir))
            var by = (py + sin(angulo) * distancia * 0.7).coerceIn(limiteCima, max(limiteCima, limiteBaixo))
            // When clamping pulls the point closer than half the distance (near an edge), the
            // target goes on the roomier horizontal side at his own height.
            if (hypot(bx - x, by - py) < 0.5 * distancia) {
                bx = if (x - limiteEsq > limiteDir - x) x - distancia else x + distancia
                by = py
            }
            return bx to by
        }
        val lado = if (x - limiteEsq > limiteDir - x) -1 else 1
        return (x + lado * distancia).coerceIn(limiteEsq, max(limiteEsq, limiteDir)) to peY
    }

    private fun agendar(quando: Double, acao: () -> Unit) {
        agenda.add(quando to acao)
    }

    /** Agenda um golpe no estilo atual e devolve o instante em que ele acerta. */
    private fun golpe(b: Bicho, quando: Double, forte: Boolean): Double {
        // Aims from chest height, 0.45 of the body up, to 0.2 of the body above the target's feet.
        val peitoX = x
        val peitoY = peY - alturaDoCorpo * 0.45
        val alvoY = b.peY - alturaDoCorpo * 0.2
        val angulo = atan2(alvoY - peitoY, b.x - peitoX)
        // Flight time grows with distance, clamped to 0.15–0.5 s. Example: alcance 400 and a 320
        // px gap give 0.5; a 160 px gap gives 0.25.
        val voo = (hypot(b.x - peitoX, alvoY - peitoY) / (alcance * 1.6)).coerceIn(0.15, 0.5)
        agendar(quando) { inicioDoGolpe = agora }
        val acerto: Double
        when (estilo) {
            "tiro" -> {
                // A projectile leaves 0.1 s after the swing starts and lands when its flight ends.
                acerto = quando + 0.1 + voo
                agendar(quando + 0.1) {
                    val chave = if (tiro == "bala") "lanca_raio" else "lanca_$elemento"
                    efeitos.add(EfeitoVivo("folha", chave, peitoX, peitoY, b.x, alvoY, agora, voo, 0.6, angulo = angulo))
                }
                agendar(acerto) {
                    efeitos.add(
                        EfeitoVivo(
                            "faisca", x0 = b.x, y0 = alvoY, inicio = agora, duracao = 0.35,
                            cor = Combate.cor(elemento)
                        )
                    )
                }
            }
            "magia" -> {
                // A spell leaves 0.15 s after the swing, and its impact sprite is larger and
                // longer when strong.
                acerto = quando + 0.15 + voo
                agendar(quando + 0.15) {
                    efeitos.add(
                        EfeitoVivo("folha", "voo_$elemento", peitoX, peitoY, b.x, alvoY, agora, voo, 0.7, angulo = angulo)
                    )
                }
                agendar(acerto) {
                    efeitos.add(
                        EfeitoVivo(
                            "folha", (if (forte) "suprema_" else "impacto_") + elemento, b.x, b.peY,
                            inicio = agora, duracao = if (forte) 0.9 else 0.5, escala = if (forte) 1.1 else 0.8
                        )
                    )
                }
            }
            else -> {
                // A melee hit shows the arc at the swing and lands 0.12 s later.
                acerto = quando + 0.12
                agendar(quando) {
                    efeitos.add(
                        EfeitoVivo(
                            "arco", x0 = b.x, y0 = alvoY, inicio = agora, duracao = 0.22,
                            cor = Combate.cor(elemento), angulo = angulo
                        )
                    )
                }
                agendar(acerto) {
                    if (forte) {
                        efeitos.add(
                            EfeitoVivo("folha", "golpe_$elemento", b.x, b.peY, inicio = agora, duracao = 0.6, escala = 1.0)
                        )
                    }
                    efeitos.add(
                        EfeitoVivo(
                            "faisca", x0 = b.x, y0 = alvoY, inicio = agora, duracao = 0.35,
                            cor = Combate.cor(elemento)
                        )
                    )
                }
            }
        }
        // Damage is 25–38 when strong and 8–19 otherwise; the number is only displayed and does
        // not change vida or vidaPct.
        val dano = if (forte) sorte.nextInt(14) + 25 else sorte.nextInt(12) + 8
        agendar(acerto) {
            // Each landing takes one from vida, whatever the shown damage.
            b.vida = b.vida - 1
            if (b.real && b.morreu < 0.0) {
                // A barra de um bicho real nunca cai muito abaixo da vida que o jogo informou.
                b.vidaPct = max(max(2.0, b.vidaDoJogo - 10.0), b.vidaPct - (if (forte) 9.0 else 4.0))
            }
            b.piscaAte = agora + 0.15
            efeitos.add(
                EfeitoVivo(
                    "numero", x0 = b.x, y0 = b.peY - alturaDoCorpo * 0.5, y1 = b.peY - alturaDoCorpo * 0.9,
                    inicio = agora, duracao = 0.9, escala = if (forte) 1.3 else 1.0,
                    texto = if (forte) "$dano!" else dano.toString(),
                    cor = if (forte) 0xFAD741 else 0xFFFFFF
                )
            )
        }
        return acerto
    }

    /**
     * Takes in a screen observation, follows icon moves, schedules reactions to a newly opened app
     * and queues thoughts for transitions such as keyboard, lying flat, charging and music.
     */
    fun verTela(t: Tela) {
        val antes = tela
        tela = t
        // The icon list is compared by identity, so a new list instance is needed for moved icons
        // to be followed.
        if (t.icones !== antes.icones || t.telaInicial != antes.telaInicial) {
            seguirIcones(t)
        }
        if (!t.olhos) return
        if (t.pacote.isNotEmpty() && t.pacote != antes.pacote) {
            // A new foreground package schedules a reaction 1.2–3 s later and lets the time-in-app
            // milestones be said again.
            reagirEm = agora + entre(1.2, 3.0)
            minutosDitos.clear()
        }
        // Transitions are counted only when the previous observation was also being watched, so
        // the first observation after a gap does not fire all of them at once.
        if (!antes.olhos) return
        // The keyboard opening is considered at most every 300 s and then spoken about one time in
        // four.
        if (t.tecladoTopo > 0.0 && antes.tecladoTopo <= 0.0 && agora - ultimoTeclado > 300.0) {
            ultimoTeclado = agora
            if (sorte.nextInt(4) == 0) {
                pendentes.addLast(Pensamentos.teclado(sorte))
            }
        }
        if (t.deitado && !antes.deitado) {
            pendentes.addLast(Pensamentos.deitou(sorte))
        }
        if (t.carregando && !antes.carregando) {
            pendentes.addLast(Pensamentos.carregando(sorte))
        }
        if (t.musica && !antes.musica && !noite && sorte.nextInt(3) == 0) {
            pendentes.addLast(Pensamentos.musica(sorte))
        }
        // Only the two newest pending thoughts survive.
        while (pendentes.size > 2) {
            pendentes.removeFirst()
        }
    }

    /** Acompanha os ícones que se mexeram; desiste do que sumiu. */
    private fun seguirIcones(t: Tela) {
        // Off the home screen the name map is empty, so every mark, target and perch is dropped.
        val porNome: Map<String, IconeNaTela> = if (t.telaInicial) t.icones.associateBy { it.nome } else emptyMap()
        marcas.removeAll { m ->
            val i = porNome[m.nome]
            if (i == null) {
                true
            } else {
                m.x = i.x
                m.y = i.y
                m.lado = i.lado
                false
            }
        }
        val alvo = alvoIcone
        if (alvo != null) {
            val i = porNome[alvo.nome]
            // The gag continues only if its icon moved less than 30% of its size; otherwise it is
            // abandoned.
            if (i != null && hypot(i.x - alvo.x, i.y - alvo.y) <= alvo.lado * 0.3) {
                alvoIcone = i
            } else {
                desistirDaZoeira()
            }
        }
        val cima = emCimaDe
        if (cima != null) {
            val i = porNome[cima]
            // He no longer counts as standing on the icon once its top is more than 30% of its
            // size from his feet, or it moved sideways more than its own size.
            if (i == null || abs(i.topo - py) > i.lado * 0.3 || abs(i.x - x) > i.lado) {
                emCimaDe = null
            }
        }
    }

    /**
     * Cancels the current gag: clears its callbacks and the whole agenda, and drops an icon
     * pseudo-target.
     */
    private fun desistirDaZoeira() {
        val estava = alvoIcone != null
        alvoIcone = null
        zoeira = ""
        aoChegar = null
        depoisDoPulo = null
        if (bicho?.tipo == "icone") bicho = null
        agenda.clear()
        // Only when a gag was active in a moving or acting mode does he drop to the ground, think
        // about the lost icon and go idle. A jump cut short here lands in place.
        if (estava && modo in setOf(Modo.ANDANDO, Modo.ATACANDO, Modo.ZOANDO, Modo.PULANDO)) {
            y = 0.0
            pensar(Pensamentos.iconeSumiu(sorte), 2.2)
            trocar(Modo.PARADO, entre(1.5, 2.5))
        }
    }

    /**
     * Screen reactions in priority order: lying flat, banking screen, a pending thought, a due
     * reaction to the opened app, then time spent in the app. Returns true when one of them took
     * the turn.
     */
    private fun reagirAoCelular(): Boolean {
        val t = tela
        if (t.deitado) {
            assistir()
            return true
        }
        // On a banking screen he turns his back. He may comment once when the reaction becomes
        // due, but he idles 4–7 s either way.
        if (t.tipo == "banco") {
            direcao = 2
            if (reagirEm in 0.0..agora) {
                reagirEm = -1.0
                pensar(Pensamentos.aoAbrir(t, false, coragem, sorte) ?: "", 3.0)
            }
            trocar(Modo.PARADO, entre(4.0, 7.0))
            return true
        }
        if (pendentes.isNotEmpty() && agora - ultimoPensamento > 6.0) {
            val p = pendentes.removeFirst()
            pensar(p)
            trocar(Modo.PARADO, tempoDeLeitura(p) * 0.8)
            return true
        }
        if (reagirEm in 0.0..agora && reagirAoApp()) return true
        return tempoNoApp()
    }

    /**
     * Consumes the pending reaction whether or not anything is said.
     */
    private fun reagirAoApp(): Boolean {
        reagirEm = -1.0
        val t = tela
        if (t.pacote.isEmpty() || t.tipo in setOf("nosso", "ligacao")) return false
        // Six or more app switches in a minute are remarked on at most every 180 s.
        if (t.trocasNoMinuto >= 6 && agora - ultimaReclamacaoDeTroca > 180.0) {
            ultimaReclamacaoDeTroca = agora
            return pensarE(Pensamentos.trocas(sorte))
        }
        // Reaching one of the listed daily opening counts is mentioned, except on the home screen.
        if (t.aberturasHoje in MARCOS_DE_ABERTURA && t.tipo != "inicio") {
            return pensarE(Pensamentos.aberturas(t.nome, t.aberturasHoje, sorte))
        }
        if (agora - ultimoPensamento < 10.0 && !noite) return false
        // Example: sociabilidade 50 gives 0.55, or 0.4675 when discreto. At night the chance check
        // and the 10 s thought cooldown are skipped.
        val chance = (sociabilidade * 0.004 + 0.35) * (if (discreto) 0.85 else 1.0)
        if (!noite && sorte.nextDouble() > chance) return false
        val p = Pensamentos.aoAbrir(t, noite, coragem, sorte) ?: return false
        pensarE(p)
        // The camera also triggers a 2.2 s celebration by day.
        if (t.tipo == "camera" && !noite) {
            direcao = 0
            trocar(Modo.COMEMORANDO, 2.2)
        }
        return true
    }

    /**
     * Shows a thought and idles for 80% of its reading time. Empty text does nothing and returns
     * false.
     */
    private fun pensarE(texto: String): Boolean {
        if (texto.isEmpty()) return false
        pensar(texto)
        trocar(Modo.PARADO, tempoDeLeitura(texto) * 0.8)
        return true
    }

    /** Comenta quando o dono passa 10, 25, 45, 60 minutos (e depois a cada meia hora) no mesmo app. */
    private fun tempoNoApp(): Boolean {
        // Screen types that are empty, home, the companion's own, a call or banking never count.
        val t = tela
        if (t.tipo in setOf("", "inicio", "nosso", "ligacao", "banco")) return false
        val minutos = (t.segundosNoApp / 60.0).toInt()
        val marco = when {
            // After an hour milestones step by 30 minutes. Example: 100 minutes give 90, and 125
            // give 120.
            minutos >= 60 -> (minutos - 60) / 30 * 30 + 60
            minutos >= 45 -> 45
            minutos >= 25 -> 25
            minutos >= 10 -> 10
            else -> return false
        }
        // Each milestone is said once per app visit and needs 8 s since the last thought.
        if (marco !in minutosDitos && agora - ultimoPensamento >= 8.0) {
            minutosDitos.add(marco)
            return pensarE(Pensamentos.tempoNoApp(t.nome, minutos, sorte))
        }
        return false
    }

    /**
     * A thought about the home screen or the open app. When none is available, the turn becomes a
     * walk.
     */
    private fun pensarNoMomento() {
        val p = if (tela.telaInicial) {
            Pensamentos.naTelaInicial(sorte)
        } else {
            Pensamentos.aoAbrir(tela, noite, coragem, sorte)
        }
        if (p == null) {
            andar()
            return
        }
        pensarE(p)
    }

    /** Com o celular deitado, vai para o canto de baixo e fica olhando a tela. */
    private fun assistir() {
        // The spot is near the bottom-left corner. If he is more than 0.3 body heights away he
        // walks there first and then watches for 6 s.
        val cx = limiteEsq + alturaDoCorpo * 0.3
        val cy = limiteBaixo
        if (hypot(x - cx, py - cy) > alturaDoCorpo * 0.3) {
            andarPara(cx, cy) {
                direcao = 2
                trocar(Modo.PARADO, 6.0)
            }
            return
        }
        direcao = 2
        trocar(Modo.PARADO, entre(5.0, 9.0))
    }

    /**
     * Dances 4–7 s and, one time in three if 15 s have passed since the last thought, thinks about
     * the music.
     */
    private fun dancar() {
        if (sorte.nextInt(3) == 0 && agora - ultimoPensamento > 15.0) {
            pensar(Pensamentos.musica(sorte), 2.4)
        }
        trocar(Modo.DANCANDO, entre(4.0, 7.0))
    }

    /**
     * Starts a gag on an icon, optionally the one requested. Icons of 4 px or less are ignored,
     * and the gag cooldown restarts even if no gag ends up starting.
     */
    fun zoarIcone(gagPedida: String? = null, iconePedido: String? = null): Boolean {
        val icones = tela.icones.filter { it.lado > 4.0 }
        if (icones.isEmpty() || !livre) return false
        ultimaZoeira = agora
        val i = if (iconePedido != null) {
            icones.firstOrNull { it.nome == iconePedido } ?: escolherIcone(icones)
        } else {
            escolherIcone(icones)
        }
        iconesRecentes.addLast(i.nome)
        while (iconesRecentes.size > 3) {
            iconesRecentes.removeFirst()
        }
        // The icon with this package gets a hug unless a gag was requested.
        if (i.pacote == "com.velbebex.companheiro" && gagPedida == null) {
            return comecarZoeira("abracar", i)
        }
        // A banking icon only gets a respectful visit; without a reachable spot the gag does not
        // start.
        if (i.tipo == "banco" && gagPedida == null) {
            val (px, pe) = ladoDoIcone(i, alturaDoCorpo * 0.3) ?: return false
            alvoIcone = i
            zoeira = "respeitar"
            andarPara(px, pe) {
                direcao = 0
                pensar(Pensamentos.respeitarBanco(i, sorte), 3.2)
                terminarZoeira()
                trocar(Modo.PARADO, 3.2)
            }
            return true
        }
        val gag = gagPedida ?: sortearGag(i)
        // When the chosen gag has no reachable spot, a kick is tried as a fallback.
        return comecarZoeira(gag, i) || (gag != "chutar" && comecarZoeira("chutar", i))
    }

    /** Prefere ícones próximos e não zoados há pouco; o do próprio app pesa mais. */
    private fun escolherIcone(icones: List<IconeNaTela>): IconeNaTela {
        // Recently used icons are skipped unless they are all that remain.
        val livres = icones.filter { it.nome !in iconesRecentes }.ifEmpty { icones }
        val pesos = livres.map {
            // Weight falls with distance measured in units of four icon sizes. Example: a 100 px
            // icon 400 px away weighs 1/(1 + 1) = 0.5, tripled for the package above.
            val perto = 1.0 / (hypot(it.x - x, it.base - py) / max(1.0, it.lado * 4.0) + 1.0)
            perto * (if (it.pacote == "com.velbebex.companheiro") 3.0 else 1.0)
        }
        var r = sorte.nextDouble() * pesos.sum()
        for ((k, p) in pesos.withIndex()) {
            r -= p
            if (r <= 0.0) return livres[k]
        }
        return livres.last()
    }

    private fun sortearGag(i: IconeNaTela): String {
        // Gags that stand on top are offered only when the icon's top lies within the vertical
        // limits.
        val noTopo = i.topo >= limiteCima && i.topo <= limiteBaixo
        val opcoes = ArrayList<Pair<Double, String>>()
        opcoes.add(coragem * 0.006 + 0.25 to "atacar")
        opcoes.add(coragem * 0.003 + 0.08 to "possuido")
        opcoes.add((100 - disciplina) * 0.002 + 0.15 to "chutar")
        opcoes.add((100 - disciplina) * 0.003 + 0.08 to "bigode")
        opcoes.add(sociabilidade * 0.004 + 0.1 to "bater")
        if (noTopo) {
            opcoes.add((100 - disciplina) * 0.002 + 0.12 to "pular")
            opcoes.add((100 - disciplina) * 0.003 + 0.05 to "dormir")
            opcoes.add(ambicao * 0.004 + 0.06 to "bandeira")
        }
        // Folders never get the possessed or moustache gags.
        if (i.pasta) {
            opcoes.removeAll { it.second == "possuido" || it.second == "bigode" }
        }
        var r = sorte.nextDouble() * opcoes.sumOf { it.first }
        for ((p, g) in opcoes) {
            r -= p
            if (r <= 0.0) return g
        }
        return opcoes.last().second
    }

    private fun ladoDoIcone(i: IconeNaTela, distancia: Double): Pair<Double, Double>? =
        melhorLugar(i, listOf(distancia))

    /** Escolhe ao lado do ícone o ponto que tapa menos outros ícones, preferindo as primeiras distâncias e o mais perto. */
    private fun melhorLugar(i: IconeNaTela, distancias: List<Double>): Pair<Double, Double>? {
        // Returns null when the icon's base is outside the vertical limits (with 1 px of slack) or
        // no side is inside the horizontal limits.
        val pe = i.base
        if (pe < limiteCima - 1.0 || pe > limiteBaixo + 1.0) return null
        var melhor: Pair<Double, Double>? = null
        var nota = Double.MAX_VALUE
        for ((k, dist) in distancias.withIndex()) {
            for (lado in listOf(-1, 1)) {
                val px = i.x + lado * (i.lado / 2.0 + dist)
                if (px < limiteEsq || px > limiteDir) continue
                // Each covered icon costs 10000, far more than the 500 per later distance or the
                // pixels walked, so fewer covered icons wins first.
                val n = iconesTapados(px, pe, i) * 10000.0 + k * 500.0 + abs(px - x)
                if (n < nota) {
                    nota = n
                    melhor = px to pe.coerceIn(limiteCima, max(limiteCima, limiteBaixo))
                }
            }
        }
        return melhor
    }

    private fun iconesTapados(px: Double, pe: Double, alvo: IconeNaTela): Int {
        // Approximates the body as a box 0.4 body heights wide and 0.85 tall standing at the given
        // feet.
        val meia = alturaDoCorpo * 0.2
        return tela.icones.count {
            it.nome != alvo.nome &&
                px + meia > it.x - it.lado / 2.0 &&
                px - meia < it.x + it.lado / 2.0 &&
                pe > it.topo &&
                pe - alturaDoCorpo * 0.85 < it.base
        }
    }

    /**
     * Picks a spot for the gag, clears agenda, and walks there; the gag itself starts on arrival.
     * Returns false when no spot is found.
     */
    private fun comecarZoeira(gag: String, i: IconeNaTela): Boolean {
        val noTopo = gag == "pular" || gag == "dormir" || gag == "bandeira"
        if (noTopo && (i.topo < limiteCima || i.topo > limiteBaixo)) return false
        val perto = alturaDoCorpo * 0.28
        // The ranged styles attack from afar and try 70%, 50% and 35% of their reach before
        // falling back to close range.
        val longe = (gag == "atacar" || gag == "possuido") && estilo != "golpe"
        val (px, pe) = melhorLugar(
            i,
            if (longe) listOf(alcance * 0.7, alcance * 0.5, alcance * 0.35, perto) else listOf(perto)
        ) ?: return false
        agenda.clear()
        alvoIcone = i
        zoeira = gag
        // The line is chosen now but spoken only when the gag starts on arrival.
        val fala = Pensamentos.antesDaZoeira(gag, i, sorte)
        andarPara(px, pe) {
            // If the gag was given up during the walk (the icon moved or vanished), arrival does
            // nothing.
            val alvo = alvoIcone ?: return@andarPara
            direcao = if (alvo.x >= x) 1 else -1
            when (gag) {
                "atacar" -> atacarIcone(alvo, fala, false)
                "bigode" -> bigodeNoIcone(alvo, fala)
                "chutar" -> chutarIcone(alvo, fala)
                "abracar" -> abracarIcone(alvo, fala)
                "bater" -> baterNoIcone(alvo, fala)
                "possuido" -> atacarIcone(alvo, fala, true)
                else -> subirNoIcone(alvo) {
                    // The icon is checked again after the climb, since it may have been given up
                    // in between.
                    val la = alvoIcone ?: return@subirNoIcone
                    when (gag) {
                        "pular" -> pularNoIcone(la, fala, 3)
                        "dormir" -> dormirNoIcone(la, fala)
                        else -> bandeiraNoIcone(la, fala)
                    }
                }
            }
        }
        return true
    }

    private fun terminarZoeira() {
        alvoIcone = null
        zoeira = ""
    }

    /**
     * Replaces any mark of the same type on the icon. depois delays when it appears, and it lasts
     * segundos after that.
     */
    private fun marcar(i: IconeNaTela, tipo: String, segundos: Double, depois: Double = 0.0) {
        marcas.removeAll { it.nome == i.nome && it.tipo == tipo }
        marcas.add(MarcaNoIcone(i.nome, tipo, agora + depois, agora + depois + segundos, i.x, i.y, i.lado))
    }

    /**
     * Wraps an icon as a target so the fight code can aim at it, with its feet 0.2 body heights
     * below the icon's centre.
     */
    private fun alvoNoIcone(i: IconeNaTela, vida: Int): Bicho =
        Bicho(
            i.nome, i.x, i.y + alturaDoCorpo * 0.2, agora, vida,
            tipo = "icone", meioY = i.y, lado = i.lado
        )

    /**
     * Attacks an icon with four hits 0.8 s apart. The possessed variant shows eyes for 4.2 s and
     * starts the first hit at 1.2 s instead of 0.5 s.
     */
    private fun atacarIcone(i: IconeNaTela, fala: String, possuido: Boolean) {
        ultimoTreino = agora
        val b = alvoNoIcone(i, 4)
        bicho = b
        var inicio = 0.5
        if (possuido) {
            marcar(i, "olhos", 4.2)
            inicio = 1.2
        }
        dizer(fala, 2.0)
        val golpes = listOf(inicio, 0.8 + inicio, 1.6 + inicio, 2.4 + inicio)
        var fim = 0.0
        for ((k, t) in golpes.withIndex()) {
            fim = max(fim, golpe(b, agora + t, k == golpes.size - 1))
        }
        // 0.15 s after the last hit the icon shows a crack and a daze, and a "K.O.!" rises from
        // its top.
        agendar(0.15 + fim) {
            b.morreu = agora
            marcas.removeAll { it.nome == i.nome && it.tipo == "olhos" }
            marcar(i, "rachado", 2.8)
            marcar(i, "tonto", 5.0)
            efeitos.add(
                EfeitoVivo(
                    "numero", x0 = i.x, y0 = i.topo, y1 = i.topo - alturaDoCorpo * 0.55,
                    inicio = agora, duracao = 1.4, escala = 1.4, texto = "K.O.!", cor = 0xFAD741
                )
            )
            val depois = Pensamentos.depoisDaZoeira(if (possuido) "possuido" else "atacar", i, sorte)
            if (depois != null) {
                agendar(agora + 0.9) {
                    dizer(depois, tempoDeLeitura(depois))
                    // A follow-up line that contains "curativo" also puts a bandage mark on the
                    // icon half a second later, for 7 s.
                    if (depois.contains("curativo")) {
                        marcar(i, "curativo", 7.0, 0.5)
                    }
                }
            }
            terminarZoeira()
        }
        trocar(Modo.ATACANDO, fim - agora + 1.8)
    }

    /**
     * Kick timeline: swing at 0.25 s, impact, daze and target death at 0.4 s, comment and end of
     * the gag at 1.4 s, idle from 2 s.
     */
    private fun chutarIcone(i: IconeNaTela, fala: String) {
        val b = alvoNoIcone(i, 1)
        bicho = b
        dizer(fala, 2.0)
        agendar(agora + 0.25) { inicioDoGolpe = agora }
        agendar(agora + 0.4) {
            b.piscaAte = agora + 0.18
            efeitos.add(EfeitoVivo("faisca", x0 = i.x, y0 = i.y, inicio = agora, duracao = 0.35, cor = 0xFFFFFF))
            efeitos.add(
                EfeitoVivo(
                    "numero", x0 = i.x, y0 = i.topo, y1 = i.topo - alturaDoCorpo * 0.4,
                    inicio = agora, duracao = 0.9, escala = 1.2, texto = "PÁ!", cor = 0xFFFFFF
                )
            )
            marcar(i, "tonto", 3.0)
            b.morreu = agora
        }
        agendar(agora + 1.4) {
            val s = Pensamentos.depoisDaZoeira("chutar", i, sorte)
            if (s != null) dizer(s, 1.8)
            terminarZoeira()
        }
        trocar(Modo.ATACANDO, 2.0)
    }

    /**
     * Two strokes at 0.5 and 1.1 s, then a moustache mark for 12 s at 1.3 s, and a comment with
     * the gag's end at 2 s.
     */
    private fun bigodeNoIcone(i: IconeNaTela, fala: String) {
        val b = alvoNoIcone(i, 1)
        bicho = b
        dizer(fala, 2.0)
        for (t in listOf(0.5, 1.1)) {
            agendar(agora + t) { inicioDoGolpe = agora }
            agendar(agora + t + 0.12) {
                efeitos.add(
                    EfeitoVivo(
                        "faisca", x0 = i.x, y0 = i.y + i.lado * 0.1, inicio = agora, duracao = 0.3, cor = 0x3A2616
                    )
                )
            }
        }
        agendar(agora + 1.3) {
            marcar(i, "bigode", 12.0)
            efeitos.add(
                EfeitoVivo(
                    "numero", x0 = x, y0 = peY - alturaDoCorpo * 1.0, y1 = peY - alturaDoCorpo * 1.3,
                    inicio = agora, duracao = 1.2, texto = "hehe", cor = 0xFFFFFF
                )
            )
            b.morreu = agora
        }
        agendar(agora + 2.0) {
            val s = Pensamentos.depoisDaZoeira("bigode", i, sorte)
            if (s != null) dizer(s, tempoDeLeitura(s))
            terminarZoeira()
        }
        trocar(Modo.ATACANDO, 3.0)
    }

    private fun baterNoIcone(i: IconeNaTela, fala: String) {
        dizer(fala, 2.4)
        // Knocks on the edge of the icon nearest to him.
        val borda = if (x < i.x) i.x - i.lado / 2.0 else i.x + i.lado / 2.0
        // Three knocks 0.4 s apart, each "TOC" starting 6 px higher than the previous one.
        for ((k, t) in listOf(0.4, 0.8, 1.2).withIndex()) {
            agendar(agora + t) {
                inicioDoGolpe = agora
                efeitos.add(
                    EfeitoVivo(
                        "numero", x0 = borda, y0 = i.y - k * 6.0, y1 = i.y - i.lado * 0.45 - k * 6.0,
                        inicio = agora, duracao = 0.7, escala = 0.9, texto = "TOC", cor = 0xFFFFFF
                    )
                )
            }
        }
        agendar(agora + 2.8) {
            val s = Pensamentos.depoisDaZoeira("bater", i, sorte)
            if (s != null) pensar(s, 2.6)
            terminarZoeira()
        }
        trocar(Modo.ZOANDO, 4.6)
    }

    /**
     * Hug: a heart mark for 3.2 s; the gag ends at 3 s and the mode at 3.4 s.
     */
    private fun abracarIcone(i: IconeNaTela, fala: String) {
        dizer(fala, 2.8)
        marcar(i, "coracao", 3.2)
        agendar(agora + 0.2) { inicioDoGolpe = agora }
        agendar(agora + 3.0) { terminarZoeira() }
        trocar(Modo.ZOANDO, 3.4)
    }

    /**
     * Jumps onto the icon's top and records the perch before continuing, so the next walk starts
     * by jumping down.
     */
    private fun subirNoIcone(i: IconeNaTela, depois: () -> Unit) {
        pularPara(i.x, i.topo + i.lado * 0.04, alturaDoCorpo * 0.3) {
            emCimaDe = i.nome
            emCimaLado = i.lado
            depois()
        }
    }

    /**
     * Recursive bouncing: each call adds a "BOING" on alternating sides and jumps in place for 0.5
     * s. The line is spoken only on the first call, which uses 3 bounces.
     */
    private fun pularNoIcone(i: IconeNaTela, fala: String, vezes: Int) {
        if (vezes == 3) dizer(fala, 2.2)
        if (vezes <= 0) {
            terminarZoeira()
            trocar(Modo.PARADO, entre(1.5, 3.0))
            return
        }
        efeitos.add(
            EfeitoVivo(
                "numero", x0 = i.x + (if (vezes % 2 == 0) -1 else 1) * i.lado * 0.4, y0 = i.topo,
                y1 = i.topo - i.lado * 0.6, inicio = agora, duracao = 0.7, escala = 0.85,
                texto = "BOING", cor = 0xB9E6FF
            )
        )
        marcar(i, "pisado", 0.25)
        pularPara(x, py, alturaDoCorpo * 0.45, 0.5) { pularNoIcone(i, fala, vezes - 1) }
    }

    /**
     * The gag ends at once and he naps on the icon for 8–14 s; the perch is kept for when he walks
     * away.
     */
    private fun dormirNoIcone(i: IconeNaTela, fala: String) {
        pensar(fala, 3.0)
        direcao = 0
        terminarZoeira()
        trocar(Modo.DORMINDO, entre(8.0, 14.0))
    }

    /**
     * The flag mark appears 0.5 s in and lasts 15 s; the gag ends at 2.4 s.
     */
    private fun bandeiraNoIcone(i: IconeNaTela, fala: String) {
        dizer(fala, tempoDeLeitura(fala))
        direcao = 1
        agendar(agora + 0.5) { marcar(i, "bandeira", 15.0) }
        agendar(agora + 2.4) { terminarZoeira() }
        trocar(Modo.COMEMORANDO, 2.6)
    }

    /**
     * A tap on the character. It is ignored while he is in the air, carried or in a portal.
     * Asleep, it wakes him for 25 s with a fixed line.
     */
    fun tocar() {
        if (modo == Modo.CARREGADO || modo == Modo.CAINDO || modo == Modo.PORTAL || modo == Modo.AUSENTE ||
            modo == Modo.PULANDO
        ) return
        if (modo == Modo.DORMINDO) {
            acordadoAte = agora + 25.0
            dizer("Hã? Ah, é você! Eu tava só pensando de olho fechado.", 3.5)
            trocar(Modo.FALANDO, 3.5)
            return
        }
        val e = estado
        if (e != null && e.falas.isNotEmpty()) {
            // Half the time, when owner lines exist, he chats instead of speaking a game line;
            // urgent lines otherwise take priority.
            if (sorte.nextBoolean() && (falasDoDono.isNotEmpty() || e.falas.any { it.tipo == "dono" })) {
                conversarComODono()
                return
            }
            falar(if (urgentes.isNotEmpty()) urgentes.removeFirst() else proximaFala())
            return
        }
        dizer("Oi! Estou procurando o caminho da vila...", 3.0)
        trocar(Modo.FALANDO, 3.0)
    }

    /**
     * Start of a drag: the bubble is cleared and the mode runs until soltar.
     */
    fun pegar() {
        if (modo == Modo.PORTAL || modo == Modo.AUSENTE) return
        balao = null
        trocar(Modo.CARREGADO, 999.0)
    }

    /**
     * In free mode he stays where he was dropped. In ground mode he falls from his current height
     * until he reaches the ground.
     */
    fun soltar() {
        if (modo != Modo.CARREGADO) return
        if (livre) {
            dizer(listOf("Ufa!", "Aqui tá bom.", "Que vista!")[sorte.nextInt(3)], 1.8)
            trocar(Modo.PARADO, entre(1.5, 3.0))
            return
        }
        quedaVel = 0.0
        trocar(Modo.CAINDO, 999.0)
    }

    /** Põe o bichinho direto num modo, já avançado [tempo] segundos. */
    fun forcar(m: Modo, f: Fala? = null, tempo: Double = 0.3, alvo: String = "bicho") {
        // Clears the bubble and app and resets the app cooldown, so a forced app line always opens
        // its panel.
        balao = null
        appId = null
        ultimoApp = -999.0
        // Most modes are set directly and the clock jumps by tempo without running atualizar, so
        // the agenda and effects do not advance. Bubble and app are then held 99 s.
        if (m != Modo.ATACANDO && m != Modo.PORTAL) {
            if (m == Modo.APP && f != null && f.app.isNotEmpty()) {
                falar(f)
            } else {
                if (f != null) dizer(f.texto, 99.0)
                if (m == Modo.DORMINDO || m == Modo.FALANDO) direcao = 0
                if (m == Modo.COMEMORANDO) direcao = 1
                if (m == Modo.ANDANDO) {
                    alvoX = x + 400.0
                    alvoY = py
                    direcao = 1
                }
                modo = m
                duracao = 999.0
            }
            noModo = tempo
            agora += tempo
            if (balao != null) balaoAte = agora + 99.0
            if (appId != null) {
                // appDesde is placed 1 s back so aberturaDoApp shows the panel already fully open.
                appDesde = agora - 1.0
                appAte = agora + 99.0
            }
            return
        }
        // Attack and portal need their choreography, so they are started normally and simulated in
        // 0.05 s steps. Example: tempo 0.3 gives 6 ticks.
        if (m == Modo.ATACANDO) treinar(alvo) else pularDePortal()
        repeat((tempo / 0.05).toInt()) {
            atualizar(0.05)
        }
    }

    /** Nome da animação e direção em que ela é desenhada. */
    fun animacao(): Pair<String, Int> = when (modo) {
        // Maps the mode to an animation name and facing. Timed openings such as 1.4 s of
        // celebration or 0.8 s of app play "atacar" before settling to "parado".
        Modo.CARREGADO -> "andar" to 0
        Modo.PULANDO, Modo.ANDANDO -> "andar" to direcao
        Modo.PORTAL -> (if (faseDoPortal == "indo" && agora - inicioDaFase >= 0.35) "andar" else "parado") to direcao
        Modo.COMEMORANDO -> if (noModo < 1.4) "atacar" to (if (direcao != 0) direcao else 1) else "parado" to 0
        Modo.APP -> (if (noModo < 0.8) "atacar" else "parado") to direcao
        Modo.ATACANDO -> (if (agora - inicioDoGolpe < 0.6) "atacar" else "parado") to direcao
        // In each 1.4 s beat the first 0.5 s of every third beat strikes a pose, and the facing
        // flips every 0.35 s.
        Modo.DANCANDO ->
            (if ((noModo / 1.4).toInt() % 3 == 2 && noModo % 1.4 < 0.5) "atacar" else "parado") to
                (if ((noModo / 0.35).toInt() % 2 != 0) -1 else 1)
        Modo.ZOANDO -> "parado" to direcao
        else -> "parado" to (if (modo == Modo.FALANDO || modo == Modo.DORMINDO) 0 else direcao)
    }

    /**
     * Turns elapsed time into a frame index. Attacks play at 12 fps, carrying at 14 and the rest
     * at 8. Example: noModo 1.3 at 8 fps is frame 10 modulo total.
     */
    fun quadro(total: Int, acao: String): Int {
        if (total <= 1) return 0
        val fps = if (acao == "atacar") 12.0 else if (modo == Modo.CARREGADO) 14.0 else 8.0
        // Attacks count from the hit start, and the dance pose counts from its beat, so the pose
        // starts at its first frame.
        val tempo = if (modo == Modo.ATACANDO && acao == "atacar") {
            agora - inicioDoGolpe
        } else if (modo == Modo.DANCANDO && acao == "atacar") {
            noModo % 1.4
        } else {
            noModo
        }
        val i = (tempo * fps).toInt()
        // O ataque não repete: para no último quadro.
        return if (acao == "atacar") min(total - 1, max(0, i)) else i % total
    }

    /**
     * Small vertical bob: a 0.5 s hop of up to 5 px when he starts talking, up to 4 px while
     * dancing, and a 0.5 px step every half second while idle or asleep.
     */
    val pulo: Double
        get() = if (modo == Modo.FALANDO && noModo < 0.5) {
            sin(noModo / 0.5 * PI) * 5.0
        } else if (modo == Modo.DANCANDO) {
            abs(sin(noModo / 0.35 * PI)) * 4.0
        } else if (modo != Modo.PARADO && modo != Modo.DORMINDO) {
            0.0
        } else {
            (agora * 2.0).toInt() % 2 * 0.5
        }

    /**
     * Rises from 0 to 1 and back over the 0.3 s after a hit starts, for a forward lunge.
     */
    val investida: Double
        get() {
            val t = agora - inicioDoGolpe
            return if ((modo == Modo.ATACANDO || modo == Modo.ZOANDO) && t in 0.0..0.3) sin(t / 0.3 * PI) else 0.0
        }

    /**
     * True only while asleep, whether from a nap, the night or an icon gag.
     */
    val dormindo: Boolean
        get() = modo == Modo.DORMINDO

    /**
     * True in the first 0.6 s of talking when the bubble matches a snapshot line whose acao is
     * "pensar".
     */
    val pensando: Boolean
        get() = modo == Modo.FALANDO && balao != null && noModo < 0.6 &&
            estado?.falas?.any { it.texto == balao && it.acao == "pensar" } == true

    /** Se há algo se mexendo na tela (para saber se precisa redesenhar). */
    val mexendo: Boolean
        get() = modo == Modo.ANDANDO || modo == Modo.CARREGADO || modo == Modo.CAINDO ||
            modo == Modo.COMEMORANDO || modo == Modo.APP || modo == Modo.ATACANDO || modo == Modo.PORTAL ||
            modo == Modo.PULANDO || modo == Modo.DANCANDO || modo == Modo.ZOANDO || portal != null ||
            efeitos.isNotEmpty() || bicho != null || marcas.isNotEmpty() || aberturaDoApp in 0.001..0.999

    companion object {
        /**
         * Daily opening counts that get a comment in reagirAoApp.
         */
        private val MARCOS_DE_ABERTURA = setOf(5, 10, 20, 30, 50)
    }
}
