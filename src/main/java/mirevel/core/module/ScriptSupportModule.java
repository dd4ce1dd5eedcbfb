/*
 * Creates missing database tables from configured SQL scripts. configPluginLoader declares the
 * "create" list extension, whose entries become CreateScript objects. After configuration
 * injection, createTable opens one connection from the injected DataSource. For each entry it runs
 * the script only when the catalog has no table of that name.
 */
package mirevel.core.module;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.jdbc.SqlRunner;

import mirevel.annotations.Attr;
import mirevel.annotations.Text;
import mirevel.dsl.injector.AfterConfigInjector;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.engine.context.Log;
import mirevel.extention.ExtentionPoints;

public class ScriptSupportModule {

	/**
	 * Holds one "create" entry: the table attribute names the table to look for, and the element
	 * text is the SQL that creates it.
	 */
	static class CreateScript {
		@Attr("table")
		String table;

		@Text
		String script;
	}

	@ExtentionPoints.DefineExtentionPoint
	public void configPluginLoader(PluginLoader loader) {
		loader.defineListExtention("create", CreateScript.class);
	}

	@AfterConfigInjector
	public void createTable(ExtentionPoints extentions, InjectorProvider injector) throws SQLException {
		List createScripts = extentions.getExtention("create");
		// With no entries, no connection is opened at all.
		if (createScripts == null || createScripts.size() == 0) {
			return;
		}

		DataSource ds = injector.getInstance(DataSource.class);
		Connection conn = ds.getConnection();
		ScriptRunner scriptRunner = new ScriptRunner(conn);
		// Each script goes to the driver as one piece, and a failure raises an exception. The loop
		// therefore stops at the first failing table, while the finally still closes the shared
		// connection.
		scriptRunner.setSendFullScript(true);
		scriptRunner.setStopOnError(true);
		SqlRunner sqlRunner = new SqlRunner(conn);

		try {
			for (Object item : createScripts) {
				createTable(sqlRunner, scriptRunner, (CreateScript) item);
			}
		} finally {
			scriptRunner.closeConnection();
		}
	}

	boolean tableExists(SqlRunner sqlRunner, String table) throws SQLException {
		List<Map<String, Object>> result = sqlRunner.selectAll("SELECT NAME FROM SYSIBM.SYSTABLES WHERE NAME=?", table.toUpperCase());
		return result.size() > 0;
	}

	void createTable(SqlRunner sqlRunner, ScriptRunner scriptRunner, CreateScript script) throws SQLException {
		Log.info("create table " + script.table);

		if (tableExists(sqlRunner, script.table)) {
			Log.info(script.table + "表已存在，不需要创建!");
			return;
		}
		String sql = script.script;
		Log.info(sql);
		scriptRunner.runScript(new StringReader(sql));
	}
}
