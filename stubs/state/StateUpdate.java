// Stand-in for a request client's state update for a request.
package state;

public class StateUpdate {
}
