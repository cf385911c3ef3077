/*
 * Decides from per-mode states whether the fast lock holds, and supplies its localized texts. The
 * lock lifts once any one of the four FULL modes reads exactly "done". Absent modes count as not
 * done, so an empty map stays locked. For example, deep running with context done is unlocked.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Pure rules of the fast lock, testable without any screen. States are read from
 * `versions[mode]`.
 */
object FastLock {
  const val POLL_MS = 15_000L

  /** The modes whose "done" state lifts the lock. */
  private val FULL = listOf("deep", "retouched", "context", "corrected")

  /** Locked while none of the [FULL] modes is "done". */
  fun locked(versions: Map<String, String>): Boolean = FULL.none { versions[it] == "done" }

  /** Locked while none of the given modes is one of the [FULL] modes. */
  fun lockedModes(modes: List<String>): Boolean = modes.none { it in FULL }

  /** True when the lock was on before and is off after. */
  fun unlocks(before: Map<String, String>, after: Map<String, String>): Boolean =
    locked(before) && !locked(after)

  /**
   * Each text is resolved through L.t on every read, never cached.
   */
  val NOTE: String
    get() = L.t(R.string.fast_lock_corrections_documents_apres_version_appr)

    val SHARE_NOTE: String
      get() = L.t(R.string.fast_lock_versions_reduites_liens_apres_version)

  /** The reason given for a refused action. */
  val REFUSAL: String
    get() = L.t(R.string.fast_lock_disponible_quand_version_approfondie_est)

}
