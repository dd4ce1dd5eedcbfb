/*
 * Loads a second config into the database Example.start built, where PERSON already exists. The
 * create for person must be skipped, CITY gets created empty, and <other/> is ignored because
 * nothing registered it.
 */
package mirevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

import mirevel.core.module.PluginLoader;
import mirevel.core.module.ScriptSupportModule;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.engine.context.DB;

class ScriptSupportModuleTest {

	@Test
	void createsEachDeclaredTableAndSkipsOnesThatExist() throws Exception {
		InjectorProvider injector = Example.start("scripts");
		String config = "<config><create table=\"person\">CREATE TABLE PERSON (ID INT)</create><other/>"
				+ "<create table=\"city\">CREATE TABLE CITY (ID INT)</create></config>";
		new PluginLoader().load(DocumentHelper.parseText(config).getRootElement(), injector, new ScriptSupportModule());
		// NAME exists only in the first DDL, so true here proves the second create was skipped.
		assertEquals(true, DB.getTableMetaData("PERSON").get("NAME"));
		assertEquals(0, DB.execQuery("SELECT * FROM CITY").size());
	}
}
