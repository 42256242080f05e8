/*
 * Stand-in for the platform's transaction scopes (host code, not this project's). requiresNew()
 * opens a connection in a new transaction; notSupported() opens one in auto-commit, so the
 * statements inside run outside any transaction.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return open(false);
    }

    public static TXHandle notSupported() {
        return open(true);
    }

    /** The connection of the innermost open handle, or null outside any handle. */
    public static Connection current() {
        TXHandle handle = HANDLES.get().peek();
        return handle == null ? null : handle.getConnection();
    }

    static void pop(TXHandle handle) {
        HANDLES.get().remove(handle);
    }

    private static TXHandle open(boolean autoCommit) {
        try {
            Connection connection = DB.connect();
            connection.setAutoCommit(autoCommit);
            TXHandle handle = new TXHandle(connection);
            HANDLES.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
