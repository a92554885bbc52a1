package com.velbebex.companheiro

import com.velbebex.companheiro.nucleo.Json
import com.velbebex.companheiro.nucleo.lista
import com.velbebex.companheiro.nucleo.logico
import com.velbebex.companheiro.nucleo.texto
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

// Guarda em `pasta` os arquivos do jogo que o servidor lista, um por um,
// e só entrega ao jogo local o que foi guardado depois de conferido com
// o sha256 prometido pelo próprio servidor na lista.
// O app não pede compressão na volta, para o arquivo chegar igual ao
// que foi publicado.
class ArquivosDoJogo(
    private val pasta: File,
    private val servidor: String,
) {
    // O que o servidor desta vila tem para este app.
    data class Arquivo(val caminho: String, val tamanho: Long, val sha256: String)
    data class Lista(val soAssistir: Boolean, val podeJogar: Boolean, val arquivos: List<Arquivo>)

    private val indice = File(pasta, "indice.json")
    private var guardados: MutableMap<String, String> = lerIndice()

    fun pedirLista(cookies: String?): Lista {
        val c = abrir("$servidor/jogo/arquivos", cookies)
        try {
            if (c.responseCode == 404) {
                throw IOException("Esta vila ainda não entrega o jogo para o app.")
            }
            if (c.responseCode !in 200..299) {
                throw IOException("A vila respondeu ${c.responseCode}.")
            }
            val objeto = Json.objeto(c.inputStream.bufferedReader().readText())
            val lista = objeto.lista("arquivos").mapNotNull {
                val o = it as? Map<String, Any?> ?: return@mapNotNull null
                val caminho = o.texto("caminho")
                if (!caminhoBom(caminho) || caminho.startsWith("inicio")) return@mapNotNull null
                Arquivo(
                    caminho = caminho,
                    tamanho = (o["tamanho"] as? Number)?.toLong() ?: 0L,
                    sha256 = o.texto("sha256"),
                )
            }
            return Lista(
                soAssistir = objeto.logico("so_assistir"),
                podeJogar = objeto.logico("pode_jogar"),
                arquivos = lista,
            )
        } finally {
            c.disconnect()
        }
    }

    // O que ainda precisa chegar no celular: arquivo que não está no
    // disco ou cujo sha256 guardado no índice não bate com o que a lista
    // acabou de prometer.
    fun faltando(l: Lista): List<Arquivo> = l.arquivos.filter { a ->
        guardados[a.caminho] != a.sha256 || !File(pasta, a.caminho).isFile
    }

    // Baixa o que falta, conferindo cada arquivo por sha256 quando a
    // lista traz um. Chama `progresso(pronto, total)` enquanto trabalha.
    // Arquivos velhos que a nova lista não cita mais saem no fim.
    fun baixar(
        l: Lista,
        cookies: String?,
        progresso: (pronto: Long, total: Long) -> Unit,
        cancelado: () -> Boolean,
    ) {
        val falta = faltando(l)
        var total = 0L
        for (a in falta) total += a.tamanho
        var feito = 0L
        progresso(feito, total)
        for (a in falta) {
            if (cancelado()) throw IOException("cancelado")
            val destino = File(pasta, a.caminho)
            destino.parentFile?.mkdirs()
            val tmp = File("${destino.path}.baixando")
            val sha = MessageDigest.getInstance("SHA-256")
            // index.html vem pela rota /jogar; se ela não responder bem,
            // pede-se /index.html direto.
            val url = if (a.caminho == "index.html") "$servidor/jogar"
                else "$servidor/" + a.caminho.split('/').joinToString("/") {
                    URLEncoder.encode(it, "UTF-8").replace("+", "%20")
                }
            var c = abrir(url, cookies)
            if (a.caminho == "index.html" && c.responseCode !in 200..299) {
                c.disconnect()
                c = abrir("$servidor/index.html", cookies)
            }
            try {
                if (c.responseCode !in 200..299) {
                    throw IOException("Não deu para baixar ${a.caminho} (${c.responseCode}).")
                }
                c.inputStream.use { entrada ->
                    tmp.outputStream().use { fora ->
                        val buf = ByteArray(65536)
                        var ultimo = 0L
                        while (true) {
                            val n = entrada.read(buf)
                            if (n < 0) break
                            if (cancelado()) throw IOException("cancelado")
                            fora.write(buf, 0, n)
                            sha.update(buf, 0, n)
                            feito += n
                            if (feito - ultimo > 262_144) {
                                ultimo = feito
                                progresso(feito, total)
                            }
                        }
                    }
                }
            } finally {
                c.disconnect()
            }
            val conferido = sha.digest().joinToString("") { "%02x".format(it) }
            if (a.sha256.isNotEmpty() && conferido != a.sha256) {
                tmp.delete()
                throw IOException("O arquivo ${a.caminho} chegou diferente. Tente de novo.")
            }
            if (destino.exists()) destino.delete()
            if (!tmp.renameTo(destino)) throw IOException("Não deu para guardar ${a.caminho}.")
            guardados[a.caminho] = a.sha256
            gravarIndice()
            progresso(feito, total)
        }
        // Faxina: o que a nova lista não cita mais sai do disco e do índice.
        val atuais = l.arquivos.map { it.caminho }.toSet()
        for (velho in guardados.keys.toList()) {
            if (velho !in atuais) {
                File(pasta, velho).delete()
                guardados.remove(velho)
            }
        }
        gravarIndice()
        progresso(total, total)
    }

    // O arquivo em disco que o jogo local serve no lugar do servidor.
    // A raiz e "jogar" caem no index.html.
    fun local(caminhoDaUrl: String): File? {
        val t = caminhoDaUrl.trimStart('/')
        val c = if (t.isEmpty() || t == "jogar" || t == "jogar/") "index.html" else t
        val caminho = URLDecoder.decode(c, "UTF-8")
        if (!caminhoBom(caminho) || caminho !in guardados) return null
        val f = File(pasta, caminho)
        return if (f.isFile) f else null
    }

    fun temJogo(): Boolean = "index.html" in guardados && File(pasta, "index.html").isFile

    fun bytesGuardados(): Long = guardados.keys.sumOf { File(pasta, it).length() }

    fun apagarTudo() {
        pasta.deleteRecursively()
        guardados = mutableMapOf()
    }

    private fun abrir(url: String, cookies: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Sem compressão: o sha256 prometido pela lista é do arquivo
            // como foi publicado.
            setRequestProperty("Accept-Encoding", "identity")
            instanceFollowRedirects = false
            if (!cookies.isNullOrEmpty()) setRequestProperty("Cookie", cookies)
        }

    // Os caminhos vêm de fora: nada de barra inicial, "..", barra
    // invertida ou arquivo em download entra montando arquivo.
    private fun caminhoBom(c: String): Boolean =
        c.isNotEmpty() && !c.startsWith("/") && ".." !in c &&
            '\\' !in c && !c.endsWith(".baixando")

    private fun lerIndice(): MutableMap<String, String> = try {
        Json.objeto(indice.readText()).mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
            .toMap(mutableMapOf())
    } catch (_: Exception) {
        mutableMapOf()
    }

    private fun gravarIndice() {
        pasta.mkdirs()
        val tmp = File(pasta, "indice.json.novo")
        tmp.writeText(Json.escrever(guardados))
        if (indice.exists()) indice.delete()
        tmp.renameTo(indice)
    }

    companion object {
        // Tipo MIME de um arquivo pelo fim do nome.
        fun tipo(caminho: String): String {
            val c = caminho.removeSuffix(".gz").lowercase()
            return when {
                c.endsWith(".html") -> "text/html"
                c.endsWith(".js") -> "application/javascript"
                c.endsWith(".css") -> "text/css"
                c.endsWith(".wasm") -> "application/wasm"
                c.endsWith(".json") -> "application/json"
                c.endsWith(".png") -> "image/png"
                c.endsWith(".jpg") || c.endsWith(".jpeg") -> "image/jpeg"
                c.endsWith(".svg") -> "image/svg+xml"
                c.endsWith(".woff2") -> "font/woff2"
                c.endsWith(".mp3") -> "audio/mpeg"
                c.endsWith(".ogg") -> "audio/ogg"
                c.endsWith(".wav") -> "audio/wav"
                c.endsWith(".txt") -> "text/plain"
                else -> "application/octet-stream"
            }
        }

        // Alguns arquivos guardados são entregues já descomprimidos por GZIP.
        fun abrirParaEntregar(f: File): InputStream =
            if (f.name.endsWith(".gz")) GZIPInputStream(f.inputStream().buffered(), 65536)
            else f.inputStream().buffered()
    }
}
