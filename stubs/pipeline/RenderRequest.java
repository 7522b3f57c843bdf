// Stand-in for the library type RenderRequest that BackgroundTask's render kind hands on unchanged.
package pipeline;

public interface RenderRequest {
}
