/*
 * Picks a predicate that compares a cell value (left) with a filter value (right) from a column
 * kind and an operator index. Two parallel eight-slot tables hold the predicates: the primary
 * table does numeric work and the secondary table does string work. The same slot index means the
 * matching operation in both tables: equality, inequality, four orderings, then list membership.
 * String columns have no ordering, so slots 2–5 of the secondary table always fail. Numbers are
 * compared through longValue, so fractional parts are dropped before comparing. Any mismatched or
 * null operand yields false rather than an exception.
 */
package app.history;

import app.transfer.core.ColumnDef;

import java.util.List;

public class FilterOperators {
    public static Operator[] primaryOperators;
    public static Operator[] secondaryOperators;

    static {
        // One shared instance is enough for the four slots because the operator holds no state.
        FalseOperator falseOperator = new FalseOperator();
        // The slot order is the contract for operatorFor's operator index. Reordering this array
        // or the secondary one changes what every stored index means.
        primaryOperators = new Operator[]{new EqualNumberOperator(), new NotEqualNumberOperator(), new LessOrEqualOperator(), new LessThanOperator(), new GreaterOrEqualOperator(), new GreaterThanOperator(), new InListOperator(), new NotInListOperator()};
        // Slots 2–5 line up with the four ordering operators of the primary table. A string column
        // given an ordering index therefore never matches.
        secondaryOperators = new Operator[]{new EqualStringOperator(), new NotEqualStringOperator(), falseOperator, falseOperator, falseOperator, falseOperator, new ContainsStringOperator(), new NotContainsStringOperator()};
    }

    public static abstract class Operator {
        public abstract boolean matches(Object left, Object right);
    }

    /**
     * Numeric equality after truncating both sides to long. For example, 1.9 and 1 compare as 1 ==
     * 1 and match. The identity check makes null against null match.
     */
    public static class EqualNumberOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if (o == o2) {
                return true;
            }
            if (o2 != null && bothNumbers(o, o2)) {
                return ((Number) o).longValue() == ((Number) o2).longValue();
            }
            return false;
        }
    }

    /**
     * Matches only when both sides are String and equal by equals, or are the same reference. A
     * String against a Number is false.
     */
    public static class EqualStringOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if (o == o2) {
                return true;
            }
            if (o2 != null && (o instanceof String) && (o2 instanceof String)) {
                return o2.equals(o);
            }
            return false;
        }
    }

    /**
     * Membership test: true when the right-hand List holds the left-hand String, judged by the
     * list's contains. A right side that is not a List, or a left side that is not a String, gives
     * false.
     */
    public static class ContainsStringOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if ((o2 instanceof List) && (o instanceof String)) {
                return ((List) o2).contains(o);
            }
            return false;
        }
    }

    public static class GreaterOrEqualOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if (o == o2) {
                return true;
            }
            if (o2 != null && bothNumbers(o, o2)) {
                return ((Number) o).longValue() >= ((Number) o2).longValue();
            }
            return false;
        }
    }

    /**
     * The same reference (including null against null) is false, because a value is not greater
     * than itself.
     */
    public static class GreaterThanOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if (o == o2) {
                return false;
            }
            if (o2 != null && bothNumbers(o, o2)) {
                return ((Number) o).longValue() > ((Number) o2).longValue();
            }
            return false;
        }
    }

    /**
     * Walks the list and compares each Number element with the left value through longValue. For
     * example, 2.0 in the list matches Integer 2. Non-number elements are skipped, and an empty
     * list gives false.
     */
    public static class InListOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if ((o2 instanceof List) && (o instanceof Number)) {
                for (Object next : (List) o2) {
                    if (((next instanceof Number) && ((Number) next).longValue() == ((Number) o).longValue())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static class LessOrEqualOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if (o == o2) {
                return true;
            }
            if (o2 != null && bothNumbers(o, o2)) {
                return ((Number) o).longValue() <= ((Number) o2).longValue();
            }
            return false;
        }
    }

    public static class LessThanOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if (o == o2) {
                return false;
            }
            if (o2 != null && bothNumbers(o, o2)) {
                return ((Number) o).longValue() < ((Number) o2).longValue();
            }
            return false;
        }
    }

    /**
     * Wrong operand types give false, not true, so a mismatched pair passes neither the contains
     * test nor this one.
     */
    public static class NotContainsStringOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if ((o2 instanceof List) && (o instanceof String)) {
                return !((List) o2).contains(o);
            }
            return false;
        }
    }

    /**
     * A null or non-number on either side gives false, so the numeric equal and not-equal tests
     * can both fail for the same pair.
     */
    public static class NotEqualNumberOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if (o == o2) {
                return false;
            }
            if (o2 != null && bothNumbers(o, o2)) {
                return ((Number) o).longValue() != ((Number) o2).longValue();
            }
            return false;
        }
    }

    public static class NotEqualStringOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if (o == o2) {
                return false;
            }
            if (o2 != null && (o instanceof String) && (o2 instanceof String)) {
                return !o2.equals(o);
            }
            return false;
        }
    }

    /**
     * An empty list gives true because no element can match. A non-List right side or non-Number
     * left side still gives false.
     */
    public static class NotInListOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            if ((o2 instanceof List) && (o instanceof Number)) {
                for (Object next : (List) o2) {
                    if ((next instanceof Number) && ((Number) next).longValue() == ((Number) o).longValue()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

    public static class FalseOperator extends Operator {
        @Override
        public boolean matches(Object o, Object o2) {
            return false;
        }
    }

    /**
     * Also false when either side is null, since instanceof rejects null.
     */
    public static boolean bothNumbers(Object o, Object o2) {
        return (o instanceof Number) && (o2 instanceof Number);
    }

    /**
     * Kind 0 selects the string table, kinds 1 and 2 select the numeric table, and any other kind
     * gets a fresh always-false operator. Neither index is range-checked, so an operator outside
     * 0–7 or an unknown column throws ArrayIndexOutOfBoundsException.
     */
    public static Operator operatorFor(int column, int operator) {
        int kind = ColumnDef.COLUMNS[column].kind;
        if (kind == 0) {
            return secondaryOperators[operator];
        }
        if (kind != 2) {
            return kind == 1 ? primaryOperators[operator] : new FalseOperator();
        }
        return primaryOperators[operator];
    }
}
