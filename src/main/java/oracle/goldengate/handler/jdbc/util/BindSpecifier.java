/*
 * Lists the percent-prefixed tokens that mark what a statement needs bound or filled in.
 */
package oracle.goldengate.handler.jdbc.util;

/**
 * Specifies types of bind values the OperationHandler should provide.
 */
public enum BindSpecifier {
                           OBJ_NAME("%objName"),
                           MOD_COL_NAMES("%modColNames"),
                           MOD_COL_PARAMS("%modColParams"),
                           MOD_COL_ASSIGNMENTS("%modColAssignments"),
                           KEY_COL_EXPRESSION("%keyColExpression");

  private final String specifier;

  BindSpecifier(String specifier) {
    this.specifier = specifier;
  }

  /**
   * Returns the token instead of the constant name, e.g. KEY_COL_EXPRESSION prints as
   * %keyColExpression.
   */
  @Override
  public String toString() {
    return specifier;
  }
}
