package ConnectionHandling.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// rows that the tests insert into and read from the real database, through DBHandler
class TestData {

	static void execute(String sql, String... values) throws SQLException {
		query(sql, values);
	}

	// the first column of the first row that sql selects, or null
	static String query(String sql, String... values) throws SQLException {
		try (Connection conn = DBHandler.datasource.getConnection(); PreparedStatement statement = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			if (!statement.execute()) {
				return null;
			}
			ResultSet rs = statement.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
