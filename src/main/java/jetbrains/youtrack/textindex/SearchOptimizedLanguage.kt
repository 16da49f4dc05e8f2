/*
 * Maps each supported search language to a fixed locale and, for most, to a stemming flag in the
 * text index settings. The enabled check reads that flag from the current settings on each access,
 * and the companion object filters or looks up languages using it.
 */
package jetbrains.youtrack.textindex

import java.util.Locale
import kotlin.reflect.KMutableProperty1
import jetbrains.youtrack.textindex.api.textIndexSettings
import jetbrains.youtrack.textindex.settings.XdTextIndexSettings

/**
 * A null stemProp means no setting applies; since enabled accepts only ENGLISH or a flag that is
 * true, HEBREW is never enabled.
 */
enum class SearchOptimizedLanguage(val locale: Locale, val stemProp: KMutableProperty1<XdTextIndexSettings, Boolean>? = null) {
    ENGLISH(Locale("en", "US")),
    FRENCH(Locale("fr", "FR"), XdTextIndexSettings::stemFrench),
    ITALIAN(Locale("it", "IT"), XdTextIndexSettings::stemItalian),
    RUSSIAN(Locale("ru", "RU"), XdTextIndexSettings::stemRussian),
    DUTCH(Locale("nl", "NL"), XdTextIndexSettings::stemDutch),
    SWEDISH(Locale("sv", "SE"), XdTextIndexSettings::stemSwedish),
    NORWEGIAN(Locale("no", "NO"), XdTextIndexSettings::stemNorwegian),
    GREEK(Locale("el", "GR"), XdTextIndexSettings::stemGreek),
    TURKISH(Locale("tr", "TR"), XdTextIndexSettings::stemTurkish),
    GERMAN(Locale("de", "DE"), XdTextIndexSettings::stemGerman),
    SPANISH(Locale("es", "ES"), XdTextIndexSettings::stemSpanish),
    PORTUGUESE(Locale("pt", "BR"), XdTextIndexSettings::stemPortuguese),
    CZECH(Locale("cs", "CZ"), XdTextIndexSettings::stemCzech),
    POLISH(Locale("pl", "PL"), XdTextIndexSettings::stemPolish),
    DANISH(Locale("da", "DK"), XdTextIndexSettings::stemDanish),
    FINNISH(Locale("fi", "FI"), XdTextIndexSettings::stemFinnish),
    LATVIAN(Locale("lv", "LV"), XdTextIndexSettings::stemLatvian),
    UKRAINIAN(Locale("uk", "UA"), XdTextIndexSettings::stemUkrainian),
    HUNGARIAN(Locale("hu", "HU"), XdTextIndexSettings::stemHungarian),
    ARABIC(Locale("ar", "AE"), XdTextIndexSettings::stemArabic),
    CHINESE(Locale("zh", "CN"), XdTextIndexSettings::stemChinese),
    JAPANESE(Locale("ja", "JP"), XdTextIndexSettings::stemJapanese),
    KOREAN(Locale("ko", "KR"), XdTextIndexSettings::stemKorean),
    HEBREW(Locale("he", "IL"));

    // English is always enabled; other languages depend on their stemming setting
    val enabled: Boolean get() = this == ENGLISH || (stemProp?.invoke(textIndexSettings) == true)

    companion object {
        // Locale equality compares language, country and variant, so Locale("fr") without a
        // country matches no entry.
        private val byLocale: Map<Locale, SearchOptimizedLanguage> = values().associateBy(SearchOptimizedLanguage::locale)

        // Settings are read again on every call, and the result keeps declaration order, with
        // ENGLISH first.
        fun getAllEnabled(): List<SearchOptimizedLanguage> = values().filter(SearchOptimizedLanguage::enabled)

        // Returns null for any locale not declared above.
        fun fromLocale(locale: Locale): SearchOptimizedLanguage? = byLocale[locale]
    }
}
