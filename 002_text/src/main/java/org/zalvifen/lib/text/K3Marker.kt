package org.zalvifen.lib.text

/**
 * A named marker; [id] is its place in the pool that allocated it.
 */
data class K3Marker(val id: Int, val name: String)
