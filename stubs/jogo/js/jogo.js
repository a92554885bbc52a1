// Stand-in game script for tests and the start command; not the real game.
// Põe os controles no lugar padrão, conta ao app (Companheiro.controles) onde ficaram,
// medidos na tela, e depois aplica o arranjo guardado (Companheiro.arranjo()).
(function () {
    // centro x, centro y (contado de baixo), largura e altura, em frações da tela
    var PADRAO = {
        empe: {
            analogico: [0.17, 0.37, 0.24, 0.11], golpe: [0.88, 0.06, 0.18, 0.08],
            esquiva: [0.88, 0.14, 0.14, 0.06], habilidades: [0.57, 0.05, 0.42, 0.06],
            poderes: [0.5, 0.11, 0.56, 0.06], menu: [0.5, 0.94, 0.8, 0.08]
        },
        deitado: {
            analogico: [0.1, 0.18, 0.13, 0.24], arco: [0.85, 0.27, 0.27, 0.48],
            menu: [0.83, 0.93, 0.3, 0.09]
        }
    };
    var app = window.Companheiro;

    function montar() {
        var orientacao = innerWidth > innerHeight ? 'deitado' : 'empe';
        var caixas = PADRAO[orientacao], itens = {}, arranjo = {};
        var botoes = document.querySelectorAll('.controle');
        for (var i = 0; i < botoes.length; i++) {
            var b = botoes[i], c = caixas[b.id];
            b.style.display = c ? 'block' : 'none';
            if (!c) continue;
            b.style.left = c[0] * 100 + '%';
            b.style.bottom = c[1] * 100 + '%';
            b.style.width = c[2] * 100 + '%';
            b.style.height = c[3] * 100 + '%';
            b.style.transform = 'translate(-50%, 50%)';
            var r = b.getBoundingClientRect();
            itens[b.id] = {
                x: (r.left + r.width / 2) / innerWidth, y: 1 - (r.top + r.height / 2) / innerHeight,
                w: r.width / innerWidth, h: r.height / innerHeight
            };
        }
        if (!app) return;
        app.controles(JSON.stringify({ orientacao: orientacao, itens: itens }));
        try { arranjo = JSON.parse(app.arranjo() || '{}')[orientacao] || {}; } catch (e) {}
        for (var id in arranjo) {
            var el = document.getElementById(id), a = arranjo[id];
            if (!el || !caixas[id] || typeof a.x != 'number' || typeof a.y != 'number') continue;
            el.style.left = a.x * 100 + '%';
            el.style.bottom = a.y * 100 + '%';
            el.style.transform = 'translate(-50%, 50%) scale(' + (a.escala || 1) + ')';
        }
    }

    addEventListener('load', montar);
    addEventListener('resize', montar);
})();
