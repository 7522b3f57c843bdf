// Stand-in for the mobile_scanner plugin's NoCameraException: the exception type its callers test for.
package scanner;

public class NoCameraException extends Exception {
}
