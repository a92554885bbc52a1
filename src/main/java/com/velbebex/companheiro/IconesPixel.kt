/*
 * Holds a 20-cell side length, a palette and a set of named pixel-art drawings as plain constants.
 * Each drawing is a string of cell characters: '.' or one of the case-sensitive letters in LETRAS.
 * A letter's position in LETRAS picks the colour at the same position in CORES, so the two must
 * stay paired index for index. Nothing here parses or draws the strings, and nothing keeps state.
 */
package com.velbebex.companheiro

/**
 * A singleton, so every caller shares the same palette and drawings.
 */
object IconesPixel {
    /**
     * Side length of the square grid, kept as a compile-time constant. A full image of LADO by
     * LADO cells holds 20 × 20 = 400 cells.
     */
    const val LADO = 20
    /**
     * Palette key: the character at index i names the colour at CORES[i]. There are 23 letters,
     * and each appears only once, so indexOf finds a single position for any letter. For example,
     * 'y' sits at index 5 (k, w, W, m, n, y), which pairs it with 0xFFFAD741. Upper and lower case
     * are different keys, such as 'b' and 'B' or 's' and 'S'. To add a colour, append the letter
     * here and its value to CORES at the same index.
     */
    const val LETRAS = "kwWmnyYobBcgGsShHtTrqpP"
    /**
     * Opaque ARGB colours in LETRAS order, 23 entries to match the 23 letters. Each hex literal is
     * too large for Int, so Kotlin reads it as a Long. toInt() then keeps its low 32 bits, which
     * gives the usual Android packed colour, negative as a signed Int because alpha is 0xFF.
     * Reordering this array without reordering LETRAS recolours every drawing.
     */
    val CORES = intArrayOf(
        0xFF12162B.toInt(), // k: azul quase preto
        0xFFFFFFFF.toInt(), // w: branco
        0xFFD9DEF0.toInt(), // W: branco suave
        0xFF8A93B5.toInt(), // m: cinza azulado
        0xFF555E82.toInt(), // n: cinza escuro
        0xFFFAD741.toInt(), // y: amarelo
        0xFFFFEE9A.toInt(), // Y: amarelo claro
        0xFFD9951A.toInt(), // o: dourado escuro
        0xFF3E8EE8.toInt(), // b: azul
        0xFF2456A8.toInt(), // B: azul escuro
        0xFF8FD8FF.toInt(), // c: azul claro
        0xFF5BC24A.toInt(), // g: verde
        0xFF2E8438.toInt(), // G: verde escuro
        0xFFF4C69E.toInt(), // s: pele
        0xFFD69568.toInt(), // S: pele em sombra
        0xFF5A3A22.toInt(), // h: marrom
        0xFF3A2414.toInt(), // H: marrom escuro
        0xFF2FA39A.toInt(), // t: verde-agua
        0xFF1E726C.toInt(), // T: verde-agua escuro
        0xFFE2453C.toInt(), // r: vermelho
        0xFFF09A8A.toInt(), // q: rosa
        0xFFB07CF0.toInt(), // p: lilas
        0xFF7A4CC0.toInt() // P: roxo
    )

