// Stand-in for a library's status value.
package common;

public class Status {
}
