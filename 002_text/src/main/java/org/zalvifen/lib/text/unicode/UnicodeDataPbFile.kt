package org.zalvifen.lib.text.unicode

/**
 * The packaged Unicode data, in the protobuf form of [UnicodeDataImpl], shipped as a resource beside
 * this class.
 */
internal object UnicodeDataPbFile {
    val bytes: ByteArray
        get() = UnicodeDataPbFile::class.java.getResourceAsStream("unicode-data.pb")!!.use { it.readBytes() }
}
