package runner;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.ErrorContext;
import oracle.goldengate.datasource.ErrorInfo;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.jdbc.JDBCConfigurationValidator;
import oracle.goldengate.handler.jdbc.JDBCHandlerFactory;

/**
 * Stand-in for the host adapter framework's process: loads a properties file, sets up the handler
 * named in gg.handlerlist as the host would, replays an operations file through it and prints one
 * line per call with the status that came back and any error recorded in ErrorContext meanwhile.
 *
 * Usage: HostRunner &lt;properties file&gt; &lt;operations file&gt;
 */
public class HostRunner {
  private static final String NULL_VALUE = "\\N";

  private final Map<String, TableMetaData> tables = new HashMap<>();
  private final DsMetaData dsMetaData = new DsMetaData();
  private final DsEvent event = new DsEvent(null);
  private DataSourceListener handler;
  private DsTransaction transaction = new DsTransaction();

  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    new HostRunner().run(properties, Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
  }

  private void run(Properties properties, List<String> operations) throws Exception {
    String name = properties.getProperty("gg.handlerlist").trim();
    call("validateHandlerConfiguration", () -> {
      new JDBCConfigurationValidator().validateHandlerConfiguration(name, properties);
      return "done";
    });
    handler = new JDBCHandlerFactory().instantiateHandler();
    configure("gg.handler." + name + ".", properties);
    call("init", () -> {
      handler.init(new DsConfiguration(), dsMetaData);
      return "done";
    });
    for (String line : operations) {
      if (!line.trim().isEmpty() && !line.startsWith("#")) {
        call(line, () -> replay(line.split("\\|")));
      }
    }
    call("destroy", () -> {
      handler.destroy();
      return "done";
    });
  }

  /**
   * Hands each gg.handler.&lt;name&gt;.&lt;property&gt; to the setter of that name, case aside; a
   * property with no setter is skipped.
   */
  private void configure(String prefix, Properties properties) throws Exception {
    for (String key : properties.stringPropertyNames()) {
      if (!key.startsWith(prefix)) {
        continue;
      }
      String value = properties.getProperty(key);
      for (Method method : handler.getClass().getMethods()) {
        if (method.getName().equalsIgnoreCase("set" + key.substring(prefix.length())) && method.getParameterCount() == 1) {
          boolean isInt = method.getParameterTypes()[0] == int.class;
          method.invoke(handler, isInt ? Integer.valueOf(value.trim()) : value);
        }
      }
    }
  }

  private void call(String what, Callable<Object> callback) throws Exception {
    ErrorInfo before = ErrorContext.getInstance().getErrorInfo();
    Object result = callback.call();
    ErrorInfo after = ErrorContext.getInstance().getErrorInfo();
    System.out.println(what + " -> " + result + (after != before ? " [error " + after + "]" : ""));
  }

  private Object replay(String[] fields) {
    switch (fields[0]) {
    case "table":
      return declareTable(fields);
    case "begin":
      transaction = new DsTransaction();
      return handler.transactionBegin(event, transaction);
    case "commit":
      return handler.transactionCommit(event, transaction);
    case "rollback":
      return handler.transactionRollback(event, transaction);
    case "ddl":
      return handler.ddlOperation(DsOperation.OpType.DDL, ObjectType.TABLE, fields[1], fields[2]);
    default:
      return handler.operationAdded(event, transaction, operation(fields));
    }
  }

  /** table|NAME|COLUMN:JDBCTYPE[:key]|... */
  private Object declareTable(String[] fields) {
    List<ColumnMetaData> columns = new ArrayList<>();
    for (int i = 2; i < fields.length; i++) {
      String[] parts = fields[i].split(":");
      columns.add(new ColumnMetaData(parts[0], i - 2, new DsType(JDBCType.valueOf(parts[1]).getVendorTypeNumber()),
          parts.length > 2 && parts[2].equals("key")));
    }
    TableMetaData table = new TableMetaData(new TableName(fields[1]), columns);
    if (tables.put(fields[1], table) == null) {
      return "declared";
    }
    return handler.metaDataChanged(new DsEvent(table), dsMetaData);
  }

  /** type|NAME|COLUMN=value|... ; an update's value is before&gt;after, a delete's the before image. */
  private DsOperation operation(String[] fields) {
    DsOperation.OpType type = DsOperation.OpType.valueOf(fields[0].toUpperCase());
    TableMetaData table = tables.get(fields[1]);
    DsColumn[] before = new DsColumn[table.getColumns().size()];
    DsColumn[] after = new DsColumn[before.length];
    for (int i = 2; i < fields.length; i++) {
      String[] parts = fields[i].split("=", 2);
      ColumnMetaData column = table.getColumns().stream().filter(c -> c.getColumnName().equals(parts[0])).findFirst().get();
      if (type.isUpdate()) {
        String[] images = parts[1].split(">", 2);
        before[column.getIndex()] = image(column, images[0]);
        after[column.getIndex()] = image(column, images[1]);
      } else if (type.isDelete()) {
        before[column.getIndex()] = image(column, parts[1]);
      } else {
        after[column.getIndex()] = image(column, parts[1]);
      }
    }
    return new DsOperation(table, type, before, after);
  }

  /** An empty text has no image, \N is SQL NULL and a binary column's value is hex. */
  private static DsColumn image(ColumnMetaData column, String text) {
    if (text.isEmpty()) {
      return null;
    }
    if (text.equals(NULL_VALUE)) {
      return new DsColumn(null, null);
    }
    byte[] binary = null;
    if (column.getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY.getValue()) {
      binary = new byte[text.length() / 2];
      for (int i = 0; i < binary.length; i++) {
        binary[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
      }
    }
    return new DsColumn(text, binary);
  }
}
