/*
 * Copies every row of a JDBC result set into memory as maps of column name to String, so the data
 * outlives the result set. Unlike DBUtil.readRow, it keeps column names in the driver's case,
 * keeps NULL columns as null values, and does not trim values.
 */
package mirevel.db;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TdResultSet {
	private ArrayList records = new ArrayList(1);

	public TdResultSet(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int cols = meta.getColumnCount();
		while(rs.next()){
            Map param = new HashMap();
            for (int i = 0; i < cols; i++) {
                String strColName = meta.getColumnName(i + 1);
                Object value = rs.getObject(i + 1);
                // Clob values are read back as text through getString.
                if (value instanceof Clob) {
                    value = rs.getString(i + 1);
                }
                param.put(strColName, value == null ? null : String.valueOf(value));
            }
            records.add(param);
		}
	}

    public Map getFirstRecord(){
    	// An empty result makes this throw IndexOutOfBoundsException.
    	return (Map)records.get(0);
    }

    public Map getRecord(int idx){
    	return (Map)records.get(idx);
    }
    
    public int size(){
    	return records.size();
    }
    
    public String getValue(int row, String name){
    	Map params = (Map)records.get(row);
    	return (String)params.get(name);
    }
}
