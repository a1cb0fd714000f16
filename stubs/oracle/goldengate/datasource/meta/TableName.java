package oracle.goldengate.datasource.meta;

/**
 * Stand-in for the host adapter framework: a table's dotted name, [[catalog.]schema.]table.
 */
public class TableName {
  private final String originalName;
  private final String catalogName;
  private final String schemaName;
  private final String shortName;

  public TableName(String originalName) {
    this.originalName = originalName;
    String[] parts = originalName.split("\\.");
    this.shortName = parts[parts.length - 1];
    this.schemaName = parts.length > 1 ? parts[parts.length - 2] : null;
    this.catalogName = parts.length > 2 ? parts[parts.length - 3] : null;
  }

  public boolean hasCatalogName() {
    return this.catalogName != null;
  }

  public String getOriginalCatalogName() {
    return this.catalogName;
  }

  public boolean hasSchemaName() {
    return this.schemaName != null;
  }

  public String getOriginalSchemaName() {
    return this.schemaName;
  }

  public String getOriginalShortName() {
    return this.shortName;
  }

  public String getOriginalName() {
    return this.originalName;
  }

  @Override
  public String toString() {
    return this.originalName;
  }
}
