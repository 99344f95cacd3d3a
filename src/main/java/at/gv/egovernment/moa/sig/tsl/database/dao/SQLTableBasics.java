package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.List;
import java.util.stream.Collectors;

public abstract class SQLTableBasics {

  /**
   * The column types. toString gives the SQLite column type. DATE is INTEGER, so times bound with
   * setTimestamp are kept as milliseconds and compare in time order.
   */
  public enum T {
    ID("INTEGER"),
    CC("TEXT"),
    URI("TEXT"),
    TEXT("TEXT"),
    DATE("INTEGER"),
    BLOB("BLOB"),
    DTyp("TEXT"),
    HASH("BLOB"),
    DN("TEXT"),
    Int("INTEGER");

    private final String sqlType;

    T(String sqlType) {
      this.sqlType = sqlType;
    }

    @Override
    public String toString() {
      return sqlType;
    }
  }

  /**
   * A column: its name and its type.
   */
  public static class Pair {
    private final String name;
    private final T type;

    private Pair(String name, T type) {
      this.name = name;
      this.type = type;
    }

    public static Pair newInstance(String name, T type) {
      return new Pair(name, type);
    }
  }

  protected static String buildCreateTableQuery(List<Pair> cols) {
    return cols.stream().map(col -> col.name + " " + col.type).collect(Collectors.joining(", "));
  }

  protected static String buildInsertQueryKeys(List<Pair> cols) {
    return cols.stream().map(col -> col.name).collect(Collectors.joining(", "));
  }

  protected static String buildInsertQueryValues(List<Pair> cols) {
    return cols.stream().map(col -> "?").collect(Collectors.joining(", "));
  }

}
