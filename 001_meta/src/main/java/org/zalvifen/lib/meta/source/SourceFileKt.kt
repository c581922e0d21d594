/*
 * Creates text source files through a factory function and keeps the data-class implementation
 * private, so two instances are equal when their ref and content match.
 */
@file:JvmName("SourceFileKt")

package org.zalvifen.lib.meta.source

fun TextSourceFile(
    ref: SourceFileRef,
    content: String,
): TextSourceFile = TextSourceFileImpl(ref, content)

private data class TextSourceFileImpl(
    override val ref: SourceFileRef,
    override val content: String,
) : TextSourceFile
