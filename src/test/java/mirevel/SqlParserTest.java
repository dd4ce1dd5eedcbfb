/*
 * Checks that SqlParser hands each #{...} body to its handler and splices in the result, turning
 * #{id} into :ID.
 */
package mirevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import mirevel.db.parsing.SqlParser;

class SqlParserTest {

	@Test
	void replacesEachPlaceholderBodyWithTheHandlersText() {
		SqlParser parser = new SqlParser(content -> ":" + content.toUpperCase());
		assertEquals("SELECT * FROM T WHERE A=:ID AND B=:NAME", parser.parse("SELECT * FROM T WHERE A=#{id} AND B=#{name}"));
	}
}
