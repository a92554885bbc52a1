package com.velbebex.companheiro.nucleo

import java.net.HttpURLConnection
import java.net.URL

/**
 * Tudo o que o app precisa do servidor, em GET/POST JSON puros.
 * Este objeto não conhece widget, dispositivo nem arquivo: recebe texto e devolve
 * texto ou bytes validados.
 */
class ClienteVila(servidor: String, var token: String = "") {

    /** Endereço de base, sem barra final. */
    val servidor: String = normalizar(servidor)

    private class Resposta(val status: Int, val corpo: ByteArray)

    /**
     * The connection is always disconnected, even when reading throws. A non-2xx status does not
     * throw here; it comes back with the error body, or empty bytes when there is none.
     */
    private fun pedir(metodo: String, rota: String, corpo: String? = null): Resposta {
        val conexao = (URL("$servidor$rota").openConnection() as HttpURLConnection)
        try {
            conexao.requestMethod = metodo
            conexao.connectTimeout = 15_000
            conexao.readTimeout = 20_000
            conexao.useCaches = false
            conexao.setRequestProperty("User-Agent", "CompanheiroPonto47-Android/1.0")
            if (token.isNotEmpty()) {
                conexao.setRequestProperty("Authorization", "Bearer $token")
            }
            if (corpo != null) {
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conexao.outputStream.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
            }
            val codigo = conexao.responseCode
            // HttpURLConnection throws from inputStream on error statuses, so those bodies come
            // from errorStream, which may be null.
            val fonte = if (codigo in 200..299) conexao.inputStream else conexao.errorStream
            val dados = fonte?.use { it.readBytes() } ?: ByteArray(0)
            return Resposta(codigo, dados)
        } finally {
            conexao.disconnect()
        }
    }

    /**
     * Only a 2xx body is returned. Anything else throws ErroDaVila, using the reply's non-empty
     * "erro" field when there is one and a generic message otherwise.
     */
    private fun texto(resposta: Resposta): String {
        val texto = String(resposta.corpo, Charsets.UTF_8)
        if (resposta.status in 200..299) return texto
        var mensagem = when (resposta.status) {
            429 -> "Muitas tentativas. Espere um minuto."
            else -> "O servidor não aceitou (${resposta.status})."
        }
        // If parsing fails with either of these exceptions, the generic message is kept and the
        // status is still reported.
        try {
            val dados = Json.objeto(texto)
            dados.texto("erro").takeIf { it.isNotEmpty() }?.let { mensagem = it }
        } catch (_: IllegalArgumentException) {
        } catch (_: IndexOutOfBoundsException) {
        }
        throw ErroDaVila(resposta.status, mensagem)
    }

    // --- conta ---

    /** Pareia este aparelho com um código. Guarda o token recebido. */
    fun ligar(codigo: String, nomeDoAparelho: String): String {
        val corpo = Json.escrever(mapOf("codigo" to codigo, "aparelho" to nomeDoAparelho))
        val dados = Json.objeto(texto(pedir("POST", "/companheiro/api/ligar", corpo)))
        val novo = dados.texto("token")
        // An accepted reply without a token counts as a failure, so an empty token never replaces
        // the stored one.
        if (novo.isEmpty()) throw ErroDaVila(500, "O servidor não mandou o token.")
        token = novo
        return token
    }

    /** Entrada direta com e-mail e senha. Guarda o token recebido. */
    fun entrar(email: String, senha: String, nomeDoAparelho: String): String {
        val corpo = Json.escrever(
            mapOf("email" to email, "senha" to senha, "aparelho" to nomeDoAparelho))
        val dados = Json.objeto(texto(pedir("POST", "/companheiro/api/entrar", corpo)))
        val novo = dados.texto("token")
        if (novo.isEmpty()) throw ErroDaVila(500, "O servidor não mandou o token.")
        token = novo
        return token
    }

    fun desligar() {
        // Only the status check matters here; the reply body is discarded.
        texto(pedir("POST", "/companheiro/api/desligar", "{}"))
    }

    // --- leitura ---

    /** Estado atual. Devolve o objeto e o texto bruto. */
    fun estado(): Pair<Estado, String> {
        val texto = texto(pedir("GET", "/companheiro/api/estado"))
        return Estado.deJson(texto) to texto
    }

    /** Pasta e lista de quadros de arte; nulo se a pasta for inválida ou não houver quadros válidos. */
    fun listaDeArte(): Pair<String, List<String>>? {
        val dados = Json.objeto(texto(pedir("GET", "/companheiro/api/arte")))
        val pasta = dados.texto("pasta")
        if (!NOME_DE_PASTA.matches(pasta)) return null
        // Non-string entries and names from another pasta are dropped. With pasta "gato",
        // "personagem_gato_andar_dir_1.png" is kept.
        val quadros = dados.lista("quadros").filterIsInstance<String>()
            .filter { nomeDeQuadroValido(it) && it.startsWith("personagem_${pasta}_") }
        return quadros.takeIf { it.isNotEmpty() }?.let { pasta to it }
    }

    // Valida o nome e confere que a resposta é um PNG pequeno (assinatura no início)
    // antes de devolver os bytes.

    fun baixarQuadro(nome: String): ByteArray? {
        // The name is checked before any request, so it always forms a single path segment.
        if (!nomeDeQuadroValido(nome)) return null
        val resposta = pedir("GET", "/companheiro/api/arte/$nome")
        if (resposta.status !in 200..299) return null
        val b = resposta.corpo
        // The body must be at least the 8-byte PNG signature, at most MAIOR_QUADRO, and start with
        // the first two signature bytes; otherwise the result is null.
        return if (b.size >= 8 && b.size <= MAIOR_QUADRO && b[0] == (-119).toByte() && b[1] == 80.toByte()) b else null
    }

    /** Baixa a arte de um bicho pelo servidor. Devolve os bytes do PNG ou nulo. */
    fun baixarBicho(id: String): ByteArray? {
        if (!Regex("^[a-z0-9_]{1,40}$").matches(id)) return null
        val resposta = pedir("GET", "/companheiro/api/bicho/$id")
        if (resposta.status !in 200..299) return null
        val b = resposta.corpo
        return if (b.size >= 8 && b.size <= MAIOR_QUADRO && b[0] == (-119).toByte() && b[1] == 80.toByte()) b else null
    }

    // No cliente só se valida o formato do nome da pasta.
    companion object {
        private val NOME_DE_PASTA = Regex("^[a-z0-9_]{1,40}$")

        /** Maior quadro aceito, em bytes. */
        const val MAIOR_QUADRO = 512 * 1024

        private val NOME_DE_QUADRO = Regex("^personagem_[a-z0-9_]+_(andar|parado|atacar)_[a-z]+_[0-9]{1,2}\\.png$")

        /** Transforma o texto do campo em endereço http(s), de forma conservadora. */
        fun normalizar(endereco: String): String {
            var base = endereco.trim().trimEnd('/')
            if (base.isEmpty()) return ""
            if (!base.startsWith("http://", true) && !base.startsWith("https://", true)) {
                // Máquina local usa http; qualquer outro nome usa https por padrão.
                val local = base.startsWith("localhost", true)
                        || base.startsWith("127.0.0.1")
                        || base.startsWith("10.0.2.2")
                base = (if (local) "http://" else "https://") + base
            }
            return base
        }

        /** Aceita só nomes de quadro no formato esperado. */
        fun nomeDeQuadroValido(n: String): Boolean = NOME_DE_QUADRO.matches(n)
    }
}
