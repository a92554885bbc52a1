package com.velbebex.companheiro

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A conta de jogador do jogo da vila (crua: HttpURLConnection).
 *
 * A sessão fica nos cookies guardados no CookieManager do app: cada resposta
 * grava os seus Set-Cookie e cada pedido reapresenta os cookies do endereço.
 */
object ContaDoJogo {

    class Recado(mensagem: String) : Exception(mensagem)

    data class Sessao(
        val logado: Boolean,
        val nome: String = "",
        val nivel: Int = 0,
        val moedas: Int = 0,
        val acesso: Boolean = false,
        val temConta: Boolean = false,
        val moradorId: Int = 0, // id do morador
        val email: String = "" // e-mail da conta
    )

    /** O vínculo da conta com um @ numa rede. */
    data class Vinculo(
        val ligado: Boolean,
        val rede: String = "",
        val handle: String = "", // o @ gravado
        val personagem: String = "",
        val acesso: Boolean = false,
        val codigo: String = "", // código do vínculo, quando gerado
        val ate: String = "", // AAAA-MM-DD da validade do código
        val erro: String = "", // mensagem de erro do servidor
        val morador: String = "" // id do morador, ou vazio
    ) {
        /** Nome de exibição da rede. */
        val nomeDaRede: String
            get() = when (rede) {
                "tiktok" -> "TikTok"
                "youtube" -> "YouTube"
                else -> "Instagram"
            }

        /** "DD/MM/AAAA" a partir de `ate`; vazio se a data for curta demais. */
        val ateDoCodigo: String
            get() {
                if (ate.length < 10) return ""
                return "${ate.substring(8, 10)}/${ate.substring(5, 7)}/${ate.substring(0, 4)}"
            }
    }

    data class Classe(
        val id: String,
        val nome: String,
        val papel: String,
        val descricao: String,
        val golpe: String,
        val cor: Int,
        val peso: String,
        val armas: List<String>,
        val modeloIndice: Int,
        val modeloPasta: String?, // para baixar o modelo (/modelos/<pasta>.png); null se vazia ou com ".." ou "/"
        val atributos: List<Pair<String, Int>>, // (rótulo, nota 1..5), numa ordem fixa
        val habilidades: List<Habilidade> // habilidades da classe
    )

    /** Uma habilidade da classe. */
    data class Habilidade(
        val nome: String,
        val descricao: String,
        val tag: String // "tecla X" | "ataque básico" | "suprema" | "passiva" | "faixa N"
    )

    /** O morador dono de um nome @, com o @ (`handle`) e a `prova`. */
    data class MoradorDoNome(val morador: String, val handle: String, val prova: Boolean)

    // -------- API --------

    /** Estado da sessão atual no jogo. */
    @Throws(IOException::class, JSONException::class)
    fun sessao(servidor: String): Sessao {
        val (status, corpo) = pedir(servidor, "GET", "/rpg/api/sessao", null)
        if (status != 200) throw IOException("a vila respondeu $status")
        val j = JSONObject(corpo)
        if (!j.optBoolean("logado", false)) return Sessao(false)
        return Sessao(
            logado = true,
            nome = j.optString("nome"),
            nivel = j.optInt("nivel"),
            moedas = j.optInt("moedas"),
            acesso = j.optBoolean("acesso"),
            temConta = j.optBoolean("tem_conta"),
            moradorId = j.optInt("morador_id"),
            email = if (j.isNull("email")) "" else j.optString("email"),
        )
    }

    /**
     * E-mail+senha da conta do jogo: grava o cookie do jogo.
     * Lança Recado com a razão em português.
     */
    @Throws(IOException::class)
    fun entrar(servidor: String, email: String, senha: String) {
        val corpo = JSONObject().put("email", email).put("senha", senha).toString()
        conferir(pedir(servidor, "POST", "/rpg/api/conta/entrar", corpo))
    }

    /**
     * Entra com o código da conta.
     * @throws Recado com a razão em português
     */
    @Throws(Recado::class, IOException::class)
    fun entrarComCodigo(servidor: String, codigo: String) {
        val (status, corpo) = pedir(
            servidor,
            "POST",
            "/rpg/api/entrar",
            JSONObject().put("codigo", codigo).toString(),
        )
        if (status == 429) throw Recado("Muitas tentativas. Espere um pouco.")
        if (status in 200..299) return
        val motivo = when (status) {
            404, 400, 401 -> "Código não encontrado."
            else -> erroDe(corpo) ?: "Não deu para entrar agora."
        }
        throw Recado(motivo)
    }

