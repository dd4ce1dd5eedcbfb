/*
 * A static map is shared by every caller. Each read builds a key from a result-kind prefix plus
 * the SQL, runs the DBUtil method only on a miss, and returns the stored object on a hit. Rows
 * written by other connections stay unseen until execUpdate clears the map.
 */
package mirevel.db;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps query results by kind, limit and SQL text until the next execUpdate, which clears them all.
 */
public class TdDBCache {
	private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	private interface Query {
		Object run() throws SQLException;
	}

	private static Object cached(String key, Query query) throws SQLException {
		Object result = cache.get(key);
		// Null results are never stored, since ConcurrentHashMap refuses null values, so a query
		// returning null runs again on every call.
		if (result == null) {
			result = query.run();
			if (result != null) {
				cache.put(key, result);
			}
		}
		return result;
	}

	public static List execQuery(String strSql, DBUtil db) throws SQLException {
		return (List) cached("query:" + strSql, () -> db.internal_execQuery(strSql));
	}

	public static List execQuery(String strSql, int limits, DBUtil db) throws SQLException {
		// The limit is part of the key, so limit 1 caches under "query:1:SELECT * FROM PERSON",
		// apart from the unlimited "query:SELECT * FROM PERSON".
		return (List) cached("query:" + limits + ":" + strSql, () -> db.internal_execQuery(strSql, limits));
	}

	public static HashMap readRecord(String strSql, DBUtil db) throws SQLException {
		return (HashMap) cached("record:" + strSql, () -> db.internal_readRecord(strSql));
	}

	public static TdResultSet execQuerySQL(String strSql, DBUtil db) throws SQLException {
		return (TdResultSet) cached("resultset:" + strSql, () -> db.internal_execQuerySQL(strSql));
	}

	public static int execUpdate(String strSql, DBUtil db) throws SQLException {
		// The cache is cleared before the update runs, so even a failing update drops every cached
		// result.
		cache.clear();
		return db.internal_execUpdate(strSql);
	}
}
