// Stand-in for the transport runtime's guard as the uploader holds it.
package guard;

public interface ConnectionGate {
}
