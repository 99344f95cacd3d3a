/*
 * Defines the DigitalIdContext table and builds its SQL once at class load from an ordered column
 * list. The columns hold hashes, a DN, dates and URIs, tagged with the TSL URL they came from.
 * CREATE and INSERT share the list's order, so INSERT parameters bind by position. The cleanup
 * query ties rows to OtherTSLPointer through matching URL values.
 */
package at.gv.egovernment.moa.sig.tsl.database.dao;

import at.gv.egovernment.moa.sig.tsl.gen.ExtensionsListType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

public class DigitalIdContext extends SQLTableBasics {
  public static final String NAME = "DigitalIdContext";

  public enum COLS {
    territory,
    tslURL,
    tsp,
    startDate,
    endDate, 
    status, 
    sType,
    sExt,
    entryType,
    hash, 
    ski,
    subDN,
    subDNnormHash,
    notBefore,
    notAfter;
  }
  
  
  /**
   * Maps each serialized-object column to its Java type. Only sExt is listed, stored as an
   * ExtensionsListType blob.
   */
  public static final EnumMap<COLS, Class<?>> BLOB_DEF = new EnumMap<>(COLS.class);  

  public static final List<Pair> TABLE_COLS;

  static{

    // define ExtensionsListType blob-type columns
    BLOB_DEF.put(COLS.sExt, ExtensionsListType.class);

    // The order here sets the column order in CREATE and INSERT, and so the INSERT parameter
    // positions: territory is 1 and notAfter is 15.
    List<Pair> cols = new ArrayList<>();
    cols.add(Pair.newInstance(COLS.territory.name(), T.CC));
    cols.add(Pair.newInstance(COLS.tslURL.name(), T.URI));
    cols.add(Pair.newInstance(COLS.tsp.name(), T.TEXT));
    cols.add(Pair.newInstance(COLS.startDate.name(), T.DATE));
    cols.add(Pair.newInstance(COLS.endDate.name(), T.DATE));
    cols.add(Pair.newInstance(COLS.status.name(), T.URI));
    cols.add(Pair.newInstance(COLS.sType.name(), T.URI));
    cols.add(Pair.newInstance(COLS.sExt.name(), T.BLOB));
    cols.add(Pair.newInstance(COLS.entryType.name(), T.DTyp));
    cols.add(Pair.newInstance(COLS.hash.name(), T.HASH));
    cols.add(Pair.newInstance(COLS.ski.name(), T.HASH));
    cols.add(Pair.newInstance(COLS.subDN.name(), T.DN));
    cols.add(Pair.newInstance(COLS.subDNnormHash.name(), T.HASH));
    cols.add(Pair.newInstance(COLS.notBefore.name(), T.DATE));
    cols.add(Pair.newInstance(COLS.notAfter.name(), T.DATE));
    
    // This block must stay above CREATE and INSERT, because static fields initialize in textual
    // order and both read TABLE_COLS.
    TABLE_COLS = Collections.unmodifiableList(cols);
    
  }

  /**
   * The id column is added outside TABLE_COLS, so INSERT leaves it to the autoincrement.
   */
  public static final String CREATE = "CREATE TABLE "+NAME+" (id " + T.ID.toString() + " PRIMARY KEY AUTOINCREMENT, " + buildCreateTableQuery(TABLE_COLS) + ")";

  public static final String DROP = "DROP TABLE IF EXISTS " + NAME;

  public static final String INSERT = "INSERT INTO " + NAME + "(" + buildInsertQueryKeys(TABLE_COLS) + ")" 
      + " VALUES ("+ buildInsertQueryValues(TABLE_COLS)+");";
  
  public static final String CLEAN_UP = "DELETE FROM " + NAME
      + " WHERE " + COLS.tslURL.name() + "=?;";
  
  /**
   * Deletes rows whose tslURL matches no tslLocationURL in OtherTSLPointer.
   */
  public static final String CLEAN_UP_NOT_ON_TSL = "DELETE FROM " + NAME
      + " WHERE " + COLS.tslURL.name() + " NOT IN (SELECT DISTINCT " + OtherTSLPointer.COLS.tslLocationURL.name() + " FROM " + OtherTSLPointer.NAME + ");";   

  /**
   * A row matches when its hash equals parameter 1 and its status period covers the check time. A
   * null endDate is replaced by parameter 3, so an open period counts up to now. Example: start 5,
   * end null, check 7, now 9 matches, while check 10 does not.
   */
  public static final String EVALUATE_CERT = "SELECT * FROM " + NAME
      + " WHERE " + COLS.hash.name() + " = ? " + "AND ? BETWEEN " + COLS.startDate + " AND COALESCE(" + COLS.endDate + ", ?);";

  // parameter positions
  public static final int EVALUATE_CERT_PARAM_FINGERPRINT = 1;
  public static final int EVALUATE_CERT_PARAM_CHECKAT = 2;
  public static final int EVALUATE_CERT_PARAM_NOW = 3;


}
