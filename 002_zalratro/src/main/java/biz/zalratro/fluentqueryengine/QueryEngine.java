/*
 * Builds select and update queries on one JDBC connection. The non-native methods send statement
 * text through the sql Parser, which is configured by dialect flags and by type-name mappings
 * chosen from the driver name. They then replace :name placeholders with ? positions. The native
 * methods only replace placeholders. Each call returns a new query object that holds the
 * translated SQL and its name-to-position map, while the preparedSQL field is shared state that
 * every non-native parse rewrites.
 */
package biz.zalratro.fluentqueryengine;

import biz.zalratro.fluentquery.Query;
import biz.zalratro.fluentquery.SelectQuery;
import biz.zalratro.fluentquery.UpdateQuery;
import biz.zalratro.sql.Parser;
import biz.zalratro.sql.Scanner;
import biz.zalratro.sql.Tokens;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class QueryEngine implements Query {
    /**
     * Upper-case source type names mapped to target names; filled only when the driver is
     * PostgreSQL.
     */
    private final Map<String, String> typeMapping = new HashMap<>();
    /**
     * Target type names whose length and precision are dropped, so VARBINARY(100) goes to the
     * Parser as BYTEA with no length.
     */
    private final Set<String> omitTypeLength = new HashSet<>();
    private final Connection connection;
    /**
     * Result of the latest parseSQL call: the input as written, or the Parser's output when the
     * input starts a statement.
     */
    private String preparedSQL;

    // params for Parser
    private Boolean appendOffsetRows = false;
    /**
     * The constructor may turn these on for PostgreSQL, and the setters can change them later.
     * Each parseSQL copies their current values into a new Parser, so changes affect only queries
     * built afterwards.
     */
    private Boolean forceWithRecursive = false;
    private Boolean postgreSql = false;
    /**
     * Handed to every UpdateQueryEngine so that its run wraps the statement in a savepoint.
     */
    private final boolean useSavePoint;

    public QueryEngine(Connection connection) {
        this(connection, false);
    }

    /**
     * A null connection fails at once. A driver name containing "postgresql" in any case, such as
     * "PostgreSQL JDBC Driver", sets both dialect flags and loads the type mappings. A metadata
     * SQLException is rethrown unchecked.
     */
    public QueryEngine(Connection connection, boolean useSavePoint) {
        this.connection = Objects.requireNonNull(connection);
        this.useSavePoint = useSavePoint;

        try {
            String driverName = connection.getMetaData().getDriverName();
            if (driverName.toLowerCase().contains("postgresql")) {
                postgreSql = true;
                forceWithRecursive = true;

                typeMapping.put("NVARCHAR", "VARCHAR");
                typeMapping.put("NCHAR", "CHAR");
                typeMapping.put("DATETIME", "TIMESTAMP");
                typeMapping.put("VARBINARY", "BYTEA");

                omitTypeLength.add("BYTEA");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean getAppendOffsetRows() {
        return appendOffsetRows;
    }

    public QueryEngine setAppendOffsetRows(Boolean appendOffsetRows) {
        this.appendOffsetRows = appendOffsetRows;
        return this;
    }

    public Boolean getForceWithRecursive() {
        return forceWithRecursive;
    }

    public QueryEngine setForceWithRecursive(Boolean forceWithRecursive) {
        this.forceWithRecursive = forceWithRecursive;
        return this;
    }

    public Boolean getPostgreSql() {
        return postgreSql;
    }

    public QueryEngine setPostgreSql(Boolean postgreSql) {
        this.postgreSql = postgreSql;
        return this;
    }

    /**
     * Each call builds a new SelectQueryEngine with its own parameter map, so values bound on one
     * query never reach another.
     */
    @Override
    public SelectQuery select(String... sql) {
        NamedParamQueryTranslator translator = parseSQL(join(sql));
        return new SelectQueryEngine(connection, translator.getTranslation(), translator.getParamMap());
    }

    @Override
    public SelectQuery selectNative(String... sql) {
        NamedParamQueryTranslator translator = parseNativeSQL(join(sql));
        return new SelectQueryEngine(connection, translator.getTranslation(), translator.getParamMap());
    }

    @Override
    public UpdateQuery update(String... sql) {
        NamedParamQueryTranslator translator = parseSQL(join(sql));
        return new UpdateQueryEngine(connection, translator.getTranslation(), translator.getParamMap(), useSavePoint);
    }

    @Override
    public UpdateQuery updateNative(String... sql) {
        NamedParamQueryTranslator translator = parseNativeSQL(join(sql));
        return new UpdateQueryEngine(connection, translator.getTranslation(), translator.getParamMap(), useSavePoint);
    }

    /**
     * Joins fragments with newlines, so ("SELECT a", "FROM t") gives "SELECT a\nFROM t". A single
     * fragment is returned unchanged, and a null or empty array throws IllegalArgumentException.
     */
    private static String join(String[] sql) {
        if (sql == null || sql.length == 0)
            throw new IllegalArgumentException();

        if (sql.length == 1)
            return sql[0];

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sql.length; i++) {
            if (i > 0)
                sb.append("\n");
            sb.append(sql[i]);
        }
        return sb.toString();
    }

    /**
     * Null input throws NullPointerException. Input whose first scanned token starts a statement
     * is rewritten by a Parser subclass that applies typeMapping, and any other input is kept as
     * written. Either result then has its named parameters translated, and Scanner or Parser
     * failures are rethrown unchecked.
     */
    private NamedParamQueryTranslator parseSQL(String sql) {
        Scanner scanner;
        try {
            scanner = new Scanner(Objects.requireNonNull(sql));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        preparedSQL = sql;
        if (Tokens.isStatementStart(scanner.token())) {
            try {
                Parser parser = new Parser() {
                    // Looks up the upper-cased type name. A mapped name replaces the original,
                    // e.g. NVARCHAR(50) continues as VARCHAR with length 50, and a target listed
                    // in omitTypeLength also loses its length and precision.
                    @Override
                    protected String formatTypeSpecification(String typeName, String length, String precision) {
                        try {
                            String mapped = typeMapping.get(typeName.toUpperCase());
                            if (mapped != null) {
                                typeName = mapped;
                                if (omitTypeLength.contains(typeName.toUpperCase()))
                                    length = precision = null;
                            }

                            return super.formatTypeSpecification(typeName, length, precision);
                        } finally {
                            // Empties the inherited tmpBuf after every type format, even when the
                            // super call throws.
                            tmpBuf.setLength(0);
                        }
                    }
                };
                parser.setAppendOffsetRows(appendOffsetRows);
                parser.setForceWithRecursive(forceWithRecursive);
                parser.setPostgreSql(postgreSql);
                parser.setParseParam(false);

                StringBuffer buf = new StringBuffer();
                parser.parse(scanner, buf);
                preparedSQL = buf.toString();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        NamedParamQueryTranslator translator = new NamedParamQueryTranslator();
        translator.translate(preparedSQL);

        return translator;
    }

    /**
     * Only replaces placeholders, so the dialect flags and type mappings never touch native SQL.
     */
    private static NamedParamQueryTranslator parseNativeSQL(String sql) {
        NamedParamQueryTranslator translator = new NamedParamQueryTranslator();
        translator.translate(sql);

        return translator;
    }
}
