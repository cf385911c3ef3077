/*
 * The colour roles a signed colour bundle may set: every R.color name, to its resource id.
 */
package systems.belvivio.app.ui

import systems.belvivio.app.R

object ColorTokens {
    val ids: Map<String, Int> by lazy {
        R.color::class.java.fields.filter { it.type == Int::class.javaPrimitiveType }.associate { it.name to it.getInt(null) }
    }
}
