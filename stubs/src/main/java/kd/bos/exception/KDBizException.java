/*
 * Stand-in for the platform's business exception (host code, not this project's).
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
