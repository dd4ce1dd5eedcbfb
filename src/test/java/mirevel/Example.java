/*
 * start puts everything DB and ScriptSupportModule look up into a new InjectorProvider: a JdkLog,
 * one H2 data source bound both unnamed and under NAMED, a DBUtil and a SqlRunnerFactory. It
 * installs that provider in Context before the loader runs, so lookups made during loading find
 * these bindings. CONFIG's create element gives a table name and its DDL. main inserts two rows,
 * commits, prints each row and closes.
 */
package mirevel;

import javax.sql.DataSource;

import org.dom4j.DocumentHelper;
import org.h2.jdbcx.JdbcDataSource;

import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.core.module.ScriptSupportModule;
import mirevel.db.DBUtil;
import mirevel.db.SqlRunnerFactory;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.engine.context.DB;
import mirevel.log.ILog;
import mirevel.log.JdkLog;

/**
 * Does the host program's part: an H2 database in DB2 mode, with stubs/db2-catalog.sql standing in
 * for DB2's catalog, the registry filled, and the tables the config declares created.
 */
public class Example {
	static final String NAMED = "named";
	static final String CONFIG = "<config>"
			+ "<create table=\"person\">CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL, NOTE VARCHAR(20))</create>"
			+ "</config>";

	static InjectorProvider start(String db) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and H2 runs
		// the INIT script each time a connection opens.
		ds.setURL("jdbc:h2:mem:" + db + ";MODE=DB2;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/db2-catalog.sql'");
		ILog log = new JdkLog("mirevel");
		InjectorProvider injector = new InjectorProvider();
		injector.bind(ILog.class, log);
		injector.bind(DataSource.class, ds);
		// The same data source sits under NAMED, so named updates change the rows that unnamed
		// connections read.
		injector.bind(DataSource.class, NAMED, ds);
		injector.bind(DBUtil.class, new DBUtil(ds, log));
		injector.bind(SqlRunnerFactory.class, new SqlRunnerFactory());
		Context.setInjector(injector);
		new PluginLoader().load(DocumentHelper.parseText(CONFIG).getRootElement(), injector, new ScriptSupportModule());
		return injector;
	}

	public static void main(String[] args) throws Exception {
		start("example");
		// The four strings fill the %s placeholders in order.
		DB.execUpdate("INSERT INTO PERSON (ID, NAME) VALUES (%s, '%s'), (%s, '%s')", "1", "Ann", "2", "Bob");
		DB.commit();
		for (Object row : DB.execQuery("SELECT ID, NAME FROM PERSON ORDER BY ID")) {
			System.out.println(row);
		}
		DB.close();
	}
}
