/*
 * Picks the companion's spoken lines. Each function draws one of a fixed set of phrases through
 * the private helper, using the caller's Random, so a seeded generator gives the same sequence of
 * picks. App names are shortened by curto before they go into a phrase. A null result means the
 * companion says nothing: aoAbrir returns null for unlisted screen types and for some home and
 * unknown screens, and depoisDaZoeira returns null for most gags. antesDaZoeira and depoisDaZoeira
 * read the same gag keys, so a gag's opening line can be followed by a closing one.
 */
package com.velbebex.companheiro.nucleo

import kotlin.random.Random

/**
 * Falas do companheiro, sorteadas: ao abrir um app, pelo tempo e pelas vezes
 * de uso, e antes e depois das zoeiras com os ícones da tela.
 */
object Pensamentos {

    /**
     * Keeps a name to at most 18 characters after trimming. A 25-character name becomes its first
     * 17 characters, with trailing spaces dropped, plus a one-character ellipsis. The spaces
     * around the name are removed first, so they never count toward the limit.
     */
    fun curto(nome: String): String {
        val n = nome.trim()
        return if (n.length <= 18) n else n.take(17).trimEnd() + "…"
    }

    /**
     * Draws an index uniformly from 0 until l.size. Called with no strings, nextInt(0) would
     * throw, so every call passes at least one phrase.
     */
    private fun de(sorte: Random, vararg l: String) = l[sorte.nextInt(l.size)]

    // ───── Abrir um app ─────

    fun aoAbrir(t: Tela, noite: Boolean, coragem: Int, sorte: Random): String? {
        // An empty name falls back to "esse app" before it is shortened, so the phrases below
        // always have a name to use.
        val app = curto(t.nome.ifEmpty { "esse app" })
        // Calls, the companion's own screen and the home screen are exempt. For any other type,
        // nextInt(3) > 0 holds for two of its three outcomes, so about two thirds of night
        // openings get a late-night line instead of the type's own line.
        if (noite && t.tipo != "ligacao" && t.tipo != "nosso" && t.tipo != "inicio" &&
            sorte.nextInt(3) > 0
        ) {
            return de(
                sorte,
                "Ainda acordado, dono? Amanhã a gente se arrepende.",
                "$app a essa hora? Vai dormir, dono!",
                "Eu tava dormindo... e você no $app."
            )
        }
        // Unlisted types return null. "inicio" speaks one time in three. "outro" needs a non-empty
        // raw name and also speaks one time in three, so the "esse app" fallback never shows up in
        // its lines.
        return when (t.tipo) {
            "musica" -> de(sorte, "Solta o som!", "Toca o forró da vila!")
            "camera" -> de(sorte, "Tira uma minha! Pega meu lado bom.", "Sorria! Eu já tô sorrindo.", "Foto? Deixa eu arrumar o cabelo.")
            "social" -> de(
                sorte,
                "Rolando o feed de novo...", "Será que alguém postou a vila hoje?", "Curte uma foto minha também, vai.",
                "$app de novo? Eu tô bem aqui, ó.", "Tanta gente nesse $app... e nenhum mora na vila."
            )
            "mensagem" -> de(
                sorte,
                "Fofocando, é? Não vou ler, prometo.", "Manda um oi pro pessoal da vila!",
                "Fala de mim aí também.", "Conversa boa? Eu fico quietinho."
            )
            "galeria" -> de(sorte, "Cadê as fotos comigo?", "Olha essa! ...não, essa não.", "Quanta foto. Nenhuma minha.")
            // com coragem alta, o companheiro desafia o jogo; senão, fica com ciúme
            "jogo" -> if (coragem >= 60) de(
                sorte,
                "Outro jogo? Duvido que tenha chefão igual ao meu.", "Esse aí eu derrubava fácil.", "Me chama que eu ajudo nessa fase!"
            ) else de(
                sorte,
                "Outro jogo? Tô com ciúme.", "Esse jogo tem portal do 47? Duvido.", "Se perder, a gente volta pra vila."
            )
            "loja" -> de(sorte, "Vai baixar mais um jogo? Eu sou ciumento.", "Baixa um que tenha eu dentro.", "Espaço no celular é pra mim, viu?")
            "video" -> de(sorte, "O que a gente vai assistir hoje?", "Esse vídeo é bom? Vou ver junto.", "Pipoca, alguém?", "Põe um vídeo da vila aí!")
            "navegador" -> de(sorte, "Pesquisando o quê? Hmm...", "Pesquisa \"Vila do Ponto 47\"!", "Será que a internet sabe onde passa o 47?")
            "mapa" -> de(sorte, "Vai viajar? O 47 não passa aí.", "Pelo portal seria mais rápido.", "Me leva junto nessa viagem!")
            "relogio" -> de(sorte, "Já é hora de quê?", "Despertador? Eu acordo sozinho.", "O 47 tem horário? Nunca vi.")
            "noticias" -> de(sorte, "Alguma notícia da vila aí?", "Lendo notícia... eu leio o diário da vila.")
            "compras" -> de(sorte, "Compra uma espada pra mim!", "Isso cabe na mochila?", "Tem armadura em promoção aí?")
            "banco" -> de(sorte, "Não tô olhando, não tô olhando!", "Dinheiro é assunto seu. Tô de costas.", "Fecho os olhos. Pode digitar.")
            "email" -> de(sorte, "E-mail? Na vila a gente manda recado pelo Marcão.", "Trabalho? Eu só trabalho na vila.")
            "config" -> de(sorte, "Cuidado aí, não vai me desligar!", "Mexendo nas configurações... tô de olho.", "Deixa o brilho alto, que eu gosto.")
            "inicio" -> if (sorte.nextInt(3) == 0) naTelaInicial(sorte) else null
            "outro" -> if (t.nome.isNotEmpty() && sorte.nextInt(3) == 0)
                de(sorte, "O que é esse $app?", "$app? Nunca ouvi falar.", "Hmm, $app... parece sério.") else null
            else -> null
        }
    }

