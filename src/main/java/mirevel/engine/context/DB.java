/*
 * Static facade for database calls. Each method fetches the DBUtil instance from Context at call
 * time and forwards its arguments unchanged, so callers use whatever DBUtil Context holds at that
 * moment. The class keeps no state of its own. The overloads that take a db name go to the
 * SqlRunnerFactory from Context instead and pick a runner by that name: commit, rollback and
 * execUpdateForDataSource.
 */
package mirevel.engine.context;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import mirevel.db.SqlRunner;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.db.DBUtil;
import mirevel.db.ResultSetIterator;
import mirevel.db.SqlRunnerFactory;
import mirevel.db.TdResultSet;

/**
 * 所有DB相关的操作，全部依赖DBUtil
 */
public class DB {
	
	public static void close(){get().close();}
    public static void close(Statement stmt, ResultSet rs) {get().close(stmt, rs);}
    public static void commit() throws SQLException {get().commit();}
    public static void commit(String db) throws SQLException{getSqlRunner(db).commit();}
    public static List execQuery(String strSql, int limits) throws SQLException {return get().execQuery(strSql, limits);}
    public static List execQuery(String strSql, List args) throws SQLException {return get().execQuery(strSql, args);}
    public static List execQuery(String strSql, String... args) throws SQLException {return get().execQuery(strSql, args);}
    public static List execQuery(String strSql) throws SQLException {return get().execQuery(strSql);}
    /**
     * Unlike the list-returning execQuery overloads, this passes the DBUtil's connection straight
     * to ResultSetIterator and returns its Iterable of dom4j Element rows.
     */
    public static Iterable<Element> execQueryIterator(String strSql) throws SQLException{
		return ResultSetIterator.queryIterator(get().getConnection(), strSql);
    }
    public static TdResultSet execQuerySQL(String strSql, List args) throws SQLException {return get().execQuerySQL(strSql, args);}
    public static TdResultSet execQuerySQL(String strSql, String... args) throws SQLException {return get().execQuerySQL(strSql, args);}
    public static TdResultSet execQuerySQL(String strSql) throws SQLException {return get().execQuerySQL(strSql);}
    public static int execUpdate(String strSql, List args) throws SQLException {return get().execUpdate(strSql, args);}
    public static int execUpdate(String strSql) throws SQLException {return get().execUpdate(strSql);}
    public static int execUpdate(String strSql, String... args) throws SQLException {return get().execUpdate(strSql, args);}
    /**
     * Bypasses DBUtil entirely: the factory resolves the runner for the named data source and then
     * runs the update through that runner.
     */
    public static int execUpdateForDataSource(String db, String strSql) throws SQLException {
    	SqlRunnerFactory factory = getSqlRunnerFactory();
		SqlRunner runner = factory.getSqlRunner(db);
		return factory.update(runner, strSql);
    }
    
    /**
     * Shared by commit(db) and rollback(db), so both act on the runner the factory returns for
     * that name.
     */
    private static SqlRunner getSqlRunner(String db) throws SQLException{
    	return getSqlRunnerFactory().getSqlRunner(db);
    }

	/**
	 * Looked up on every call rather than cached, matching how get() resolves DBUtil.
	 */
	private static SqlRunnerFactory getSqlRunnerFactory() {
		return Context.getInstance(SqlRunnerFactory.class);
	}
    
    public static Connection getConnection() throws SQLException {
		return get().getConnection();
    }
    
    public static HashMap getTableMetaData(String strTableName, Connection conn) throws SQLException {
        return get().getTableMetaData(strTableName,conn);
    }

    /**
     * Fetches the connection through getConnection(), which is the DBUtil's own connection. Use
     * the two-argument overload to read metadata over a different connection.
     */
    public static HashMap getTableMetaData(String strTableName) throws SQLException {
        return get().getTableMetaData(strTableName, getConnection());
    }
    
    public static List internal_execQuery(String strSql, int limits) throws SQLException {return get().internal_execQuery(strSql, limits);}
    
    public static List internal_execQuery(String strSql) throws SQLException {return get().internal_execQuery(strSql);}
    
    public static TdResultSet internal_execQuerySQL(String strSql) throws SQLException {return get().internal_execQuerySQL(strSql);}
    
    public static int internal_execUpdate(String strSql) throws SQLException{ return get().internal_execUpdate(strSql);}

    public static HashMap internal_readRecord(String strSql) throws SQLException{ return get().internal_readRecord(strSql);}
    
    public static HashMap readRecord(String strSql, List args) throws SQLException {return get().readRecord(strSql, args);}
    
    public static HashMap readRecord(String strSql, String... args) throws SQLException{ return get().readRecord(strSql, args);}
    
    public static void rollback() throws SQLException{get().rollback();}
    
    public static void rollback(String db) throws SQLException{getSqlRunner(db).rollback();}
    
	/**
	 * Every forwarding method goes through here. If Context has no DBUtil, checkNotNull throws
	 * NullPointerException carrying the message "no DBUtil in Context" before any SQL runs.
	 */
	private static DBUtil get() {
		return Preconditions.checkNotNull(Context.getInstance(DBUtil.class),"Context中没有DBUtil!!!");
	}

}
