package at.gv.egovernment.moa.sig.tsl.exception;

/**
 * Thrown when the TSL database can not be reached, read or written.
 */
public class TslDatabaseException extends Exception {
  private static final long serialVersionUID = 1L;

  public TslDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }

}
