package com.velbebex.companheiro;

/**
 * Identificadores gerados automaticamente a partir dos recursos do projeto
 * (pasta res/).
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int fundo_widget = 2130771968;

        private drawable() {}
    }

    public static final class id {
        public static int widget_nome = 2130837504;
        public static int widget_quadro_img = 2130837505;
        public static int widget_quadros = 2130837506;
        public static int widget_raiz = 2130837507;

        private id() {}
    }

    public static final class layout {
        public static int widget = 2130903040;
        public static int widget_quadro = 2130903041;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131034112;
        public static int bolha_aviso = 2131034113;
        public static int bolha_canal = 2131034114;
        public static int bolha_esconder = 2131034115;
        public static int bolha_falar = 2131034116;
        public static int olhos_descricao = 2131034117;
        public static int olhos_nome = 2131034118;
        public static int papel_descricao = 2131034119;
        public static int papel_nome = 2131034120;
        public static int widget_carregando = 2131034121;
        public static int widget_descricao = 2131034122;
        public static int widget_jogando = 2131034123;
        public static int widget_ligue = 2131034124;
        public static int widget_nome = 2131034125;
        public static int widget_retrato = 2131034126;

        private string() {}
    }

    public static final class xml {
        public static int olhos = 2131099648;
        public static int papel_de_parede = 2131099649;
        public static int rede = 2131099650;
        public static int widget_info = 2131099651;

        private xml() {}
    }
}
