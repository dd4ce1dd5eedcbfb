/*
 * Runs SQL built from strings on one lazily opened connection with auto-commit off, and returns
 * rows as maps keyed by upper-case column name. Each public execQuery, execUpdate, readRecord and
 * execQuerySQL overload formats its arguments into the SQL with String.format. It then passes the
 * text, with this object, to TdDBCache. The internal_ methods do the JDBC work through
 * getConnection. Statements and result sets are closed after every call, but the connection stays
 * open until close commits and releases it. Column metadata is cached per upper-case table name.
 */
package mirevel.db;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import mirevel.log.ILog;

public class DBUtil {
    /**
     * Cache for getTableMetaData: maps an upper-case table name to column name and not-null flag.
     * Entries are never removed while this object lives.
     */
    private HashMap<String, HashMap<String, Boolean>> tableMetas = new HashMap<String, HashMap<String, Boolean>>();

    private final DataSource ds;
    private final ILog logger;

    public DBUtil(DataSource ds, ILog logger) {
        this.ds = ds;
        this.logger = logger;
    }

    /**
     * Arguments are substituted by String.format, so placeholders use %s style: "SELECT * FROM T
     * WHERE ID='%s'" with "7" gives ID='7'.
     */
    public List execQuery(String strSql, String... args) throws SQLException {
        return execQuery(String.format(strSql, args));
    }

    public List execQuery(String strSql, List args) throws SQLException {
        return execQuery(String.format(strSql, args.toArray()));
    }

    public List execQuery(String strSql) throws SQLException {
        return TdDBCache.execQuery(strSql, this);
    }

