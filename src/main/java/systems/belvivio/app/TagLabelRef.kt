/*
 * Wraps MainActivity.tagLabel as a String-to-String function; invoke casts the bound receiver to
 * MainActivity on each call.
 */
package systems.belvivio.app

import kotlin.jvm.internal.FunctionReferenceImpl

class TagLabelRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1, receiver, MainActivity::class.java, "tagLabel", "tagLabel(Ljava/lang/String;)Ljava/lang/String;", 0,
), (String) -> Any? {
    override fun invoke(p0: String): String = (receiver as MainActivity).tagLabel(p0)
}

/*
 * Exposes tagLabel as a String-to-String function value bound to this activity.
 */
fun MainActivity.tagLabelRef(): (String) -> String = ::tagLabel

/**
 * Référence liée à [MainActivity.tagLabel].
 */
@JvmName("tagLabelRefOf")
internal fun tagLabelRef(activity: MainActivity): (String) -> String = activity::tagLabel
