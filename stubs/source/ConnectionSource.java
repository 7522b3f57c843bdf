// Stand-in for a connection's source, compared by identity.
package source;

public interface ConnectionSource {
}
