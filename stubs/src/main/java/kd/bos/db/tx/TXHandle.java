/*
 * Stand-in for the platform's transaction handle (host code, not this project's). It holds one
 * JDBC connection; DB calls made while it is the innermost open handle use that connection, and
 * close() commits a transaction and releases the connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        TX.pop(this);
        try (Connection c = connection) {
            if (!c.getAutoCommit()) {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
