/*
 * Immutable marker pool backed by a list indexed by id and a map keyed by name. Lookups return
 * null for an out-of-range id, including a negative one, or for an unknown name.
 */
package org.zalvifen.lib.text

@Suppress("EqualsOrHashCode")
internal data class K3MarkerPoolImpl(
    private val byId: List<K3Marker>,
    private val byName: Map<String, K3Marker>,
) : K3MarkerPool {
    companion object {
        val Empty = K3MarkerPoolImpl(
            byId = emptyList(),
            byName = emptyMap(),
        )
    }

    override fun getById(id: Int): K3Marker? {
        return byId.getOrNull(id)
    }

    override fun getByName(name: String): K3Marker? {
        return byName[name]
    }
}
