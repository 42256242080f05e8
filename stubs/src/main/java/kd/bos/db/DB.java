/*
 * Stand-in for the platform's database access (host code, not this project's), over JDBC. The
 * setting is the system properties db.url, db.user and db.password; the default is this machine's
 * MariaDB. Inside an open TXHandle the calls use its connection, elsewhere one of their own.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {

    private static String url() {
        return System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/cal?allowMultiQueries=true");
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(url(), System.getProperty("db.user", "cal"),
                System.getProperty("db.password", "cal"));
    }

    /**
     * Both queryDataSet overloads, like execute, executeBatch and exitsTable below, ignore route
     * (and algoKey) and always use the one database that db.url names, whereas the platform's DB
     * uses the route to choose the database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(sql, Collections.emptyList(), null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        return query(sqlBuilder.getSql(), sqlBuilder.getParams(), null);
    }

    /**
     * Runs a query with bound parameters and reads all its rows. Where labels are given, they name
     * the columns in order instead of the labels the database reports.
     */
    public static DataSet query(String sql, List<Object> params, String[] labels) {
        return (DataSet) run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params.toArray());
                List<Row> rows = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    while (resultSet.next()) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            values.put(labels == null ? meta.getColumnLabel(i) : labels[i - 1], resultSet.getObject(i));
                        }
                        rows.add(new Row(values));
                    }
                }
                return new DataSet(rows);
            }
        });
    }

    public static void execute(DBRoute route, String sql) {
        run(connection -> {
            try (Statement statement = connection.createStatement()) {
                // Reads every result, so each of several ';'-separated statements has run.
                boolean isResultSet = statement.execute(sql);
                while (isResultSet || statement.getUpdateCount() != -1) {
                    isResultSet = statement.getMoreResults();
                }
            }
            return null;
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            return null;
        });
    }

    /** Whether the table exists, whatever the case of the name given or stored. */
    public static boolean exitsTable(DBRoute route, String tableName) {
        return (Boolean) run(connection -> {
            try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[]{"TABLE"})) {
                while (tables.next()) {
                    if (tableName.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The type is read only from the db.url prefix, not from the route. Any URL other than a
     * PostgreSQL or Oracle one, MariaDB included, reports as MySQL.
     */
    public static DBType getDBType(DBRoute route) {
        String url = url();
        if (url.startsWith("jdbc:postgresql:")) {
            return DBType.PostgreSQL;
        }
        return url.startsWith("jdbc:oracle:") ? DBType.Oracle : DBType.MySQL;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Date && !(param instanceof Timestamp) && !(param instanceof java.sql.Date)) {
                param = new Timestamp(((Date) param).getTime());
            }
            statement.setObject(i + 1, param);
        }
    }

    private interface Work {
        Object apply(Connection connection) throws SQLException;
    }

    private static Object run(Work work) {
        try {
            Connection current = TX.current();
            if (current != null) {
                return work.apply(current);
            }
            try (Connection connection = connect()) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
