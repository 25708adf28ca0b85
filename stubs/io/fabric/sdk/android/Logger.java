/*
 * Stand-in for Fabric's Logger: the log that Fabric.getLogger() returns (debug and error lines only).
 */
package io.fabric.sdk.android;

public interface Logger {

    void d(String tag, String msg);

    void e(String tag, String msg, Throwable t);
}
