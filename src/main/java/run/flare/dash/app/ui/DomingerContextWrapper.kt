/*
 * Builds a context whose resources use a locale chosen from a stored language value. wrap maps the
 * Thai, Myanmar and Japanese constants to fixed locales, writes the locale into the given
 * context's configuration with the setter suited to the API level, and derives a new context from
 * that configuration. The static getters read the locale back in the same two ways.
 */
package run.flare.dash.app.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build

import java.util.Locale

import run.flare.dash.app.Constant

class DomingerContextWrapper(context: Context) : ContextWrapper(context) {
    companion object {
        fun wrap(context: Context, language: String): ContextWrapper {
            val resource = context.resources
            val configuration = resource.configuration

            if (language == Constant.LANGUAGE_THAI) {
                val locale = Locale("th","TH")
                // setDefault changes the process-wide default locale, so anything formatted
                // through Locale.getDefault follows the chosen language as well as the resources.
                Locale.setDefault(locale)

                // From Android N the configuration holds a locale list, which setLocale fills;
                // older versions get the deprecated single locale field written directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(configuration, locale)
                } else {
                    setSystemLocaleLegacy(configuration, locale)
                }
            } else if (language == Constant.LANGUAGE_MYANMAR) {
                val locale = Locale("my","MM")
                Locale.setDefault(locale)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(configuration, locale)
                } else {
                    setSystemLocaleLegacy(configuration, locale)
                }
            } else if (language == Constant.LANGUAGE_JAPAN) {
                val locale = Locale("ja","JP")
                Locale.setDefault(locale)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(configuration, locale)
                } else {
                    setSystemLocaleLegacy(configuration, locale)
                }
            } else {
                // Any other value, including an unknown one, ends here, and this branch leaves the
                // process default locale as it was.
                val locale = Locale("")
                setSystemLocale(configuration, locale)
            }

            val wrapContext = context.createConfigurationContext(configuration)
            return DomingerContextWrapper(wrapContext)
        }

        @Suppress("DEPRECATION")
        fun getSystemLocaleLegacy(config: Configuration): Locale
        {
            return config.locale
        }

        fun getSystemLocale(config: Configuration): Locale
        {
            // Configuration.locales exists only from Android N; index 0 is the highest-priority
            // locale.
            return config.locales[0]
        }


        @Suppress("DEPRECATION")
        fun setSystemLocaleLegacy(config: Configuration, locale: Locale)
        {
            config.locale = locale
        }

        fun setSystemLocale(config: Configuration, locale: Locale)
        {
            config.setLocale(locale)
        }
    }
}
