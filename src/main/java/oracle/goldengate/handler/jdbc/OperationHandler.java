/*
 * Applies one replicated operation to a database through JDBC. process gets a prepared statement
 * from the StatementCache for the table, the operation and this handler's template, and binds
 * values in the order of the statement's bind specifiers. It then executes the statement and
 * records a not-found error when a non-truncate statement changes no rows. bindValue picks the
 * JDBC setter from the column metadata and sends datetime columns to setJDBCDateTimeType, which
 * parses the text into a java.time value. All specifiers share one running parameter counter, so
 * the binding order must follow the marker order in the prepared SQL.
 */
package oracle.goldengate.handler.jdbc;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.ErrorContext;
import oracle.goldengate.datasource.ErrorInfo;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.handler.jdbc.util.BindSpecifier;
import oracle.goldengate.handler.jdbc.util.CachedStatement;
import oracle.goldengate.handler.jdbc.util.StatementCache;
import oracle.goldengate.util.DateTimeHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DBMS handler that handles a particular operation type.
 */
public class OperationHandler {
	private static final Logger logger = LoggerFactory.getLogger(OperationHandler.class);

	/**
	 * The source of every statement this handler executes; process closes a returned statement
	 * only when it is flagged as not kept.
	 */
	protected StatementCache statementCache;
	/**
	 * Passed unchanged to the cache on every process call, so all of a handler's statements come
	 * from this one template.
	 */
	protected String statementTemplate;

	/**
	 * Creates a new OperationHandler object.
	 *
	 * @param statementCache
	 *            the StatementCache
	 * @param statementTemplate
	 *            the statement template
	 */
	public OperationHandler(StatementCache statementCache, String statementTemplate) {
		this.statementCache = statementCache;
		this.statementTemplate = statementTemplate;
	}

