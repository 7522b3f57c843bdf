/*
 * A single shared instance is created when the class initializes; the class has no state or
 * methods.
 */
package app.device2;

public final class SingletonHolder {
    public static final SingletonHolder INSTANCE = new SingletonHolder();
}
