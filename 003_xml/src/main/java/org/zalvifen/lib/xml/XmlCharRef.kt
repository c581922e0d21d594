/*
 * Collects the tokens for decimal and hexadecimal XML character references, a helper that turns a
 * code point into its string, and styles choosing radix and hex letter case.
 */
package org.zalvifen.lib.xml

import de.cketti.codepoints.CodePoints

public object XmlCharRef {

	public const val START_TOKEN_DECIMAL: String = "&#"

	/**
	 * Extends the decimal prefix with x.
	 */
	public const val START_TOKEN_HEXADECIMAL: String = "&#x"

	public const val END_TOKEN: String = ";"

	public fun replacementTextOf(codePoint: Int): String {
		// Supplementary code points become a surrogate pair.
		return CodePoints.toString(codePoint)
	}

	public sealed interface Style {

		public data object Decimal : Style

		public data class Hexadecimal(val format: HexFormat) : Style {

			public companion object {

				public val Lowercase: Hexadecimal = Hexadecimal(format = HexFormat {
					upperCase = false
					// Gives minimal digits: code point 10 formats as a rather than 0000000a.
					number.removeLeadingZeros = true
				})

				public val Uppercase: Hexadecimal = Hexadecimal(format = HexFormat {
					upperCase = true
					number.removeLeadingZeros = true
				})

			}

		}

	}

}
