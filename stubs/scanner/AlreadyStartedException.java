// Stand-in for the mobile_scanner plugin's AlreadyStartedException: the exception type its callers test for.
package scanner;

public class AlreadyStartedException extends Exception {
}
