/*
 * Applies the app theme, matches edge-to-edge system bar styles to that theme, routes preference
 * and directory lookups through Demo, and keeps this screen's bells. onCreate must set the theme
 * and enable edge-to-edge before super.onCreate runs. The bell map and the bell list work as a
 * pair: bell() returns one object per slot, and onResume and refreshBell refresh every bell in the
 * list.
 */
package systems.belvivio.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import systems.belvivio.app.notices.Bell
import systems.belvivio.app.ui.SearchBar
import systems.belvivio.app.ui.SignedColors

/**
 * Base for every Conclave screen: applies the theme, enables edge-to-edge
 * with system bar styles matching it, and keeps the screen's bells.
 */
open class ThemedActivity : AppCompatActivity() {

    // Every bell shown by this screen, so they can all be refreshed at once.
    private val bells = mutableListOf<Bell>()

    // Bells keyed by slot, so one place in the UI keeps one bell object
    // for its whole life on screen.
    private val bellSlots = mutableMapOf<String, Bell>()

    // The base context is wrapped through [L] before anything reads from it.
    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so everything read from resources or configuration afterwards
        // already comes through the wrapped context.
        super.attachBaseContext(L.wrap(newBase))
    }

    // Every storage path below first goes through the Demo redirect.
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences(Demo.prefs(name), mode)

    /**
     * The name is mapped through Demo.prefs exactly as getSharedPreferences maps it, so a delete
     * removes the same file that a get opened.
     */
    override fun deleteSharedPreferences(name: String) =
        super.deleteSharedPreferences(Demo.prefs(name))

    /**
     * Callers of this method and the two below get Demo.dir's result instead of the platform's
     * directory.
     */
    override fun getFilesDir(): File = Demo.dir(super.getFilesDir())

    override fun getCacheDir(): File = Demo.dir(super.getCacheDir())

    override fun getNoBackupFilesDir(): File = Demo.dir(super.getNoBackupFilesDir())

    // Lets the search bar react to taps outside it before the views see
    // the event.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch passes through here, including ones the search bar ignores, and the result
        // is discarded, so the event always reaches the views.
        SearchBar.touchOutside(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set first so that lightTheme below resolves isLightTheme against this
        // theme.
        setTheme(R.style.Theme_Conclave)
        val (statusStyle, navStyle) = if (lightTheme()) {
            // The nav bar takes the app background at about 90% opacity.
            val paled = SignedColors.color(this, R.color.app_background) and 0x00FFFFFF or 0xE6000000.toInt()
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT) to
                SystemBarStyle.light(paled, paled)
        } else {
            // In the dark case, both bars stay fully transparent.
            SystemBarStyle.dark(Color.TRANSPARENT) to SystemBarStyle.dark(Color.TRANSPARENT)
        }
        // Enabled before super.onCreate().
        enableEdgeToEdge(statusStyle, navStyle)
        super.onCreate(savedInstanceState)
    }

    /** The one bell for [slot], built on first ask and the same object every
     *  time after. */
    fun bell(slot: String): View = bellSlots.getOrPut(slot) { Bell(this).also { bells.add(it) } }.inline()

    override fun onResume() {
        super.onResume()
        // Each bell is refreshed whenever the screen comes back to the front.
        bells.forEach { it.refresh() }
    }

    /** Asks every bell shown here to refresh. */
    fun refreshBell() = bells.forEach { it.refresh() }

    /** Pads [android.R.id.content]'s first child, the screen body, for the
     *  system bars. */
    protected fun padScrollingContent() {
        // This returns without padding when the content frame has no child yet, so it has no
        // effect before setContentView.
        val content = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) ?: return
        SystemBars.pad(content, true, true, false)
    }

    // Treated as light unless the theme says otherwise.
    private fun lightTheme(): Boolean {
        val value = TypedValue()
        // resolveAttribute returns false when the theme lacks the attribute, and the fallback is
        // then light.
        return if (theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true)) {
            // A boolean attribute resolves to nonzero data when it is true.
            value.data != 0
        } else {
            true
        }
    }
}
