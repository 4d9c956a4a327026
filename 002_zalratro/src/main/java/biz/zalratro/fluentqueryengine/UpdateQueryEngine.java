/*
 * Runs one translated data-changing statement. param records values by placeholder position, and
 * run prepares, binds and executes the statement, optionally inside a savepoint, then returns the
 * driver's update count.
 */
package biz.zalratro.fluentqueryengine;

import biz.zalratro.fluentquery.UpdateQuery;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UpdateQueryEngine implements UpdateQuery {
    private final Connection connection;
    private final String sql;
    private final Map<String, List<Integer>> paramMap;
    private final Map<Integer, Object> params = new HashMap<>();
    private final boolean useSavePoint;

    public UpdateQueryEngine(Connection connection, String sql, Map<String, List<Integer>> paramMap, boolean useSavePoint) {
        this.connection = Objects.requireNonNull(connection);
        this.sql = Objects.requireNonNull(sql);
        this.paramMap = Objects.requireNonNull(paramMap);
        this.useSavePoint = useSavePoint;
    }

    /**
     * Every position of the name gets the value, so a name used twice binds twice. A repeated call
     * overwrites, and an unknown name throws IllegalArgumentException.
     */
    @Override
    public UpdateQuery param(String name, Object parameter) {
        paramMap.computeIfAbsent(name, k -> {
                    throw new IllegalArgumentException("unknown name [" + k + "]");
                })
                .forEach(i -> params.put(i, parameter));

        return this;
    }

    /**
     * When savepoints are on, a failed statement rolls back only to the savepoint taken just
     * before it, and the savepoint is released on every path. Under JDBC, setSavepoint needs
     * auto-commit off.
     */
    @Override
    public long run() {
        try {
            Savepoint savePoint = useSavePoint ? connection.setSavepoint() : null;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                setObjects(statement, params);
                return statement.executeUpdate();
            } catch (SQLException e) {
                if (savePoint != null)
                    connection.rollback(savePoint);

                throw new RuntimeException(e);
            } finally {
                if (savePoint != null)
                    connection.releaseSavepoint(savePoint);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds each value at its position with the driver-reported parameter type, using setNull for
     * nulls. SQLExceptions inside the loop come out as RuntimeException.
     */
    private void setObjects(PreparedStatement st, Map<Integer, Object> params) throws SQLException {
        ParameterMetaData metadata = st.getParameterMetaData();

        params.forEach((k, v) -> {
            try {
                if (v == null)
                    st.setNull(k, metadata.getParameterType(k));
                else
                    st.setObject(k, v, metadata.getParameterType(k));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
