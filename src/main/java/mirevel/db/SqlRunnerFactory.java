/*
 * Hands out SqlRunner objects: one for the default DataSource and one per named DataSource, each
 * on its own connection with auto-commit off. Runners are created on first request and reused
 * until close. close closes every connection and forgets the runners, so later requests open fresh
 * connections. update runs a statement through a given runner and turns a duplicate-key error into
 * a logged zero count.
 */
package mirevel.db;

import com.google.common.collect.Maps;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import mirevel.context.Context;
import mirevel.engine.context.Log;

public class SqlRunnerFactory implements Closeable {
    private static final String SQLSTATE_PRIMARY = "23505";

    private SqlRunner defaultSqlRunner;
    private Map<String, SqlRunner> sqlRunners = Maps.newHashMap();

    public SqlRunnerFactory() {
    }

    public SqlRunner getSqlRunner() throws SQLException {
        if (defaultSqlRunner == null) {
            DataSource ds = Context.getInstance(DataSource.class);
            Connection connection = ds.getConnection();
            connection.setAutoCommit(false);
            defaultSqlRunner = new SqlRunner(connection);
        }

        return defaultSqlRunner;
    }

    public SqlRunner getSqlRunner(String name) throws SQLException {
        SqlRunner runner = sqlRunners.get(name);
        if (runner == null) {
            DataSource ds = Context.getInstance(DataSource.class, name);
            Connection connection = ds.getConnection();
            connection.setAutoCommit(false);
            runner = new SqlRunner(connection);
            sqlRunners.put(name, runner);
        }

        return runner;
    }

    /**
     * When the SQLState equals SQLSTATE_PRIMARY, the error is logged and 0 is returned, so callers
     * cannot tell it apart from a statement that matched no rows. Every other SQLException is
     * logged with its codes and rethrown.
     */
    public int update(SqlRunner runner, String sql, Object... args) throws SQLException {
        try {
            return runner.update(sql, args);
        } catch (SQLException e) {
            if (SQLSTATE_PRIMARY.equals(e.getSQLState())) {
                Log.error("主键冲突! %s", sql);
                return 0;
            }

            Log.error("数据库错误！ ErrorCode=%d, SQLState=%s, message=%s", e.getErrorCode(), e.getSQLState(), e.getMessage());
            Log.error(e, "sql 错误! %s", sql);
            throw e;
        }
    }

    @Override
    public void close() {
        if (defaultSqlRunner != null) {
            defaultSqlRunner.closeConnection();
            defaultSqlRunner = null;
        }

        for (SqlRunner runner : sqlRunners.values()) {
            runner.closeConnection();
        }

        sqlRunners.clear();
    }
}
