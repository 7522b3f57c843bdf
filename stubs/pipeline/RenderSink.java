// Stand-in for the library type RenderSink that BackgroundTask's render kind hands on unchanged.
package pipeline;

public interface RenderSink {
}
