/*
 * Growable marker pool. getOrAllocateByName gives each new name the next id, so these allocations
 * keep a marker's list position equal to its id. build copies both collections, so the returned
 * pool does not see later allocations.
 */
package org.zalvifen.lib.text

@Suppress("EqualsOrHashCode")
internal data class K3MutableMarkerPoolImpl(
    private val byId: MutableList<K3Marker> = mutableListOf(),
    private val byName: MutableMap<String, K3Marker> = mutableMapOf(),
) : K3MutableMarkerPool {
    override fun getById(id: Int): K3Marker? {
        return byId.getOrNull(id)
    }

    override fun getByName(name: String): K3Marker? {
        return byName[name]
    }

    override fun getOrAllocateByName(name: String): K3Marker {
        return byName[name] ?: run {
            // The id is the current list size; e.g. with two markers stored, a new name gets id 2.
            val marker = K3Marker(byId.size, name)
            byId.add(marker)
            byName[name] = marker
            marker
        }
    }

    override fun build(): K3MarkerPool {
        return K3MarkerPoolImpl(
            byId = byId.toList(),
            byName = byName.toMap(),
        )
    }
}
