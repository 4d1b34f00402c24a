/*
 * Shares the JDBC plumbing for call stores. setDatasource builds the template that every query
 * here runs through. storeCall inserts one row, and the getCalls methods map each result row back
 * to a Call, with the no-argument form returning newest first. Subclasses supply initDatabase and
 * the limited getCalls.
 */
package nu.pelvero.whoscalling.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import nu.pelvero.whoscalling.model.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Base class to share code between datastores that use JDBC.
 */
public abstract class JdbcDao implements CallDao {

	/**
	 * Created only in setDatasource and null until then, so setDatasource must run before
	 * initDatabase, storeCall or any getCalls.
	 */
	protected SimpleJdbcTemplate jdbcTemplate;

	/**
	 * Concatenated straight into the SQL text, so it must be set to a usable table name before any
	 * query runs.
	 */
	private String tableName;
	
	private DataSource datasource;

	@Override
	public void storeCall(Call call) {
		// The call date is turned into a Timestamp through its millisecond value, so getCallDate
		// must not be null.
		jdbcTemplate.update("insert into " + getTableName() + " (date, number, callerName) values(?,?,?)", new Timestamp(call.getCallDate().getTime()), call.getSrcNumber(),
		        call.getCallerName());
	}

	@Override
	public List<Call> getCalls() {
		String sql = "select * from " + getTableName() + " order by date desc";
		return getCalls(sql);
	}

	protected List<Call> getCalls(String sql, Object... args) {
		ParameterizedRowMapper<Call> callMapper = new ParameterizedRowMapper<Call>() {

			@Override
			public Call mapRow(ResultSet rs, int rowNum) throws SQLException {
				// These column names must match the table made by initDatabase. Line and flags are
				// not stored, so they come back as null and false.
				Call call = new Call(rs.getString("number"), rs.getString("callerName"), rs.getTimestamp("date"));
				return call;
			}

		};

		// The args are bound in order to the ? placeholders. With no args, the SQL must contain no
		// placeholders.
		return jdbcTemplate.query(sql, callMapper, args);
	}


	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
		this.jdbcTemplate = new SimpleJdbcTemplate(datasource);		
	}
	
	public String getTableName() {
    	return tableName;
    }

	public void setTableName(String tableName) {
    	this.tableName = tableName;
    }

	private final Logger logger = LoggerFactory.getLogger(getClass());

}
