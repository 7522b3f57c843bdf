// Stand-in for an R8-renamed library type (E.m0) that a merged lambda only casts its argument to.
package E;

public class m0 {
}
