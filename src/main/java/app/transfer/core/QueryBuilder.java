/*
 * Holds the filters and sort order for history queries. Conditions are combined with AND, orderBy
 * collects the SQL sort text, and matches rechecks one record against the same conditions in
 * memory.
 */
package app.transfer.core;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.history.FilterOperators;
import app.history.HistoryRecord;

public class QueryBuilder
{
    public int filterMask;
    public List<Condition> conditions = new LinkedList<Condition>();
    public StringBuffer orderBy = new StringBuffer();

    public QueryBuilder()
    {
        this.filterMask = 0;
    }

    /**
     * Entries are comma-separated, with direction 0 ascending and any other value descending;
     * addOrder(21, 1) followed by addOrder(0, 0) gives "ctime desc, _id asc".
     */
    public void addOrder(int column, int direction)
    {
        if (this.orderBy.length() > 0) {
            this.orderBy.append(", ");
        }
        this.orderBy.append(ColumnDef.COLUMNS[column].name);
        if (direction == 0) {
            this.orderBy.append(" asc");
        } else {
            this.orderBy.append(" desc");
        }
    }


    public boolean matches(HistoryRecord task){
        // With no conditions every record matches; otherwise all conditions must pass, and the
        // first failure ends the check.
        if (this.conditions.size() == 0) {
            return true;
        }
        Iterator<Condition> iterator = this.conditions.iterator();
        while (iterator.hasNext()) {
            boolean matched;
            Condition condition = iterator.next();
            FilterOperators.Operator comparator = condition.comparator;
            Object value = task.columns[condition.column];
            // Operators 6 and 7 compare against the values list, and all others against the single
            // value.
            if ((condition.operator != 6) && (condition.operator != 7)) {
                matched = comparator.matches(value, condition.value);
            } else {
                matched = comparator.matches(value, condition.values);
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    public static class Condition
    {
        public FilterOperators.Operator comparator;
        public int operator;
        public int column;
        public Object value;
        public List<Object> values = new LinkedList<Object>();
        /** The column's bit, for QueryBuilder.filterMask. */
        public int flag;

        public Condition(int operator, int column)
        {
            this.operator = operator;
            this.column = column;
            // The comparator is chosen once here from the column and operator; for column 20 the
            // flag below is 1 << 20.
            this.comparator = FilterOperators.operatorFor(column, operator);
            this.flag = 1 << column;
        }
    }
}
