/*
 * Demonstrates the database end to end. It initializes a fresh file from the first argument, then
 * writes one trust list pointer and one certificate context in a single transaction. After that it
 * opens a read-only connection and runs the certificate evaluation query once for each later
 * argument, given as a hex fingerprint, at the current time, printing the matching contexts or a
 * no-match line.
 */
package at.gv.egovernment.moa.sig.tsl.example;

import at.gv.egovernment.moa.sig.tsl.database.AbstractDBService.MODE;
import at.gv.egovernment.moa.sig.tsl.database.SQLiteDBService;
import at.gv.egovernment.moa.sig.tsl.database.connection.SqlConnectionWrapper;
import at.gv.egovernment.moa.sig.tsl.database.dao.DigitalIdContext;
import at.gv.egovernment.moa.sig.tsl.database.dao.OtherTSLPointer;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HexFormat;

/**
 * Sets up the database in the file named first, stores one trust list pointer and one certificate
 * context, then evaluates each fingerprint (hex) named after the file at the current time.
 */
public class TslDatabaseExample {
  private static final String TSL_URL = "https://tsl.example.org/tsl-at.xml";

  /** The fingerprint of the certificate context stored here. */
  private static final String FINGERPRINT = "3f5a6c0e9b1d2a4f8e7c6b5a49382716a5b4c3d2";

  public static void main(String[] args) throws Exception {
    SQLiteDBService db = new SQLiteDBService();
    // initialize drops the existing tables, so running the example again on the same file starts
    // from empty tables.
    db.initialize(new File(args[0]));

    // Both inserts run in one transaction that is committed only by closeConnection, so neither
    // row is stored if the program stops before then.
    SqlConnectionWrapper conn = db.getConnection(MODE.AUTO_COMMIT_OFF);
    PreparedStatement pointer = conn.prepareStatement(OtherTSLPointer.INSERT);
    pointer.setString(1, TSL_URL);
    pointer.setString(2, "generic");
    pointer.setString(3, "application/xml");
    pointer.setString(4, "AT");
    pointer.setString(5, "downloads/tsl-at.xml");
    pointer.setInt(6, 1);
    pointer.setInt(7, 1);
    pointer.executeUpdate();

    PreparedStatement context = conn.prepareStatement(DigitalIdContext.INSERT);
    Timestamp since = Timestamp.valueOf("2020-01-01 00:00:00");
    context.setString(1, "AT");
    context.setString(2, TSL_URL);
    context.setString(3, "Example Trust Service Provider");
    context.setTimestamp(4, since);
    context.setNull(5, Types.INTEGER);
    context.setString(6, "granted");
    context.setString(7, "CA/QC");
    context.setNull(8, Types.BLOB);
    context.setString(9, "X509Certificate");
    // parseHex turns the hex constant into the bytes stored as the fingerprint. An argument with
    // odd length or non-hex characters throws IllegalArgumentException.
    context.setBytes(10, HexFormat.of().parseHex(FINGERPRINT));
    context.setNull(11, Types.BLOB);
    context.setString(12, "CN=Example CA,C=AT");
    context.setNull(13, Types.BLOB);
    context.setTimestamp(14, since);
    context.setNull(15, Types.INTEGER);
    context.executeUpdate();
    conn.closeConnection();

    // The read-only connection opens after the writer has committed, so it sees both rows.
    conn = db.getConnection(MODE.READ_ONLY);
    PreparedStatement evaluate = conn.prepareStatement(DigitalIdContext.EVALUATE_CERT);
    for (int i = 1; i < args.length; i++) {
      // checkAt and now get the same value, so each lookup asks about the current moment. The
      // stored context starts in 2020 and has no end time, so it can match.
      Timestamp now = new Timestamp(System.currentTimeMillis());
      evaluate.setBytes(DigitalIdContext.EVALUATE_CERT_PARAM_FINGERPRINT, HexFormat.of().parseHex(args[i]));
      evaluate.setTimestamp(DigitalIdContext.EVALUATE_CERT_PARAM_CHECKAT, now);
      evaluate.setTimestamp(DigitalIdContext.EVALUATE_CERT_PARAM_NOW, now);
      // One prepared statement is reused for all arguments. Each pass binds all three parameters
      // again before running the query.
      ResultSet rs = evaluate.executeQuery();
      boolean matched = false;
      while (rs.next()) {
        matched = true;
        System.out.println(args[i] + ": " + rs.getString("tsp") + ", " + rs.getString("subDN") + ", "
            + rs.getString("status") + ", on " + rs.getString("tslURL"));
      }
      // A fingerprint that is not stored gives an empty result set and prints this line instead.
      if (!matched)
        System.out.println(args[i] + ": no context matches");
    }
    conn.closeConnection();
  }

}
