// Stand-in for the OneSignal SDK (not served by the registries here): the debug settings.
package com.onesignal.debug;

public interface IDebugManager {
    void setLogLevel(LogLevel logLevel);

    LogLevel getLogLevel();
}
