package systems.belvivio.app

/**
 * Référence liée à [MainActivity.tagLabel].
 */
internal fun tagLabelRef(activity: MainActivity): (String) -> String = activity::tagLabel
