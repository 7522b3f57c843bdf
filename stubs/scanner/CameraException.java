// Stand-in for the mobile_scanner plugin's CameraException: the exception type its callers test for.
package scanner;

public class CameraException extends Exception {
}
