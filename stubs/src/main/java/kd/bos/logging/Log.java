/*
 * Stand-in for the platform's log (host code, not this project's).
 */
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable error);
}
