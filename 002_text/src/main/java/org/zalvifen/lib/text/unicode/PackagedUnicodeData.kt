/*
 * Decodes the bundled Unicode data lazily on the first get() and shares it.
 */
package org.zalvifen.lib.text.unicode

object PackagedUnicodeData {
	private val data: UnicodeData by lazy { UnicodeData.decode(UnicodeDataPbFile.bytes) }

	fun get(): UnicodeData = data
}
