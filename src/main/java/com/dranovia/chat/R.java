package com.dranovia.chat;

public final class R {
    private R() {
    }

    
    public static final class array {
        public static int additional_trusted_origins = 2130903040;

        private array() {
        }
    }
    
    public static final class bool {
        public static int enableNotification = 2131034114;
        public static int enableSiteSettingsShortcut = 2131034115;

        private bool() {
        }
    }
    
    public static final class color {
        public static int backgroundColor = 2131099677;
        public static int colorPrimary = 2131099696;
        public static int colorPrimaryDark = 2131099697;
        public static int navigationColor = 2131099731;
        public static int navigationColorDark = 2131099732;
        public static int navigationDividerColor = 2131099733;
        public static int navigationDividerColorDark = 2131099734;
        public static int shortcut_background = 2131099751;

        private color() {
        }
    }
    
    public static final class drawable {
        public static int ic_notification_icon = 2131230835;
        public static int shortcut_legacy_background = 2131230850;
        public static int splash = 2131230851;

        private drawable() {
        }
    }
    
    public static final class integer {
        public static int splashScreenFadeOutDuration = 2131361797;

        private integer() {
        }
    }
    
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_maskable = 2131558401;

        private mipmap() {
        }
    }
    
    public static final class string {
        public static int appName = 2131689501;
        public static int assetStatements = 2131689502;
        public static int fallbackType = 2131689529;
        public static int fullScopeUrl = 2131689534;
        public static int gcm_defaultSenderId = 2131689535;
        public static int generatorApp = 2131689536;
        public static int google_api_key = 2131689537;
        public static int google_app_id = 2131689538;
        public static int google_crash_reporting_api_key = 2131689539;
        public static int google_storage_bucket = 2131689540;
        public static int hostName = 2131689541;
        public static int launchUrl = 2131689542;
        public static int launcherName = 2131689543;
        public static int orientation = 2131689547;
        public static int project_id = 2131689548;
        public static int providerAuthority = 2131689549;

        private string() {
        }
    }
    
    public static final class xml {
        public static int filepaths = 2131886080;
        public static int shortcuts = 2131886082;

        private xml() {
        }
    }
}
