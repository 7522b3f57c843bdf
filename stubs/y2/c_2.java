// Stand-in for the SQLite driver's prepared statement (R8-renamed y2.c_2): step (s0) and column reads.
package y2;

public interface c_2 {
    boolean s0();

    long getLong(int index);
}
