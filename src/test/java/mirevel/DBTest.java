/*
 * Tests the DB facade against a fresh H2 database per test. The start method builds it with
 * Example.start, then inserts and commits two PERSON rows. Several tests check visibility through
 * count, which opens its own connection and so sees only committed rows. The cache test shows
 * query results staying cached until an update through DB.
 */
package mirevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mirevel.context.Context;
import mirevel.db.TdResultSet;
import mirevel.engine.context.DB;

class DBTest {
	/**
	 * Names the databases db0, db1 and so on. DB_CLOSE_DELAY=-1 keeps an in-memory database alive,
	 * so reusing a name would carry earlier rows into the next test.
	 */
	static int databases;

	@BeforeEach
	void start() throws Exception {
		Example.start("db" + databases++);
		DB.execUpdate("INSERT INTO PERSON VALUES (1, 'Ann', NULL), (2, 'Bob', 'x')");
		// Without this commit, count on its own connection would not see the two seed rows.
		DB.commit();
	}

	/** Counts the rows from a connection of its own. */
	static int count() throws SQLException {
		try (Connection conn = Context.getInstance(DataSource.class).getConnection();
				ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM PERSON")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void queriesAreServedFromTheCacheUntilAnUpdate() throws Exception {
		assertEquals(2, DB.execQuery("SELECT * FROM PERSON").size());
		assertEquals("Bob", ((Map) DB.execQuery("SELECT NAME FROM PERSON WHERE ID=%s", "2").get(0)).get("NAME"));
		assertEquals(2, DB.execQuery("SELECT * FROM PERSON WHERE ID IN (%s,%s)", Arrays.asList("1", "2")).size());
		// The limit caps the result at one row and is cached apart from the unlimited query above.
		assertEquals(1, DB.execQuery("SELECT * FROM PERSON", 1).size());
		try (Connection conn = Context.getInstance(DataSource.class).getConnection()) {
			// This connection auto-commits and bypasses DB, so the next query still gets the
			// cached 2 rows. The DB update below clears the cache, and the query after it sees all
			// 3.
			conn.createStatement().executeUpdate("INSERT INTO PERSON VALUES (3, 'Cy', NULL)");
		}
		assertEquals(2, DB.execQuery("SELECT * FROM PERSON").size());
		DB.execUpdate("UPDATE PERSON SET NOTE='y' WHERE ID=1");
		assertEquals(3, DB.execQuery("SELECT * FROM PERSON").size());
	}

	@Test
	void readRecordReadsOneRowAndRefusesMore() throws Exception {
		assertEquals("Ann", DB.readRecord("SELECT NAME FROM PERSON WHERE ID=%s", "1").get("NAME"));
		// Two matching rows make readRecord throw instead of picking one.
		assertThrows(SQLException.class, () -> DB.readRecord("SELECT NAME FROM PERSON"));
		// A NULL column reads back as null and a CLOB column as the String "Ann".
		HashMap record = DB.readRecord("SELECT NOTE, CAST(NAME AS CLOB) AS TEXT FROM PERSON WHERE ID=1");
		assertNull(record.get("NOTE"));
		assertEquals("Ann", record.get("TEXT"));
	}

	@Test
	void committedUpdatesAreSeenFromAnotherConnection() throws Exception {
		assertEquals(1, DB.execUpdate("INSERT INTO PERSON VALUES (%s, '%s', NULL)", Arrays.asList("3", "Cy")));
		// The insert is not yet committed, so the separate connection still counts 2; after the
		// commit it counts 3.
		assertEquals(2, count());
		DB.commit();
		assertEquals(3, count());
	}

	@Test
	void execQuerySQLGivesTheRowsOrThrowsOnFailure() throws Exception {
		TdResultSet rs = DB.execQuerySQL("SELECT NAME, NOTE, CAST(NAME AS CLOB) AS TEXT FROM PERSON ORDER BY ID");
		assertEquals(2, rs.size());
		// Row indexes start at 0, so with ORDER BY ID, row 1 is Bob.
		assertEquals("Bob", rs.getValue(1, "NAME"));
		assertNull(rs.getValue(0, "NOTE"));
		assertEquals("Ann", rs.getValue(0, "TEXT"));
		assertThrows(SQLException.class, () -> DB.execQuerySQL("SELECT * FROM NO_SUCH_TABLE"));
	}

	@Test
	void execQueryIteratorGivesRowElements() throws Exception {
		List<String> names = new ArrayList<String>();
		List<String> notes = new ArrayList<String>();
		// Each row arrives as an element named ROW with one child per column; a NULL column yields
		// null from elementText.
		for (Element row : DB.execQueryIterator("SELECT NAME, NOTE FROM PERSON ORDER BY ID")) {
			assertEquals("ROW", row.getName());
			names.add(row.elementText("NAME"));
			notes.add(row.elementText("NOTE"));
		}
		assertEquals(Arrays.asList("Ann", "Bob"), names);
		assertEquals(Arrays.asList(null, "x"), notes);
	}

	@Test
	void tableMetaDataFlagsNotNullColumns() throws Exception {
		// The table name may be given in lower case; true marks a NOT NULL column.
		HashMap meta = DB.getTableMetaData("person");
		assertEquals(true, meta.get("NAME"));
		assertEquals(false, meta.get("NOTE"));
		assertThrows(SQLException.class, () -> DB.getTableMetaData("NO_SUCH_TABLE"));
	}

	@Test
	void rollbackDropsWhatIsNotCommittedAndCloseCommits() throws Exception {
		DB.execUpdate("DELETE FROM PERSON");
		DB.rollback();
		assertEquals(2, DB.execQuery("SELECT * FROM PERSON").size());
		DB.execUpdate("DELETE FROM PERSON");
		// Closing commits the pending delete, so the separate connection counts 0.
		DB.close();
		assertEquals(0, count());
	}

	@Test
	void namedDataSourceCommitsRollsBackAndGivesZeroOnDuplicateKey() throws Exception {
		String insert = "INSERT INTO PERSON VALUES (3, 'Cy', NULL)";
		// The named binding reaches the same database, so its insert is rolled back, redone,
		// committed and counted as 3. Repeating it hits the duplicate key and returns 0 instead of
		// throwing.
		assertEquals(1, DB.execUpdateForDataSource(Example.NAMED, insert));
		DB.rollback(Example.NAMED);
		assertEquals(1, DB.execUpdateForDataSource(Example.NAMED, insert));
		DB.commit(Example.NAMED);
		assertEquals(3, count());
		assertEquals(0, DB.execUpdateForDataSource(Example.NAMED, insert));
	}
}
