package pelnerix.uvp.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public final class TSqlExecute{

    private static Logger logger = Logger.getLogger(TSqlExecute.class);

    private TSqlExecute() { }

    /**
     * Voer een SQL statement uit en geef een keyval terug
     * @param p_conn   database-verbinding
     * @param p_sql    SQL-statement
     * @return         int: de keyval
     */
    public static int runSql(Connection p_conn, String p_sql) {
        // Returns the first generated key. It returns 0 when there is none, e.g. for DDL, or when
        // the statement failed; errors are logged, not thrown.
        int res = 0;
        Statement st = openStatement(p_conn);

        try {
            st.executeUpdate(p_sql, Statement.RETURN_GENERATED_KEYS);
            logger.debug(p_sql);
        } catch (Exception ex) {
            logger.error("ERROR 107 "+ex);
            logger.error(""+p_sql);
        }

        // get het id als het een key val is
        try {
            // Keys are read even after a failed executeUpdate; res then stays 0 unless a row with
            // a key was returned.
            ResultSet results = st == null ? null : st.getGeneratedKeys();
            if (results != null) {
                if (results.next() ) {
                    res = results.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error("ERROR 108 "+e);
            e.printStackTrace();
        }

        closeStatement(st);
        return res;
    }

    /**
     * Voer een SQL statement uit
     * @param p_conn   database-verbinding
     * @param p_sql    SQL-statement
     * @return         int: 1 als het gelukt is.
     */
    public static int runInsertSql(Connection p_conn, String p_sql) {
        // Returns 1 on success and 0 on failure; generated keys are not read.
        int keyVal = 0;
        Statement st = openStatement(p_conn);

        try {
            st.executeUpdate(p_sql);
            keyVal = 1;
            logger.debug(p_sql);
        } catch (Exception ex) {
            logger.error("ERROR 107 "+ex);
            logger.error(""+p_sql);
        }

        closeStatement(st);
        return keyVal;
    }


    /**
     * Voer een SQL statement uit en geef een exeption
     * @param p_conn   database-verbinding
     * @param p_sql    SQL-statement
     */
    public static void runSqlWithException(Connection p_conn, String p_sql) throws SQLException {
        // Unlike runSql, the SQLException reaches the caller.
        Statement st = openStatement(p_conn);
        logger.debug(p_sql);
        try {
            st.executeUpdate(p_sql);
        } finally {
            closeStatement(st);
        }
    }
    /**
     * Voer een SQL statement uit.
     * @param p_st  database-verbinding
     * @param p_sql SQL-statement
     */
    public static void runSql2(Statement p_st, String p_sql) {
        try {
            p_st.executeUpdate(p_sql);
            logger.debug("SQL: " +p_sql);
        } catch (Exception ex) {
            logger.error("ERROR 107 "+ex);
            logger.error(""+p_sql);
        }
    }

    /**
     * voer sql direct uit op het statement
     * @param p_st
     * @param p_sql
     */
    public static void addBatch(Statement p_st, String p_sql) {
        // Despite the name, the SQL runs at once; nothing is queued.
        try {
            p_st.execute(p_sql);
            logger.debug("SQL: " +p_sql);
        } catch (Exception ex) {
            logger.error("ERROR 107 "+ex);
            logger.error(""+p_sql);
        }
    }

    /**
     * voer het prepared statement direct uit
     * @param p_stm
     */
    public static void addBatchPrepared(PreparedStatement p_stm) {
        try {
            p_stm.execute();
        } catch (Exception ex) {
            logger.error("ERROR 109 "+ex);
        }
    }

    /**
     * commit de transactie van de verbinding
     * @param p_stm
     */
    public static void executeBatch(Statement p_stm) {
        // Only commits the connection, which matters only when auto-commit is off. Errors are
        // logged.
        try {
            // commit de transaction
            p_stm.getConnection().commit();
        } catch (Exception ex) {
            logger.error("ERROR 110 "+ex);
        }
    }

    /**
     * Open een statement
     * @param p_con database-verbinding
     */
    public static Statement openStatement(Connection p_con) {
        // Returns null when the statement cannot be created.
        Statement st = null;
        try {
            st = p_con.createStatement();
        } catch (SQLException e) {
            logger.error("ERROR 111 "+e);
        }
        return st;
    }

    /**
     * Sluit een statement
     * @param p_st statement
     */
    public static void closeStatement(Statement p_st) {
        if (p_st == null) {
            return;
        }
        try {
            p_st.close();
        } catch (SQLException e) {
            logger.error("ERROR 112 "+e);
        }
    }

    /**
     * Open een prepared statement
     * @param p_con database-verbinding
     */
    public static PreparedStatement openPreparedStatement(Connection p_con, String sql) {
        PreparedStatement st = null;
        try {
            // Opened with RETURN_GENERATED_KEYS so callers can read inserted keys.
            st = p_con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        } catch (SQLException e) {
            logger.error("ERROR 111 "+e);
        }
        return st;
    }


    /**
     * sluit het statement
     * @param p_stmt
     */
    public static void closePreparedStatement(PreparedStatement p_stmt) {
        // A null statement is accepted and ignored.
        if (p_stmt != null) {
            try {
                p_stmt.close();
            } catch (SQLException e) {
                logger.error("ERROR 114 "+e);
                e.printStackTrace();
            }
        }
    }

}
