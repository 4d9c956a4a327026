/*
 * Runs one translated select on a JDBC connection. param records values by placeholder position.
 * Each fetch prepares a new statement, binds every recorded value and executes it. Rows are then
 * converted either to a requested class, through ClassConverter or TypeConv, or to a
 * case-insensitive column map. Single-result fetches close the statement before they return, while
 * streams keep it open until the stream is closed. SQLExceptions surface as RuntimeException.
 */
package biz.zalratro.fluentqueryengine;

import biz.zalratro.fluentquery.SelectQuery;
import biz.zalratro.typeconv.ClassConverter;
import biz.zalratro.typeconv.TypeConv;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectQueryEngine implements SelectQuery {

    private static final Logger logger = LoggerFactory.getLogger(SelectQueryEngine.class);

    // (immutable) params
    private final Connection connection;
    private final String sql;
    private final Map<String, List<Integer>> paramMap;

    // (mutable) params
    private final Map<Integer, Object> params = new HashMap<>();

    public SelectQueryEngine(Connection connection, String sql, Map<String, List<Integer>> paramMap) {
        this.connection = connection;
        this.sql = sql;
        this.paramMap = paramMap;
    }

    /**
     * Stores the value at every position of the name, e.g. :id used at positions 1 and 3 sets
     * both. Calling again with the same name overwrites the earlier value, and an unknown name
     * throws IllegalArgumentException without changing the map.
     */
    @Override
    public SelectQuery param(String name, Object parameter) {
        paramMap.computeIfAbsent(name, k -> {
                    throw new IllegalArgumentException("unknown name [" + k + "]");
                })
                .forEach(i -> params.put(i, parameter));

        return this;
    }

    @Override
    public <T> Optional<T> getResult(Class<T> resultType) {
        return querySingleResult(rs -> Helper.getObject(resultType, rs));
    }

    @Override
    public Optional<Map<String, Object>> getResultMap() {
        return querySingleResult(Helper::getMapObject);
    }

    @Override
    public <T> Stream<T> stream(Class<T> resultType) {
        return nonParallelStreamResult(rs -> Helper.getObject(resultType, rs));
    }

    @Override
    public Stream<Map<String, Object>> streamMap() {
        return nonParallelStreamResult(Helper::getMapObject);
    }

    /**
     * Zero rows give empty and a second row throws "too many result". A row that converts to null
     * also gives empty, so a null value can't be told apart from no row.
     */
    private <T> Optional<T> querySingleResult(Function<ResultSet, T> converter) {

        logger.info("SQL: [{}]", sql);

        // Try-with-resources closes the result set and statement on every path, including when the
        // converter throws.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            Helper.setObjects(statement, params);

            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next())
                    return Optional.empty();

                T result = converter.apply(rs);

                if (rs.next())
                    throw new RuntimeException("too many result");

                return Optional.ofNullable(result);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a lazy sequential stream that reads one row per advance. The caller must close the
     * stream, e.g. with try-with-resources, to release the result set and statement. On an
     * SQLException, whatever was already opened is closed, close failures are attached as
     * suppressed, and the original is rethrown wrapped.
     */
    private <T> Stream<T> nonParallelStreamResult(Function<ResultSet, T> converter) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.prepareStatement(sql);
            Helper.setObjects(statement, params);
            resultSet = statement.executeQuery();

            return StreamSupport
                    .stream(new ResultSetSpliterator<>(resultSet, converter), false)
                    .onClose(asRuntimeRunnable(statement, resultSet));
        } catch (SQLException e) {
            try {
                if (resultSet != null)
                    resultSet.close();

                if (statement != null)
                    statement.close();
            } catch (SQLException ex) {
                e.addSuppressed(ex);
            }

            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the result set before its statement, and rethrows any failure unchecked.
     */
    private static Runnable asRuntimeRunnable(PreparedStatement statement, ResultSet resultSet) {
        return () -> {
            try {
                resultSet.close();
                statement.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Presents a forward cursor as an ordered spliterator of unknown size (estimate
     * Long.MAX_VALUE). Each tryAdvance moves one row and converts it, and returns false once the
     * rows run out.
     */
    private static class ResultSetSpliterator<T> extends Spliterators.AbstractSpliterator<T> {

        private final ResultSet rs;
        private final Function<ResultSet, T> function;

        ResultSetSpliterator(ResultSet rs, Function<ResultSet, T> function) {
            super(Long.MAX_VALUE, Spliterator.ORDERED);
            this.rs = Objects.requireNonNull(rs);
            this.function = Objects.requireNonNull(function);
        }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            try {
                if (!rs.next())
                    return false;
                action.accept(function.apply(rs));
                return true;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class Helper {

        /**
         * Binds each recorded value at its position with the SQL type the driver reports for that
         * parameter, using setNull for nulls, and logs every value at info level. Positions never
         * set by param are left unbound.
         */
        private static void setObjects(PreparedStatement st, Map<Integer, Object> params) throws SQLException {
            ParameterMetaData metadata = st.getParameterMetaData();

            params.forEach((k, v) -> {
                try {
                    logger.info("Param {} is [{}]", k, v);
                    if (v == null)
                        st.setNull(k, metadata.getParameterType(k));
                    else
                        st.setObject(k, v, metadata.getParameterType(k));
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        /**
         * When ClassConverter.containsColumn(resultType) is true, the whole row becomes one
         * object. Otherwise only column 1 is converted by TypeConv, e.g. a COUNT(*) result read as
         * Long.class.
         */
        private static <T> T getObject(Class<T> resultType, ResultSet rs) {
            try {
                return ClassConverter.containsColumn(resultType)
                        ? ClassConverter.convert(rs, resultType)
                        : TypeConv.convert(rs.getObject(1), resultType);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Keys are column labels, so aliases are used where given. Lookups ignore case, so
         * get("ID") finds a column labelled id, and labels equal apart from case keep only the
         * last column's value.
         */
        private static Map<String, Object> getMapObject(ResultSet rs) {
            try {
                Map<String, Object> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

                ResultSetMetaData resultMetadata = rs.getMetaData();
                int columnCount = resultMetadata.getColumnCount();

                for (int i = 1; i <= columnCount; i++)
                    result.put(resultMetadata.getColumnLabel(i), rs.getObject(i));

                return result;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
