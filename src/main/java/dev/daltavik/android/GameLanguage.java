/*
 * Maps a phone locale tag to one of the console's language codes, builds the DM_LANG line, and
 * labels the language picker. A user override always wins over the phone mapping. CODES and NAMES
 * are parallel arrays, looked up by index.
 */
package dev.daltavik.android;

import java.util.Locale;

/** The console-language mapping for this phone. */
final class GameLanguage {

    /**
     * Index i of CODES pairs with index i of NAMES; both hold 18 entries and must stay aligned.
     */
    static final String[] CODES = {"en-US", "en-GB", "ja", "fr", "fr-CA", "de", "it", "es",
            "es-419", "nl", "pt", "pt-BR", "ru", "ko", "zh-Hans", "zh-Hant", "pl", "th"};
    static final String[] NAMES = {"English (US)", "English (UK)", "Japanese", "French",
            "French (Canada)", "German", "Italian", "Spanish (Spain)", "Spanish (Latin America)",
            "Dutch", "Portuguese", "Portuguese (Brazil)", "Russian", "Korean",
            "Chinese (Simplified)", "Chinese (Traditional)", "Polish", "Thai"};

    private GameLanguage() {
    }

    /**
     * The console-language code for a phone language tag (xx-YY), or null when the phone
     * language has no match the console offers.
     */
    public static String code(String locTag) {
        if (locTag == null) {
            return null;
        }
        // Underscores are accepted too: "zh_Hant_TW" splits into zh, Hant, TW.
        String[] p = locTag.replace('_', '-').split("-");
        String lang = p[0].toLowerCase(Locale.ROOT);
        String script = "";
        String region = "";
        for (int i = 1; i < p.length; i++) {
            // A four-letter subtag counts as the script only before any region; the first two- or
            // three-letter subtag becomes the region. For "es-419" the region is "419".
            if (p[i].length() == 4 && script.isEmpty() && region.isEmpty()) {
                script = p[i].toLowerCase(Locale.ROOT);
            } else if ((p[i].length() == 2 || p[i].length() == 3) && region.isEmpty()) {
                region = p[i].toLowerCase(Locale.ROOT);
            }
        }
        switch (lang) {
            case "ja":
                return "ja";
            case "en":
                // English with no region, or with US, CA or PH, maps to en-US; any other region,
                // such as en-AU, maps to en-GB.
                return (region.isEmpty() || region.equals("us") || region.equals("ca")
                        || region.equals("ph")) ? "en-US" : "en-GB";
            case "de":
                return "de";
            case "fr":
                return region.equals("ca") ? "fr-CA" : "fr";
            case "it":
                return "it";
            case "es":
                // Spanish outside Spain, such as es-MX or es-419, maps to es-419.
                return (region.isEmpty() || region.equals("es")) ? "es" : "es-419";
            case "nl":
                return "nl";
            case "pt":
                return region.equals("br") ? "pt-BR" : "pt";
            case "ru":
                return "ru";
            case "ko":
                return "ko";
            case "th":
                return "th";
            case "pl":
                return "pl";
            case "zh":
                // Traditional for the Hant script or, without a script, the TW, HK and MO
                // regions; Simplified otherwise.
                if (script.equals("hant")) {
                    return "zh-Hant";
                }
                if (script.isEmpty()
                        && (region.equals("tw") || region.equals("hk") || region.equals("mo"))) {
                    return "zh-Hant";
                }
                return "zh-Hans";
            // Any other language returns null, and env then emits no line.
            default:
                return null;
        }
    }

    /** The core's console-language variable: null override = the phone's own mapping. */
    public static String env(String override, String locTag) {
        // The override is used as given, without checking it against CODES.
        String c = override != null ? override : code(locTag);
        return c == null ? null : "DM_LANG=" + c;
    }

    /** The picker row; a null override shows the phone's language and what it maps to. */
    public static String label(String override, String locTag) {
        if (override != null) {
            return name(override);
        }
        String mapped = code(locTag);
        // The English (US) text is only a label; code and env still return null for such a phone.
        return "Phone's language · " + (mapped != null ? name(mapped) : "not a console language, so English (US)");
    }

    public static String name(String code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) {
                return NAMES[i];
            }
        }
        // A code not in CODES is shown as is.
        return code;
    }
}
