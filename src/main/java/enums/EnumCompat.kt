/*
 * Exposes an enum's ordinal and compares two ints for equality.
 */
package enums

object EnumCompat {
    @JvmStatic fun ordinal(e: Enum<*>) = e.ordinal

    @JvmStatic fun isSame(state: Int, expected: Int) = state == expected
}
