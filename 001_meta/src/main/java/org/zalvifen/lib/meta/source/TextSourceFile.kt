/*
 * Source file whose whole text is held in memory as a single string.
 */
package org.zalvifen.lib.meta.source

interface TextSourceFile : SourceFile {
    val content: String
}
