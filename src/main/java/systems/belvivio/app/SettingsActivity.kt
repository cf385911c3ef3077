/*
 * Hosts the settings tree (settings.SettingsFragment) under a toolbar. Without extras it shows
 * the root; with SECTION (a category key) it shows that section alone, titled SECTION_TITLE, which
 * is how a tap on a section row opens it on its own screen.
 */
package systems.belvivio.app

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import systems.belvivio.app.settings.SettingsFragment

class SettingsActivity : ThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        SystemBars.pad(findViewById(R.id.settingsRoot), true, true, false)
        val section = intent.getStringExtra(EXTRA_SECTION)
        findViewById<Toolbar>(R.id.settingsToolbar).apply {
            title = intent.getStringExtra(EXTRA_SECTION_TITLE) ?: getString(R.string.account_page_parametres)
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
        }
        // A recreated activity keeps the fragment the system restored.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.settingsContainer,
                    SettingsFragment().apply { arguments = bundleOf(SettingsFragment.ARG_SECTION to section) },
                    FRAGMENT_TAG,
                )
                .commit()
        }
    }

    companion object {
        const val EXTRA_SECTION = "systems.belvivio.app.extra.SECTION"
        const val EXTRA_SECTION_TITLE = "systems.belvivio.app.extra.SECTION_TITLE"
        const val FRAGMENT_TAG = "settings"
    }
}
