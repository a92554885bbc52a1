package com.velbebex.companheiro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.velbebex.companheiro.nucleo.ClienteVila
import com.velbebex.companheiro.nucleo.ErroDaVila
import com.velbebex.companheiro.nucleo.Estado
import com.velbebex.companheiro.nucleo.Fala
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Guarda o último estado e a arte carregada, e consulta o servidor. As telas que queiram reagir
 * se inscrevem com [ouvir].
 */
object Vila {

    /** O último [Estado] conhecido, do servidor ou do cache. `null` enquanto nada foi conhecido ainda. */
    @Volatile var estado: Estado? = null
        private set

    /** A arte valendo agora: a baixada do servidor ou, sem ela, a embutida. */
    @Volatile var arte: Arte? = null
        private set

    @Volatile var papelDeParedeNaTela: Boolean = false

    @Volatile var xNoPapel: Double = -1.0
    @Volatile var chaoNoPapel: Double = -1.0

    @Volatile var bolhaNoPapel: Boolean = false

    /** Quem se inscreve recebe um aviso quando estado ou arte muda. Roda na thread principal. */
    private val ouvintes = CopyOnWriteArraySet<() -> Unit>()

    private val principal = Handler(Looper.getMainLooper())

    fun ouvir(f: () -> Unit) { ouvintes.add(f) }
    fun parar(f: () -> Unit) { ouvintes.remove(f) }

    private fun avisar() {
        // Listeners always run on the main thread. The copy-on-write set allows adding or removing
        // a listener during delivery.
        principal.post { ouvintes.forEach { it() } }
    }

