/*
 * Sets up and opens SQLite databases for the TSL tables. initialize points the service at a
 * database file and empties its tables, getConnection opens a fresh JDBC connection wrapped in one
 * of the MODE transaction settings, and executeUpdateError picks which SQLite errors are worth
 * another attempt. Call initialize before getConnection, because the connection URL it uses comes
 * from initialize.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.database.connection.SQLiteConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteErrorCode;

public class SQLiteDBService extends AbstractDBService {
  private static Logger log = Logger.getLogger(SQLiteDBService.class);

  /**
   * Uses the SQLite database in this file, created when missing, and sets up its tables empty.
   */
  @Override
  public void initialize(File file) throws TslDatabaseException {
    // The URL is the SQLite JDBC prefix plus the absolute path, and the driver creates the file on
    // first connect if it is missing.
    initialize("jdbc:sqlite:" + file.getAbsolutePath());
    SqlConnectionWrapper conn = getConnection(MODE.AUTO_COMMIT_OFF);
    try {
      Statement stat = conn.createStatement();
      // Tables are dropped before they are created, so running initialize again on a used file
      // leaves every table empty rather than failing on existing tables.
      dropTables(stat);
      createTables(stat);
    } catch (SQLException e) {
      throw new TslDatabaseException("Can not set up the database in " + file, e);
    } finally {
      // This runs even after an SQLException. In AUTO_COMMIT_OFF mode closing commits, so the drop
      // and the create are committed together as one transaction.
      conn.closeConnection();
    }
  }

  public SqlConnectionWrapper getConnection(MODE mode) throws TslDatabaseException {
    try {
      // Every call opens a separate JDBC connection. Connections do not share a transaction; each
      // wrapper commits or rolls back its own.
      return new SQLiteConnectionWrapper(DriverManager.getConnection(connectionURL, getConnectionProperties()), mode);
    } catch (SQLException e) {
      throw new TslDatabaseException("Can not connect to " + connectionURL, e);
    }
  }

  @Override
  protected Properties getConnectionProperties() {
    return new Properties();
  }

  /**
   * Retries while another connection holds the database busy or locked and tries remain.
   */
  @Override
  protected boolean executeUpdateError(SQLException ex, int tries) throws TslDatabaseException {
    int code = ex.getErrorCode();
    // For example, a busy error with 3 tries left returns true, but with 0 tries left it returns
    // false. Any other code, such as the one for a missing table, returns false whatever the
    // count.
    if (tries > 0 && (code == SQLiteErrorCode.SQLITE_BUSY.code || code == SQLiteErrorCode.SQLITE_LOCKED.code)) {
      log.debug("Database is busy, " + tries + " tries left.");
      return true;
    }
    return false;
  }

}
