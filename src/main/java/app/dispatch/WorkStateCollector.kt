package app.dispatch

import Y4.B7_2

import java.util.ArrayList

/**
 * Waits until the surfaces of all [states] are available and returns them.
 */
class WorkStateCollector : suspend (kotlinx.coroutines.CoroutineScope) -> Any? {
    val states: List<*>

    constructor(states: List<*>) {
        this.states = states
    }

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): Any? {
        val list = states.map { W.g_2.e((it as R.g0_2).c()) }
        // The mapped list is copied into a new ArrayList before combining. The order of states is
        // kept.
        val combined = W.k(ArrayList(list), false, B7_2.a())
        return a5.f0_2.a(combined)
    }
}
