package systems.belvivio.app.ui

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnlockSheetTest {

    @Test
    fun asksForTheCodeUntilItIsRight() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val typed = mutableListOf<String>()
        var opened = false
        val sheet = UnlockSheet(activity, "Vault", "Your four-digit code").show()
        sheet.pin { code ->
            typed += code
            if (code == "2468") sheet.unlocked(null) { opened = true } else sheet.wrong("Wrong code")
        }

        sheet.field.setText("1357")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("1357"), typed)
        assertTrue(sheet.dialog.isShowing)
        assertEquals("", sheet.field.text.toString())

        sheet.field.setText("2468")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(opened)
        assertFalse(sheet.dialog.isShowing)
    }
}
