/*
 * Packs either a Unicode code point or a marker id into one Int: bit 28 holds the kind (the Type
 * ordinal, 0 for code point and 1 for marker) and the low bits hold the value. The companion
 * factories check the range and pack the value, while the getters unpack it without checking the
 * kind, so callers read type first. Reordering the Type entries would change how packed ints that
 * already exist are decoded.
 */
package org.zalvifen.lib.text

import org.zalvifen.lib.text.unicode.UnicodeData

@JvmInline
value class K3StringAtom internal constructor(val packedValue: Int) {
  companion object {
    private const val TYPE_OFFSET = 28
    private const val TYPE_MASK = 1

    private const val CODEPOINT_OFFSET = 0
    private const val CODEPOINT_MASK = 0x1FFFFF
    private val CODEPOINT_RANGE = UnicodeData.CODEPOINT_DOMAIN

    private const val MARKER_ID_OFFSET = 0
    private const val MARKER_ID_MASK = 0xFFFF
    val MARKER_ID__RANGE = 0..0xFFFF

    fun codePoint(codePoint: Int): K3StringAtom {
      require(codePoint in CODEPOINT_RANGE)
      val packedValue = (Type.CODEPOINT.ordinal shl TYPE_OFFSET) or
        (codePoint shl CODEPOINT_OFFSET)
      return K3StringAtom(packedValue)
    }

    fun markerId(markerId: Int): K3StringAtom {
      require(markerId in MARKER_ID__RANGE)
      // Marker id 5 packs to (1 shl 28) or 5 = 0x10000005, which type decodes as MARKER and
      // toString shows as M+0005.
      val packedValue = (Type.MARKER.ordinal shl TYPE_OFFSET) or
        (markerId shl MARKER_ID_OFFSET)
      return K3StringAtom(packedValue)
    }
  }

  val type: Type
    get() = Type.entries[(packedValue ushr TYPE_OFFSET) and TYPE_MASK]

  val codePoint: Int
    get() = (packedValue ushr CODEPOINT_OFFSET) and CODEPOINT_MASK

  val markerId: Int
    get() = (packedValue ushr MARKER_ID_OFFSET) and MARKER_ID_MASK

  override fun toString(): String = when (type) {
    Type.CODEPOINT -> "U+${codePoint.toString(16).padStart(4, '0')}"
    Type.MARKER -> "M+${markerId.toString(16).padStart(4, '0')}"
  }

  enum class Type {
    CODEPOINT,
    MARKER,
  }
}
