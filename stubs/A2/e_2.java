// Stand-in for an R8-renamed library continuation (A2.e_2) that receives the state once set up.
package A2;

public interface e_2 {
    void a(Object state);
}
