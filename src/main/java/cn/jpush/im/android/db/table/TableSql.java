/*
 * Builds the SQL that creates and drops one message table per conversation, quoting the table name
 * so any key can serve as a name; the column names are kept as constants.
 */
package cn.jpush.im.android.db.table;

// The per-conversation message table: one row per message
public final class TableSql {
    public static final String ID = "_id";
    public static final String SERVER_ID = "server_id";
    public static final String CREATE_TIME = "create_time";
    public static final String JSON = "json";

    // The table name as a quoted SQL identifier
    public static String quote(String tableName) {
        // Each embedded double quote is doubled, so a"b becomes "a""b" and cannot end the
        // identifier early.
        return '"' + tableName.replace("\"", "\"\"") + '"';
    }

    public static String createTableSql(String tableName) {
        // IF NOT EXISTS lets this run again for a table that is already there.
        return "CREATE TABLE IF NOT EXISTS " + quote(tableName) + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SERVER_ID + " INTEGER, " + CREATE_TIME + " INTEGER, " + JSON + " TEXT)";
    }

    public static String dropTableSql(String tableName) {
        return "DROP TABLE IF EXISTS " + quote(tableName);
    }
}
