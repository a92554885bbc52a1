/*
 * Builds the immutable snapshot the app renders from the server's JSON reply, plus two ready-made
 * snapshots: one for when the server can't be reached and one for demonstration. deJson reads the
 * root object and its nested objects (piloto, morador, vila with meteoro and ataque, forma, jeito,
 * acao). It falls back to the constructor defaults when a nested object is null, clamps numeric
 * ranges and blanks ids that fail the lowercase id pattern. semConexao derives a degraded snapshot
 * from the last good one, and two computed properties sum up alert and combat state from the
 * stored fields.
 */
package com.velbebex.companheiro.nucleo

/**
 * Tudo o que o app mostra, montado a partir do JSON do servidor.
 */
data class Estado(
    val nome: String = "Viajante",
    val classe: String = "",
    val nivel: Int = 1,
    val moedas: Int = 0,
    val mapa: String = "vila",
    val nomeDoMapa: String = "a vila",
    val jogando: Boolean = false,
    val viajando: Boolean = false,
    val pilotoLigado: Boolean = false,
    val fazendo: String = "",
    val temMorador: Boolean = false,
    val situacaoNaVila: String = "",
    val humor: Int = 60,
    val saude: Int = 100,
    val populacao: Int = 0,
    val horaNaVila: Int = 12,
    val eraRpg: Boolean = false,
    val meteoroFase: String = "",
    val meteoroMinutos: Int = 0,
    val ataqueFase: String = "",
    val ataqueNome: String = "",
    val falas: List<Fala> = emptyList(),
    val diario: List<String> = emptyList(),
    val desenho: String = "heroi_viajante",
    val arma: String = "",
    val elemento: String = "",
    val tiro: String = "",
    val idDoDesenho: Int = 0,
    val acao: String = "",
    val bichoId: String = "",
    val bichoNome: String = "",
    val bichoChefe: Boolean = false,
    val bichoVida: Int = 100,
    val ataqueBicho: String = "",
    val ataqueTipo: String = "",
    val coragem: Int = 50,
    val sociabilidade: Int = 50,
    val ambicao: Int = 50,
    val disciplina: Int = 50,
    /** Quantos segundos esperar até a próxima consulta. */
    val proximaConsulta: Int = CONSULTA_MINIMA,
    /** Não conseguiu conversar com o servidor. */
    val semConexao: Boolean = false,
    /** Ligado ao servidor (o token vale). */
    val conectado: Boolean = true,
    /** O servidor recusou o token (401): o celular foi desligado. */
    val desligado: Boolean = false,
) {
    /**
     * An attack counts as an alert in any non-empty phase, but the meteor counts only in the phase
     * "aviso". The demo snapshot, with meteoroFase "aviso" and no attack, therefore reports true.
     */
    val temAlerta: Boolean get() = ataqueFase.isNotEmpty() || meteoroFase == "aviso"

    /**
     * Because deJson blanks bichoId when the id fails its pattern, an acao of "lutando" with an id
     * such as "Lobo" still yields false.
     */
    val lutando: Boolean get() = acao == "lutando" && bichoId.isNotEmpty()

    /**
     * The minimum is both the default wait and the lower bound deJson clamps the server's value
     * to.
     */
    companion object {
        /** Mínimo de segundos entre consultas. */
        const val CONSULTA_MINIMA = 60

        /**
         * Monta o Estado a partir do JSON cru do servidor. Campos ausentes ficam no padrão.
         */
        fun deJson(texto: String): Estado {
            // Every nested object below may be null. Meteoro and ataque are reached through vila,
            // so without vila both stay null and all their fields fall to defaults.
            val r = Json.objeto(texto)
            val piloto = r.objeto("piloto")
            val morador = r.objeto("morador")
            val vila = r.objeto("vila")
            val meteoro = vila?.objeto("meteoro")
            val ataque = vila?.objeto("ataque")

            val formaDoHeroi = r.objeto("forma")
            val jeito = r.objeto("jeito")

            // This local reuses the acao property's name. Only its "tipo" field feeds the Estado's
            // acao, while "bicho", "nome", "chefe" and "vida" fill the bicho fields.
            val acao = r.objeto("acao")
            /** Só aceita ids em caixa baixa e seguros vindos do servidor. */
            val idValido = Regex("^[a-z0-9_]{1,40}$")
            // Worked clamps: a proxima_consulta_segundos of 30 becomes 60 and 900 becomes 600,
            // while vida 150 becomes 100 and -5 becomes 0, and the jeito traits are held to
            // 0..100. For ids, "lobo_2" passes, but "Lobo" or a 41-character id becomes "", and a
            // failing desenho falls back to "heroi_viajante". Fala entries that aren't maps or
            // whose texto is empty are dropped, as are non-string or empty diario lines.
            return Estado(
                nome = r.texto("nome", "Viajante"),
                classe = r.texto("classe"),
                nivel = r.inteiro("nivel", 1),
                moedas = r.inteiro("moedas"),
                mapa = r.texto("mapa", "vila"),
                nomeDoMapa = r.texto("nome_do_mapa", "a vila"),
                jogando = r.logico("jogando"),
                viajando = r.logico("viajando"),
                pilotoLigado = piloto?.logico("ligado") ?: false,
                fazendo = piloto?.texto("fazendo") ?: "",
                temMorador = morador != null,
                situacaoNaVila = morador?.texto("situacao") ?: "",
                humor = morador?.inteiro("humor", 60) ?: 60,
                saude = morador?.inteiro("saude", 100) ?: 100,
                populacao = vila?.inteiro("populacao") ?: 0,
                horaNaVila = vila?.inteiro("hora", 12) ?: 12,
                eraRpg = vila?.logico("era_rpg") ?: false,
                meteoroFase = meteoro?.texto("fase") ?: "",
                meteoroMinutos = meteoro?.inteiro("minutos") ?: 0,
                ataqueFase = ataque?.texto("fase") ?: "",
                ataqueNome = ataque?.texto("nome") ?: "",
                ataqueBicho = (ataque?.texto("bicho") ?: "").takeIf { idValido.matches(it) } ?: "",
                ataqueTipo = ataque?.texto("tipo") ?: "",
                acao = acao?.texto("tipo") ?: "",
                bichoId = (acao?.texto("bicho") ?: "").takeIf { idValido.matches(it) } ?: "",
                bichoNome = acao?.texto("nome") ?: "",
                bichoChefe = acao?.logico("chefe") ?: false,
                bichoVida = (acao?.inteiro("vida", 100) ?: 100).coerceIn(0, 100),
                falas = r.lista("falas").mapNotNull { (it as? Map<*, *>)?.let { m ->
                    Fala(
                        texto = m.texto("texto"),
                        acao = m.texto("acao", "acenar"),
                        app = m.texto("app"),
                        tipo = m.texto("tipo"),
                    )
                }}.filter { it.texto.isNotEmpty() },
                diario = r.lista("diario").mapNotNull { it as? String }.filter { it.isNotEmpty() },
                desenho = r.texto("desenho", "heroi_viajante").takeIf { Regex("^[a-z0-9_]{1,40}$").matches(it) } ?: "heroi_viajante",
                arma = formaDoHeroi?.texto("arma") ?: "",
                elemento = formaDoHeroi?.texto("elemento") ?: "",
                tiro = formaDoHeroi?.texto("tiro") ?: "",
                idDoDesenho = formaDoHeroi?.inteiro("id") ?: 0,
                coragem = (jeito?.inteiro("coragem", 50) ?: 50).coerceIn(0, 100),
                sociabilidade = (jeito?.inteiro("sociabilidade", 50) ?: 50).coerceIn(0, 100),
                ambicao = (jeito?.inteiro("ambicao", 50) ?: 50).coerceIn(0, 100),
                disciplina = (jeito?.inteiro("disciplina", 50) ?: 50).coerceIn(0, 100),
                proximaConsulta = r.inteiro("proxima_consulta_segundos", CONSULTA_MINIMA).coerceIn(CONSULTA_MINIMA, 600),
            )
        }

        /**
         * Avisa que o servidor não respondeu: põe um recado na frente, mantém só as falas de
         * progresso e convite e marca que não está jogando.
         */
        fun semConexao(ultimo: Estado?): Estado {
            // The warning fala names no app to open, and its tipo "aviso" is not one of the kinds
            // kept from the previous falas.
            val aviso = Fala(
                "Não consigo falar com a vila agora. Acho que o servidor está dormindo.",
                acao = "pensar",
                app = "",
                tipo = "aviso",
            )
            // With no previous snapshot the constructor defaults form the base, so the result
            // holds only the warning fala.
            val base = ultimo ?: Estado()
            // Only progress and invitation falas survive. From the demo's seven falas this keeps
            // two, giving three once the warning is prepended.
            val degradado = base.falas.filter { it.tipo == "progresso" || it.tipo == "convite" }
            // Fields not named here, such as nivel, moedas or pilotoLigado, carry over from the
            // base unchanged, and the warning always comes first in the list.
            return base.copy(jogando = false, falas = listOf(aviso) + degradado, semConexao = true)
        }

        /** Estado de demonstração. */
        fun demo(): Estado = Estado(
            nome = "@viajante_demo",
            classe = "Viajante",
            nivel = 7,
            moedas = 128,
            mapa = "mata",
            nomeDoMapa = "Mata",
            pilotoLigado = true,
            fazendo = "caçando na Mata",
            temMorador = true,
            situacaoNaVila = "trabalhando (Padaria)",
            humor = 82,
            saude = 91,
            populacao = 312,
            meteoroFase = "aviso",
            meteoroMinutos = 125,
            falas = listOf(
                Fala("Tem um ponto brilhando no céu da vila. Cai em 2 horas!", acao = "pensar", app = "camera", tipo = "alerta"),
                Fala("Enquanto você estava fora, derrotei 12 bichos, fiz 2 missões e subi 1 nível!", acao = "comemorar", app = "diario", tipo = "resumo"),
                Fala("Agora estou caçando na Mata.", acao = "andar", app = "mapa", tipo = "agora"),
                Fala("Comprei Marmita por 5 moedas.", acao = "acenar", app = "diario", tipo = "diario"),
                Fala("Estou no nível 7 e tenho 128 moedas guardadas.", acao = "acenar", app = "mochila", tipo = "progresso"),
                Fala("O 47 passou de novo e o Tonhão ficou no ponto. Clássico.", acao = "acenar", app = "recados", tipo = "convite"),
                Fala("Ei, dono! Quando sobrar um tempinho, entra no jogo comigo.", acao = "acenar", app = "", tipo = "dono"),
            ),
            diario = listOf(
                "Comprei Marmita por 5 moedas.",
                "Entreguei a missão Ratos no Porão.",
                "Saí pelo portal atrás de aventura.",
            ),
            arma = "cajado",
            elemento = "fogo",
            tiro = "magia",
            idDoDesenho = 7,
            coragem = 70, sociabilidade = 65, ambicao = 55, disciplina = 40,
        )
    }
}
