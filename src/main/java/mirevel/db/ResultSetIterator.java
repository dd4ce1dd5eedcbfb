/*
 * Streams query rows one at a time as dom4j ROW elements. Each element has a child per non-null
 * column, named by the upper-case column name and holding trimmed text. It reads one row ahead:
 * the constructor fetches the first row, next returns it and fetches the following one, and
 * hasNext only checks that look-ahead. The statement and result set close as soon as rows run out
 * or reading fails; the connection stays with the caller.
 */
package mirevel.db;

import com.google.common.io.CharStreams;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.engine.context.Log;

public class ResultSetIterator implements Iterable<Element>, Iterator<Element>, Closeable {
	final Statement stmt;
	final ResultSet rs;
	final ResultSetMetaData meta;
	final int cols;
	Element next;

	public ResultSetIterator(Statement stmt, ResultSet rs) {
		this.stmt = stmt;
		this.rs = rs;
		try {
			meta = rs.getMetaData();
			cols = meta.getColumnCount();
		} catch (SQLException e) {
			// Closes the statement and result set before failing, since the caller never gets an
			// object it could close.
			close();
			throw new RuntimeException(e);
		}
		next = readNext();
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public Element next() {
		Element ret = next;
		next = readNext();
		return ret;
	}

	private Element readNext() {
		try {
			if (rs.next()) {
				Element row = DocumentHelper.createElement("ROW");

				for (int i = 1; i <= cols; i++) {
					String strColName = meta.getColumnName(i);
					Object value = rs.getObject(i);
					if (value == null) {
						continue;
					}
					row.addElement(strColName.toUpperCase()).setText(sqlValueToString(value).trim());
				}
				return row;
			} else {
				close();
				return null;
			}
		} catch (Exception e) {
			close();
			Log.error(e, "ResultSetIterator失败!");
			throw new RuntimeException(e);
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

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

	@Override
	public void close() {
		try {
			rs.close();
		} catch (SQLException e) {
		}
		try {
			stmt.close();
		} catch (SQLException e) {
		}
	}

	@Override
	public Iterator<Element> iterator() {
		// Returns itself, so it can be walked by a single for-each loop only.
		return this;
	}

	public static ResultSetIterator queryIterator(Connection conn, String sql) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs;
		try {
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			// If execution fails the statement is closed here; after success the iterator owns it.
			stmt.close();
			throw e;
		}
		return new ResultSetIterator(stmt, rs);
	}
}
