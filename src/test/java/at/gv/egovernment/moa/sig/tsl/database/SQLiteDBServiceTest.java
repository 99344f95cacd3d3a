/*
 * Tests SQLiteDBService and its connection modes against a fresh database file in a temporary
 * folder, re-initialized before every test. The tests cover clearing on initialize, retrying while
 * locked, isolation between transaction modes, and the pointer and context queries. Rows go in
 * through the insertPointer and insertContext helpers, and queries run through evaluate and count,
 * all on caller-supplied wrappers.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import at.gv.egovernment.moa.sig.tsl.database.AbstractDBService.MODE;
import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.database.dao.DigitalIdContext;
import at.gv.egovernment.moa.sig.tsl.database.dao.OtherTSLPointer;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLiteDBServiceTest {
  /**
   * Stored as the extensions of every inserted context, so a lookup can check that the BLOB comes
   * back byte for byte.
   */
  private static final byte[] EXTENSIONS = {7, 8, 9};

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File file;
  private SQLiteDBService db = new SQLiteDBService();

  @Before
  public void setUp() throws Exception {
    file = new File(tmp.getRoot(), "tsl.db");
    // Each test starts with empty tables in a new file, because TemporaryFolder gives a new root
    // per test.
    db.initialize(file);
  }

  @Test
  public void initializeLeavesBothTablesEmpty() throws Exception {
    assertTrue(file.exists());
    SqlConnectionWrapper conn = db.getConnection(MODE.AUTO_COMMIT_ON);
    insertPointer(conn, "a");
    insertContext(conn, "a", EXTENSIONS, 500, null);
    conn.closeConnection();

    // Re-initializing the file that now holds one pointer and one context must leave both tables
    // with zero rows.
    db.initialize(file);
    conn = db.getConnection(MODE.AUTO_COMMIT_ON);
    assertEquals(0, count(conn, OtherTSLPointer.NAME));
    assertEquals(0, count(conn, DigitalIdContext.NAME));
    conn.closeConnection();
  }

  @Test(timeout = 10000)
  public void executeUpdateRetriesWhileLockedAndFailsOtherwise() throws Exception {
    SqlConnectionWrapper conn = db.getConnection(MODE.AUTO_COMMIT_ON);
    Statement stat = conn.createStatement();
    // A missing table is not a busy or locked error, so it is not retried and fails at once.
    assertThrows(TslDatabaseException.class, () -> db.executeUpdate(stat, "DELETE FROM NoSuchTable"));

    // Sets a short busy timeout, so each blocked attempt waits about 50 ms instead of the driver
    // default.
    stat.execute("PRAGMA busy_timeout = 50");
    // The immediate transaction takes the write lock as soon as the connection opens and keeps it
    // until that connection is closed.
    SqlConnectionWrapper lock = db.getConnection(MODE.IMMEDIATE_AUTO_COMMIT_OFF);
    // While the lock is held and never released, every attempt gets a busy or locked error until
    // the tries run out, and the call throws.
    assertThrows(TslDatabaseException.class, () -> db.executeUpdate(stat, OtherTSLPointer.CLEAN_UP));
    insertPointer(lock, "a");

    // Releases the lock after about 50 ms. Closing commits the pointer inserted by the lock
    // holder, which a later retry then deletes.
    new Thread(() -> {
      try {
        Thread.sleep(50);
        lock.closeConnection();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).start();
    // The retries span the 50 ms wait, so the delete succeeds and removes the one committed
    // pointer. The timeout keeps a retry loop that never ends from hanging the build.
    assertEquals(1, db.executeUpdate(stat, OtherTSLPointer.CLEAN_UP));
    conn.closeConnection();
  }

  @Test
  public void modes() throws Exception {
    SqlConnectionWrapper writer = db.getConnection(MODE.AUTO_COMMIT_OFF);
    SqlConnectionWrapper reader = db.getConnection(MODE.READ_ONLY);
    insertPointer(writer, "a");
    // The writer has not committed, so the reader still counts 0 rows.
    assertEquals(0, count(reader, OtherTSLPointer.NAME));

    Statement stat = writer.createStatement();
    PreparedStatement prepared = writer.prepareStatement(OtherTSLPointer.CLEAN_UP);
    // Closing the writer must also close the statements created from it, and commit its insert.
    writer.closeConnection();
    assertTrue(stat.isClosed() && prepared.isClosed() && writer.isClosed());
    // After the commit, the same reader connection now sees the row.
    assertEquals(1, count(reader, OtherTSLPointer.NAME));

    // query_only makes the insert on the read-only connection fail with an SQLException.
    assertThrows(SQLException.class, () -> insertPointer(reader, "b"));
    reader.closeConnection();
  }

  @Test
  public void otherTslPointer() throws Exception {
    SqlConnectionWrapper conn = db.getConnection(MODE.AUTO_COMMIT_ON);
    insertPointer(conn, "https://a");
    insertPointer(conn, "https://b");
    PreparedStatement select = conn.prepareStatement(OtherTSLPointer.SELECT_BY_DOWNLOADURL);
    select.setString(1, "https://b");
    ResultSet rs = select.executeQuery();
    assertTrue(rs.next());
    // Only the row for the second URL is returned, with its download location set by insertPointer
    // to the URL plus the xml suffix.
    assertEquals("https://b.xml", rs.getString(OtherTSLPointer.COLS.dlLocation.name()));
    assertFalse(rs.next());

    // CLEAN_UP deletes both pointers and reports 2 affected rows.
    assertEquals(2, db.executeUpdate(conn.createStatement(), OtherTSLPointer.CLEAN_UP));
    conn.closeConnection();
  }

  @Test
  public void digitalIdContext() throws Exception {
    SqlConnectionWrapper conn = db.getConnection(MODE.AUTO_COMMIT_ON);
    byte[] closed = {1};
    byte[] open = {2};
    // All three contexts start at 500. The closed one ends at 2000 and the other two have a null
    // end.
    insertContext(conn, "https://a", closed, 500, 2000L);
    insertContext(conn, "https://b", open, 500, null);
    insertContext(conn, "https://c", open, 500, null);

    // A checkAt of 1000 lies within 500 to 2000, so the closed context matches and returns the
    // stored extensions.
    ResultSet rs = evaluate(conn, closed, 1000, 9000);
    assertTrue(rs.next());
    assertArrayEquals(EXTENSIONS, rs.getBytes(DigitalIdContext.COLS.sExt.name()));
    // A checkAt of 499 is before the start of 500, and 2001 is after the end of 2000, so neither
    // matches.
    assertFalse(evaluate(conn, closed, 499, 9000).next());
    assertFalse(evaluate(conn, closed, 2001, 9000).next());
    // With no end, an open context matches when checkAt is after its start. The expected miss at
    // checkAt 7000 with now 6000 shows that a checkAt later than now does not match.
    assertTrue(evaluate(conn, open, 5000, 6000).next());
    assertFalse(evaluate(conn, open, 7000, 6000).next());

    PreparedStatement cleanUp = conn.prepareStatement(DigitalIdContext.CLEAN_UP);
    cleanUp.setString(1, "https://a");
    // The URL parameter limits the delete to the one context on the first URL.
    assertEquals(1, cleanUp.executeUpdate());
    insertPointer(conn, "https://b");
    // With a pointer now stored only for the second URL, the context on the third URL is the one
    // removed, leaving a single context.
    assertEquals(1, db.executeUpdate(conn.createStatement(), DigitalIdContext.CLEAN_UP_NOT_ON_TSL));
    assertEquals(1, count(conn, DigitalIdContext.NAME));
    conn.closeConnection();
  }

  private static void insertPointer(SqlConnectionWrapper conn, String url) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(OtherTSLPointer.INSERT);
    ps.setString(1, url);
    ps.setString(2, "generic");
    ps.setString(3, "application/xml");
    ps.setString(4, "AT");
    ps.setString(5, url + ".xml");
    ps.setInt(6, 1);
    ps.setInt(7, 0);
    ps.executeUpdate();
  }

  private static void insertContext(SqlConnectionWrapper conn, String tslURL, byte[] hash, long start, Long end)
      throws SQLException {
    PreparedStatement ps = conn.prepareStatement(DigitalIdContext.INSERT);
    ps.setString(1, "AT");
    ps.setString(2, tslURL);
    ps.setString(3, "TSP");
    ps.setTimestamp(4, new Timestamp(start));
    // A null end is bound as SQL NULL, which gives the context no end time.
    ps.setTimestamp(5, end == null ? null : new Timestamp(end));
    ps.setString(6, "granted");
    ps.setString(7, "CA/QC");
    ps.setBytes(8, EXTENSIONS);
    ps.setString(9, "X509Certificate");
    ps.setBytes(10, hash);
    // The same hash is used for all three hash columns, so the tests do not depend on which one
    // the evaluation query compares.
    ps.setBytes(11, hash);
    ps.setString(12, "CN=Test");
    ps.setBytes(13, hash);
    ps.setTimestamp(14, new Timestamp(start));
    ps.setTimestamp(15, null);
    ps.executeUpdate();
  }

  private static ResultSet evaluate(SqlConnectionWrapper conn, byte[] hash, long checkAt, long now) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(DigitalIdContext.EVALUATE_CERT);
    ps.setBytes(DigitalIdContext.EVALUATE_CERT_PARAM_FINGERPRINT, hash);
    ps.setTimestamp(DigitalIdContext.EVALUATE_CERT_PARAM_CHECKAT, new Timestamp(checkAt));
    ps.setTimestamp(DigitalIdContext.EVALUATE_CERT_PARAM_NOW, new Timestamp(now));
    return ps.executeQuery();
  }

  private static int count(SqlConnectionWrapper conn, String table) throws SQLException {
    // The table name is joined into the SQL directly. Callers pass only the table name constants.
    try (ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
      rs.next();
      return rs.getInt(1);
    }
  }

}
