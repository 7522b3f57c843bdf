// Stand-in for the transport runtime's exception raised when the guard cannot be entered.
package guard;

public class GateException extends RuntimeException {
    public GateException(String message) {
        super(message);
    }
}
