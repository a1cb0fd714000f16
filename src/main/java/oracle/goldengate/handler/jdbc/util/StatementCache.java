/*
 * Caches JDBC prepared statements that are built from a text template for replicated insert,
 * update and delete operations on one connection. getPreparedStatement first finds the key columns
 * whose values are null or unchanged. Only when both sets are empty does it look up or store a
 * statement, keyed by table name, SQL operation type and after-image column indexes. Otherwise it
 * prepares a one-off statement that is never stored. prepareNewStatement expands the template into
 * SQL and records the bind groups in order, using quoting and catalog settings read once from the
 * connection metadata.
 */
package oracle.goldengate.handler.jdbc.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatementCache
{
    private final static Logger logger = LoggerFactory.getLogger(StatementCache.class);

    /**
     * Entries stay in insertion order because the map is not access-ordered, so a cache hit does
     * not move an entry and eviction always drops the earliest-inserted statement.
     */
    private final Map<StatementCacheKey, CachedStatement> lruCache;

    private final int maxActiveStatements;
    private final Connection connection;

    /**
     * Set from the connection metadata; when false, getQuotedIdentifier leaves identifiers
     * unquoted.
     */
    private boolean supportsMixedCaseQuotedIdentifier;

    private String catalogSeparator = ".";

    private String identifierQuoteString = "\"";

    // Collections kept on the class level - these get cleared
    // and re-filled at every invocation.
    
    private Set<Integer> unchangedKeyCols = new HashSet<>();

    /**
     * Like unchangedKeyCols, this set is cleared and refilled on each call, and the same instance
     * is passed on to prepareNewStatement and CachedStatement.
     */
    private Set<Integer> nullKeyCols = new HashSet<>();

    public StatementCache(int maxActiveStatements, Connection connection)
    {
        this.maxActiveStatements = maxActiveStatements;
        this.connection = connection;

        lruCache = new LinkedHashMap<>();

        try
        {
            // Each metadata value is read once here, so later changes to the connection's settings
            // are not seen by statements built afterwards.
            if (connection.getMetaData().supportsMixedCaseQuotedIdentifiers())
                this.supportsMixedCaseQuotedIdentifier = true;
            this.catalogSeparator = connection.getMetaData().getCatalogSeparator();
            // An empty separator or quote string falls back to the defaults set on the fields, so
            // generated SQL never joins a catalog name to the next part with nothing between them.
            if (this.catalogSeparator.isEmpty())
                this.catalogSeparator = ".";
            this.identifierQuoteString = connection.getMetaData().getIdentifierQuoteString();
            if (this.identifierQuoteString.isEmpty())
                this.identifierQuoteString = "\"";
        }
        catch (SQLException e)
        {
            // A metadata read failure becomes a ConfigException, so the cache cannot be built
            // without these settings.
            throw new ConfigException("Unable to read Metadata supportsMixedCaseQuotedIdentifiers");
        }
    }

    /**
     * Close failures are swallowed so that clear(), eviction and clearCacheByTableName keep going
     * through the remaining entries.
     */
    private void closePreparedStatement(PreparedStatement preparedStatement)
    {
        try
        {
            preparedStatement.close();
        }
        catch (SQLException e)
        {
        }
    }

    public void clear()
    {
        // Only cached statements are closed here; one-off statements returned for null or
        // unchanged keys were never stored and stay with the caller.
        lruCache.values().forEach(cs -> closePreparedStatement(cs.getPreparedStatement()));
        lruCache.clear();
    }

    private Set<Integer> getNullKeyColumns(TableMetaData tableMetaData, Op op)
    {
        nullKeyCols.clear();

        // Only updates and deletes use key columns in a WHERE clause, so inserts always get an
        // empty set.
        if (op.getOpType().isUpdate() || op.getOperationType().isDelete())
        {
            for (ColumnMetaData colMetadata : tableMetaData.getKeyColumns())
            {
                int colIndex = colMetadata.getIndex();
                DsColumn column = op.getColumn(colIndex).getBefore();
                if(column == null)
                {
                    // The before image is preferred because it identifies the existing row. For
                    // example, a delete with no before image but an after value of null for key
                    // column 3 still adds index 3.
                    column = op.getColumn(colIndex).getAfter();
                    if(column == null)
                        logger.warn("Unsupported null value for key column: " + colMetadata.getOriginalColumnName());
                }

                if (column != null && column.isValueNull())
                    nullKeyCols.add(colIndex);
            }
        }

        return nullKeyCols;
    }

    private Set<Integer> getUnchangedKeyColumns(TableMetaData tableMetaData, Op op)
    {
        unchangedKeyCols.clear();

        // Only updates have both images; for any other operation the set stays empty.
        if(op.getOpType().isUpdate())
        {
            for (ColumnMetaData colMetadata : tableMetaData.getKeyColumns())
            {
                int colIndex = colMetadata.getIndex();
                DsColumn before = op.getColumn(colIndex).getBefore();
                DsColumn after = op.getColumn(colIndex).getAfter();
                if (before != null && after != null && before.getValue().equals(after.getValue()))
                {
                    // Unchanged keys are left out of the SET list by MOD_COL_ASSIGNMENTS, so the
                    // update assigns only columns whose key value actually moved.
                    unchangedKeyCols.add(colIndex);
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Skipping column[{}] with same before and after values.",
                                colMetadata.getColumnName());
                    }
                }
            }
        }

        return unchangedKeyCols;
    }

    public CachedStatement getPreparedStatement(TableMetaData tableMetaData, Op op, String statementTemplate) throws SQLException
    {
        // These calls refill the shared instance fields, so they must run before
        // prepareNewStatement reads the sets.
        Set<Integer> nullKeyCols = getNullKeyColumns(tableMetaData, op);
        Set<Integer> unchangedKeyCols = getUnchangedKeyColumns(tableMetaData, op);

        // A statement with IS NULL terms or a shortened SET list depends on this operation's
        // values, so it cannot be shared under a key that records only which columns are present.
        if (nullKeyCols.size() <= 0 && unchangedKeyCols.size() <= 0)
        {
            StatementCacheKey statementCacheKey = getCacheKey(tableMetaData, op);

            CachedStatement cachedStatement = lruCache.get(statementCacheKey);
            if (cachedStatement != null)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Reusing prepared statement for " + tableMetaData.getTableName() + ", for operation type " + op.getOpType());
                return cachedStatement;
            }

            // Evicting before inserting keeps the map at no more than maxActiveStatements entries;
            // the closed statement must not be used again by anyone still holding it.
            if (lruCache.size() >= maxActiveStatements)
            {
                Map.Entry<StatementCacheKey, CachedStatement> eldestEntry = lruCache.entrySet().iterator().next();
                closePreparedStatement(eldestEntry.getValue().getPreparedStatement());
                lruCache.remove(eldestEntry.getKey());
            }

            if (logger.isDebugEnabled())
                logger.debug("Creating new PreparedStatement for " + tableMetaData.getTableName() + ", for operation type " + op.getOpType());

            cachedStatement = prepareNewStatement(tableMetaData, op, statementTemplate, nullKeyCols, unchangedKeyCols);
            lruCache.put(statementCacheKey, cachedStatement);
            return cachedStatement;
        }

        // The uncached path still evicts, even though its statement is never added to the map.
        if (lruCache.size() >= maxActiveStatements)
        {
            Map.Entry<StatementCacheKey, CachedStatement> eldestEntry = lruCache.entrySet().iterator().next();
            closePreparedStatement(eldestEntry.getValue().getPreparedStatement());
            lruCache.remove(eldestEntry.getKey());
        }

        return prepareNewStatement(tableMetaData, op, statementTemplate, nullKeyCols, unchangedKeyCols);
    }

    private String getQuotedIdentifier(String identifier)
    {
        if(supportsMixedCaseQuotedIdentifier)
            return identifierQuoteString + identifier + identifierQuoteString;
        return identifier;
    }

    private CachedStatement prepareNewStatement(TableMetaData tableMetaData, Op op, String statementTemplate, Set<Integer> nullKeyColumns,
                                                Set<Integer> unchangedKeyColumns) throws SQLException
    {
        // A single left-to-right scan copies literal text, turns a backslash into a literal copy
        // of the next character, and at each '%' tries to match a BindSpecifier name. For example,
        // a template containing backslash-percent yields a plain '%' in the SQL.
        char[] template = statementTemplate.toCharArray();

        List<BindSpecifier> specifiers = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        int start = 0;
        while (start < template.length)
        {
            // advance to next control character
            int finish = start;
            while (finish < template.length && template[finish] != '\\' && template[finish] != '%')
                finish++;

            sb.append(template, start, finish - start);

            start = finish;

            // are we done yet ?
            if (start == template.length)
                break;

            if (template[start] == '\\')
            {
                // advance to next character past '\\'
                start++;

                // A trailing lone backslash stops the scan, so any text before it is kept and the
                // dangling escape is dropped.
                if (start == template.length)
                {
                    logger.warn("Malformed template configuration, expected a valid character after '\\'. Specified template: " + statementTemplate);
                    break;
                }
                else
                {
                    sb.append(template[start++]);
                }
            }
            else
            {
                boolean found = false;
                for (BindSpecifier spec : BindSpecifier.values())
                {
                    // The match counts only when the specifier text begins exactly at the '%'
                    // position; the first specifier in enum order that matches wins.
                    int index = statementTemplate.indexOf(spec.toString(), start);
                    if (index == start)
                    {
                        switch (spec)
                        {
                            case OBJ_NAME:
                            {
                                // The catalog uses the driver's separator while the schema always
                                // uses ".", giving for example catalog-separator-schema.table with
                                // each part quoted when mixed case is supported.
                                if(tableMetaData.getTableName().hasCatalogName())
                                    sb.append(getQuotedIdentifier(tableMetaData.getTableName().getOriginalCatalogName())).append(catalogSeparator);
                                if(tableMetaData.getTableName().hasSchemaName())
                                    sb.append(getQuotedIdentifier(tableMetaData.getTableName().getOriginalSchemaName())).append(".");

                                sb.append(getQuotedIdentifier(tableMetaData.getTableName().getOriginalShortName()));

                                break;
                            }
                            // Names only, no binds, so nothing is added to specifiers; the column
                            // order matches MOD_COL_PARAMS because both filter the operation's
                            // columns the same way.
                            case MOD_COL_NAMES:
                            {
                                sb.append(
                                        StreamSupport.stream(op.spliterator(), false)
                                                .filter(col -> col.getAfter() != null)
                                                .map(col -> getQuotedIdentifier(col.getOriginalName()))
                                                .collect(Collectors.joining(",")));
                                break;
                            }
                            case MOD_COL_PARAMS:
                            {
                                sb.append(
                                        StreamSupport.stream(op.spliterator(), false)
                                                .filter(col -> col.getAfter() != null)
                                                .map(col -> "?")
                                                .collect(Collectors.joining(",")));

                                // The recorded specifiers tell the caller which value groups to
                                // bind, and in which order, to fill the "?" markers.
                                specifiers.add(spec);

                                break;
                            }
                            case MOD_COL_ASSIGNMENTS:
                            {
                                sb.append(
                                        StreamSupport.stream(op.spliterator(), false)
                                                .filter(col -> col.getAfter() != null)
                                                .filter(col -> !unchangedKeyColumns.contains(col.getIndex()))
                                                .map(col -> getQuotedIdentifier(col.getOriginalName()) + "=?")
                                                .collect(Collectors.joining(",")));

                                specifiers.add(spec);

                                break;
                            }
                            case KEY_COL_EXPRESSION:
                            {
                                sb.append(
                                        tableMetaData.getKeyColumns().stream()
                                                .map(md -> getQuotedIdentifier(md.getOriginalColumnName()) +
                                                        (nullKeyColumns.contains(md.getIndex()) ? " IS NULL" : "=?"))
                                                .collect(Collectors.joining(" AND ")));

                                specifiers.add(spec);

                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }

                        // Skipping the whole specifier text keeps its characters from being copied
                        // as literal text on the next pass.
                        start += spec.toString().length();
                        found = true;
                        break;
                    }
                }

                // A '%' that starts no known specifier is copied as a literal character.
                if (!found)
                {
                    sb.append(template[start++]);
                }
            }
        }

        String finalStatement = sb.toString();
        if (logger.isDebugEnabled())
            logger.debug("Final statement string: " + finalStatement);

        // The connection prepares the SQL now, so a bad template surfaces here as an SQLException
        // to the caller of getPreparedStatement.
        PreparedStatement preparedStatement = connection.prepareStatement(finalStatement);

        return new CachedStatement(preparedStatement, specifiers, nullKeyColumns, unchangedKeyColumns);
    }

    private StatementCacheKey getCacheKey(TableMetaData tableMetaData, Op op)
    {
        // Deletes keep a null list, so every delete on a table shares one key regardless of its
        // column images.
        List<Integer> columnIndexList = null;

        if (op.getOpType().isUpdate() || op.getOperationType().isInsert())
        {
            columnIndexList = new ArrayList<>();
            
            // Inserts and updates record the indexes with an after image. For example, an update
            // changing columns 0 and 2 gives [0, 2], so a later update of only column 0 needs a
            // different statement.
            for (Col col : op)
            {            
                if (col.getAfter() != null)
                    columnIndexList.add(col.getIndex());
            }
        }

        return new StatementCacheKey(tableMetaData.getTableName().getOriginalName(),
                op.getOpType().getSqlType(), columnIndexList);
    }

    public void clearCacheByTableName(String tableName)
    {
        // Entries are matched by the original table name stored by getCacheKey; each match is
        // closed first and then removed in a second pass over the entries.
        lruCache.keySet().stream()
                .filter(cacheKey -> tableName.equals(cacheKey.getTableName()))
                .forEach(cacheKey -> closePreparedStatement(lruCache.get(cacheKey).getPreparedStatement()));

        lruCache.entrySet().removeIf(
                entry -> entry.getKey().getTableName().equals(tableName));
    }
}
