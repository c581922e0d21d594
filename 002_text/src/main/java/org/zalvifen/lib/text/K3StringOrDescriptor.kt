/*
 * A sealed interface with no members, so its implementations must share its module and package.
 */
package org.zalvifen.lib.text

sealed interface K3StringOrDescriptor