    /**
     * Reads every row into a map through readRow and returns the rows as an unmodifiable list; an
     * empty result gives an empty list. SQLExceptions pass through unchanged. Other failures, such
     * as an IOException while reading a Clob, are wrapped in a RuntimeException that carries the
     * SQL.
     */
    public List internal_execQuery(String strSql) throws SQLException {
        if (logger.isDebugEnabled())
            logger.debug("Query[" + strSql + "]");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(strSql);
            ArrayList list = new ArrayList();
            rs = stmt.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int cols = meta.getColumnCount();
            while (rs.next()) {
                HashMap values = readRow(rs, meta, cols);
                list.add(values);
            }
            return Collections.unmodifiableList(list);

        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw new RuntimeException(strSql, e);
        } finally {
            // Only the statement and result set are closed; the connection stays in the field for
            // later calls.
            close(stmt, rs);
        }

    }

    /**
     * Builds one row map. SQL NULL columns are left out, so a missing key means NULL. Every other
     * value becomes trimmed text, with Clobs read in full. Column names that repeat or differ only
     * in case collapse to one key, and the last one wins.
     */
    public HashMap readRow(ResultSet rs, ResultSetMetaData meta, int cols)
            throws SQLException, IOException {
        HashMap values = new HashMap();

        for (int i = 0; i < cols; i++) {
            String strColName = meta.getColumnName(i + 1);
            Object value = rs.getObject(i + 1);
            if (value == null) {
                continue;
            }
            values.put(strColName.toUpperCase(),
                    sqlValueToString(value).trim());
        }
        return values;
    }

    public List execQuery(String strSql, int limits) throws SQLException {
        return TdDBCache.execQuery(strSql, limits, this);
    }

    /**
     * Like the unlimited query, but stops after limits rows; -1 means no limit. With limits=2 the
     * first two rows are added, and on the third row count is already 2, so the loop breaks.
     * limits=0 returns an empty list. Non-SQL failures come back as an SQLException whose message
     * is the SQL text.
     */
    public List internal_execQuery(String strSql, int limits)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(strSql);
            ArrayList list = new ArrayList();

            rs = stmt.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int cols = meta.getColumnCount();
            while (rs.next()) {
                if (limits != -1 && count >= limits)
                    break;
                count++;
                HashMap values = readRow(rs, meta, cols);
                list.add(values);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("execQuery is end......." + strSql + "[Size="
                        + list.size() + "]");
            }
            return Collections.unmodifiableList(list);
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw new SQLException(strSql);
        } finally {
            close(stmt, rs);
        }
    }

    /**
     * A Clob is read through its character stream, which is closed even when reading fails; other
     * values use String.valueOf.
     */
    private String sqlValueToString(Object v) throws SQLException, IOException {
        if (v == null) {
            return "null";
        } else if (v instanceof Clob) {
            Reader reader = ((Clob) v).getCharacterStream();
            try {
                return CharStreams.toString(reader);
            } finally {
                reader.close();
            }
        } else {
            return String.valueOf(v);
        }
    }

    public int execUpdate(String strSql, String... args) throws SQLException {
        return execUpdate(String.format(strSql, args));
    }

    public int execUpdate(String strSql, List args) throws SQLException {
        return execUpdate(String.format(strSql, args.toArray()));
    }

    public int execUpdate(String strSql) throws SQLException {
        return TdDBCache.execUpdate(strSql, this);
    }

    /**
     * Runs one statement and returns the driver's update count. Auto-commit is off, so the change
     * stays pending until commit, close or rollback.
     */
    public int internal_execUpdate(String strSql) throws SQLException {
        if (logger.isDebugEnabled())
            logger.debug("Update[" + strSql + "]");
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(strSql);
            return stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error(e, "执行SQL=[%s]失败!", strSql);
            throw e;
        } finally {
            close(stmt);
        }
    }

    public HashMap readRecord(String strSql, String... args) throws SQLException {
        return readRecord(String.format(strSql, args));
    }

    public HashMap readRecord(String strSql, List args) throws SQLException {
        return readRecord(String.format(strSql, args.toArray()));
    }

    public HashMap readRecord(String strSql) throws SQLException {
        return TdDBCache.readRecord(strSql, this);
    }

    /**
     * Expects at most one row. The columns of every row read are merged into one map, and more
     * than one row raises an SQLException. No rows gives an empty map, not null.
     */
    public HashMap internal_readRecord(String strSql) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(strSql);
            HashMap values = new HashMap();
            rs = stmt.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int cols = meta.getColumnCount();
            int index = 0;
            while (rs.next()) {
                values.putAll(readRow(rs, meta, cols));
                index++;
            }
            if (index > 1) {
                throw new SQLException("检索数据超出范围");
            }
            return values;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw new SQLException(strSql);
        } finally {
            close(stmt, rs);
        }
    }

    public TdResultSet execQuerySQL(String strSql, List args) throws SQLException {
        return execQuerySQL(String.format(strSql, args.toArray()));
    }

    public TdResultSet execQuerySQL(String strSql, String... args)
            throws SQLException {
        return execQuerySQL(String.format(strSql, args));
    }

    public TdResultSet execQuerySQL(String strSql) throws SQLException {
        return TdDBCache.execQuerySQL(strSql, this);
    }

    /**
     * TdResultSet copies all rows in its constructor, so the result set can be closed in the
     * finally before the copy is returned.
     */
    public TdResultSet internal_execQuerySQL(String strSql) throws SQLException {
        if (logger.isInfoEnabled())
            logger.info("execQuerySQL:[" + strSql + "]");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TdResultSet hrs = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(strSql);
            rs = stmt.executeQuery();
            hrs = new TdResultSet(rs);
        } catch (SQLException e) {
            logger.error(e, "执行SQL=[%s]失败!", strSql);
            throw e;
        } finally {
            close(stmt, rs);
        }
        return hrs;

    }

    /**
     * The one connection shared by every call on this object; null until first needed, and null
     * again after close.
     */
    protected Connection connection = null;

    /**
     * Opens the connection on first use with auto-commit off and reuses it afterwards. All
     * statements run by this object therefore share one transaction until commit, rollback or
     * close.
     */
    public Connection getConnection() throws SQLException {
        if (connection != null) {
            return connection;
        }
        try {
            connection = ds.getConnection();
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            logger.error(e, "获取数据库连接失败！");
            throw e;
        }
    }

    /**
     * Maps each column name to true when the column is declared NOT NULL; nullable and unknown
     * nullability both map to false. The table name is upper-cased for the cache key and the
     * query, while column names are stored as the driver reports them.
     */
    public HashMap<String, Boolean> getTableMetaData(String strTableName,
                                                     Connection conn) throws SQLException {
        strTableName = strTableName.toUpperCase();
        if (tableMetas.get(strTableName) != null) {
            return tableMetas.get(strTableName);
        }
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            // WHERE 1=0 matches no rows, so only the metadata is fetched.
            rs = stmt.executeQuery("SELECT * FROM " + strTableName
                    + " WHERE 1=0");
            ResultSetMetaData meta = rs.getMetaData();
            int nColumns = meta.getColumnCount();

            HashMap<String, Boolean> colInfos = new HashMap<String, Boolean>();
            for (int i = 0; i < nColumns; i++) {
                String strColumnName = meta.getColumnName(i + 1);
                int nullable = meta.isNullable(i + 1);
                boolean isNotNull = false;
                if (nullable == ResultSetMetaData.columnNoNulls) {
                    isNotNull = true;
                }
                colInfos.put(strColumnName, isNotNull);
            }

            // Only successful lookups are cached; a failing table is queried again on the next
            // call.
            tableMetas.put(strTableName, colInfos);

            return colInfos;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw new SQLException(strTableName);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public HashMap<String, Boolean> getTableMetaData(String strTableName)
            throws SQLException {
        // Uses this object's own connection, opening it if needed.
        return getTableMetaData(strTableName, getConnection());
    }

    // rollback connection
    public void rollback() throws SQLException {
        // Does nothing when no connection has been opened; the connection stays open after a
        // rollback.
        try {
            if (connection != null)
                connection.rollback();
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    // close connection
    public void close() {
        // Commits pending work first. The close and the reset to null run even if the commit
        // fails, so the next call opens a fresh connection. Any error goes to logger.ignore
        // instead of being thrown.
        try {
            if (connection != null) {
                try {
                    connection.commit();
                } finally {
                    connection.close();
                    connection = null;
                }
            }
        } catch (Exception e) {
            logger.ignore(e);
        }
    }

    // close statement
    public void close(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            logger.ignore(e);
        }
    }

    // close both statement and resultset
    public void close(Statement stmt, ResultSet rs) {
        // The result set is closed before its statement; if closing it throws, the statement close
        // is skipped.
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            logger.ignore(e);
        }
    }

    // commit connection
    public void commit() throws SQLException {
        // A commit failure is logged with its cause and then rethrown as a plain SQLException.
        try {
            if (connection != null)
                connection.commit();
        } catch (Exception e) {
            logger.error(e, "提交事务时出错");
            throw new SQLException("commit 出错");

        }
    }

}