	/**
	 * Binds the operation's column values to the cached statement and
	 * executes it.
	 */
	public void process(TableMetaData tableMetadata, Op op) throws SQLException, ParseException {
		// get the new/cached preparedstatement
		CachedStatement cachedStatement = statementCache.getPreparedStatement(tableMetadata, op, statementTemplate);
		PreparedStatement preparedStatement = cachedStatement.getPreparedStatement();

		// bind parameters
		int index = 1;

		// Logging is a separate pass before binding, so it never moves the parameter counter.
		if (logger.isDebugEnabled()) {

			// Iterate the columns
			for (Col col : op) {
				logger.debug("Column name: " + col.getMeta().getOriginalColumnName());
				if (col.getAfter() != null) {
					logger.debug("Column after value: " + col.getAfter().getValue().toString());
					logger.debug("Column after value(binary): " + col.getAfter().getBinary());
				}
				if (col.getBefore() != null) {
					logger.debug("Column before value: " + col.getBefore().getValue().toString());
					logger.debug("Column before value(binary): " + col.getBefore().getBinary());
				}
			}
		}

		try {
			// Specifiers are walked in the order the cache recorded them. index advances only when
			// a value or NULL is actually bound, so a skipped column leaves no gap in the
			// parameter positions.
			for (BindSpecifier spec : cachedStatement.getSpecifiers()) {
				switch (spec) {
				// Parameter lists and assignment lists bind the same way: each column that has an
				// after image, in the operation's column order, except the columns the cache
				// marked unchanged. For example, with after images for columns 0, 1 and 2 and
				// column 1 unchanged, column 0 goes to parameter 1 and column 2 to parameter 2.
				case MOD_COL_PARAMS:
				case MOD_COL_ASSIGNMENTS:
					for (Col col : op) {
						if (col.getAfter() != null) {
							if (!cachedStatement.getUnchangedColumns().contains(col.getIndex())) {
								bindValue(preparedStatement, col.getAfter(), col.getMeta(), index++);
							}
						}
					}
					break;
				// Key columns come from the table metadata, not from the operation. The before
				// image is preferred, so the row is matched by its old key values, and the after
				// image is the fallback.
				case KEY_COL_EXPRESSION:
					for (ColumnMetaData colMetadata : tableMetadata.getKeyColumns()) {
						DsColumn value;

						int colIndex = colMetadata.getIndex();
						value = op.getColumn(colIndex).getBefore();
						if (value == null) {
							value = op.getColumn(colIndex).getAfter();
							// When both images are absent a warning is logged and SQL NULL is bound to the
							// key's marker, which matches no row.
							if (value == null) {
								logger.warn(
										"Unsupported null value for key column: " + colMetadata.getOriginalColumnName());
							}
						}

						/* Add key value only if not NULL. */
						if (value == null) {
							preparedStatement.setNull(index++, colMetadata.getDataType().getJDBCType());
						} else if (!value.isValueNull()) {
							// Reached only for non-null values. An image that holds a null value
							// falls through with no bind and no index increment, so the statement
							// must have no marker for that key.
							bindValue(preparedStatement, value, colMetadata, index++);
						}
					}
					break;
				default:
					// OBJ_NAME and MOD_COL_NAMES have no case here, so a specifier list that
					// contains them fails before anything is executed.
					throw new IllegalStateException("Unexpected specifier " + spec + " during binding process.");
				}
			}

			int numberOfRowsAffected = preparedStatement.executeUpdate();

			// Truncates skip the row-count check, so a zero count from one is never reported.
			if (!op.getOperationType().isTruncate()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Number of rows affected: " + numberOfRowsAffected);
				}
				// A missing row is not thrown but recorded in the shared ErrorContext as NOTFOUND.
				// It uses the first code the set's iterator returns, or 0 when the set is empty.
				if (numberOfRowsAffected == 0) {
					Set<Integer> notFoundErrCodes = ErrorContext.getInstance().getNotFoundErrorCodes();

					Iterator<Integer> iterator = notFoundErrCodes.iterator();
					if (iterator.hasNext()) {
						ErrorContext.getInstance().setErrorInfo(ErrorInfo.ErrorType.NOTFOUND, iterator.next(),
								"Row not found.");
					} else {
						ErrorContext.getInstance().setErrorInfo(ErrorInfo.ErrorType.NOTFOUND, 0, "Row not found.");
					}
				}
			}
		} finally {
			// Statements built for a particular null or unchanged column pattern are not kept, so they
			// are closed here, also when binding or executing fails. A failed close is ignored.
			if (cachedStatement.shouldCloseStmt()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Closing non-cached PreparedStatement.");
				}

				try {
					preparedStatement.close();
				} catch (SQLException ignore) {
				}
			}
		}
	}

	/**
	 * Set parameters into the prepared statement.
	 *
	 * @param preparedStatement
	 * @param value
	 * @param colMetadata
	 * @param index
	 *            Statement index to bind to
	 * @throws SQLException
	 * @throws ParseException
	 */
	public void bindValue(PreparedStatement preparedStatement, DsColumn value, ColumnMetaData colMetadata, int index)
			throws SQLException, ParseException {

		if (logger.isDebugEnabled()) {
			logger.debug("Column name: " + colMetadata.getOriginalColumnName());
			logger.debug("Column value: " + value.getValue());
		}

		// The null check comes first, so a null value never reaches the binary or datetime
		// branches; the NULL is typed with the column's JDBC type.
		if (value.isValueNull()) {
			preparedStatement.setNull(index, colMetadata.getDataType().getJDBCType());
		} else {
			// The binary subtype takes precedence over the datetime check. Every other column,
			// numbers included, is sent as text for the driver to convert.
			if (colMetadata.getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY.getValue()) {
				preparedStatement.setBytes(index, value.getBinary());
			} else if (colMetadata.getGGDataType() == DsType.GGType.GG_DATETIME.getValue()
					|| colMetadata.getGGDataType() == DsType.GGType.GG_DATETIME_V.getValue()) {

				setJDBCDateTimeType(preparedStatement, value, index);

			} else {
				preparedStatement.setString(index, value.getValue());
			}
		}
	}

	/**
	 * Parses the column text with DateTimeHelper and binds it with the JDBC type that matches the
	 * resulting java.time class. Offset and zoned values are bound as local wall-clock time plus a
	 * Calendar in their zone; for example, 10:00+02:00 binds Time 10:00 with a GMT+02:00 calendar.
	 * A result of any other class binds nothing at this index.
	 */
	private void setJDBCDateTimeType(PreparedStatement preparedStatement, DsColumn value, int index)
			throws SQLException, ParseException {

		Temporal temporalVal = DateTimeHelper.getTemporalDateTime(value.getValue());

		if (logger.isDebugEnabled()) {
			logger.debug("JDBCHandler.setJDBCDateTimeType() temporal val: " + temporalVal);
		}

		if (temporalVal instanceof Year) {
			// no JDBC binding for Year type, use String
			preparedStatement.setString(index, value.getValue());
		} else if (temporalVal instanceof LocalTime) {
			// Time.valueOf drops fractional seconds, while Timestamp.valueOf below keeps
			// nanoseconds.
			preparedStatement.setTime(index, Time.valueOf((LocalTime) temporalVal));
		} else if (temporalVal instanceof LocalDate) {
			preparedStatement.setDate(index, Date.valueOf((LocalDate) temporalVal));
		} else if (temporalVal instanceof LocalDateTime) {
			preparedStatement.setTimestamp(index, Timestamp.valueOf((LocalDateTime) temporalVal));
		} else if (temporalVal instanceof OffsetTime) {
			preparedStatement.setTime(index, Time.valueOf(((OffsetTime) temporalVal).toLocalTime()),
					Calendar.getInstance(TimeZone.getTimeZone(((OffsetTime) temporalVal).getOffset())));
		} else if (temporalVal instanceof ZonedDateTime) {
			preparedStatement.setTimestamp(index,
					Timestamp.valueOf(((ZonedDateTime) temporalVal).toLocalDateTime()),
					Calendar.getInstance(TimeZone.getTimeZone(((ZonedDateTime) temporalVal).getZone())));
		}
	}

}
