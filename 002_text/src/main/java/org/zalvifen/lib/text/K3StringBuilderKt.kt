/*
 * Creates a K3StringBuilder, runs the block on it, and returns its K3String.
 */
@file:JvmName("K3StringBuilderKt")

package org.zalvifen.lib.text

inline fun buildK3String(builderAction: K3StringBuilder.() -> Unit): K3String {
  return K3StringBuilder().apply(builderAction).toK3String()
}
