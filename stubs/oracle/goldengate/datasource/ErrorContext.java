package oracle.goldengate.datasource;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the host adapter framework: keeps the last error a handler recorded, and the error
 * codes the host is configured to treat as "row not found".
 */
public class ErrorContext {
  private static final ErrorContext INSTANCE = new ErrorContext();

  private final Set<Integer> notFoundErrorCodes = new LinkedHashSet<>();
  private ErrorInfo errorInfo;

  public static ErrorContext getInstance() {
    return INSTANCE;
  }

  public void setErrorInfo(int errorCode, Exception exception) {
    this.errorInfo = new ErrorInfo(null, errorCode, exception.toString(), exception);
  }

  public void setErrorInfo(ErrorInfo.ErrorType errorType, int errorCode, String message) {
    this.errorInfo = new ErrorInfo(errorType, errorCode, message, null);
  }

  public ErrorInfo getErrorInfo() {
    return this.errorInfo;
  }

  public Set<Integer> getNotFoundErrorCodes() {
    return this.notFoundErrorCodes;
  }
}
