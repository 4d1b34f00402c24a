/*
 * Keeps calls in a MySQL table named by the configured table name. initDatabase counts the rows
 * and, if that query fails for any reason other than a missing connection, creates the table.
 * storeCall retries a failed insert once, and getCalls(int) writes the limit into the SQL text.
 */
package nu.pelvero.whoscalling.dao;

import java.util.List;

import nu.pelvero.whoscalling.model.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

public class MysqlCallDao extends JdbcDao {


	private static final String CHECK_DB_INITIALIZED = "select count(1) from ";

	@Override
	public void initDatabase() {
		try {
			int rows = jdbcTemplate.queryForInt(CHECK_DB_INITIALIZED + getTableName());
			if (rows == 0) {
				logger.info("Database initialized, but empty");
			} else {
				logger.info("Database initialized and contains " + rows + " rows");
			}

		}
		// TODO properly handle this if we did not get a database connection
		catch (CannotGetJdbcConnectionException cgjce) {
			// Caught before DataAccessException, which it extends, so a failed connection is only
			// logged and no table creation is tried.
			logger.error("Unable to get connection to database", cgjce);
		} catch (DataAccessException e) {
			logger.info("Creating table " + getTableName() + " in configured schema ");
			// IF NOT EXISTS keeps this harmless when the count failed even though the table
			// exists.
			String sqlCreate = "CREATE TABLE IF NOT EXISTS "
			        + getTableName()
			        + " (ID INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY, DATE TIMESTAMP, NUMBER VARCHAR(255), CALLERNAME VARCHAR(512)) CHARACTER SET = 'utf8'";
			jdbcTemplate.update(sqlCreate);
		}
	}

	@Override
	public void storeCall(Call call) {
		// A DataAccessException from the first insert leads to exactly one more attempt. If that
		// attempt also fails, its exception reaches the caller.
		try {
			super.storeCall(call);
		} catch (DataAccessException e) {
			// Retry once
			super.storeCall(call);
		}
	}

	@Override
	public List<Call> getCalls(int numEntries) {
		// The limit is written into the text, so 10 gives "... order by date desc LIMIT 10".
		String sql = "select * from " + getTableName() + " rc " + "order by date desc LIMIT " + numEntries;
		return getCalls(sql);
	}

	private final Logger logger = LoggerFactory.getLogger(getClass());

}
