/*
 * Defines the OtherTSLPointer table, which records TSL locations with their type, MIME type,
 * territory, download location and two integer flags. It prebuilds its SQL from an ordered column
 * list. Its tslLocationURL values decide which DigitalIdContext rows survive that table's
 * not-on-TSL cleanup.
 */
package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OtherTSLPointer extends SQLTableBasics{
  public static final String NAME = "OtherTSLPointer";
  
  
  public enum COLS {
    tslLocationURL,
    tslType,
    mimeType,
    territory,
    dlLocation,
    verified,
    processed;
  }
  
  

  public static final List<Pair> TABLE_COLS;
  
  static{
    // The list order sets the INSERT parameter positions: tslLocationURL is 1 and processed is 7.
    List<Pair> cols = new ArrayList<>();
    cols.add(Pair.newInstance(COLS.tslLocationURL.name(), T.URI));
    cols.add(Pair.newInstance(COLS.tslType.name(), T.URI));
    cols.add(Pair.newInstance(COLS.mimeType.name(), T.URI));
    cols.add(Pair.newInstance(COLS.territory.name(), T.CC));
    cols.add(Pair.newInstance(COLS.dlLocation.name(), T.URI));
    cols.add(Pair.newInstance(COLS.verified.name(), T.Int));
    cols.add(Pair.newInstance(COLS.processed.name(), T.Int));
   
    TABLE_COLS = Collections.unmodifiableList(cols);
  }

  public static final String SELECT_BY_DOWNLOADURL = "SELECT * FROM " + NAME + " WHERE " + COLS.tslLocationURL.name() + "=?;";

  public static final String INSERT =  "INSERT INTO " + NAME + "(" + buildInsertQueryKeys(TABLE_COLS) + ")" + " VALUES ("+ buildInsertQueryValues(TABLE_COLS)+");";

  public static final String CREATE = "CREATE TABLE "+NAME+" (id " + T.ID.toString() + " PRIMARY KEY AUTOINCREMENT, " + buildCreateTableQuery(TABLE_COLS) + ")";
  
  public static final String DROP = "DROP TABLE IF EXISTS " + NAME + ";";

  /**
   * With no WHERE clause, every row is deleted.
   */
  public static final String CLEAN_UP = "DELETE FROM " + NAME + ";";

}
