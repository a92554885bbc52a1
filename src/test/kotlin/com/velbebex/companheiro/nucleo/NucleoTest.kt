/*
 * Unit tests of the core rules, run without Android: the Json parser and writer, how Estado.deJson
 * clamps and rejects server values, TipoDeApp's mapping from package names to app types,
 * ArquivosDoJogo's content types, and Comportamento's movement when its limits are inverted or
 * shrink. The tests build these objects directly and compare fixed inputs with expected values.
 */
package com.velbebex.companheiro.nucleo

import com.velbebex.companheiro.ArquivosDoJogo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** As regras do núcleo: o JSON, o Estado lido do servidor, o tipo dos apps e o tipo dos arquivos. */
class NucleoTest {

    @Test fun jsonLeAninhadosEscapesENumeros() {
        // Integers come back as Long and numbers with a fraction or exponent as Double: 1 is 1L,
        // -2.5e1 is -25.0, and 12345678901 fits in a Long.
        val m = Json.objeto("""{"a": {"b": [1, -2.5e1, true, null, "x\"\\\n\u00e9"]}, "n": 12345678901}""")
        val l = m.objeto("a")!!.lista("b")
        assertEquals(1L, l[0])
        assertEquals(-25.0, l[1])
        assertEquals(true, l[2])
        assertNull(l[3])
        assertEquals("x\"\\\né", l[4])
        assertEquals(12345678901L, m["n"])
        // inteiro turns the Double 7.9 into the Int 7.
        assertEquals(7, Json.objeto("""{"v": 7.9}""").inteiro("v"))
        // A missing key gives the supplied default, and logico on a value that is not a boolean
        // gives false.
        assertEquals("padrao", m.texto("falta", "padrao"))
        assertFalse(m.logico("a"))
        // O que se escreve volta igual.
        val escrito = Json.escrever(mapOf("t" to "a\"b\\c\nd\u0001", "l" to listOf(1, 2.5, false, null), "o" to emptyMap<String, Any>()))
        assertEquals("""{"t":"a\"b\\c\nd\u0001","l":[1,2.5,false,null],"o":{}}""", escrito)
        assertEquals(Json.objeto(escrito)["t"], "a\"b\\c\nd\u0001")
    }

