// Stand-in for a Flutter plug-in's log level.
package bridge;

public enum LogLevel {
    WARNING
}
