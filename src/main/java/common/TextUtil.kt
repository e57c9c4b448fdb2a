package common

import appcheck.TokenType

object TextUtil {
    // Throws IllegalArgumentException for an unknown name.
    @JvmStatic fun parseTokenType(name: String) = TokenType.valueOf(name)

    /**
     * A null part is appended as the text "null", following StringBuilder.append.
     */
    @JvmStatic fun builder(vararg parts: String?) = StringBuilder().apply { parts.forEach { append(it) } }
}
