/*
 * Stores and reads passing rows for a run. Inserts use SQL built by TPassing. The two loaders
 * select by run, or by run and location, and turn each row into a TPassing through loadPassing. A
 * failed query is printed, and the passings read until then are returned.
 */
package pelnerix.uvp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TPassing;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.main.UVP4j;

public class PassingDao {
	private static final Logger LOG = Logger.getLogger(PassingDao.class);
	private static PassingDao instance = null;

	public static final PassingDao getinstance() {
		if (instance != null)
			return instance;
		instance = new PassingDao();
		return instance;
	}

	/**
	 * Returns what TSqlExecute.runSql returns for the insert that getSqlInsert(withPrimaryKey)
	 * builds.
	 */
	public int saveInsert(TPassing psg, boolean withPrimaryKey) {
		String sql = psg.getSqlInsert(withPrimaryKey);
		return TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	/**
	 * Returns all passings of the run in chronological order, by date and then time. The list is
	 * empty when the run has none.
	 */
	public List<TPassing> loadPassingsBijRunAsList(TRun run) {
		List<TPassing> psgl = new ArrayList<>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			StringBuilder sb = new StringBuilder();;
			sb.append(" select * from passing ");
			sb.append(" where run_id = " + run.getsql_run_id());
			sb.append(" order by date, time");
			ResultSet rs = st.executeQuery(sb.toString());
			int k = 0;
			while (rs.next()) {
				TPassing psg = new TPassing();
				psg.loadPassing(rs);
				psgl.add(psg);
				k++;
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(st);
		}
		return psgl;
	}

	/**
	 * Returns the passings for a run id and location, both bound as string parameters. There is no
	 * ORDER BY, so the list follows whatever order the database returns.
	 */
	public List<TPassing> loadPassingByLocation(String run, String location) {
		List<TPassing> psg = new ArrayList<>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		PreparedStatement ps = null;
		try {
			StringBuilder sb = new StringBuilder();;
			sb.append(" select * from passing ");
			sb.append(" where run_id = ?");
			sb.append(" and location = ?");
			ps = conn.prepareStatement(sb.toString());
			ps.setString(1, run);
			ps.setString(2, location);
			ResultSet rs = ps.executeQuery();
			int k = 0;
			while (rs.next()) {
				TPassing passing = new TPassing();
				passing.loadPassing(rs);
				psg.add(passing);
				k++;
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(ps);
		}
		return psg;
	}


}
