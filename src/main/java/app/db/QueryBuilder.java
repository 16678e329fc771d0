/*
 * Builds SQL text for one table from public fields that callers set before calling a build method.
 * values supplies the columns of INSERT and the SET of UPDATE, while where supplies the WHERE of
 * SELECT, DELETE and UPDATE. Every value is written into the SQL as a literal by formatValue
 * rather than bound as a parameter. Because these are HashMaps, the order of columns and
 * conditions in the output is not fixed.
 */
package app.db;

import app.io.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class QueryBuilder {
    /**
     * Column name to value for the INSERT builders and for buildUpdate's SET list.
     */
    public String table;
    public Map<String, Object> values;
    /**
     * Condition key to value. How each entry is rendered is decided by appendEntries.
     */
    public Map<String, Object> where;
    // The key columns that pick the row to update or delete: the same map as where.
    public final Map<String, Object> keys;

    private String[] orderBy;
    private String[] groupBy;

    /**
     * -1 or 0 means no LIMIT clause. offset is written only when limit is positive.
     */
    public int limit = -1;
    public int offset = 0;

    public QueryBuilder(String aTable) {
        this.table = aTable;
        values = new HashMap<String, Object>();
        where = new HashMap<String, Object>();
        keys = where;
    }

    /**
     * The pair goes into both maps, so buildUpdate then also matches on it, for example UPDATE T
     * SET A=1  WHERE A=1. To use a different condition, overwrite the where entry after this call.
     */
    public void addValue(String name, Object value) {
        values.put(name, value);
        where.put(name, value);
    }

    /**
     * The array is stored as given. A call with no arguments stores an empty array, and
     * appendColumns then writes no ORDER BY.
     */
    public void setOrderBy(String...fields) {
        orderBy = fields;
    }

    public void setGroupBy(String...fields) {
        groupBy = fields;
    }

    /**
     * The whole condition is stored as the key with a null value. Because the key ends in a space,
     * appendEntries writes the key alone. For example, whereLike("N","a_b",true) gives N LIKE
     * "%a\_b%" ESCAPE '\' .
     */
    public void whereLike(String field,String aValue,boolean fr)  {
        where.put(field + " LIKE " + quote(escapeLike(aValue,fr)) +" ESCAPE '\\' " , null);
    }

    public StringBuilder appendWhere(StringBuilder sb) {
        String kw = " WHERE ";

        return appendConditions(kw,sb,where," AND ");
    }

    public StringBuilder appendOrderBy(StringBuilder sb) {
        String kw = " ORDER BY ";

        return appendColumns(kw,sb,orderBy,", ");
    }

    public StringBuilder appendGroupBy(StringBuilder sb) {
        String kw = " GROUP BY ";

        return appendColumns(kw,sb,groupBy,", ");
    }

    /**
     * A null or empty map adds nothing, not even the keyword.
     */
    public static StringBuilder appendConditions(String kw, StringBuilder sb, Map<String, Object> aConditions, String delim)  {
        if(aConditions == null || aConditions.size() == 0)
            return sb;

        if(kw != null  && kw.length() > 0)
            sb.append(kw);

        return appendEntries(sb,aConditions,delim);
    }

    // Keys ending in a space or comparison operator carry their own comparison; a null value then adds nothing.
    public static StringBuilder appendEntries(StringBuilder sb, Map<String, Object> aConditions, String delim) {
        int count = 0;

        for (Map.Entry<String, Object> entry : aConditions.entrySet()) {
            // A key that starts with a space is written with no delimiter before it, so it
            // continues the previous condition.
            if ( count > 0  && StringUtils.firstChar(entry.getKey()) != ' ') {
                sb.append(delim);
            }

            count++;

            String key = entry.getKey();
            char lastChar = StringUtils.lastChar(key);
            Object value = entry.getValue();

            sb.append(key);

            // A key such as "AGE>" with the value 5 gives AGE>5.
            if(lastChar == ' ' || lastChar == '=' || lastChar == '<' || lastChar == '>' ) {
                if(value == null)
                    continue;

                sb.append(formatValue(entry.getValue()));
            }
            else if (value == null ) {
                sb.append(" IS NULL");
            }
            else if (value instanceof int[]) {
                int[] list = (int[]) value;

                // A one-element array gives =7, and [1,2] gives  IN (1, 2).
                if(list.length == 1) {
                    sb.append(String.format("=%d", list[0]));
                }
                else {
                    sb.append(" IN ");
                    sb.append(formatValue(entry.getValue()));
                }

            }
            else {
                sb.append('=');
                sb.append(formatValue(entry.getValue()));
            }

        }

        return sb;
    }

    /**
     * Writes the keyword, then the columns joined by delim. A null or empty array writes nothing
     * at all.
     */
    public static StringBuilder appendColumns(String kw, StringBuilder sb, String[] columns, String delim) {
        if(columns == null || columns.length == 0)
            return sb;

        if(kw != null  && kw.length() > 0)
            sb.append(kw);

        for(int i=0;i  < columns.length ;i++) {
            if ( i > 0  ) {
                sb.append(delim);
            }

            sb.append(columns[i]);
        }

        return sb;
    }

    /**
     * With an empty where map no WHERE clause is written, so the statement deletes every row of
     * the table.
     */
    public String buildDelete() {
        StringBuilder sb = new StringBuilder("DELETE FROM ");

        sb.append(table);
        appendWhere(sb);

        return sb.toString();
    }

    /**
     * Only a null array selects *. A call with no arguments passes an empty array, so no column is
     * written. Clauses are appended in the order SQL requires: WHERE, GROUP BY, ORDER BY, LIMIT,
     * OFFSET.
     */
    public String buildSelect(String...selectColumns) {
        StringBuilder sb = new StringBuilder("SELECT ");

        if(selectColumns == null)
            sb.append("*");
        else
            appendColumns(null,sb,selectColumns,", ");

        sb.append(" FROM ");
        sb.append(table);
        appendWhere(sb);
        appendGroupBy(sb);
        appendOrderBy(sb);

        if(limit > 0) {
            sb.append(" LIMIT ");
            sb.append(limit);

            if(offset> 0) {
                sb.append(" OFFSET ");
                sb.append(offset);
            }
        }

        return sb.toString();
    }

    public String selectColumns(String...columns) {
        return buildSelect(columns);
    }

    public String column(String name) {
        return buildSelect(name);
    }

    /**
     * Backslash-escapes _ and % to match the ESCAPE '\' that whereLike writes. fr wraps the result
     * for a contains match, so "50%" becomes "%50\%%".
     */
    public static String escapeLike(String value,boolean fr) {
        String result = ((String) value).replace("_", "\\_");

        result = ((String) result).replace("%", "\\%");

        if(fr)
            result = "%" + result + "%";

        return result;
    }

    /**
     * A single pass over values fills the column list and the literal list, so the two lists stay
     * in matching order. For example, {A:1, B:"x"} gives INSERT INTO T (A, B) VALUES(1, "x"), with
     * the pairs in map order.
     */
    private String buildWriteStatement(String kw) {
        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (cols.length() > 0) {
                cols.append(", ");
            }
            cols.append(entry.getKey());

            if (vals.length() > 0) {
                vals.append(", ");
            }

            vals.append(formatValue(entry.getValue()));
        }

        String sql = String.format("%s INTO %s (%s) VALUES(%s)", kw,
                table, cols, vals);

        return (sql);
    }

    public String buildInsert() {
        return buildWriteStatement("INSERT");
    }

    public String buildInsertOrReplace(){
        return buildWriteStatement("INSERT OR REPLACE");
    }

    public String buildInsertOrIgnore() {
        return buildWriteStatement("INSERT OR IGNORE");
    }

     /**
      * The conditions are joined with AND and the SET pairs with ", ", both through appendEntries,
      * so a SET entry renders as A=1. With an empty where map the UPDATE applies to every row.
      */
     public String buildUpdate() {
        String whereString = QueryBuilder.joinEntries(where, " AND ");

        Map<String, Object> setColumns = new HashMap<String, Object>(values);

        if(whereString.length() > 0)
            whereString = String.format(" WHERE %s ", whereString);

        String setString = QueryBuilder.joinEntries(setColumns, ", ");

        String sql = String.format("UPDATE %s SET %s %s", table,setString,
                whereString);

        return sql ;
    }

    /**
     * A String is quoted and an Integer is written bare. An int[] becomes (1, 2) and a byte[]
     * becomes a blob literal. Any other type, Long included, is quoted as text through toString,
     * so Long 5 becomes "5".
     */
    public static String formatValue(Object value) {
        if (value == null) {
            return "NULL";
        }
        if(value instanceof String) {
            return quote((String) value);
        }
        else if(value instanceof Integer) {
            return value.toString();
        }
        else if(value instanceof int[] ){
            int[] ar = (int[]) value;
            StringBuilder sb = new StringBuilder();

            sb.append('(');

            for(int i=0;i < ar.length ;i++) {
                if ( i > 0  ) {
                    sb.append(", ");
                }

                sb.append(ar[i]);
            }

            sb.append(')');
            return sb.toString();
        }
        else if(value instanceof byte[]) {
            return toHexLiteral((byte[]) value);
        }

        return quote(value.toString());
    }

    /**
     * Embedded double quotes are doubled, so a"b becomes "a""b".
     */
    public static String quote(String aValue) {
        String result = aValue.replace("\"","\"\"");

        return "\"" + result + "\"";
    }

    public static String joinEntries(Map<String, Object> conditions, String delim) {
        StringBuilder sb = new StringBuilder();

        appendEntries(sb,conditions,delim);

        return sb.toString();
    }

    /**
     * Wraps the hex text in the x'...' form of a blob literal.
     */
    public static String toHexLiteral(byte bytes[]) {
        String hex = StringUtils.DumpUtils.toHex(bytes);

        return "x'" + hex + "'";
    }

    /**
     * A null collection returns null. A null element makes the unboxing throw
     * NullPointerException.
     */
    public static int[] toIntArray(Collection<Integer> list) {
        if(list == null)
            return null;

        int[] result = new int[list.size()] ;
        int pos = 0;

        for(Integer ix : list) {
            result[pos++] = ix;
        }

        return  result ;
    }

}
