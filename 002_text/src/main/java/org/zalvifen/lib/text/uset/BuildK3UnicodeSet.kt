/*
 * Runs the caller's block on a fresh builder and returns its result as a set.
 */
@file:JvmName("K3UnicodeSetBuilderKt")

package org.zalvifen.lib.text.uset

inline fun buildK3UnicodeSet(
    builderAction: K3UnicodeSetBuilder.() -> Unit
): K3UnicodeSet {
    val builder = K3UnicodeSetBuilder()
    builderAction(builder)
    return builder.toK3UnicodeSet()
}
