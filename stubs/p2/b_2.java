// Stand-in for an R8-renamed library type (p2.b_2) whose merged lambda is not implemented.
package p2;

public class b_2 {
}