    /**
     * Drawings keyed by name, each a single string of cell characters. Every character in these
     * strings is either '.' or a letter found in LETRAS, so each letter maps to a colour through
     * its index. '.' is not in LETRAS, so indexOf returns -1 for it. mapOf keeps the last value if
     * a key repeats, and get on an unknown name returns null. A new drawing must use only letters
     * from LETRAS, or it will have no colour index.
     */
    val DESENHOS = mapOf(
        "mundo" to
            "..........................kkkkkkkk...........kBBBBBBBBk.........kccBbbbbBBBk.......kccBccbbbbBbBk.....kccgGggbbbbBbbBk...kBcgGggggbbbbBbBBk..kBcgGggggbbbbBbbBk..kBbcGgggbbbbbBbbBk..kBbbBbbbbbbGGBbbBk..kBbbBbbbbbGGGGbbBk..kBbbBbbbbbGGGGbbBk..kBbbBbbbbbGGGGbbBk..kBBgGgbbbbGGGGbBBk...kBggGbbbbGGGGbBk.....kBbBbbbbbGGbBk.......kBBBbbbbBBBk.........kBBBBBBBBk...........kkkkkkkk..........................",
        "personagem" to
            "......kkkkkkkk..........kkhhhhhhhhkk.......khhhhhhhHhhhhk......khhhHHhhhhhhhk......khhhhhhhhhhhhk......khhhhhhhhhhhhk......khhhhhhhhhhhhk......khhsssssssshhk......khhsksssskshhk......khhsksssskssk........ksqssssssqsk........kssssSSssssk........kssssssssssk........kSSSSSSSSSSk........ktttSSSStttk.......kttttSSSSttttk.....kttttttttttttttk....ktTTttttttttTTtk...kttTTttttttttTTttk...kkkkkkkkkkkkkkkk..",
        "arroba" to
            ".........kk...............kkkyykkk..........kkyyyyyyyykk.......kyyyyyyyyyyyyk.....kyyyykkkkkkyyyyk....kyyykkkyykyyyyyk...kyyykkyyyyyyyyyyyk..kyykkyyyyyyyyykyyk..kyykkyykkkkyyykyyk.kyyykyyyk..kyyykyyykkyyykyyyk..kyyykyyyk.kyykkyykkkkyyykyyyk.kookkoooooooooooook.koookkooooooooooook..koookkkookkkkkkkk...kooookkkkk...........kooooooook...........kkooooook.............kkkook.................kk.........",
        "cadeado" to
            ".........................kkkkkkkkkk.........kWWWWWWWWmmk........kWWWWWWWWmmk........kWWmmmmmmmmk........kWWmkkkkmmmk........kWWmk..kmmmk........kWWmk..kmmmk.......kkWWmkkkkmmmkk.....kyyyyyyyyyyyyyyk....kyYYYYYYYYYYYYyk....kyyyyyyyyyyyyyyk....kyyyyykkkkyyyyyk....kyyyyykkkkyyyyyk....kyyyyyykkyyyyyyk....kooooookkooooook....kooooooooooooook....kooooooooooooook....kooooooooooooook.....kkkkkkkkkkkkkk...",
        "sair" to
            "......................kkkkkkkkkk.........kWWWWWWWWWWk........kWWWWWWWWWWk........kWWkkkkkkWWkk.......kWWk....kWWkWk......kWWk.....kkkWWk.....kWWk.......kWWWkk...kWWk.kkkkkkkWWWWWk..kWWkkWWWWWWWWWWWWWk.kWWkkWWWWWWWWWWWWk..kWWk.kkkkkkkWWWWk...kWWk.......kWWWk....kWWk.....kkkWWk.....kWWk....kWWkWk......kWWkkkkkkWWkk.......kWWWWWWWWWWk........kWWWWWWWWWWk.........kkkkkkkkkk............................",
        "engrenagem" to
            ".........kk.................kWWk............k...kWWk...k.......kWk.kkWWkk.kWk.....kWWWkWWWWWWkWWWk.....kWWWWWWWWWWWWk.......kWWWWnnWWWWk.......kWWWnnkknnWWWk....kkkWWWnk..knWWmkkk.kWWWWWnk....knmmmmmkkWWWWWnk....knmmmmmk.kkkWWWnk..knmmmkkk....kWWWnnkknnmmmk.......kWWWWnnmmmmk.......kWWWWWmmmmmmmk.....kWWWkWmmmmmkmmmk.....kWk.kkmmkk.kmk.......k...kmmk...k............kmmk.................kk.........",
        "controle" to
            "....................................................................................kk........kk......kkYYkkkkkkkkYYkk...kYYYYYYYYYYYYYYYYk..kYYYYYYYYYYYYYYYYk..kyyyykyyyyyykyyyyk..kyykkkkyyyykkkyyyk..kyykkkkyyyyykykkyk.kyyyyykyyyyyyyykkyykkyyyyyyyyyyyyyyyyyykkooooooooooooooooookkooooooookkooooooook.kooooook..kooooook...kooook....kooook.....kkkk......kkkk...........................................",
        "play" to
            "............................................k...................kkk.................kkkk................kkkkkk..............kkkkkkk.............kkkYkkkkk...........kkkYYYkkkkk.........kkkYYYYkkkkk........kkkYYYYYYkkkkk......kkkYYYYkkkkk........kkkYYYkkkkk.........kkkYkkkkk...........kkkkkkk.............kkkkkk..............kkkk................kkk.................k...................................",
        "celular" to
            ".....kkkkkkkkkk.........kyyyyyyyyyyk........kyyyyyyyyyyk........kyykkkkkkyyk........kyykbbkkkyyk........kyykbbkkkyyk........kyykkkkkkyyk........kyykkkkkkyyk........kyykkkkkkyyk........kyykkkkkkyyk........kyykkkkkkyyk........kyykkkkkkyyk........kyykkkkkkyyk........kyykkkkkkyyk........kyyyyyyyyyyk........kooooooooook........kooookkooook........kooooooooook........kooooooooook.........kkkkkkkkkk.....",
        "moeda" to
            "...........................kkkkkk............kkooooookk.........kooooyyooook.......kooyyyyyyyyook.....kooyYooooooyyook....koyYooYYyyooyyok...kooyooYYYyyyooyook..kooyoYYYyyyyyoyook..koyyoyyyyyyyyoyyok..koyyoyyyyyyyyoyyok..kooyoyyyyyyyyoyook..kooyooyyyyyyooyook...koyyooyyyyooyyok....kooyyooooooyyook.....kooyyyyyyyyook.......kooooyyooook.........kkooooookk............kkkkkk...........................",
        "estrela" to
            "..........k..................kyk.................kyk................kyyyk...............kyyyk..............kyyyyk........kkkkkkkyyyyykkkkkk.kyyyyyyyyyyyyyyyyyyk.kyyyyyyyyyyyyyyyyk...kkyyyyyyyyyyyykk......kyyyyyyyyyyk.........kyyyyyyyyk..........kooooooook.........kooooooooook........kooooooooook........kooookkkoook.......koookk...koook......kokk......kkok.......k..........k........................",
        "frasco" to
            "......kmmmmmmk............kmmmmmmk.............kWWWWk..............kWWWWk..............kWWWWk..............kWWWWk..............kWWWWk..............kWWWWk.............kWWWWWWk............kWWWWWWk...........kWWWWWWWWk..........kppppppppk.........kppppppppppk.......kWppppppwpppWk......kpppwppppppppk.....kppppppwpppppppk....kPPPPPPPPPPPPPPk...kpPPPPPPPPPPPPPPpk...kkkkkkkkkkkkkkkk......................",
        "chave" to
            "........................kkkk...............kyyyyk.............kyyyyyyk...........kyyyyyyyyk.........kyyyykkyyyykkkkkkk..kyyyk..kyyyyyyyyyyk.kyyyk..kyyyyyyyyyyk.kooookkooookkookook..kooooooook.kookook...kooooook..kookook....kooook...kookook.....kkkk.....kk.kk..............................................................................................................................................",
        "lixeira" to
            ".......kkkkkk.............kmmmmmmk.........kkkkmmmmmmkkkk.....kWWWWWWWWWWWWWWk....kWWWWWWWWWWWWWWk....kWWWWWWWWWWWWWWk.....kmmmmmmmmmmmmk......kmmmmmmmmmmmmk......kmmmnmmnmnmmmk......kmmmnmmnmnmmmk......kmmmnmmnmnmmmk......kmmmnmmnmnmmmk.......kmmnmmnmnmmk........kmmnmmnmnmmk........kmmnmmnmnmmk........kmmnmmnmnmmk........kmmnmmnmnmmk........kmmmmmmmmmmk........kmmmmmmmmmmk.........kkkkkkkkkk.....",
        "coroa" to
            "..................................................k..................kyk.................kyk..........k.....kyyyk.....k..kyk....kyyyk....kyk.kyyk..kyyyyyk..kyyk.kyyyk.kyyyyyk.kyyyk..kyykkyyyryyykkyyk...kyyykyyyryyykyyyk...kyyyyyyyyyyyyyyyk...kyyyyyyyyyyyyyyyk...kyyyryyyyyyyryyyk....koooooooooooook.....koooooooooooook.....koooooooooooook......kkkkkkkkkkkkk...........................................",
        "mapa" to
            "...........................k...........k....kkkykkk.....kkkY.kkkYYYyyyykkkkkYYYYkYYYYYYyyyyyyyYYYYYYkYYYYYYyyyyyyyYYYYYYkYYYYYYyyyyyyyYYYYYYkYYYYYYyyyyyyyrrYYYYkYYYYYYyyyyyyrYYrrYYkYYYYYryyyyyryYYYYYYkYYYYrYrryyryyYYYYYYkYYYYrYyyrryyyYYYYYYkYYYrYYyyyyyyyYYGGYYkYYrYYYyyyyyyyYYGGYYkYYYYYYyyyyyyyYYYYYYkYYYYYYyyyyyyyYYYYYYkYYYYYYyyyyyyyYYYYYYkYYYYkkkkkyyyyYYYkkkkYkkk.....kkkykkk....k...........k......",
        "tela" to
            "..............kkk................krrrk...kkkkkkkkkkkkkrrrkk.kmmmmmmmmmmmmmmmmmmkkmmmmmmmmmmmmmmmmmmkkmmbbbbbbbbbbbbbbmmkkmmbbbbbbbbbYYbbbmmkkmmbbbbbbbbbYYbbbmmkkmmbbbbbbbbbbbbbbmmkkmmbbbbbbbbbbbbbbmmkkmmggggggggggggggmmkkmmggggggggggggggmmkkmmggggggggggggggmmkkmmmmmmmmmmmmmmmmmmkkmmmmmmmmmmmmmmmmmmk.kkkkkkknnnnkkkkkkk......kkknnnnkkk.........knnnnnnnnnnk.........kkkkkkkkkk.........................",
        "servidor" to
            ".......................kkkkkkkkkkkkkk.....kWWWWWWWWWWWWWWk....kmmmmmmmmmmmmmmk....kmmggmmnnnnnnmmk....kmmmmmmmmmmmmmmk....kmmmmmmmmmmmmmmk.....kkkkkkkkkkkkkk.....kWWWWWWWWWWWWWWk....kmmmmmmmmmmmmmmk....kmmyymmnnnnnnmmk....kmmmmmmmmmmmmmmk....kmmmmmmmmmmmmmmk.....kkkkkkkkkkkkkk.....kWWWWWWWWWWWWWWk....kmmmmmmmmmmmmmmk....kmmggmmnnnnnnmmk....kmmmmmmmmmmmmmmk....kmmmmmmmmmmmmmmk.....kkkkkkkkkkkkkk...",
        "quadro" to
            ".........................................kkkkkkkkkkkkkkkkkk.kooooooooooooooooookkooooooooooooooooookkooccccccccccccccookkoocccccccccYYcccookkoocccccccccYYcccookkoocccccgccccccccookkooccccgggcccccccookkoocccgggggcccgccookkoocccggggggcgggcookkooccgggggggggggcookkoocgggggggggggggookkooggggggggggggggookkooooooooooooooooookkooooooooooooooooook.kkkkkkkkkkkkkkkkkk.........................................",
        "widget" to
            "......................kkkkkkk..kkkkkkk...kyyyyyyykkbbbbbbbk..kyyyyyyykkbbbbbbbk..kyyyyyyykkbbbbbbbk..kyyyyyyykkbbbbbbbk..kyyyyyyykkbbbbbbbk..kyyyyyyykkbbbbbbbk..kyyyyyyykkbbbbbbbk...kkkkkkk..kkkkkkk....kkkkkkk..kkkkkkk...kgggggggkkpppppppk..kgggggggkkpppppppk..kgggggggkkpppppppk..kgggggggkkpppppppk..kgggggggkkpppppppk..kgggggggkkpppppppk..kgggggggkkpppppppk...kkkkkkk..kkkkkkk......................",
        "bolha" to
            "..........................kkkkkkkk...........kcccccccck.........kcccccccccck.......kcccccccccccck.....kcccYYYcccccccck....kcccYYYcccccccck....kcccYYYcccccccck....kcccccccccccccck....kcccccccccccccck....kcccccccccccccck....kcccccccccccccck....kcccccccccccccck.....kcccccccccccck......kccccccccccck........kccccccccck..........kcckkkkkk...........kcck.................kck..................k............",
        "olho" to
            ".....................................................................................kkkkkkkkkk........kkwwwwwwwwwwkk.....kwwwwwwbbwwwwwwk...kwwwwwbbbbbbwwwwwk.kwwwwwwbbkkbbwwwwwwkkwwwwwbbkkkkbbwwwwwkkwwwwwbbkkkkbbwwwwwkkwwwwwwbbkkbbwwwwwwk.kwwwwwbbbbbbwwwwwk...kwwwwwwbbwwwwwwk.....kkwwwwwwwwwwkk........kkkkkkkkkk.....................................................................................",
        "desligar" to
            ".............................kk.................krrk................krrk.............k..krrk..k.........krk.krrk.krk.......krrrkkrrkkrrrk.....krrrk.krrk.krrrk....krrrk.krrk.krrrk....krrk..krrk..krrk...krrrk..krrk..krrrk..krrrk...kk...krrrk...krrk........krrk....krrrk......krrrk....krrrkk....kkrrrk.....krrrrkkkkrrrrk.......krrrrrrrrrrk.........krrrrrrrrk...........kkkrrkkk...............kk.........",
        "mais" to
            "............................kkkk...............kggggk..............kggggk..............kggggk..............kggggk..............kggggk.........kkkkkkggggkkkkkk...kggggggggggggggggk..kggggggggggggggggk..kggggggggggggggggk..kggggggggggggggggk...kkkkkkggggkkkkkk.........kggggk..............kggggk..............kggggk..............kggggk..............kggggk...............kkkk............................",
        "interrogacao" to
            "...............................................kkkkk..............kccccck............kkcccccck..........kccckkkkcck.........kcck...kccck........kcck...kccck........kcck.kkkccck.........kk.kcccckk.............kcccck..............kcckk...............kbbk.................kk.................kbbk................kbbk.................kk....................................................................."
    )

}
