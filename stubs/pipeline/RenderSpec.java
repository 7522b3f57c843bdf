// Stand-in for the library type RenderSpec that BackgroundTask's render kind hands on unchanged.
package pipeline;

public interface RenderSpec {
}
