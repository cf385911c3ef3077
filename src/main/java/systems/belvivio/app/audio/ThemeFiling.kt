package systems.belvivio.app.audio

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import systems.belvivio.app.audio.ThemeAccess.Filing

/** Les décisions d'appartenance prises, et pas encore portées jusqu'au Conclave. */
object ThemeFiling {

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("theme_filing", Context.MODE_PRIVATE)

    fun load(c: Context): List<Filing.Pending> = runCatching {
        JsonParser.parseString(prefs(c).getString("pending", "[]")).asJsonArray.map { e ->
            val o = e.asJsonObject
            Filing.Pending(
                o["r"].asString, o["t"].asString, Filing.Way.valueOf(o["w"].asString),
                o["d"]?.takeUnless { it.isJsonNull }?.asLong,
                o["s"].asLong,
                // Absent ou non primitif, le champ vaut non.
                vault = o["v"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            )
        }
    }.getOrElse { emptyList() }

    fun save(c: Context, list: List<Filing.Pending>) {
        val arr = JsonArray()
        list.forEach { p ->
            arr.add(JsonObject().apply {
                addProperty("r", p.recording); addProperty("t", p.theme)
                addProperty("w", p.way.name)
                p.dueAt?.let { addProperty("d", it) }
                addProperty("s", p.since)
                if (p.vault) addProperty("v", true)
            })
        }
        prefs(c).edit().putString("pending", arr.toString()).apply()
    }

    /**
     * « Partager maintenant » : le propriétaire remplace l'attente par la décision immédiate.
     * Ne touche pas à un éventuel consentement déjà accordé.
     */
    fun shareNow(c: Context, recording: String, theme: String) =
        save(c, load(c).map {
            if (it.recording == recording && it.theme == theme) it.copy(way = Filing.Way.DELAYED, dueAt = 0) else it
        })

    /** « Ne pas le partager » : on oublie le dossier. */
    fun dontShare(c: Context, recording: String, theme: String) =
        save(c, load(c).filter { !(it.recording == recording && it.theme == theme) })
}