    fun naTelaInicial(sorte: Random) = de(
        sorte, "Hmm, qual app eu zoo agora?", "Quanto app... e o melhor sou eu.", "Esses ícones tão muito parados."
    )

    /**
     * Upper bounds are exclusive. For example, 19 minutes uses the first set, 20 to 39 the second,
     * 40 to 59 the third, and 60 or more the last. Any value below 20, zero or negative included,
     * falls into the first set.
     */
    fun tempoNoApp(nome: String, minutos: Int, sorte: Random): String {
        val app = curto(nome.ifEmpty { "esse app" })
        return when {
            minutos < 20 -> de(sorte, "Já faz $minutos minutos no $app...", "$minutos minutos no $app. E eu aqui.")
            minutos < 40 -> de(sorte, "$minutos minutos no $app. E eu aqui, plantado.", "Tô contando: $minutos minutos de $app.")
            minutos < 60 -> de(sorte, "$minutos minutos no $app! Isso é recorde?", "Esse $app tá bom mesmo, hein? $minutos minutos.")
            else -> de(sorte, "Faz $minutos minutos no $app. Bora dar uma volta na vila?", "$minutos minutos... o $app já virou morador.")
        }
    }

    /**
     * Only counts below 10 use the ordinal "ª", as in 9 giving "9ª vez". Counts from 10 to 19 use
     * the second set, and 20 or more use the last.
     */
    fun aberturas(nome: String, vezes: Int, sorte: Random): String {
        val app = curto(nome.ifEmpty { "esse app" })
        return when {
            vezes < 10 -> de(sorte, "É a ${vezes}ª vez que você abre o $app hoje.", "$app de novo? ${vezes}ª vez hoje.")
            vezes < 20 -> de(sorte, "${vezes} vezes o $app hoje! Tá tudo bem aí?", "${vezes} vezes... eu tô anotando, viu?")
            else -> de(sorte, "${vezes} vezes... o $app paga aluguel?", "${vezes} vezes o $app. Eu nem conto mais.")
        }
    }

    /**
     * These event lines take only the Random and never name an app. Each always returns a phrase.
     */
    fun trocas(sorte: Random) = de(sorte, "Decide logo, dono! Abre e fecha, abre e fecha...", "Calma! Tô ficando tonto com tanto app.")

    fun musica(sorte: Random) = de(sorte, "Essa música é boa!", "Isso aí, solta o som!", "Ninguém segura esse passinho.")

