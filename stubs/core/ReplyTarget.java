// Stand-in for a request client's reply target: receives each reply and state update under its request's key.
package core;

public interface ReplyTarget {
    void handleReply(Object key, reply.Reply reply);

    void handleStateUpdate(Object key, state.StateUpdate update);
}
