/*
 * Reads and writes rows of the uvp_categorie table through one shared DAO instance. The write
 * methods take SQL text built by the TCategorie itself and pass it to TSqlExecute.runSql. The load
 * methods query by run and by category code or id, and fill TCategorie objects through loadCat.
 * Every method uses the one connection held by UVP4j.getDbhandle(), so that connection must be
 * open before any call. The query methods print an SQLException and return what they have, except
 * categorieBestaat, which rethrows it. getMaxId feeds resetAutoIncrementValues, which restarts the
 * CAT_ID counter.
 */
package pelnerix.uvp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.main.UVP4j;

/**
 * The Class CategorieDao.
 */
public class CategorieDao {

	/** The Constant LOG. */
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger
			.getLogger(CategorieDao.class);

	/** The instance. */
	private static CategorieDao instance;

	/**
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static final CategorieDao getinstance() {
		// Lazily creates the shared instance on the first call; every later call returns that same
		// object.
		if (instance != null)
			return instance;
		instance = new CategorieDao();
		return instance;
	}

	/**
	 * Deletes a categorie.
	 */
	public void saveDelete(TCategorie cat) {
		// The delete statement comes from the TCategorie's own fields; this DAO only runs it on
		// the shared connection.
		String sql = cat.getSqlDelete();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	public void saveDeleteChildren(TCategorie cat) {
		// Which child rows are removed is decided by the SQL that TCategorie builds, not by this
		// method.
		String sql = cat.getSqlDeleteChildren();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	/**
	 * Saves updates for a categorie.
	 */
	public void saveUpdate(TCategorie cat) {
		String sql = cat.getSqlUpdate();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	/**
	 * Saves inserts for a categorie.
	 */
	public int saveInsert(TCategorie cat, boolean withPrimaryKey) {
		// withPrimaryKey only selects which insert text TCategorie builds; the int from runSql is
		// handed back unchanged.
		String sql = cat.getSqlInsert(withPrimaryKey);
		return TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	/**
	 * kijkt in een run of een categorie al bestaat.
	 *
	 * @param run the geselecteerde run
	 * @param uvpcat in te laden categorie
	 * @return true als de categorie al bestaat
	 * @throws SQLException the SQL exception
	 */
	public boolean categorieBestaat(TRun run, TCategorie uvpcat)
			throws SQLException {
		PreparedStatement ps = null;
		boolean result = false;
		try {
			// Both keys are bound as strings, so a category is identified by its cat_code within
			// one run_id.
			String s = "select * from uvp_categorie where cat_code=? and run_id=?";

			ps = UVP4j.getDbhandle().getConnection().prepareStatement(s);
			ps.setString(1, uvpcat.get_cat_code());
			ps.setString(2, run.get_run_id());
			ResultSet rs = ps.executeQuery();
			// Any matching row gives true, so duplicates of the same code still just report
			// existence.
			result = rs.next();

		} catch (SQLException e1) {
			e1.printStackTrace();
			// After printing, the exception is rethrown so the caller sees the failure; the
			// finally block still closes the statement.
			throw e1;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}

	/**
	 * Loads the categorieen of a run.
	 *
	 * @param run the run
	 * @return the categorieen keyed by cat_id
	 */
	public Map<String, TCategorie> loadCategorieenBijRun(TRun run) {
		// TreeMap orders keys by String comparison of cat_id, so the cat_code order of the query
		// is not kept: ids "10" and "9" iterate as "10" then "9". A repeated cat_id replaces the
		// earlier entry.
		Map<String, TCategorie> cats = new TreeMap<String, TCategorie>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st
					.executeQuery("select * from uvp_categorie where run_id = "
							+ run.getsql_run_id() + " order by cat_code");
			int k = 0;
			while (rs.next()) {
				TCategorie cat = new TCategorie();
				cat.loadCat(rs);
				cats.put(cat.get_cat_id(), cat);
				k++;
			}
			rs.close();
		} catch (SQLException e) {
			// On failure the map built so far, possibly empty, is returned; the result is never
			// null.
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(st);
		}
		return cats;
	}

	public int getMaxStartnummerBijCategorie(TRun selrun) {
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		int res = 0;
		try {
			ResultSet rs = st
					.executeQuery("select max(starttm) as max_starttm from uvp_categorie where run_id = "
							+ selrun.get_run_id());
			while (rs.next()) {
				// The aggregate yields one row; with no categories for the run MAX is SQL NULL,
				// getInt reads it as 0, and 0 is also the result after an error.
				res = rs.getInt("max_starttm");
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(st);
		}
		return res;

	}

	public TCategorie loadCategorieByCode(String runid, String catcode) {
		TCategorie cat = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn
					.prepareStatement("select * from uvp_categorie where run_id = ? and cat_code = ?");
			ps.setString(1, runid);
			ps.setString(2, catcode);
			ResultSet rs = ps.executeQuery();
			// If several rows match, the last one read wins; null is returned when none match or
			// the query fails.
			while (rs.next()) {
				cat = new TCategorie();
				cat.loadCat(rs);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(ps);
		}
		return cat;
	}

	public TCategorie loadCategorieById(TRun run, String catid) {
		TCategorie cat = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		try {
			PreparedStatement ps = conn
					.prepareStatement("select * from uvp_categorie where cat_id = ? and run_id = ?");
			ps.setString(1, catid);
			ps.setString(2, run.get_run_id());
			ResultSet rs = ps.executeQuery();

			// Same lookup as loadCategorieById2, but the run id comes from the TRun; the last
			// matching row wins and null means no match.
			while (rs.next()) {
				cat = new TCategorie();
				cat.loadCat(rs);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cat;
	}

	public TCategorie loadCategorieById2(String runid, String catid) {
		TCategorie cat = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		try {
			PreparedStatement ps = conn
					.prepareStatement("select * from uvp_categorie where cat_id = ? and run_id = ?");
			ps.setString(1, catid);
			ps.setString(2, runid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				cat = new TCategorie();
				cat.loadCat(rs);
			}

			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cat;
	}

	public int getMaxId() {
        // Starting at 1 means an SQLException still yields 2. An empty table gives MAX NULL, read
        // as 0, so 1 is returned; with highest id 57 the result is 58.
        int maxid = 1;
        Connection conn = UVP4j.getDbhandle().getConnection();
        Statement st = TSqlExecute.openStatement(conn);
        try {
            ResultSet rs = st.executeQuery("select max(cat_id) as maxid from uvp_categorie");
            if (rs.next())
            	maxid = (rs.getInt("maxid"));
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            TSqlExecute.closeStatement(st);
        }
        return maxid+1;
    }

	public void resetAutoIncrementValues() {
        // Restart the id column above the highest existing id, at least at 100000
        int newValue = getMaxId();
        // Example: highest id 250 gives 251, which is raised to 100000; highest id 120000 gives
        // 120001, which is used as is.
        if (newValue < 100000)
            newValue = 100000;
        String sql = "ALTER TABLE uvp_categorie ALTER COLUMN CAT_ID RESTART WITH " + newValue;
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);


    }

}
