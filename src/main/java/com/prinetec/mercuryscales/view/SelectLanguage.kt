package com.prinetec.mercuryscales.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.base.AndroidWindow
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import java.util.Locale

/**
 * First-launch language choice, shown over the main window. The chosen language is saved in the
 * settings (MainActivity applies it again on every start) and applied to the resources at once,
 * so the screens opened next use it; then the window closes and onSelected runs.
 */
class SelectLanguage(
    root: ViewGroup,
    private val vmSettings: SettingsViewModel,
    private val onSelected: () -> Unit
) : AndroidWindow(root) {

    override fun onInflateView(inflater: LayoutInflater, root: ViewGroup): View {
        return inflater.inflate(R.layout.window_select_language, root, false)
    }

    override fun onCreateView(view: View) {
        // "ru" loads the Russian seed catalogue in the welcome wizard, any other the English one.
        view.findViewById<View>(R.id.selectLanguageRu).setOnClickListener { choose("ru") }
        view.findViewById<View>(R.id.selectLanguageEn).setOnClickListener { choose("en") }
    }

    private fun choose(lang: String) {
        vmSettings.settings.setDefaultLang(lang)

        val myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val config = ctx.resources.configuration
        config.setLocale(myLocale)
        ctx.resources.updateConfiguration(config, ctx.resources.displayMetrics)

        close()
        onSelected()
    }
}
