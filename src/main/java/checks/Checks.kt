/*
 * Throws IllegalStateException with the given message when the condition is false.
 */
package checks

object Checks {
    @JvmStatic fun assertState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
