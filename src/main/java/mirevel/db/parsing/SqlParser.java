/*
 * Scans SQL text for #{...} placeholders and passes each enclosed expression to the given
 * TokenHandler, whose result replaces it.
 */
package mirevel.db.parsing;

import org.apache.ibatis.parsing.GenericTokenParser;
import org.apache.ibatis.parsing.TokenHandler;

public class SqlParser extends GenericTokenParser {
    public SqlParser(TokenHandler handler) {
        super("#{", "}", handler);
    }
}
