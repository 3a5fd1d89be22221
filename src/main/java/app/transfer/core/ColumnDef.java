/*
 * Describes the columns of the transfer history table. Each ColumnDef holds a column name, its SQL
 * type text, a kind and a default value, and COLUMNS lists all 22 of them in a fixed order.
 */
package app.transfer.core;

public class ColumnDef
{
    public String name;
    public int kind;
    public String sqlType;
    public Object defaultValue;
    public static final Integer INT_DEFAULT = 0;
    public static final ColumnDef[] COLUMNS;
    public static final int COLUMN_COUNT;
    public static final Long LONG_DEFAULT = 0L;

    /**
     * Kind 1 defaults to a Long 0, kind 2 to an Integer 0, and any other kind to an empty string.
     */
    public ColumnDef(String columnName, String columnType, int kind)
    {
        this.name = columnName;
        this.sqlType = columnType;
        this.kind = kind;
        if (kind == 2) {
            this.defaultValue = INT_DEFAULT;
        } else if (kind == 1) {
            this.defaultValue = LONG_DEFAULT;
        } else {
            this.defaultValue = "";
        }
    }

    static
    {
        // The array index is the column number used elsewhere, for example by QueryBuilder
        // conditions and by TransferTask getters reading 12 for total_bytes or 18 for app_id.
        // Reordering or inserting entries would shift every such lookup.
        ColumnDef[] columns = new ColumnDef[22];
        columns[0] = new ColumnDef("_id", "integer primary key autoincrement", 1);
        columns[1] = new ColumnDef("grp_id", "integer not null default 0", 1);
        columns[2] = new ColumnDef("session_id", "text", 0);
        columns[3] = new ColumnDef("trans_id", "text", 0);
        columns[4] = new ColumnDef("trans_type", "integer", 2);
        columns[5] = new ColumnDef("bat_type", "integer", 2);
        columns[6] = new ColumnDef("dev_id", "text", 0);
        columns[7] = new ColumnDef("dev_name", "text", 0);
        columns[8] = new ColumnDef("content_id", "text", 0);
        columns[9] = new ColumnDef("thumb_id", "text", 0);
        columns[10] = new ColumnDef("title", "text", 0);
        columns[11] = new ColumnDef("category", "integer", 2);
        columns[12] = new ColumnDef("total_bytes", "integer not null default 0", 1);
        columns[13] = new ColumnDef("current_bytes", "integer not null default 0", 1);
        columns[14] = new ColumnDef("bat_bytes", "integer not null default 0", 2);
        columns[15] = new ColumnDef("bat_count", "integer not null default 0", 2);
        columns[16] = new ColumnDef("bat_index", "integer not null default 0", 2);
        columns[17] = new ColumnDef("save_path", "text", 0);
        columns[18] = new ColumnDef("app_id", "text", 0);
        columns[19] = new ColumnDef("app_ver", "integer", 2);
        columns[20] = new ColumnDef("status", "integer", 2);
        columns[21] = new ColumnDef("ctime", "integer not null default 0", 1);
        COLUMNS = columns;
        // With 22 columns, Condition flags built as 1 << column stay within an int, the highest
        // being bit 21.
        COLUMN_COUNT = COLUMNS.length;
    }
}
