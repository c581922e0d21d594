/*
 * Identifies a source file; its toString text is what SourceRange prints before the bracketed
 * positions.
 */
package org.zalvifen.lib.meta.source

interface SourceFileRef {
    override fun toString(): String
}
