package nu.pelvero.whoscalling.dao;

import java.util.List;

import nu.pelvero.whoscalling.model.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

/**
 * Stores and retrieves calls from the Derby DB.
 */
public class DerbyDao extends JdbcDao {

    private static final String CHECK_DB_INITIALIZED = "select count(1) from received_call";

    /**
     * Checks if the database has been properly initialized by querying the received_call table.
     * If the table does not exist, it will be created.
     */
    @Override
    public void initDatabase() {
        try {
            // Any data access failure here, not only a missing table, is taken to mean the table
            // must be created.
            int rows = jdbcTemplate.queryForInt(CHECK_DB_INITIALIZED);
            if (rows == 0) {
                logger.info("Database initialized, but empty");
            }
            else {
                logger.info("Database initialized and contains " + rows + "  rows");
            }

        }
        catch (DataAccessException e) {
            logger.info("Creating table RECEIVED_CALL in configured schema ");
            // This table name is fixed and does not follow the configured table name used by the
            // shared insert and select statements.
            String sqlCreate = "CREATE TABLE RECEIVED_CALL (ID INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY, DATE TIMESTAMP, NUMBER VARCHAR(255), CALLERNAME VARCHAR(512))";
            jdbcTemplate.update(sqlCreate);
        }
    }

    @Override
    public List<Call> getCalls(int numEntries) {
        // The numEntries latest calls, newest first.
        String sql = "select * from received_call order by date desc FETCH FIRST ? ROWS ONLY";

        return getCalls(sql, numEntries);
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());

}
