/*
 * Wraps a MainActivity as a zero-argument function whose call returns its headerShown(); the
 * receiver given must be a MainActivity.
 */
package systems.belvivio.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class HeaderShownRef(@Suppress("unused") private val group: Any) :
    FunctionReferenceImpl(0, group, MainActivity::class.java, "headerShown", "headerShown()I", 0),
    Function0<Any?> {
  override fun invoke(): Int = (receiver as MainActivity).headerShown()
}
