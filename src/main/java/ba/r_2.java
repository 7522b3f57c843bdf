/*
 * Marker interface that only extends F_2 and adds no members of its own.
 */
package ba;

public interface r_2 extends F_2 {
}
