// Stand-in village server for tests and the start command; not the real server.
// Guarda as contas na memória e responde só às rotas que o app chama (ClienteVila, ContaDoJogo,
// ArquivosDoJogo), a partir do que tem e do que recebe. Escuta só em 127.0.0.1.
package com.velbebex.companheiro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velbebex.companheiro.nucleo.Json
import com.velbebex.companheiro.nucleo.lista
import com.velbebex.companheiro.nucleo.logico
import com.velbebex.companheiro.nucleo.objeto
import com.velbebex.companheiro.nucleo.texto
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.LocalDate
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Each request body is read in full, then `rota` handles it while holding this object's lock.
 * `rota` matches the method plus path: Bearer tokens lead to accounts for the `/companheiro`
 * routes, and a session cookie scoped to `/rpg` leads to accounts for the game routes. A GET that
 * matches no route gets a generated PNG or a file from `pastaDoJogo`. Refusals travel as a
 * `Recusa` exception and become JSON error bodies, and failed logins are throttled per key. The
 * village is re-read from `arquivoDaVila` on every request, so a test can rewrite that file
 * between calls.
 */
class ServidorDaVila(
    email: String = "dono@vila.test",
    senha: String = "senha123",
    nome: String = "Tonho",
    classe: String = "guerreiro",
    val arquivoDaVila: File = File("stubs/dados/vila.json"),
    val pastaDoJogo: File = File("stubs/jogo"),
    porta: Int = 0,
) {

    private class Conta(
        val email: String,
        var senha: String,
        val nome: String,
        var classe: String,
        val morador: Int,
        val codigo: String, // código de ligação do celular e de entrada no jogo
    ) {
        val nivel = 1
        val moedas = 0
        var handle = "" // o @ ligado; vazio enquanto não ligou
        var codigoDoVinculo = ""
        var ate = "" // AAAA-MM-DD
        var personagem = nome
        val podeJogar = true
        val soAssistir = false
    }

    private class Resposta(
        val status: Int,
        val corpo: ByteArray,
        val tipo: String = "application/json; charset=utf-8",
        val cookie: String? = null,
    )

    /** Resposta de recusa, levada por exceção até quem atende. */
    private class Recusa(val resposta: Resposta) : Exception()

    private val arquivoDasClasses = File("stubs/dados/classes.json")
    private val contas = LinkedHashMap<String, Conta>() // por e-mail em caixa baixa
    private val tokens = HashMap<String, Conta>()
    private val sessoes = HashMap<String, Conta>()
    private val falhas = HashMap<String, MutableList<Long>>()
    private val sorte = SecureRandom()
    private val executor = Executors.newFixedThreadPool(8)
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)

    val endereco: String
    val codigo: String

    init {
        val primeira = criar(email.trim().lowercase(), senha, nome, classe)
        primeira.handle = "@" + Normalizer.normalize(nome.lowercase(), Normalizer.Form.NFD)
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }
        codigo = primeira.codigo
        servidor.createContext("/") { atender(it) }
        servidor.executor = executor
        servidor.start()
        endereco = "http://127.0.0.1:${servidor.address.port}"
        println("Vila de teste em $endereco; código de ligação de ${primeira.email}: $codigo")
    }

    fun codigoDe(email: String): String? = synchronized(this) { contas[email.trim().lowercase()]?.codigo }

    fun parar() {
        servidor.stop(0)
        executor.shutdownNow()
    }

    // -------- contas --------

    private fun sortear(n: Int, letras: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") =
        String(CharArray(n) { letras[sorte.nextInt(letras.length)] })

    private fun segredo() = sortear(32, "0123456789abcdef")

    private fun criar(email: String, senha: String, nome: String, classe: String): Conta {
        var codigo: String
        do codigo = sortear(6) while (contas.values.any { it.codigo == codigo })
        return Conta(email, senha, nome, classe, contas.size + 1, codigo).also { contas[email] = it }
    }

    private fun novoVinculo(c: Conta) {
        c.codigoDoVinculo = sortear(8)
        c.ate = LocalDate.now().plusDays(7).toString()
    }

    private fun vinculo(c: Conta) = mapOf(
        "ligado" to c.handle.isNotEmpty(),
        "rede" to if (c.handle.isEmpty()) "" else "instagram",
        "handle" to c.handle,
        "personagem" to c.personagem,
        "acesso" to c.podeJogar,
        "codigo" to c.codigoDoVinculo,
        "ate" to c.ate,
        "erro" to "",
        "morador" to c.morador.toString(),
    )

    /** Acha a conta; depois de 5 erros na mesma [chave] dentro de um minuto, recusa com 429. */
    private fun tentar(chave: String, status: Int, erro: String, achar: () -> Conta?): Conta {
        val agora = System.currentTimeMillis()
        val vezes = falhas.getOrPut(chave) { mutableListOf() }
        vezes.removeAll { agora - it > 60_000 }
        if (vezes.size >= 5) recusar(429, "Muitas tentativas. Espere um minuto.")
        return achar() ?: run {
            vezes.add(agora)
            recusar(status, erro)
        }
    }

    private fun porSenha(onde: String, corpo: Map<String, Any?>): Conta {
        val email = corpo.texto("email").trim().lowercase()
        return tentar("$onde $email", 401, "E-mail ou senha errados.") {
            contas[email]?.takeIf { it.senha == corpo.texto("senha") }
        }
    }

    private fun porCodigo(corpo: Map<String, Any?>): Conta? {
        val codigo = corpo.texto("codigo").trim().uppercase()
        return contas.values.firstOrNull { it.codigo == codigo }
    }

    // -------- respostas --------

    private fun json(valor: Any?, status: Int = 200, cookie: String? = null) =
        Resposta(status, Json.escrever(valor).toByteArray(Charsets.UTF_8), cookie = cookie)

    private fun recusar(status: Int, erro: String): Nothing = throw Recusa(json(mapOf("erro" to erro), status))

    private fun comSessao(c: Conta, valor: Any?): Resposta {
        val id = segredo()
        sessoes[id] = c
        return json(valor, cookie = "$COOKIE=$id; Path=/rpg; HttpOnly")
    }

    /** Uma figura cheia, de uma cor, num fundo transparente. */
    private fun png(largura: Int, altura: Int, cor: Color, figura: Graphics2D.() -> Unit): Resposta {
        val imagem = BufferedImage(largura, altura, BufferedImage.TYPE_INT_ARGB)
        val g = imagem.createGraphics()
        g.color = cor
        g.figura()
        g.dispose()
        val saida = ByteArrayOutputStream()
        ImageIO.write(imagem, "png", saida)
        return Resposta(200, saida.toByteArray(), "image/png")
    }

    private fun lerVila(): Map<String, Any?> = Json.objeto(arquivoDaVila.readText())

    private fun classes(): List<Map<*, *>> =
        Json.objeto(arquivoDasClasses.readText()).lista("classes").filterIsInstance<Map<*, *>>()

    /** A pasta da arte (o "desenho" da vila) e os nomes dos seus quadros. */
    private fun quadros(): Pair<String, List<String>> {
        val pasta = lerVila().texto("desenho", "heroi_viajante")
        return pasta to listOf("parado_sul_1", "andar_leste_1", "andar_leste_2", "atacar_leste_1")
            .map { "personagem_${pasta}_$it.png" }
    }

    private fun arquivo(caminho: String): Resposta {
        val raiz = pastaDoJogo.canonicalFile
        val f = File(raiz, caminho).canonicalFile
        if (!f.isFile || !f.path.startsWith(raiz.path + File.separator)) recusar(404, "Arquivo não encontrado.")
        val tipo = when (f.extension.lowercase()) {
            "html" -> "text/html; charset=utf-8"
            "js" -> "application/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        return Resposta(200, f.readBytes(), tipo)
    }

    private fun sha256(f: File) =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    private fun parametro(t: HttpExchange, nome: String): String? =
        t.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == nome }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }

    // -------- rotas --------

    private fun atender(t: HttpExchange) {
        try {
            val bruto = t.requestBody.use { it.readBytes() }
            val r = try {
                synchronized(this) { rota(t, bruto) }
            } catch (e: Recusa) {
                e.resposta
            } catch (e: IllegalArgumentException) {
                json(mapOf("erro" to "Pedido inválido."), 400)
            } catch (e: IndexOutOfBoundsException) {
                json(mapOf("erro" to "Pedido inválido."), 400)
            } catch (e: Exception) {
                json(mapOf("erro" to "Erro no servidor: ${e.message}"), 500)
            }
            t.responseHeaders.add("Content-Type", r.tipo)
            r.cookie?.let { t.responseHeaders.add("Set-Cookie", it) }
            t.sendResponseHeaders(r.status, if (r.corpo.isEmpty()) -1 else r.corpo.size.toLong())
            t.responseBody.use { it.write(r.corpo) }
        } catch (_: Exception) {
            // o cliente foi embora no meio da resposta
        } finally {
            t.close()
        }
    }

    private fun rota(t: HttpExchange, bruto: ByteArray): Resposta {
        val caminho = t.requestURI.path
        val corpo by lazy { if (bruto.isEmpty()) emptyMap() else Json.objeto(String(bruto, Charsets.UTF_8)) }
        val token = t.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val doToken = tokens[token]
        val sessao = t.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }
            .firstOrNull { it[0] == COOKIE && it.size == 2 }?.get(1).orEmpty()
        val daSessao = sessoes[sessao]
        val portador by lazy { doToken ?: recusar(401, "Este celular foi desligado. Entre de novo.") }
        val logado by lazy { daSessao ?: recusar(401, "Entre na sua conta.") }

        when ("${t.requestMethod} $caminho") {
            // --- companheiro (Bearer) ---
            "POST /companheiro/api/ligar" -> {
                val c = porCodigo(corpo) ?: recusar(404, "Código não encontrado.")
                return json(mapOf("token" to segredo().also { tokens[it] = c }))
            }
            "POST /companheiro/api/entrar" -> {
                val c = porSenha("app", corpo)
                return json(mapOf("token" to segredo().also { tokens[it] = c }))
            }
            "POST /companheiro/api/desligar" -> {
                tokens.remove(token) ?: recusar(401, "Este celular já estava desligado.")
                return json(mapOf("ok" to true))
            }
            "GET /companheiro/api/estado" -> {
                val c = portador
                return json(lerVila().filterKeys { !it.startsWith("_") } +
                    mapOf("nome" to c.nome, "nivel" to c.nivel, "moedas" to c.moedas))
            }
            "GET /companheiro/api/arte" -> {
                portador
                val (pasta, nomes) = quadros()
                return json(mapOf("pasta" to pasta, "quadros" to nomes))
            }

            // --- conta do jogo (cookie) ---
            "GET /rpg/api/sessao" -> {
                val c = daSessao ?: return json(mapOf("logado" to false))
                return json(mapOf(
                    "logado" to true, "nome" to c.nome, "nivel" to c.nivel, "moedas" to c.moedas,
                    "acesso" to c.podeJogar, "tem_conta" to true, "morador_id" to c.morador, "email" to c.email,
                ))
            }
            "POST /rpg/api/conta/entrar" -> return comSessao(porSenha("jogo", corpo), mapOf("ok" to true))
            "POST /rpg/api/entrar" ->
                return comSessao(tentar("codigo", 404, "Código não encontrado.") { porCodigo(corpo) }, mapOf("ok" to true))
            "POST /rpg/api/conta/sair" -> {
                sessoes.remove(sessao)
                return json(mapOf("ok" to true), cookie = "$COOKIE=; Path=/rpg; Max-Age=0")
            }
            "GET /rpg/api/classes" -> return json(classes())
            "GET /rpg/api/conta/nome" -> {
                val procurado = parametro(t, "nome").orEmpty().trim().removePrefix("@").lowercase()
                val c = contas.values.firstOrNull { it.handle.isNotEmpty() && it.handle.removePrefix("@") == procurado }
                    ?: return json(mapOf("morador" to null))
                return json(mapOf("morador" to c.morador.toString(), "handle" to c.handle, "prova" to true))
            }
            "POST /rpg/api/conta/criar" -> {
                val email = corpo.texto("email").trim().lowercase()
                val senha = corpo.texto("senha")
                val nome = corpo.texto("nome").trim()
                when {
                    '@' !in email -> recusar(400, "Escreva um e-mail válido.")
                    email in contas -> recusar(400, "Esse e-mail já tem conta.")
                    senha.length < 6 -> recusar(400, "A senha precisa ter 6 letras ou mais.")
                    nome.isEmpty() -> recusar(400, "Escolha um nome.")
                    !corpo.logico("termos") -> recusar(400, "Aceite os termos para criar a conta.")
                }
                val c = criar(email, senha, nome, corpo.texto("classe"))
                novoVinculo(c)
                return comSessao(c, mapOf("ok" to true, "vinculo" to vinculo(c)))
            }
            "POST /rpg/api/heroi" -> {
                val c = logado
                val nome = corpo.texto("nome").trim()
                if (nome.isEmpty()) recusar(400, "Escolha um nome para o herói.")
                c.personagem = nome
                corpo.texto("classe").takeIf { it.isNotEmpty() }?.let { c.classe = it }
                return json(mapOf("ok" to true))
            }
            "POST /rpg/api/conta/recuperar" -> return json(mapOf("ok" to true))
            "POST /rpg/api/conta/trocar-senha" -> {
                val c = logado
                if (corpo.texto("atual") != c.senha) recusar(400, "A senha atual não confere.")
                if (corpo.texto("nova").length < 6) recusar(400, "A senha nova precisa ter 6 letras ou mais.")
                c.senha = corpo.texto("nova")
                return json(mapOf("ok" to true))
            }
            "GET /rpg/api/vinculo" -> return json(vinculo(logado))
            "POST /rpg/api/vinculo" -> {
                val c = logado
                novoVinculo(c)
                return json(vinculo(c))
            }

            // --- arquivos do jogo ---
            "GET /jogo/arquivos" -> {
                val c = logado
                if (!pastaDoJogo.isDirectory) recusar(404, "Esta vila não tem o jogo.")
                val arquivos = pastaDoJogo.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map {
                    mapOf(
                        "caminho" to it.relativeTo(pastaDoJogo).invariantSeparatorsPath,
                        "tamanho" to it.length(),
                        "sha256" to sha256(it),
                    )
                }.toList()
                return json(mapOf("so_assistir" to c.soAssistir, "pode_jogar" to c.podeJogar, "arquivos" to arquivos))
            }
            "GET /jogar" -> return arquivo("index.html")
        }

        if (t.requestMethod != "GET") recusar(404, "Rota não encontrada.")
        when {
            caminho.startsWith("/companheiro/api/arte/") -> {
                portador
                val nome = caminho.substringAfterLast('/')
                val (pasta, nomes) = quadros()
                if (nome !in nomes) recusar(404, "Quadro não encontrado.")
                val partes = nome.removePrefix("personagem_${pasta}_").removeSuffix(".png").split('_')
                val cor = when (partes[0]) {
                    "parado" -> Color(0x3B7DD8)
                    "andar" -> Color(0x3FA34D)
                    else -> Color(0xD64545)
                }
                val passo = (partes.last().toIntOrNull() ?: 1) * 2
                return png(32, 32, cor) { fillRect(8 + passo, 6, 12, 24) }
            }
            caminho.startsWith("/companheiro/api/bicho/") -> {
                portador
                val id = caminho.substringAfterLast('/')
                if (!Regex("^[a-z0-9_]{1,40}$").matches(id)) recusar(404, "Bicho não encontrado.")
                val cor = Color.getHSBColor(Math.floorMod(id.hashCode(), 360) / 360f, 0.7f, 0.9f)
                return png(32, 32, cor) { fillOval(4, 8, 24, 20) }
            }
            caminho.startsWith("/modelos/") && caminho.endsWith(".png") -> {
                val pasta = caminho.removePrefix("/modelos/").removeSuffix(".png")
                val classe = classes().firstOrNull { it.objeto("modelo")?.texto("pasta") == pasta }
                    ?: recusar(404, "Modelo não encontrado.")
                return png(48, 64, Color.decode(classe.texto("cor", "#888888"))) { fillRect(8, 4, 32, 56) }
            }
        }
        return arquivo(caminho.removePrefix("/"))
    }

    companion object {
        private const val COOKIE = "ponto47_rpg"
    }
}
