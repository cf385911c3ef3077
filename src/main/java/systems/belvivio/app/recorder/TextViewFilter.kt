/*
 * Predicate that returns true only for TextView instances; null gives false.
 */
package systems.belvivio.app.recorder

import android.widget.TextView

internal object TextViewFilter : (Any?) -> Boolean {
    override fun invoke(v: Any?): Boolean = v is TextView
}