    fun teclado(sorte: Random) = de(sorte, "Não vou ler, juro.", "Digita aí, eu espero aqui em cima.")

    fun deitou(sorte: Random) = de(sorte, "Opa, virou tudo! Bora assistir junto.", "Celular deitado: hora do cinema.")

    fun carregando(sorte: Random) = de(sorte, "Ahh, que energia boa!", "Tomada! Energia pra nós dois.")

    // ───── As zoeiras ─────

    fun antesDaZoeira(gag: String, i: IconeNaTela, sorte: Random): String {
        // Unlike aoAbrir, there is no "esse app" fallback here, so the icon's name is used exactly
        // as curto returns it.
        val app = curto(i.nome)
        // Never returns null: an unknown gag gets the generic greeting. "bater" picks its lines by
        // whether the icon is a folder, and "atacar" picks them by the icon's type.
        return when (gag) {
            "bandeira" -> de(sorte, "Esse $app agora é território da vila!", "Conquistei o $app!", "Bandeira do 47 no $app!")
            "bater" -> if (i.pasta) de(sorte, "Toc, toc! Tem gente nessa pasta?", "Alguém mora nessa pasta?")
                else de(sorte, "Toc, toc! Tem alguém no $app?", "Ô de casa! $app?", "Abre aí, $app!")
            "abracar" -> de(sorte, "Esse é o melhor app do celular.", "Olha eu aqui! Lindo, né?", "Meu app favorito.")
            "dormir" -> de(sorte, "O $app é quentinho...", "Vou tirar um cochilo no $app.", "Cama nova: $app.")
            "atacar" -> when (i.tipo) {
                "config" -> de(sorte, "Configurações, hein? Tô de olho em você.", "Ninguém me desliga!")
                "social" -> de(sorte, "Menos $app, mais tempo comigo!", "Esse $app tá roubando meu dono!")
                "jogo" -> de(sorte, "Jogo concorrente? Toma!", "$app, eu te desafio!")
                else -> de(sorte, "Esse $app tá me olhando torto.", "Hora do treino, $app!", "Aguenta essa, $app!")
            }
            "bigode" -> de(sorte, "Esse $app precisa de um charme.", "Segura parado, $app...", "Um retoque no $app.")
            "pular" -> de(sorte, "O $app é um pula-pula!", "Boing! Boing!", "Daqui de cima a vista é melhor.")
            "chutar" -> de(sorte, "Toma essa, $app!", "Chega pra lá, $app.", "Esse $app tava no meu caminho.")
            "possuido" -> de(sorte, "O $app tá possuído!", "Tem bicho no $app!", "Esse $app tá esquisito...")
            else -> de(sorte, "Ei, $app!")
        }
    }

    /**
     * Only "atacar", "possuido", "bigode" and "bater" always get a closing line. Every other gag,
     * apart from "chutar", returns null.
     */
    fun depoisDaZoeira(gag: String, i: IconeNaTela, sorte: Random): String? {
        val app = curto(i.nome)
        return when (gag) {
            "atacar", "possuido" -> de(sorte, "$app nocauteado!", "Ficou tontinho, o $app.", "Foi mal, $app. Toma um curativo.")
            "bigode" -> de(sorte, "Ficou mais charmoso, $app. Hehe.", "Bigode é tendência.", "Nem precisa agradecer, $app.")
            "bater" -> de(sorte, "Ninguém atende no $app...", "Deve ter saído pra comprar pão.")
            "chutar" -> if (sorte.nextBoolean()) de(sorte, "Hehe.", "Nem doeu, vai.") else null
            else -> null
        }
    }

    /**
     * The second phrase puts the shortened icon name inline, calling curto directly, instead of
     * using a local variable.
     */
    fun respeitarBanco(i: IconeNaTela, sorte: Random) = de(
        sorte, "Nesse aqui eu não mexo: tem dinheiro dentro.", "O ${curto(i.nome)} eu respeito."
    )

    /**
     * Takes no icon, since the icon it refers to is no longer on the screen.
     */
    fun iconeSumiu(sorte: Random) = de(sorte, "Ué, cadê o app?", "Fugiu! Covarde.", "Mudou de página? Volta aqui!")
}
