/*
 * Picks the runtime permissions that Bluetooth LE scanning needs on the running Android version,
 * then checks them against a context. has and missing both rebuild the list through required, so
 * they always agree on which permissions count. has is true exactly when missing is empty.
 */
package systems.belvivio.app.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Quelles permissions runtime le scan exige. Elles dépendent de la
 * version d'Android.
 *
 * À partir d'Android 12 (API 31), ce sont `BLUETOOTH_SCAN` et
 * `BLUETOOTH_CONNECT`. Avant, c'est la localisation fine.
 */
object BlePermissions {

    fun required(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun has(context: Context): Boolean =
        required().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Keeps only the ungranted permissions, in the order required gives them, which suits a
     * permission request. The list is empty when everything is granted.
     */
    fun missing(context: Context): List<String> =
        required().filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
}
