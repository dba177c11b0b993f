/*
 * Reads and maintains uvp_leden member rows on the shared connection. The whole table loads into a
 * map keyed by member number, and a single member can be looked up by number. The table can be
 * emptied, and the record_id identity counter can be moved past the largest id.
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
import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.main.UVP4j;

/** DAO voor uvp_leden */
public class LedenDao {
	private static final Logger LOG = Logger.getLogger(LedenDao.class);
	private static LedenDao instance = null;

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static final LedenDao getinstance() {
		if (instance != null) return instance;
		instance = new LedenDao();
		return instance;
	}

	/**
	 * Loads every row of uvp_leden into a map keyed by lidnr; the query has no WHERE clause. A
	 * later row with the same lidnr replaces the earlier one.
	 */
	public Map<String, TLid> loadLeden(String in, String filterlicentie) {
		Map<String, TLid> leden = new HashMap<String, TLid>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			StringBuilder sb = new StringBuilder();;
			sb.append("select * from uvp_leden");
			ResultSet rs = st.executeQuery(sb.toString());
			while (rs.next()) {
				TLid lid = new TLid();
				lid.loadLid(rs);
				leden.put(lid.lidnr,lid);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		return leden;
	}

	/**
	 * Deletes every row of the table named by lid.getTableName(); lid only supplies that name.
	 */
	public void emptyTable(TLid lid) {
		Connection conn = UVP4j.getDbhandle().getConnection();
		String sql = "delete from " + lid.getTableName();
		TSqlExecute.runSql(conn, sql);
	} 
	
	/**
	 * Returns the next record_id after the largest. A maximum of 42 gives 43, and an empty table
	 * gives 1.
	 */
	public int getMaxId() {
		int maxid = 1;		
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery(
					"select max(record_id) as maxid from uvp_leden");
			if (rs.next()) {
				maxid = rs.getInt("maxid");
			} 
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		return maxid + 1;
	}

	/**
	 * The member with this member number, or null when there is none. The column is numeric, so
	 * a number that is empty or not numeric finds no member.
	 */
	public TLid getLidBijLidnummer(String lidnr) {
		TLid lid = null;
		// The limit of ten digits keeps Long.parseLong in range, since 9999999999 fits a long. A
		// number of eleven or more digits returns null without a query.
		if (lidnr == null || !lidnr.matches("[0-9]{1,10}")) return null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_leden where lidnr = ?");
			ps.setLong(1, Long.parseLong(lidnr));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				lid = new TLid();
				lid.loadLid(rs);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {e.printStackTrace();}
		return lid;
	}


	/**
	 * Restarts record_id at getMaxId(), but not below 100000. A maximum of 99998 restarts at
	 * 100000; a maximum of 120000 restarts at 120001.
	 */
	public void resetAutoIncrementValues() {
		int newValue = getMaxId();
		if (newValue < 100000) newValue = 100000;
		String sql = "ALTER TABLE uvp_leden ALTER COLUMN RECORD_ID RESTART WITH " + newValue;
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);	
	}

}
