/*
 * Declares a, which takes a Throwable and returns a boolean, plus getParent.
 */
package ba;

public interface p_2 extends O_2 {
    boolean a(Throwable cause);

    h0_2 getParent();
}
