/*
 * Hands out increasing numeric handles, tagged with a model id, under a lock on the registry
 * object.
 */
package com.solriza.planitearth

/**
 * Issues handles only while every live handle was claimed with the same id; a claim
 * with a different id returns null. A released handle no longer counts.
 */
object HandleRegistry {
    val handles = LinkedHashMap<Long, String>()
    var nextHandle = 0L

    @Synchronized
    fun claimHandle(modelId: String): Long? {
        if (handles.values.any { it != modelId }) return null
        // Numbers are never reused: for example, claim "A" returns 1, claim "B" returns null, and
        // after release of 1, claim "B" returns 2.
        nextHandle += 1
        handles[nextHandle] = modelId
        return nextHandle
    }

    @Synchronized
    fun releaseHandle(id: Long?) {
        if (id != null) handles.remove(id)
    }
}
