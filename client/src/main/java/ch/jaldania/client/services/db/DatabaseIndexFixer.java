/*
 * Recognises H2's "row not found when deleting from index" failure anywhere in an exception's
 * cause chain, pulls out the schema and index name, and repairs that index. A caller first calls
 * extractCorruptedIndex on a failure, then passes the result to rebuildIndex with an open
 * connection. The rebuild reads the index definition from INFORMATION_SCHEMA, then drops the index
 * and recreates it. The order matters, because the definition can only be read while the index
 * still exists. CorruptedSecondaryIndexException pairs the detected index with the
 * PersistenceException that revealed it.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.architecture.ActualValueIsImmutable;

import jakarta.persistence.PersistenceException;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.h2.api.ErrorCode;
import org.h2.message.DbException;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseIndexFixer {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Group 1 is an optional schema prefix and group 2 is the index name, followed by a colon and
     * a row number. Surrounding quotes are optional. For example, `Row not found when trying to
     * delete from index "PUBLIC.IDX_A: 17"` gives PUBLIC and IDX_A. Without the "PUBLIC." prefix,
     * group 1 is null. Because \w matches only letters, digits and underscores, names with other
     * characters do not match.
     */
    private static final Pattern ROW_NOT_FOUND_INDEX_PATTERN = Pattern.compile("Row not found when trying to delete from index \"?(?:(\\w+)\\.)?(\\w+):\\s*\\d+\"?");

    /**
     * Identifies an index by schema plus name, exactly as H2 reported them; both values are later
     * quoted into SQL and INFORMATION_SCHEMA lookups.
     */
    record CorruptedIndex(String schema, String indexName) {
    }

    static class CorruptedSecondaryIndexException extends RuntimeException {

        final CorruptedIndex index;
        @ActualValueIsImmutable
        final PersistenceException originalException;

        CorruptedSecondaryIndexException(CorruptedIndex index, PersistenceException originalException) {
            // The message names the index, and the PersistenceException is kept both as the cause
            // and as a field for callers.
            super("H2 secondary index corruption detected: " + index.schema() + "." + index.indexName(), originalException);
            this.index = index;
            this.originalException = originalException;
        }
    }

    @VisibleForTesting
    static Optional<CorruptedIndex> extractCorruptedIndex( Throwable throwable) {
        // The walk stops at the end of the chain, after 10 links, or when a throwable repeats
        // (seen.add returns false), so a cyclic cause chain cannot loop forever.
        Set<Throwable> seen = new HashSet<>();
        int hops = 0;
        for ( Throwable current = throwable; current != null && hops < 10 && seen.add(current); current = current.getCause(), hops++) {
            // Only links carrying the row-not-found error code are examined. The loop's update
            // clause still advances to the cause on each continue.
            if (!hasRowNotFoundErrorCode(current)) {
                continue;
            }

            String message = current.getMessage();
            if (message == null) {
                continue;
            }

            Matcher matcher = ROW_NOT_FOUND_INDEX_PATTERN.matcher(message);
            // find rather than matches, so extra text around the H2 phrase is tolerated. The first
            // matching link in the chain wins.
            if (matcher.find()) {
                // A message without a schema prefix falls back to PUBLIC.
                String schema = matcher.group(1) != null ? matcher.group(1) : "PUBLIC";
                return Optional.of(new CorruptedIndex(schema, matcher.group(2)));
            }
        }
        return Optional.empty();
    }

    // 90112: H2 error code for a row missing while deleting from an index
    private static boolean hasRowNotFoundErrorCode( Throwable t) {
        // SQLException covers errors surfaced through JDBC, and DbException covers H2's internal
        // exception. Any other throwable type never counts, whatever its message.
        if (t instanceof SQLException sql) {
            return sql.getErrorCode() == ErrorCode.ROW_NOT_FOUND_WHEN_DELETING_1;
        }
        if (t instanceof DbException dbEx) {
            return dbEx.getErrorCode() == ErrorCode.ROW_NOT_FOUND_WHEN_DELETING_1;
        }
        return false;
    }

    /**
     * Drops and recreates an H2 secondary index to fix corruption. Returns true only if the index was successfully rebuilt.
     * If rebuilding fails, logs the rebuild error and returns false.
     */
    static boolean rebuildIndex(Connection connection, CorruptedIndex index) {
        long startNanos = System.nanoTime();
        logger.error("Detected H2 secondary index corruption {}.{} - rebuilding", index.schema(), index.indexName());

        try {
            // The definition is looked up before anything is dropped. A missing definition becomes
            // an SQLException, so it lands in the same catch and returns false without issuing
            // DROP.
            IndexDefinition definition = lookupIndexDefinition(connection, index)
                    .orElseThrow(() -> new SQLException("Index " + index.schema() + "." + index.indexName() + " not found in INFORMATION_SCHEMA"));

            try (Statement statement = connection.createStatement()) {
                // Schema and index names are double-quoted so H2 uses them with their exact stored
                // case.
                statement.execute("DROP INDEX IF EXISTS \"" + index.schema() + "\".\"" + index.indexName() + "\"");
                statement.execute(buildCreateIndexSql(index, definition));
            }

            long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
            logger.warn("Rebuilt H2 index {}.{} on table {} in {} ms", index.schema(), index.indexName(), definition.tableName(), durationMs);
            return true;
        } catch (SQLException rebuildFailure) {
            logger.error("Index rebuild failed for {}.{} - propagating original exception", index.schema(), index.indexName(), rebuildFailure);
            return false;
        }
    }

    /**
     * Only table, column order and uniqueness are carried over. For example, unique IDX_A on
     * PUBLIC.T with columns [A, B] gives: CREATE UNIQUE INDEX "IDX_A" ON "PUBLIC"."T"("A","B").
     */
    private static String buildCreateIndexSql(CorruptedIndex index, IndexDefinition definition) {
        String columns = definition.columns().stream()
                .map(c -> "\"" + c + "\"")
                .collect(Collectors.joining(","));

        String uniqueKeyword = definition.unique() ? "UNIQUE " : "";

        return "CREATE " + uniqueKeyword + "INDEX \"" + index.indexName() + "\" " +
                "ON \"" + index.schema() + "\".\"" + definition.tableName() + "\"(" + columns + ")";
    }

    private record IndexDefinition(
            String tableName,
            List<String> columns,
            boolean unique
    ) {
    }

    /**
     * Two queries are run: one for table name and index type, one for the ordered columns. The
     * result is empty when either finds nothing, so no CREATE statement is ever built without a
     * table or columns.
     */
    private static Optional<IndexDefinition> lookupIndexDefinition(Connection connection, CorruptedIndex index)
            throws SQLException {

        String tableName;
        boolean unique;

        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT TABLE_NAME, INDEX_TYPE_NAME " +
                        "FROM INFORMATION_SCHEMA.INDEXES " +
                        "WHERE INDEX_SCHEMA=? AND INDEX_NAME=?")) {

            stmt.setString(1, index.schema());
            stmt.setString(2, index.indexName());

            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                tableName = rs.getString(1);
                String typeName = rs.getString(2);
                // Uniqueness is a case-insensitive substring test on INDEX_TYPE_NAME. For example,
                // "UNIQUE INDEX" gives true, while a null or "INDEX" gives false.
                unique = typeName != null && typeName.toUpperCase().contains("UNIQUE");
            }
        }

        List<String> columns = new ArrayList<>();

        // ORDER BY ORDINAL_POSITION keeps the columns of a composite index in their original
        // order, which the recreated index depends on.
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT COLUMN_NAME " +
                        "FROM INFORMATION_SCHEMA.INDEX_COLUMNS " +
                        "WHERE INDEX_SCHEMA=? AND INDEX_NAME=? " +
                        "ORDER BY ORDINAL_POSITION")) {

            stmt.setString(1, index.schema());
            stmt.setString(2, index.indexName());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    columns.add(rs.getString(1));
                }
            }
        }

        if (columns.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new IndexDefinition(tableName, columns, unique));
    }
}