    // I/O fora da thread principal, sempre. Thread daemon, para não segurar o encerramento do processo.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "companheiro-vila").apply { isDaemon = true }
    }

    /** Impede consultas simultâneas. */
    private val consultando = AtomicBoolean(false)
    private val iniciado = AtomicBoolean(false)

    // Momento da última consulta, em relógio que não dá salto (elapsedRealtime).
    @Volatile private var ultimaConsulta = 0L

    /** Carrega o estado guardado e a arte, uma única vez por processo. */
    fun iniciar(ctx: Context) {
        // Só a primeira chamada inicia; as demais voltam na hora.
        if (!iniciado.compareAndSet(false, true)) return
        val app = ctx.applicationContext
        executor.execute {
            Guardado.passarParaOEnderecoFixo(app, BuildConfig.SERVIDOR_PADRAO)

            // Cache primeiro: a vila aparece sem esperar a rede.
            val cache = if (Guardado.ligado(app)) Guardado.ultimoEstado(app) else null
            // A cache that cannot be parsed is ignored, as if there were none.
            cache?.let { runCatching { Estado.deJson(it) }.getOrNull() }?.let { cacheado ->
                estado = cacheado
                carregarArte(app, cacheado.desenho)
            }
            // Sem arte baixada, usa a embutida.
            if (arte == null) arte = Arte.embutida(app)
            avisar()
        }
    }

    /**
     * Consulta o servidor se estiver ligado e já tiver passado o intervalo pedido por ele (nunca
     * menos de um minuto), ou sempre que [forcar]. [aoTerminar] roda na thread principal em qualquer caso.
     */
    fun consultarSeFor(ctx: Context, forcar: Boolean = false, aoTerminar: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        // proximaConsulta is in seconds and is floored at 60. For example, 30 or no state at all
        // gives 60000 ms, and 300 gives 300000 ms.
        val intervalo = ((estado?.proximaConsulta ?: Estado.CONSULTA_MINIMA).coerceAtLeast(Estado.CONSULTA_MINIMA)) * 1000L
        val agora = SystemClock.elapsedRealtime()
        // A zero ultimaConsulta means no query has run yet, so the first call is never too early.
        val cedo = !forcar && ultimaConsulta != 0L && agora - ultimaConsulta < intervalo
        // The flag is taken last, so a call skipped because it is logged out or too early never
        // holds it. aoTerminar still runs when nothing is queried, which is what lets the widget
        // release its broadcast.
        if (!Guardado.ligado(app) || cedo || !consultando.compareAndSet(false, true)) {
            aoTerminar?.let { principal.post(it) }
            return
        }
        // The time is stamped before the query runs, so a failed query also waits out the full
        // interval.
        ultimaConsulta = agora
        executor.execute {
            try { consultar(app) } finally {
                // The flag is freed in finally so any exception thrown by consultar still allows
                // later queries.
                consultando.set(false)
                aoTerminar?.let { principal.post(it) }
            }
        }
    }

    private fun consultar(app: Context) {
        val cliente = ClienteVila(Guardado.servidor(app), Guardado.token(app))
        val novo = try {
            val (e, json) = cliente.estado()
            Guardado.salvarEstado(app, json)
            // A arte que o servidor diz mais nova chega antes da vila atualizar a tela, não depois.
            // Se ela falhar, o estado novo vale do mesmo jeito, com a arte que já estava.
            try {
                if (arte?.pasta != e.desenho) baixarArte(app, cliente)
                baixarBichos(app, cliente, listOf(e.bichoId, e.ataqueBicho))
            } catch (_: IOException) {
            }
            e
        } catch (err: ErroDaVila) {
            if (err.desligado) {
                // Sessão recusada: desliga e pede para entrar de novo.
                Guardado.desligar(app)
                (estado ?: Estado()).copy(
                    conectado = false,
                    desligado = true,
                    falas = listOf(Fala(
                        "Fui desligado deste celular. Entre de novo com o seu e-mail e a sua senha.",
                        "pensar", "", "aviso")),
                )
            } else Estado.semConexao(estado)
        } catch (e: IOException) {
            Estado.semConexao(estado)
        } catch (e: IllegalArgumentException) {
            // Resposta que não dá para ler: mesmo caminho da falta de conexão.
            Estado.semConexao(estado)
        }

        // The state is replaced even on failure. semConexao builds the new state from the previous
        // one.
        estado = novo
        avisar()
        Widget.atualizarTodos(app)
    }

    /** Baixa os quadros que faltam da arte nova e passa a usá-la. */
    fun baixarArte(app: Context, cliente: ClienteVila) {
        // With no list from the server, the current art stays as it is.
        val (pasta, nomes) = cliente.listaDeArte() ?: return
        val base = Guardado.pastaDaArte(app)
        val destino = File(base, pasta)
        // The folder name comes from the server. Any name that resolves outside the art folder,
        // such as one with "..", is dropped.
        if (!dentroDe(base, destino, aceitaAPropria = true)) return
        destino.mkdirs()
        for (n in nomes) {
            val arquivo = File(destino, n)
            // tmp + renameTo: download interrompido não vira quadro pela metade.
            val tmp = File(destino, "$n.tmp")
            if (!dentroDe(destino, arquivo) || !dentroDe(destino, tmp)) continue
            // A frame that already has content is kept. A zero-length file counts as missing and
            // is downloaded again.
            if (arquivo.length() > 0) continue
            val bytes = cliente.baixarQuadro(n) ?: continue
            tmp.writeBytes(bytes)
            // If the rename fails, the tmp file is removed. The frame stays missing and is retried
            // on the next download.
            if (!tmp.renameTo(arquivo)) tmp.delete()
        }
        carregarArte(app, pasta)
    }

    /** Baixa os sprites dos bichos que faltam; falha de rede só deixa o bicho sem desenho. */
    private fun baixarBichos(app: Context, cliente: ClienteVila, ids: List<String>) {
        val dir = File(Guardado.pastaDaArte(app), "bichos")
        dir.mkdirs()
        // Empty ids are skipped, and when bichoId equals ataqueBicho the sprite is fetched only
        // once.
        for (id in ids.filter { it.isNotEmpty() }.distinct()) {
            val arquivo = File(dir, "criatura_$id.png")
            val tmp = File(dir, "criatura_$id.png.tmp")
            if (!dentroDe(dir, arquivo) || !dentroDe(dir, tmp)) continue
            if (arquivo.length() > 0) continue
            // Only an IOException is absorbed here. It skips that one creature, and the rest of
            // the loop continues.
            val bytes = try { cliente.baixarBicho(id) } catch (_: IOException) { null } ?: continue
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(arquivo)) tmp.delete()
        }
    }

    /** Diz se [arquivo] fica dentro de [base] (ou é a própria [base], se [aceitaAPropria]). */
    private fun dentroDe(base: File, arquivo: File, aceitaAPropria: Boolean = false): Boolean {
        return try {
            val raiz = base.canonicalFile
            val alvo = arquivo.canonicalFile
            (aceitaAPropria && alvo == raiz) || alvo.path.startsWith(raiz.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    private fun carregarArte(app: Context, pasta: String) {
        val base = Guardado.pastaDaArte(app)
        val destino = File(base, pasta)
        if (!dentroDe(base, destino, aceitaAPropria = true)) return
        if (destino.isDirectory) {
            val nova = Arte.daPasta(destino, pasta)
            // A folder with no frames does not replace the art currently in use.
            if (nova.totalDeQuadros > 0) arte = nova
        }
    }

    /** Acabou de entrar: esquece o estado e consulta na hora. */
    fun ligou(ctx: Context, aoTerminar: (() -> Unit)? = null) {
        // Zeroing ultimaConsulta together with forcar makes the query run even if one ran moments
        // ago.
        estado = null
        ultimaConsulta = 0L
        consultarSeFor(ctx, forcar = true, aoTerminar = aoTerminar)
    }

    /** Saiu: estado zerado, e a arte volta a ser a embutida. */
    fun desligou(ctx: Context) {
        val app = ctx.applicationContext
        estado = null
        // The art reset runs on the same executor, so it lands after any download already queued.
        // The state is cleared right away, and again there, over what a query still running set.
        executor.execute {
            estado = null
            arte = Arte.embutida(app)
            avisar()
            Widget.atualizarTodos(app)
        }
    }
}
