// Stand-in for a library's reason for a status change.
package reasons;

public class ChangeReason {
}
