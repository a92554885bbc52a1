package com.velbebex.companheiro.nucleo

/**
 * Combate — elemento, estilo e a cor de um bicho, calculados de um único lugar.
 * O `ELEMENTOS_DA_VILA` é a variação de elemento pelo id quando o bicho não tem
 * elemento cadastrado.
 */
object Combate {

    /**
     * The order matters: the index picked by id comes from this list, so reordering it changes the
     * element of every bicho that has no registered element.
     */
    private val ELEMENTOS_DA_VILA = listOf(
        "fogo", "agua", "terra", "vento", "raio", "natureza", "luz", "escuridao",
    )

    /** Os nomes de bicho conhecidos. */
    val BICHOS = listOf(
        "gosma", "morcego", "mosquito", "pedrisco",
        "sucata", "tatu", "espantalho", "vagalume",
    )

    /** Elemento efetivo: o cadastrado, ou o da vila (variação por id) se vier vazio;
     *  "vazio" vira arcano. */
    fun elemento(elemento: String, id: Int): String = when {
        // floorMod keeps the index in 0..7 even for negative ids: id 9 gives "agua", id -1 gives
        // "escuridao".
        elemento.isEmpty() -> ELEMENTOS_DA_VILA[Math.floorMod(id, ELEMENTOS_DA_VILA.size)]
        // Arcano has no case of its own in cor, so it takes the fallback colour.
        elemento == "vazio" -> "arcano"
        else -> elemento
    }

    /** Arma → estilo (golpe/tiro/magia). */
    fun estilo(arma: String): String = when (arma) {
        "cajado" -> "magia"
        "arco" -> "tiro"
        "orbe" -> "magia"
        else -> "golpe"
    }

    /** A cor que pinta o bicho, conforme o elemento. */
    fun cor(el: String): Int = when (el) {
        "fogo" -> 0xFF8A3D
        "agua" -> 0x4FB8FF
        "terra" -> 0xC49A5A
        "vento" -> 0xB8F5E0
        "raio" -> 0xFFE45C
        "natureza" -> 0x7DE36B
        "luz" -> 0xFFF3B0
        "escuridao" -> 0xB07CFF
        else -> 0xC9A8FF // arcano
    }
}
