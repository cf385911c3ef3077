/*
 * Drives one update check from an activity: it fetches the release, stamps the check time, stores
 * the release, then decides whether to prompt. Settings carry state between runs: seen note lines
 * filter later automatic offers, and the stored offered code goes back into offersItself next
 * time.
 */
package systems.belvivio.app

/**
 * Fetch the latest release and offer it when it is newer than this build.
 *
 * A manual check says so even when there is nothing new or the check failed;
 * an automatic one leaves the decision to [AppUpdates.offersItself] and
 * records the version it offered.
 */
suspend fun checkForUpdateRun(
    manual: Boolean,
    activity: MainActivity,
) {
    // Any exception from the fetch becomes null and is handled the same as no release.
    val rel = runCatching { AppUpdates.latest(activity.settings) }.getOrNull()
    if (rel == null) {
        if (manual) {
            activity.failed(
                activity.getString(R.string.pref_check_update_failed),
            ) { activity.checkForUpdate(true) }
        }
        return
    }
    // Stamped only after a successful fetch, so a failed check keeps the previous time.
    activity.settings.updateCheckedAt = System.currentTimeMillis()
    AppUpdates.remember(activity.settings, rel)
    // Lines already seen, read before they are marked below.
    val seen = activity.settings.updateLinesSeen
    val remote = if (manual) {
        // A manual check uses a plain comparison against 481, so it can offer again a release an
        // automatic check already offered.
        rel.versionCode > 481
    } else {
        AppUpdates.offersItself(
            rel, 481, activity.settings.updateOfferedCode,
        )
    }
    if (remote) {
        // An automatic offer shows only the notes not seen before; a manual
        // check shows them all.
        val shown =
            if (manual) rel
            else rel.copy(notes = AppUpdates.freshNotes(rel.notes, seen))
        // Every note of this release counts as seen from now on.
        activity.settings.updateLinesSeen = AppUpdates.seenWith(seen, rel.notes)
        if (!manual) activity.settings.updateOfferedCode = rel.versionCode
        // Seen notes and the offered code are already recorded, even when a finishing activity
        // skips the prompt.
        if (!activity.isFinishing) UpdatePrompt.show(activity, activity.settings, shown)
    } else if (manual) {
        activity.toast(
            activity.getString(
                R.string.pref_check_update_current,
                "0.1.480",
            ),
        )
    }
}
