// Stand-in for CameraX's capture request.
package config;

public class CaptureRequest {
}
