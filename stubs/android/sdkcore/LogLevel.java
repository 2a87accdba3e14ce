// Stand-in for the marketing SDK's log level (the SDK is not served by any registry).
package sdkcore;

public enum LogLevel {
    DEBUG,
    INFO,
    ERROR
}
