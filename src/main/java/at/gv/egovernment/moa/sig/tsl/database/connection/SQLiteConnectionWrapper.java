/*
 * Wraps a JDBC connection to an SQLite database and gives it a transaction behaviour chosen by a
 * MODE. The constructor applies the mode at once. closeConnection then closes the statements,
 * commits if auto-commit is off and closes the connection, rolling back if closing or committing
 * fails. Commit and rollback do nothing in auto-commit mode, so every mode can be closed the same
 * way.
 */
package at.gv.egovernment.moa.sig.tsl.database.connection;

import at.gv.egovernment.moa.sig.tsl.database.AbstractDBService;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.sql.Connection;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig.TransactionMode;
import org.sqlite.SQLiteConnection;

public class SQLiteConnectionWrapper extends SqlConnectionWrapper {

  public SQLiteConnectionWrapper(Connection conn, AbstractDBService.MODE commitMode) throws TslDatabaseException {
    super(conn, commitMode);
    // The mode is applied before the wrapper is returned, so a caller never sees the connection in
    // its default auto-commit state when it asked for a transaction.
    startTransaction();
  }

  @Override
  protected void startTransaction() throws TslDatabaseException {
    try {
      switch (commitMode_) {
        case AUTO_COMMIT_ON:
          conn_.setAutoCommit(true);
          break;
        case IMMEDIATE_AUTO_COMMIT_OFF:
          // the transaction begun below takes the write lock at once
          conn_.unwrap(SQLiteConnection.class).getConnectionConfig().setTransactionMode(TransactionMode.IMMEDIATE);
        // IMMEDIATE_AUTO_COMMIT_OFF falls through to here on purpose, so it also turns auto-commit
        // off after setting the transaction mode.
        case AUTO_COMMIT_OFF:
          conn_.setAutoCommit(false);
          break;
        case READ_ONLY:
          // Auto-commit stays at the JDBC default of on, and any write on this connection then
          // fails with an SQLException.
          getStatement().execute("PRAGMA query_only = true");
          break;
      }
    } catch (SQLException e) {
      throw new TslDatabaseException("Can not start the transaction in mode " + commitMode_, e);
    }
  }

  /**
   * Closes the statements, commits and closes the connection. Rolls back when that fails.
   */
  @Override
  public void closeConnection() throws TslDatabaseException {
    try {
      try {
        // Statements are closed before the commit, so a failure in either step leads to a
        // rollback.
        closeStatements();
        commitTransaction();
      } catch (SQLException | TslDatabaseException e) {
        rollbackTransaction();
        throw e;
      } finally {
        // The connection is closed whether the commit succeeded or the rollback ran.
        conn_.close();
      }
    } catch (SQLException e) {
      throw new TslDatabaseException("Can not close the connection.", e);
    }
  }

  @Override
  protected void rollbackTransaction() throws TslDatabaseException {
    try {
      // JDBC rollback and commit throw when auto-commit is on, so both are skipped for
      // AUTO_COMMIT_ON and READ_ONLY connections.
      if (!conn_.getAutoCommit())
        conn_.rollback();
    } catch (SQLException e) {
      throw new TslDatabaseException("Can not roll back the transaction.", e);
    }
  }

  @Override
  protected void commitTransaction() throws TslDatabaseException {
    try {
      if (!conn_.getAutoCommit())
        conn_.commit();
    } catch (SQLException e) {
      throw new TslDatabaseException("Can not commit the transaction.", e);
    }
  }

}
