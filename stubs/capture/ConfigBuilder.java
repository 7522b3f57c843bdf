// Stand-in for CameraX's capture config builder.
package capture;

public class ConfigBuilder {
}
