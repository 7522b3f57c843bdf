package app.invalidation;

/**
 * Single-method interface; callers get their context only through getContext.
 */
public interface CoroutineContextProvider {
    z2.c_2 getContext();
}
