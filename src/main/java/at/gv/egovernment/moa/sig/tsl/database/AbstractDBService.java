/*
 * Base for the TSL database services. Subclasses load a database from a file, supply connection
 * properties, and decide for each SQLException whether an update is retried. executeUpdate is the
 * shared path for schema changes, so dropTables and createTables both get its retry and logging.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.database.dao.DigitalIdContext;
import at.gv.egovernment.moa.sig.tsl.database.dao.OtherTSLPointer;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class AbstractDBService {
  private static Logger log = Logger.getLogger(AbstractDBService.class);
  
  public static enum MODE{
    AUTO_COMMIT_ON,
    AUTO_COMMIT_OFF,
    IMMEDIATE_AUTO_COMMIT_OFF,
    READ_ONLY
  }

  /**
   * Stays null until initialize(String) stores a URL.
   */
  protected String connectionURL = null;
  
  public void initialize(String connectionURL) {
    this.connectionURL = connectionURL;
  }
  
  public abstract void initialize(File file) throws TslDatabaseException;
  
  protected abstract Properties getConnectionProperties();
  
  /**
   * Returning true runs the same statement again. Returning false or throwing ends executeUpdate
   * with a TslDatabaseException. The first failure passes 10, the next 9, and so on.
   */
  protected abstract boolean executeUpdateError(SQLException ex, int tries) throws TslDatabaseException;
  
  protected void dropTables(Statement stat) throws TslDatabaseException{
    executeUpdate(stat, DigitalIdContext.DROP);
    executeUpdate(stat, OtherTSLPointer.DROP);    
  }
  
  /**
   * These CREATE statements have no IF NOT EXISTS, so an existing table makes them fail, and
   * executeUpdateError decides what follows.
   */
  protected void createTables(Statement stat) throws TslDatabaseException{
    executeUpdate(stat, DigitalIdContext.CREATE);
    executeUpdate(stat, OtherTSLPointer.CREATE); 
  }
  
  /**
   * Runs one update and retries after each SQLException for as long as executeUpdateError returns
   * true. tries counts down from 10 by one each failed attempt.
   */
  public int executeUpdate(Statement statement, String sql) throws TslDatabaseException{    
    int tries = 10;
    int rc = -1;
    while (true) {
      try {
        rc = statement.executeUpdate(sql);
        break;
      } catch (SQLException e) {
        try {
          if (!executeUpdateError(e, tries--))
            throw new TslDatabaseException("Can not execute SQL statement.", e);
        } catch (TslDatabaseException e1) {
          // A refused retry and an exception thrown by executeUpdateError both land here, so the
          // failing SQL is logged before the exception propagates.
          log.warn("\n" + sql + "\n" + e1.getMessage());
          throw e1;
        }
      }
    }
    return rc;
  }
    
  
}