    @Test fun jsonMalformadoLancaIllegalArgument() {
        // Each string breaks one rule: empty text, an array at the top, no closing brace, a
        // missing colon, a leading zero, a bad literal, a trailing comma, trailing text, an
        // unknown escape, a raw control character; any other exception, or none, fails the test.
        for (t in listOf("", "[1]", "{", "{\"a\" 1}", "{\"a\": 01}", "{\"a\": tru}", "{\"a\": 1,}", "{} x", "{\"a\": \"\\q\"}", "{\"a\":\"\u0001\"}")) {
            try {
                Json.objeto(t)
                throw AssertionError("aceitou $t")
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    @Test fun estadoDoServidorLimitaERecusa() {
        val e = Estado.deJson(
            """{"nome": "Zé", "nivel": 3, "proxima_consulta_segundos": 5,
               "acao": {"tipo": "lutando", "bicho": "Gosma!", "vida": 250},
               "vila": {"ataque": {"fase": "ativo", "bicho": "tatu"}},
               "jeito": {"coragem": 140, "disciplina": -3},
               "desenho": "../fora",
               "falas": [{"texto": ""}, 3, {"texto": "Oi", "app": "mapa"}],
               "diario": ["", 2, "Dia bom"]}"""
        )
        // The poll interval is clamped: 5 s becomes 60 and 3600 s becomes 600.
        assertEquals(60, e.proximaConsulta)
        assertEquals(600, Estado.deJson("""{"proxima_consulta_segundos": 3600}""").proximaConsulta)
        // The creature id "Gosma!" is cleared, the fight flag comes out false, and life 250 is
        // capped at 100.
        assertEquals("", e.bichoId)
        assertFalse(e.lutando)
        assertEquals(100, e.bichoVida)
        assertEquals("tatu", e.ataqueBicho)
        // Traits are clamped to 0..100: 140 becomes 100 and -3 becomes 0.
        assertEquals(100, e.coragem)
        assertEquals(0, e.disciplina)
        // A drawing name with a parent path falls back to heroi_viajante.
        assertEquals("heroi_viajante", e.desenho)
        // Empty texts and entries that are not objects or strings are dropped from falas and
        // diario.
        assertEquals(listOf(Fala("Oi", app = "mapa")), e.falas)
        assertEquals(listOf("Dia bom"), e.diario)
        assertTrue(e.conectado)
        assertFalse(e.desligado)
        // Sem conexão: o aviso na frente e só as falas de progresso e convite.
        val s = Estado.semConexao(Estado.demo())
        assertTrue(s.semConexao)
        assertEquals(listOf("aviso", "progresso", "convite"), s.falas.map { it.tipo })
    }

    @Test fun tipoDoApp() {
        val esperado = mapOf(
            "" to "", "com.velbebex.companheiro" to "nosso", "com.google.android.dialer" to "ligacao",
            "com.android.incallui" to "ligacao", "com.spotify.music" to "musica",
            "com.google.android.apps.youtube.music" to "musica", "com.android.camera2" to "camera",
            "com.whatsapp" to "mensagem", "com.instagram.android" to "social",
            "com.google.android.apps.photos" to "galeria", "com.supercell.clashroyale" to "jogo",
            "com.android.vending" to "loja", "com.google.android.youtube" to "video",
            "com.android.chrome" to "navegador", "com.google.android.apps.maps" to "mapa",
            "com.google.android.deskclock" to "relogio", "com.google.android.apps.magazines.news" to "noticias",
            "com.amazon.mShop.android.shopping" to "compras", "com.nu.production.nubank" to "banco",
            "com.google.android.gm" to "email", "com.android.settings" to "config", "org.exemplo.coisa" to "outro",
        )
        // The package is the assertion message, so a failure names the package; the empty package
        // gives an empty type, this app's own package gives nosso, and an unknown one gives outro.
        for ((pacote, tipo) in esperado) assertEquals(pacote, tipo, TipoDeApp.de(pacote))
    }

    @Test fun tipoDosArquivosDoJogo() {
        // Types go by extension, ignoring case (.WASM) and looking past a trailing .gz; an unknown
        // extension gets application/octet-stream.
        assertEquals("text/html", ArquivosDoJogo.tipo("index.html"))
        assertEquals("application/javascript", ArquivosDoJogo.tipo("js/jogo.js"))
        assertEquals("application/javascript", ArquivosDoJogo.tipo("js/jogo.js.gz"))
        assertEquals("application/wasm", ArquivosDoJogo.tipo("motor.WASM"))
        assertEquals("audio/mpeg", ArquivosDoJogo.tipo("som/passo.mp3"))
        assertEquals("font/woff2", ArquivosDoJogo.tipo("f.woff2"))
        assertEquals("application/octet-stream", ArquivosDoJogo.tipo("dados.bin"))
    }

    @Test fun limitesQueMudamNaoQuebramNemPrendemOPasso() {
        // Tela pequena: a esquerda passa da direita e o alto passa de baixo.
        for (livre in listOf(false, true)) {
            // Limits are inverted on both axes; forcing attack and portal modes must finish
            // without throwing, with livre off and on.
            val c = Comportamento(47).apply {
                this.livre = livre
                limiteEsq = 300.0; limiteDir = 200.0; limiteCima = 900.0; limiteBaixo = 800.0
            }
            c.forcar(Modo.ATACANDO, tempo = 2.0)
            c.forcar(Modo.PORTAL, tempo = 2.0)
        }
        // A tela girou no meio do caminho: o alvo ficou depois da nova direita, e ele chega assim mesmo.
        val c = Comportamento(47).apply { limiteDir = 2000.0; x = 1000.0 }
        c.forcar(Modo.ANDANDO)
        // The right limit drops from 2000 to 1100 mid walk while x is 1000.
        c.limiteDir = 1100.0
        var passos = 0
        // At most 600 steps of 0.05 s, 30 s in all; leaving ANDANDO shows the walk ended instead
        // of chasing a target past the new limit.
        while (c.modo == Modo.ANDANDO && passos++ < 600) c.atualizar(0.05)
        assertFalse(c.modo == Modo.ANDANDO)
    }
}
