/*
 * Holds one history-table row as an array of boxed values indexed by ColumnDef position, with
 * typed getters over fixed slots. A record is filled from ColumnDef defaults, copied from another
 * record, or read from a Cursor. Cursor column indexes are resolved by name through CursorColumns,
 * which can be built once and reused across rows. setColumn is the checked write path, and
 * PooledRecord extends it to track changed columns.
 */
package app.history;

import android.database.Cursor;

import app.transfer.core.ColumnDef;

public class HistoryRecord {
    /**
     * One slot per ColumnDef entry, sized COLUMN_COUNT by every constructor; slot 0 holds the row
     * id.
     */
    public Object[] columns;

    public long getId() {
        return this.getLong(0);
    }

    public String getKey() {
        return (String) this.columns[2];
    }

    public int getKind() {
        return this.getInt(11);
    }

    public String getOwner() {
        return (String) this.columns[3];
    }

    public String getPath() {
        return (String) this.columns[10];
    }

    public int getRank() {
        return this.getInt(4);
    }

    public String getSource() {
        return (String) this.columns[6];
    }

    public int getStatus() {
        return this.getInt(20);
    }

    public String getThumbnail() {
        return (String) this.columns[17];
    }

    public String getTitle() {
        return (String) this.columns[8];
    }

    public int getCount() {
        return this.getInt(5);
    }

    /**
     * Casting through Number lets a slot hold either Integer or Long, and the cursor constructor
     * and the insert code store both; a null slot throws NullPointerException and a non-numeric
     * one ClassCastException.
     */
    public int getInt(int pos) {
        return ((Number) this.columns[pos]).intValue();
    }

    public long getLong(int pos) {
        return ((Number) this.columns[pos]).longValue();
    }

    /**
     * A null value is replaced by the column default. The value is stored only when it differs
     * from the current one, and the return value reports whether it was stored.
     */
    public boolean setColumn(Object con, int n) {
        if (con == null)
            con = ColumnDef.COLUMNS[n].defaultValue;
        if (FilterOperators.operatorFor(n, 1).matches(this.columns[n], con)) {
            this.columns[n] = con;
            return true;
        }
        return false;
    }

    public HistoryRecord() {
        this.columns = new Object[ColumnDef.COLUMN_COUNT];

        for (int i=0; i<ColumnDef.COLUMN_COUNT; i++) {
            this.columns[i] = ColumnDef.COLUMNS[i].defaultValue;
        }
    }

    /**
     * Copies references slot by slot, so both records share the same value objects.
     */
    public HistoryRecord(HistoryRecord rec) {
        this();
        for (int i=0; i<ColumnDef.COLUMN_COUNT; i++) {
            this.columns[i] = rec.columns[i];
        }
    }

    /**
     * Passing null for cursorIndexes resolves every column name against this cursor; a shared
     * CursorColumns avoids repeating that lookup for each row of the same query.
     */
    public HistoryRecord(Cursor cursor, CursorColumns cursorIndexes) {
        this();

        if (cursorIndexes == null)
            cursorIndexes = new CursorColumns(cursor);

        for (int i=0; i<ColumnDef.COLUMN_COUNT; i++) {
            final ColumnDef column = ColumnDef.COLUMNS[i];
            if (cursor.isNull(i)) {
                this.columns[i] = column.defaultValue;
            }
            else {
                if (column.kind == 1) { // get long
                    this.columns[i] = cursor.getLong(cursorIndexes.columnIndexes[i]);
                }
                else if (column.kind == 0) { // get string
                    this.columns[i] = cursor.getString(cursorIndexes.columnIndexes[i]);
                } else {
                    this.columns[i] = cursor.getInt(cursorIndexes.columnIndexes[i]);
                }
            }
        }
    }

    public static class CursorColumns {
        public int[] columnIndexes;

        public CursorColumns(final Cursor cursor) {
            this.columnIndexes = new int[ColumnDef.COLUMN_COUNT];

            for (int i = 0; i < ColumnDef.COLUMN_COUNT; ++i) {
                // getColumnIndex returns -1 for a name absent from the cursor's projection.
                this.columnIndexes[i] = cursor.getColumnIndex(ColumnDef.COLUMNS[i].name);
            }
        }
    }
}
