/*
 * Abstract continuation interceptor exposing one shared static KEY, built by a7.a_2 with argument
 * 17.
 */
package app.invalidation;

public abstract class Defaults implements kotlin.coroutines.ContinuationInterceptor {
    public static final a7.a_2 KEY = new a7.a_2(17);
}
