/*
 * Common base for source files, each of which exposes a reference that identifies it.
 */
package org.zalvifen.lib.meta.source

interface SourceFile {
    val ref: SourceFileRef
}
