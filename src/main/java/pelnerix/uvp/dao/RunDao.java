/*
 * Keeps the uvp_run table. Single runs load by id and all runs into a map keyed by run id.
 * Inserts, updates and deletes run SQL built by TRun through TSqlExecute. The class also reports
 * whether a run id exists and computes the next run id and the identity restart value, as the
 * group and member DAOs do for their tables.
 */
package pelnerix.uvp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.main.UVP4j;

public class RunDao {
	private static final Logger LOG = Logger.getLogger(RunDao.class);
	private static RunDao instance = null;

	public static final RunDao getinstance() {
		if (instance != null) return instance;
		instance = new RunDao();
		return instance;
	}

	/**
	 * Returns the run with this id, or null when none matches or the query fails. The statement is
	 * closed by try-with-resources.
	 */
	public TRun loadRun(String runid){
		TRun run = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		try (PreparedStatement ps = conn.prepareStatement("select * from uvp_run where run_id = ?")) {
			ps.setString(1, runid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				run = new TRun();
				run.loadRun(rs);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();}
		return run;
	}
	
	/**
	 * Returns every run keyed by get_run_id(). The HashMap does not keep the run_naam order of the
	 * query.
	 */
	public Map<String, TRun> loadRuns() {
		Map<String, TRun> runMap = new HashMap<>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_run order by run_naam");
			int k = 0;
			while (rs.next()) {
				TRun run = new TRun();
				run.loadRun(rs);
				runMap.put(run.get_run_id(), run);
				k++;
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		return runMap;
	}

	/**
	 * Logs the insert at info level after runSql, whatever runSql returned, and passes that value
	 * on.
	 */
	public int saveInsert(TRun run, boolean withPrimaryKey) {
		int res = TSqlExecute.runSql(UVP4j
				.getDbhandle()
				.getConnection(), run.getSqlInsert(withPrimaryKey)
			);
		LOG.info("record is toegevoegd aan tabel " + run.getTableName());
		return res;
	}

	public void saveDelete(TRun run) {
		String sql = run.getSqlDelete();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	public void saveUpdate(TRun run) {
		String sql = run.getSqlUpdate();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}
	
	/**
	 * Returns true when a row with the run's id exists. A failed query is printed and gives false,
	 * so only closing the statement can throw the declared SQLException.
	 */
	public boolean runBestaat(TRun run) throws SQLException {

		PreparedStatement ps = null;
		boolean result = false;
		try {
			String s = "select * from uvp_run where run_id=?";
			ps = UVP4j.getDbhandle().getConnection().prepareStatement(s);
			ps.setString(1,run.get_run_id());
			ResultSet rs = ps.executeQuery();
			result = rs.next();
		} catch (SQLException e1) {
			e1.printStackTrace();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}

	/**
	 * Returns the next run_id after the largest. A maximum of 7 gives 8, and an empty table gives
	 * 1.
	 */
	public int getMaxId() {
		int maxid = 1;		
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery(
					"select max(run_id) as maxid from uvp_run");
			if (rs.next()) {
				maxid = rs.getInt("maxid");
			} 
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		return maxid + 1;
	}
	
	/**
	 * Restarts the run_id identity at getMaxId(), but not below 100000, so ids it hands out start
	 * at 100000 or higher.
	 */
	public void resetAutoIncrementValues() {
		int newValue = getMaxId();
		if (newValue < 100000) newValue = 100000;
		String sql = "ALTER TABLE uvp_run ALTER COLUMN RUN_ID RESTART WITH " + newValue;
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);	
	}

}
