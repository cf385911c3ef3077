package systems.belvivio.app.ui

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import systems.belvivio.app.Fixtures

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {

    private fun nightAfterStart(choice: String?): Int {
        val app: Context = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("sync_settings", Context.MODE_PRIVATE).edit().apply {
            if (choice == null) remove(Appearance.KEY) else putString(Appearance.KEY, choice)
        }.commit()
        Appearance.apply(app)
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        return screen.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    }

    @Test
    @Config(qualifiers = "night")
    fun chosenModeAppliesAtStart() {
        // Each mode applied recreates every open screen: only this test's.
        Fixtures.forgetScreens()
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightAfterStart(Appearance.LIGHT))
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightAfterStart(Appearance.DARK))
        // No choice yet: the system's (here night) mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightAfterStart(null))
    }
}
