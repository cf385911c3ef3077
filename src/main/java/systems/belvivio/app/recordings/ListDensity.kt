/*
 * Keeps the recording row density choice in a private preferences file, stored by enum name, with
 * DETAILED as the fallback.
 */
package systems.belvivio.app.recordings

import android.content.Context
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Selectable density of the recording rows. */
enum class ListDensity(val label: String) {
    DETAILED(L.t(R.string.list_density_detaillee)),
    COMPACT(L.t(R.string.list_density_compacte));

    companion object {
        private const val PREFS = "recordings_list"
        private const val KEY = "density"

        /**
         * Only an exact, case-sensitive name match counts, so null or unknown text gives DETAILED.
         */
        fun parse(raw: String?): ListDensity =
            entries.firstOrNull { it.name == raw } ?: DETAILED

        fun read(context: Context): ListDensity = parse(
            runCatching {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, null)
            }.getOrNull(),
        )

        fun write(context: Context, density: ListDensity) {
            // Write failures are silently dropped.
            runCatching {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY, density.name).apply()
            }
        }
    }
}
