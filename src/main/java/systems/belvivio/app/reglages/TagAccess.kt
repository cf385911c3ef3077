/*
 * Holds a tag's access rights: visibility and mcp as strings, plus a lock flag.
 */
package systems.belvivio.app.reglages

data class TagAccess(val visibility: String, val mcp: String, val lock: Boolean)
