/*
 * Builds the title and text lines for a small in-game screen named by `app` from the fields of an
 * `Estado`. Each branch fills one list and returns it paired with that screen's title, so the
 * lines show in the order they are added. Any name not matched, including an empty one, falls
 * through to the village camera screen. The state is only read.
 */
package com.velbebex.companheiro.nucleo

object Apps {

    fun conteudo(app: String, e: Estado): Pair<String, List<String>> {
        val linhas = ArrayList<String>()
        when (app) {
            "mapa" -> {
                linhas.add("Onde: ${e.nomeDoMapa}")
                // The pilot's current activity takes priority over the village situation, so at
                // most one of these two lines appears.
                if (e.pilotoLigado && e.fazendo.isNotEmpty()) {
                    linhas.add("Agora: ${e.fazendo}")
                } else if (e.temMorador && e.situacaoNaVila.isNotEmpty()) {
                    linhas.add("Na vila: ${e.situacaoNaVila}")
                }
                if (e.viajando) {
                    linhas.add("Do outro lado do portal.")
                }
                return "Mapa dos Mundos" to linhas
            }
            "mochila" -> {
                // The class prefix appears only when it is non-empty; an empty class at level 3
                // gives "Nível 3".
                linhas.add(
                    if (e.classe.isNotEmpty())
                        "${e.classe} · nível ${e.nivel}"
                    else "Nível ${e.nivel}"
                )
                linhas.add("${e.moedas} moedas")
                if (e.temMorador) {
                    linhas.add("Saúde ${e.saude} · humor ${e.humor}")
                }
                return "Mochila" to linhas
            }
            "recados" -> {
                linhas.add("Marcão: \"O 47 vem hoje. Confia.\"")
                // The population line is skipped when the count is zero or negative.
                if (e.populacao > 0) {
                    linhas.add("${e.populacao} moradores na vila.")
                }
                linhas.add("Passa no ponto, tô aqui desde cedo.")
                return "Recados do Marcão" to linhas
            }
            "diario" -> {
                // Only the first three diary entries are shown. With an empty diary a placeholder
                // is added, so this screen always has at least one line.
                linhas.addAll(e.diario.take(3))
                if (linhas.isEmpty()) {
                    linhas.add("Nada anotado ainda. Vida tranquila!")
                }
                return "Diário da Vila" to linhas
            }
            // qualquer outro app mostra a câmera da vila
            else -> {
                // Only the phases "ativo" and "aviso" add an attack line; any other value adds
                // nothing. In "ativo" with an empty name the line reads "ATAQUE: monstros na
                // vila!".
                if (e.ataqueFase == "ativo") {
                    linhas.add("ATAQUE: "
                            + e.ataqueNome.ifEmpty { "monstros" }
                            + " na vila!")
                } else if (e.ataqueFase == "aviso") {
                    linhas.add("Alerta: "
                            + (if (e.ataqueNome.isNotEmpty())
                        "${e.ataqueNome} foi visto."
                    else "coisa feia chegando."))
                }
                // With 5 minutes left the line ends "cai em 5 min.", and at zero or below it shows
                // "instantes" instead of a number.
                when (e.meteoroFase) {
                    "aviso" -> linhas.add(
                        "Meteoro no céu: cai em "
                                + (if (e.meteoroMinutos > 0)
                            "${e.meteoroMinutos} min"
                        else "instantes") + "."
                    )
                    "caiu" -> linhas.add("Cratera e cristal no meio da vila.")
                }
                linhas.add("Na vila são ${e.horaNaVila}h.")
                if (e.populacao > 0) {
                    linhas.add("${e.populacao} moradores.")
                }
                return "Câmera da Vila" to linhas
            }
        }
    }
}
