/*
 * Supplies a Kotlin CoroutineContext through a single getter.
 */
package app.invalidation;

public interface CoroutineContextProvider {
    kotlin.coroutines.CoroutineContext getContext();
}
