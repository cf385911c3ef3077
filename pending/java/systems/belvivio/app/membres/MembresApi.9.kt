/*
 * Defines plain data carriers for member-account replies: a generic result that holds either a
 * value or an error with its HTTP status, a refusal describing step-up demands, a remaining entry,
 * and a security snapshot. Result derives availability from its status code alone, so Result(code
 * = 403).unavailable is true, while the default code 0 gives false.
 */
package systems.belvivio.app.membres

/**
 * Only nested data classes live here, and they are not inner, so they can be built without an
 * instance. Note that Security(totp = true).copy(totp = false) keeps totpRemovable true, because
 * copy reuses current values instead of recomputing defaults.
 */
class MembresApi {

    /**
     * A refusal: whether a step-up re-proof is asked for, the methods that
     * may clear it, and the confirmLast flag.
     */
    data class Refusal(
        val stepUp: Boolean,
        val methods: List<String>,
        val confirmLast: Boolean,
    )

    /**
     * A remaining entry: its id and name.
     */
    data class Remaining(val id: String, val name: String)

    /**
     * A reply's result: its [value], or its [error], status [code] and
     * [errorBody].
     */
    data class Result<T>(
        val value: T? = null,
        val error: String? = null,
        val code: Int = 0,
        val errorBody: String? = null,
    ) {
        /**
         * Whether the reply came back as a 404 or a 403.
         */
        val unavailable: Boolean get() = code == 404 || code == 403
    }

    /**
     * The security state: passkey and identity counts, the TOTP state, the
     * attached [keys] and linked [accounts], the [linkable] providers, the
     * recovery-code facts and the step-up flags.
     *
     * [totpRemovable] defaults to [totp].
     */
    data class Security(
        val passkeys: Int,
        val identities: Int,
        val totp: Boolean,
        val enrolledAt: String?,
        val protected: Boolean,
        val keys: List<Key> = listOf(),
        val accounts: List<LinkedAccount> = listOf(),
        val linkable: List<String> = listOf(),
        val totpRemovable: Boolean = totp,
        val totpWhy: String? = null,
        val required: String? = null,
        val totpLast: Boolean = false,
        val secondFactorRequired: Boolean = false,
        val enrol: Boolean = false,
        val recoveryRemaining: Int = 0,
        val recoveryTotal: Int = 0,
        val recoveryShown: List<String> = listOf(),
        val stepUpRequired: Boolean = false,
        val stepUpMethods: List<String> = listOf(),
        val lastWarning: String? = null,
    )

}
