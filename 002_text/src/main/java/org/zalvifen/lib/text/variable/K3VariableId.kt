/*
 * Wraps an id string without validating it.
 */
package org.zalvifen.lib.text.variable

/**
 * The id of a variable.
 */
@JvmInline
value class K3VariableId(
    val value: String,
) {
    override fun toString() = value

    /**
     * Full match only: 1 to 32 ASCII letters, digits or underscores, so "a-b" fails.
     */
    fun isValid() = Regex.matches(value)

    companion object {
        val Regex = """[0-9A-Za-z_]{1,32}""".toRegex()
    }
}
