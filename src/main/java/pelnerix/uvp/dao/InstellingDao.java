/*
 * Reads and writes key/value settings in uvp_instelling. Saves run SQL built by TInstelling
 * through TSqlExecute, and lookups query the shared connection by ikey with a bound parameter.
 */
package pelnerix.uvp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TInstelling;
import pelnerix.uvp.main.UVP4j;

public class InstellingDao {

	private static final Logger LOG = Logger.getLogger(InstellingDao.class);
	private static InstellingDao instance = null;

	/**
	 * The instance is created on the first call and the same one is returned afterwards.
	 */
	public static final InstellingDao getinstance() {
		if (instance != null) return instance;
		instance = new InstellingDao();
		return instance;
	}

	public void saveUpdate(TInstelling instelling) {
		String sql = instelling.getSqlUpdate();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	public void saveInsert(TInstelling instelling) {
		// Passes false as the withPrimaryKey flag that the other DAOs let callers choose.
		String sql = instelling.getSqlInsert(false);
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}
	
	/**
	 * Returns the value of the first row matching key. defaultvalue is returned when no row
	 * matches or the query fails. The statement is closed by try-with-resources.
	 */
	public String readValueByKey(String key, String defaultvalue) {
		TInstelling instelling = new TInstelling();
		Connection conn = UVP4j.getDbhandle().getConnection();
		try (PreparedStatement ps = conn.prepareStatement("select * from uvp_instelling where ikey = ?")) {
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				instelling.loadInstelling(rs);
			} else {
				instelling.set_value(defaultvalue);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace(); instelling.set_value(defaultvalue);}
		return instelling.get_value();
	}

	/**
	 * Returns true when at least one row has this ikey. It also returns false when the query
	 * fails.
	 */
	public boolean keyExist(String key) {
		boolean hasNext = false;
		Connection conn = UVP4j.getDbhandle().getConnection();
		try (PreparedStatement ps = conn.prepareStatement("select * from uvp_instelling where ikey = ?")) {
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			hasNext = rs.next();
			rs.close();
		} catch (SQLException e) {e.printStackTrace();}
		return hasNext;
	}
	
	/**
	 * Creates the settings table by handing a fresh TInstelling to TCreateDatabase.
	 */
	public void createTabel() {
		TInstelling inst = new TInstelling();
		TCreateDatabase.getinstance().createTabel(inst);
	}

}
