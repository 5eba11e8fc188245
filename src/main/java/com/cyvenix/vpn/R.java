package com.cyvenix.vpn;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int colorPrimary = 2131099702;
        public static int iconBackground = 2131099762;
        public static int splashscreen_background = 2131100608;
    }

    public static final class drawable {

        private drawable() {}

        public static int assets_brand_logoshield = 2131230839;
        public static int assets_brand_noisetile = 2131230840;
        public static int assets_icon = 2131230841;
        public static int assets_tabicons_serversserver = 2131230842;
        public static int assets_tabicons_settingsgear = 2131230843;
        public static int assets_tabicons_vpnshield = 2131230844;
        public static int ic_launcher_background = 2131230897;

        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230971;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230972;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230973;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230974;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230975;

        public static int rn_edit_text_material = 2131230993;
        public static int splashscreen_logo = 2131230995;
    }

    public static final class integer {

        private integer() {}

        public static int react_native_dev_server_port = 2131361864;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;
    }

    public static final class raw {

        private raw() {}

        public static int keep = 2131755010;

        public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131755011;
        public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131755012;
        public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131755013;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131755014;
        public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131755015;
        public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131755016;
        public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131755017;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131820574;
        public static int react_native_dev_server_ip = 2131820817;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131886093;
        public static int Theme_App_SplashScreen = 2131886748;
    }
}
