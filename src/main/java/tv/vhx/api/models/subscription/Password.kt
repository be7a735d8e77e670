package tv.vhx.api.models.subscription

object Password {

    /**
     * Counts the raw characters, so surrounding spaces count toward the six: "   abc" passes.
     */
    private const val MIN_LENGTH = 6

    /**
     * At least six characters, not all of them blank.
     */
    fun isValidPassword(password: CharSequence?): Boolean =
        password != null && password.length >= MIN_LENGTH && password.isNotBlank()
}
