/*
 * Growable marker pool that allocates by name and snapshots to an immutable pool.
 */
package org.zalvifen.lib.text

interface K3MutableMarkerPool : K3MarkerPool {
    fun getOrAllocateByName(name: String): K3Marker

    fun build(): K3MarkerPool
}
