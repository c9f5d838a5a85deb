/*
 * Picks an app language from a string-array resource of supported codes and applies it to the
 * resources. resolveLocale checks the JVM default locale against the list in three passes: an
 * exact match with alias pairs, a prefix match, then a Cyrillic fallback to ru or else the given
 * default. setLocale changes that same default, so a later resolveLocale call sees the language
 * set last rather than the device one.
 */
package com.meldaro.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LocaleUtils {

    /**
     * Language codes for which resolveLocale falls back to ru when no listed code matches.
     */
    private static final Set<String> cyrillicLanguages = new HashSet<>(
            Arrays.asList("ru", "uk", "be", "kk", "uz", "ky", "az"));

    public static String resolveLocale(Context context, int localesArrayResId, final String defaultValue) {
        String systemLocale = Locale.getDefault().toString();

        //Select locale
        String localeCode = null;
        String[] supportedLocales = context.getResources().getStringArray(localesArrayResId);
        for (String locale : supportedLocales) {
            String[] parts = locale.split("_");
            // Example: entry pt_BR builds a locale whose toString is pt_BR and matches a system
            // pt_BR; entry de gives de, which does not match de_AT and is left to the prefix pass.
            if (systemLocale.equals(new Locale(parts[0], parts.length > 1 ? parts[1] : "").toString())) { // for other locales
                localeCode = locale;
                break;
            // lv_LV entry for a plain "lv" system locale
            } else if (locale.toLowerCase().equals("lv_lv") && systemLocale.equals("lv")) {
                localeCode = locale;
                break;
            } else if (locale.equals("he") && systemLocale.equals(new Locale("iw").toString())) { // for Hebrew
                localeCode = locale;
                break;
            } else if (locale.equals("id") && systemLocale.equals(new Locale("in").toString())) { // for Indonesian
                localeCode = locale;
                break;
            } else if (locale.equals("no") && systemLocale.equals(new Locale("nb").toString())) { // for Norwegian
                localeCode = locale;
                break;
            } else if (locale.equals("fil") && systemLocale.equals(new Locale("tl").toString())) { // for Filipino
                localeCode = locale;
                break;
            }
        }

        // Simplified check
        if (TextUtils.isEmpty(localeCode)) {
            for (String locale : supportedLocales) {
                // The first entry that is a prefix of the system string wins, so list order
                // matters; for example de_AT matches an entry de.
                if(systemLocale.startsWith(locale) ||
                        (locale.equals("he") && systemLocale.startsWith("iw")) || // for Hebrew
                        (locale.equals("id") && systemLocale.startsWith("in")) || // for Indonesian
                        (locale.equals("no") && systemLocale.startsWith("nb")) || // for Norwegian
                        (locale.equals("fil") && systemLocale.startsWith("tl"))) { //for Filipino
                    localeCode = locale;
                    break;
                }
            }
        }
        // if still not found
        if (TextUtils.isEmpty(localeCode)) {
            // Tests the language alone, so ru_RU or uk_UA returns ru even when ru is not in the
            // list.
            if (isCyrillicLanguage(Locale.getDefault().getLanguage())) {
                return "ru";
            } else {
                localeCode = defaultValue;
            }
        }
        return localeCode;
    }

    public static void setLocale(Context context, String language) {
        Locale locale;
        // Codes that need a country are mapped one by one; any other value is used as a bare
        // language code with no country.
        if ("zh_CN".equals(language)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("zh_TW".equals(language)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if ("pt_BR".equals(language)) {
            locale = new Locale("pt", "BR");
        } else if ("pt_PT".equals(language)) {
            locale = new Locale("pt", "PT");
        } else if ("lv_LV".equals(language)) {
            locale = new Locale("lv", "LV");
        } else if ("ta_IN".equals(language)) {
            locale = new Locale("ta", "IN");
        } else if ("te_IN".equals(language)) {
            locale = new Locale("te", "IN");
        } else if ("kn_IN".equals(language)) {
            locale = new Locale("kn", "IN");
        } else {
            locale = new Locale(language);
        }
        // Setting the JVM default as well as the resource configuration keeps Locale.getDefault in
        // step with the resources.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.locale = locale;
        }
        final Resources resources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static boolean isCyrillicLanguage(String language) {
        return cyrillicLanguages.contains(language);
    }
}
