/*
 * Keeps the fixed table of offered languages and maps between it and the platform's per-app locale
 * setting. apply writes a choice through LocaleManager and picked reads it back, turning the first
 * applied locale into a table entry with find, which tries each entry in order with matches.
 * current and systemLabel give the settings text: either the chosen language's label, or a label
 * for following the system that names system(), the first device locale the table covers.
 */
package dev.daltavik.android;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The languages the app offers, and how the app's own language is chosen and shown.
 */
final class Languages {

    private Languages() {
    }

    /** The offered languages as BCP-47 tags. */
    static final Lang[] LIST = {
        new Lang("en", R.string.lang_en),
        new Lang("es", R.string.lang_es),
        new Lang("tr", R.string.lang_tr),
        new Lang("zh-CN", R.string.lang_zh_cn),
        new Lang("zh-TW", R.string.lang_zh_tw),
        new Lang("fr", R.string.lang_fr),
        new Lang("ar", R.string.lang_ar),
        new Lang("pl", R.string.lang_pl),
        new Lang("ko", R.string.lang_ko),
        new Lang("uk", R.string.lang_uk),
        new Lang("de", R.string.lang_de),
        new Lang("it", R.string.lang_it),
    };

    /**
     * A table entry: tag is parsed with Locale.forLanguageTag when matching and passed to
     * LocaleList.forLanguageTags when applied, and nameRes is the string resource for its label.
     */
    public static final class Lang {

        final String tag;
        final int nameRes;

        public Lang(String tag, int nameRes) {
            this.tag = tag;
            this.nameRes = nameRes;
        }

        public String label() {
            return Tx.s(nameRes);
        }
    }

    /** Sets the app's language; null clears it, so the system language applies again. */
    public static void apply(Context context, Lang lang) {
        LocaleManager lm = context.getSystemService(LocaleManager.class);
        // When no LocaleManager service is available, nothing is changed.
        if (lm == null) {
            return;
        }
        // An empty list clears the app's own setting; otherwise the list holds just this one tag.
        lm.setApplicationLocales(lang == null ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(lang.tag));
    }

    /** The language chosen for the app, or null when it follows the system. */
    public static Lang picked(Context context) {
        LocaleManager lm = context.getSystemService(LocaleManager.class);
        if (lm == null) {
            return null;
        }
        LocaleList applied = lm.getApplicationLocales();
        // Only the first applied locale is checked, and one the table doesn't cover also gives
        // null, the same as following the system.
        return applied.isEmpty() ? null : find(applied.get(0));
    }

    /** The label of the chosen language, or of the system default when none was chosen. */
    public static String current(Context context) {
        Lang picked = picked(context);
        return picked != null ? picked.label() : systemLabel();
    }

    /** Whether a locale fits a listed language; Chinese is matched by script. */
    public static boolean matches(Locale have, Locale want) {
        // Example: have fr-CA, want fr: the languages agree and fr names no country, so it fits.
        if (!have.getLanguage().equals(want.getLanguage())) {
            return false;
        }
        if (want.getCountry().isEmpty()) {
            return true;
        }
        // Chinese variants differ by script, not by country.
        if (want.getLanguage().equals("zh")) {
            // Example: have zh-HK, want zh-TW: neither has a script and both countries map to
            // Hant, so they fit. A bare zh maps to Hans and fits zh-CN instead.
            return script(have).equals(script(want));
        }
        return want.getCountry().equals(have.getCountry())
                // a locale without country and script fits any country of its language
                || have.getCountry().isEmpty() && have.getScript().isEmpty();
    }

    /** The Chinese script of a locale; Taiwan, Hong Kong and Macau default to traditional. */
    private static String script(Locale locale) {
        if (!locale.getScript().isEmpty()) {
            return locale.getScript();
        }
        String country = locale.getCountry();
        return (country.equals("TW") || country.equals("HK") || country.equals("MO")) ? "Hant" : "Hans";
    }

    /** The first system language the app offers; {@link #LIST}[0] when none fits. */
    public static Lang system() {
        LocaleList system = Resources.getSystem().getConfiguration().getLocales();
        // System locales are tried in the user's order, and the first one the table covers wins.
        for (int i = 0; i < system.size(); i++) {
            Lang hit = find(system.get(i));
            if (hit != null) {
                return hit;
            }
        }
        return LIST[0];
    }

    /** The label for following the system language, naming the language that then applies. */
    public static String systemLabel() {
        return Tx.s(R.string.settings_language_system, Tx.s(system().nameRes));
    }

    /**
     * Entries are tried in LIST order and the first fit wins, so order decides when a locale fits
     * more than one; the result is null when none fits.
     */
    public static Lang find(Locale locale) {
        for (Lang lang : LIST) {
            if (matches(locale, Locale.forLanguageTag(lang.tag))) {
                return lang;
            }
        }
        return null;
    }
}