    /** Sai da conta do jogo e apaga o cookie `ponto47_rpg`. */
    fun sair(servidor: String) {
        try {
            pedir(servidor, "POST", "/rpg/api/conta/sair", "{}")
        } catch (_: IOException) {
        }
        val cm = CookieManager.getInstance()
        val url = servidor.trimEnd('/') + "/rpg/api/sessao"
        cm.getCookie(url)?.split(';')?.map { it.trim().substringBefore('=') }
            ?.filter { it == "ponto47_rpg" }
            ?.forEach { cm.setCookie(url, "$it=; Path=/rpg; Max-Age=0") }
        cm.flush()
    }

    @Throws(IOException::class, JSONException::class)
    fun classes(servidor: String): List<Classe> {
        val (status, corpo) = pedir(servidor, "GET", "/rpg/api/classes", null)
        if (status != 200) throw IOException("a vila respondeu $status")
        val a = JSONArray(corpo)
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val modelo = o.optJSONObject("modelo")
            val at = o.optJSONObject("atributos")
            val armas = o.optJSONArray("armas")
            val habs = o.optJSONArray("habilidades")
            Classe(
                id = o.optString("id"),
                nome = o.optString("nome"),
                papel = o.optString("papel"),
                descricao = o.optString("descricao"),
                golpe = o.optString("golpe"),
                cor = try {
                    Color.parseColor(o.optString("cor", ""))
                } catch (_: Exception) {
                    Color.rgb(0xFA, 0xD7, 0x41)
                },
                peso = o.optString("peso"),
                armas = if (armas == null) emptyList() else List(armas.length()) { armas.optString(it) },
                modeloIndice = modelo?.optInt("indice", -1) ?: -1,
                modeloPasta = modelo?.optString("pasta")?.takeIf {
                    it.isNotEmpty() && !it.contains("..") && !it.contains("/")
                },
                atributos = listOf(
                    "vida" to "Vida",
                    "ataque" to "Ataque",
                    "defesa" to "Defesa",
                    "mobilidade" to "Mobilidade",
                    "alcance" to "Alcance",
                ).map { (k, rotulo) -> rotulo to (at?.optInt(k, 1) ?: 1).coerceIn(1, 5) },
                habilidades = if (habs == null) emptyList() else List(habs.length()) { k ->
                    val h = habs.optJSONObject(k) ?: return@List null
                    val inata = if (h.isNull("inata")) "" else
                        h.optString("inata").takeIf { it != "0" && it != "false" } ?: ""
                    val tag = when {
                        inata.isNotEmpty() -> "tecla $inata"
                        h.optInt("faixa") == 0 -> "ataque básico"
                        h.optBoolean("suprema") -> "suprema"
                        h.optBoolean("passiva") -> "passiva"
                        else -> "faixa ${h.optInt("faixa")}"
                    }
                    Habilidade(h.optString("nome"), h.optString("descricao"), tag)
                }.filterNotNull(),
            )
        }
    }

    /**
     * A imagem do modelo da classe, baixada do servidor (/modelos/<pasta>.png).
     * Null se a resposta não foi 200 ou se a leitura falhou.
     */
    fun modelo(servidor: String, pasta: String): Bitmap? {
        val c = URL(
            servidor.trimEnd('/') + "/modelos/" + URLEncoder.encode(pasta, "UTF-8") + ".png",
        ).openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 12_000
            c.readTimeout = 15_000
            if (c.responseCode != 200) null else c.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (_: IOException) {
            null
        } finally {
            c.disconnect()
        }
    }

    /** O morador dono do nome @; null se não há ou se a resposta não foi 200. */
    @Throws(IOException::class, JSONException::class)
    fun moradorDoNome(servidor: String, nome: String): MoradorDoNome? {
        val (status, corpo) = pedir(
            servidor, "GET",
            "/rpg/api/conta/nome?nome=${URLEncoder.encode(nome, "UTF-8")}", null,
        )
        if (status != 200) return null
        val j = JSONObject(corpo)
        if (j.isNull("morador")) return null
        return MoradorDoNome(
            morador = j.optString("morador"),
            handle = j.optString("handle"),
            prova = j.optBoolean("prova"),
        )
    }

    /** Lê o vínculo do JSON; null se não veio. */
    private fun vinculoDe(j: JSONObject?): Vinculo? {
        if (j == null) return null
        fun s(k: String) = if (j.isNull(k)) "" else j.optString(k)
        return Vinculo(
            ligado = j.optBoolean("ligado"),
            rede = s("rede"),
            handle = s("handle"),
            personagem = s("personagem"),
            acesso = j.optBoolean("acesso"),
            codigo = s("codigo"),
            ate = s("ate"),
            erro = s("erro"),
            morador = s("morador"),
        )
    }

    /**
     * Cria a conta com o nome e o personagem escolhidos.
     * Devolve o vínculo que o servidor mandar, ou null se não veio.
     * @throws Recado com a razão em português
     */
    @Throws(IOException::class)
    fun criarConta(
        servidor: String,
        email: String,
        senha: String,
        nome: String,
        heroi: Int?,
        classe: String?,
        termos: Boolean,
    ): Vinculo? {
        val corpo = JSONObject()
            .put("email", email).put("senha", senha).put("nome", nome)
            .put("modelo", -1).put("termos", termos)
            .put("heroi", heroi ?: JSONObject.NULL)
            .put("classe", classe ?: JSONObject.NULL)
        val r = pedir(servidor, "POST", "/rpg/api/conta/criar", corpo.toString())
        conferir(r)
        return try { vinculoDe(JSONObject(r.second).optJSONObject("vinculo")) } catch (_: Exception) { null }
    }

    /**
     * Cria um personagem de teste na conta já logada.
     * @throws Recado com a razão em português
     */
    @Throws(IOException::class)
    fun criarHeroiDeTeste(servidor: String, nome: String, heroi: Int?, classe: String?) {
        conferir(
            pedir(
                servidor, "POST", "/rpg/api/heroi",
                JSONObject().put("nome", nome).put("modelo", -1)
                    .put("heroi", heroi ?: JSONObject.NULL)
                    .put("classe", classe ?: JSONObject.NULL)
                    .toString(),
            ),
        )
    }

    /** Pede o e-mail de recuperação de senha. */
    @Throws(IOException::class)
    fun recuperarSenha(servidor: String, email: String) {
        conferir(
            pedir(
                servidor, "POST", "/rpg/api/conta/recuperar",
                JSONObject().put("email", email).toString(),
            ),
        )
    }

    /**
     * Troca a senha (pede a atual).
     * @throws Recado com a razão em português
     */
    @Throws(Recado::class, IOException::class)
    fun trocarSenha(servidor: String, atual: String, nova: String) {
        val r = pedir(
            servidor, "POST", "/rpg/api/conta/trocar-senha",
            JSONObject().put("atual", atual).put("nova", nova).toString(),
        )
        if (r.first == 401) throw Recado("Entre na conta de novo para trocar a senha.")
        conferir(r)
    }

    /** Estado do vínculo da conta; sem sessão (401) vira Recado. */
    @Throws(Recado::class, IOException::class, JSONException::class)
    fun vinculo(servidor: String): Vinculo {
        val r = pedir(servidor, "GET", "/rpg/api/vinculo", null)
        if (r.first == 401) throw Recado("Entre na sua conta para ligar o @.")
        conferir(r)
        return vinculoDe(JSONObject(r.second)) ?: Vinculo(false)
    }

    /** Gera o código do vínculo. */
    @Throws(Recado::class, IOException::class, JSONException::class)
    fun gerarCodigoDoVinculo(servidor: String): Vinculo {
        val r = pedir(servidor, "POST", "/rpg/api/vinculo", "{}")
        if (r.first == 401) throw Recado("Entre na sua conta para ligar o @.")
        conferir(r)
        return vinculoDe(JSONObject(r.second)) ?: Vinculo(false)
    }

    /** 2xx passa; o resto vira Recado com a razão em português do servidor. */
    private fun conferir(r: Pair<Int, String>) {
        val (status, corpo) = r
        if (status in 200..299) return
        throw Recado(
            when (status) {
                429 -> "Muitas tentativas. Espere um pouco."
                else -> erroDe(corpo) ?: "Não deu agora. Tente de novo."
            },
        )
    }

    // -------- HTTP --------

    private fun erroDe(corpo: String): String? = try {
        JSONObject(corpo).optString("erro").ifEmpty { null }
    } catch (_: Exception) {
        null
    }

    @Throws(IOException::class)
    private fun pedir(
        servidor: String,
        metodo: String,
        rota: String,
        corpo: String?,
    ): Pair<Int, String> {
        val endereco = servidor.trimEnd('/') + rota
        val cm = CookieManager.getInstance()
        val c = URL(endereco).openConnection() as HttpURLConnection
        try {
            c.requestMethod = metodo
            c.connectTimeout = 12_000
            c.readTimeout = 15_000
            // Sem seguir redirecionamentos: o Set-Cookie lido é o desta resposta.
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "application/json")
            cm.getCookie(endereco)?.let { c.setRequestProperty("Cookie", it) }
            if (corpo != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(corpo.toByteArray()) }
            }
            val status = c.responseCode
            c.headerFields
                .filter { (k, _) -> k.equals("Set-Cookie", ignoreCase = true) }
                .values.flatten()
                .forEach { cm.setCookie(servidor, it) }
            cm.flush()
            val fluxo = if (status >= 400) c.errorStream else c.inputStream
            val texto = fluxo?.bufferedReader()?.use { it.readText().take(200_000) }.orEmpty()
            return status to texto
        } finally {
            c.disconnect()
        }
    }
}
