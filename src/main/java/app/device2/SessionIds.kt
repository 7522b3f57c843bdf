package app.device2

object SessionIds {
    val sessions = mutableMapOf<Long, String>()     // id -> registered package
    var nextId = 0L

    /** A new id for [packageName], or null while a session of another package is registered. */
    @Synchronized
    fun register(packageName: String): Long? =
        if (sessions.values.all { it == packageName }) {
            val id = nextId + 1L
            nextId = id
            sessions[id] = packageName
            id
        } else null

    @Synchronized
    fun unregister(id: Long?) {
        if (id != null) sessions.remove(id)
    }
}
