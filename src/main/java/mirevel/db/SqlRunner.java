/*
 * The connection passed to the superclass is kept, so commit and rollback end the transaction of
 * the statements this runner executed.
 */
package mirevel.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * MyBatis's SqlRunner that keeps its connection, to commit or roll it back.
 */
public class SqlRunner extends org.apache.ibatis.jdbc.SqlRunner {
	private final Connection connection;

	public SqlRunner(Connection connection) {
		super(connection);
		this.connection = connection;
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}
}
