package pelnerix.uvp.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.main.UVP4j;

/**
 * The Class CopyOfLedenDao.
 * reads and empties the leden table.
 */
public class CopyOfLedenDao {

	/** The Constant LOG. */
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger
			.getLogger(CopyOfLedenDao.class);

	/** The instance. */
	private static CopyOfLedenDao instance;

	/**
	 * Gets the single instance of CopyOfLedenDao.
	 *
	 * @return single instance of CopyOfLedenDao
	 */
	public static final CopyOfLedenDao getinstance() {
		if (instance != null)
			return instance;
		instance = new CopyOfLedenDao();
		return instance;
	}

	/** Loadleden, loads all leden from the database.
	 * @return the leden keyed by lidnr
	 */
	public Map<String, TLid> loadLeden() {
		Map<String, TLid> leden = new HashMap<String, TLid>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select * from uvp_leden");
			ResultSet rs = st.executeQuery(sb.toString());
			while (rs.next()) {
				TLid lid = new TLid();
				lid.loadLid(rs);
				leden.put(lid.lidnr, lid);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(st);
		}
		return leden;
	}

	/**
	 * Empty table.
	 */
	public void emptyTable(TLid lid) {
		Connection conn = UVP4j.getDbhandle().getConnection();

		// delete from the correct table, the tablename is part of the TLid.
		String sql = "delete from " + lid.getTableName();
		TSqlExecute.runSql(conn, sql);

	}

}
