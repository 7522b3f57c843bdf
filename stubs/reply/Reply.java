// Stand-in for a request client's reply to a request.
package reply;

public class Reply {
}
