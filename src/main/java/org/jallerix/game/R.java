package org.jallerix.game;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130771968;
        public static int presplash = 2130771969;
    }
    public static final class id {
        private id() {}
        public static int author = 2130837504;
        public static int emptyText = 2130837505;
        public static int icon = 2130837506;
        public static int projectList = 2130837507;
        public static int title = 2130837508;
    }
    public static final class layout {
        private layout() {}
        public static int chooser_item = 2130903040;
        public static int main = 2130903041;
        public static int project_chooser = 2130903042;
        public static int project_empty = 2130903043;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int icon = 2130968576;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131034112;
        public static int presplash_color = 2131034113;
        public static int private_version = 2131034114;
        public static int urlScheme = 2131034115;
    }
    public static final class style {
        private style() {}
        public static int KivySupportCutout = 2131099648;
    }
}
