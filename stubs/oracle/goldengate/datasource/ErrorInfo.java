package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter framework: the last error a handler recorded.
 */
public class ErrorInfo {
  public enum ErrorType {
    NOTFOUND
  }

  private final ErrorType errorType;
  private final int errorCode;
  private final String message;
  private final Exception errorException;

  public ErrorInfo(ErrorType errorType, int errorCode, String message, Exception errorException) {
    this.errorType = errorType;
    this.errorCode = errorCode;
    this.message = message;
    this.errorException = errorException;
  }

  public ErrorType getErrorType() {
    return this.errorType;
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  public Exception getErrorException() {
    return this.errorException;
  }

  @Override
  public String toString() {
    return (this.errorType == null ? "ERROR" : this.errorType) + " " + this.errorCode + ": " + this.message;
  }
}
