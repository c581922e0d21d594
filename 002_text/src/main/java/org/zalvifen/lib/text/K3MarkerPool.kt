/*
 * Read-only marker lookup by id or name, with factories for empty and mutable pools.
 */
package org.zalvifen.lib.text

interface K3MarkerPool {
    fun getById(id: Int): K3Marker?
    fun getByName(name: String): K3Marker?
}

fun emptyK3MarkerPool(): K3MarkerPool {
    return K3MarkerPoolImpl.Empty
}

fun mutableK3MarkerPoolOf(): K3MutableMarkerPool {
    return K3MutableMarkerPoolImpl()
}
