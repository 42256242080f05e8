/*
 * Stand-in for the platform's log factory (host code, not this project's): logs go to
 * java.util.logging under the class's name.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return (message, error) -> logger.log(Level.SEVERE, message, error);
    }
}
