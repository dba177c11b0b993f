/*
 * Reads and writes uvp_groep rows through the shared connection from UVP4j.getDbhandle(). Each
 * loader runs one SELECT, turns every row into a TGroep through loadGroep, and collects the
 * results in a list or in a map keyed by start number or group id. Single-row lookups return the
 * last matching row, or null. Writes hand SQL built by TGroep to TSqlExecute.runSql. The remaining
 * methods find or shift start numbers within a run and move the groep_id identity counter. In the
 * loaders a SQLException is printed, and whatever was collected until then is returned.
 */
package pelnerix.uvp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.utils.StringFunctions;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.main.UVP4j;

/** DAO voor groepen */
public class GroepDao {
	private static final Logger LOG = Logger.getLogger(GroepDao.class);
	private static GroepDao instance = null;

	/**
	 * The instance is created on the first call and returned unchanged after that. The class holds
	 * no instance state, so every caller shares the one object.
	 */
	public static final GroepDao getinstance() {
		if (instance != null) return instance;
		instance = new GroepDao();
		return instance;
	}

	/**
	 * Returns the groups of one category in one run, ordered by run, category and group id. Both
	 * the run filter and the category filter come from cat. The list is empty when nothing matches
	 * or the query fails.
	 */
	public List<TGroep> loadGroepenBijCat(TCategorie cat){
		List<TGroep> groeplist = new ArrayList<TGroep>();	
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);

		try {
			StringBuilder sb = new StringBuilder();;
			sb.append(" select * from uvp_groep where ");
			sb.append(" cat_id = " + cat.getsql_cat_id());
			sb.append(" and run_id = " + cat.getsql_run_id()); 
			sb.append(" order by run_id, cat_id, groep_id");
			ResultSet rs = st.executeQuery(sb.toString());
			int k = 0;
			while (rs.next()) {
				TGroep groep = new TGroep();
				groep.loadGroep(rs);
				groeplist.add(groep);
				k++;
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		return groeplist;
	}

	/**
	 * Returns every group of the run, keyed by getStartnummer(). When two rows share a start
	 * number, the row read later replaces the earlier one. The query has no ORDER BY, so which row
	 * wins depends on the database.
	 */
	public Map<String, TGroep> loadStartNumberMapByRun(TRun run) {
		Map<String, TGroep> groepen = new HashMap<>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_groep where run_id = " + run.getsql_run_id());
			while (rs.next()) {
				TGroep groep = new TGroep();
				groep.loadGroep(rs);
				groepen.put(groep.getStartnummer(), groep);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		return groepen;
	}
	
	/**
	 * Uses the same run and category filter as loadGroepenBijCat, but sorts by groep_oms, so the
	 * list comes back in order of group description.
	 */
	public List<TGroep> loadGroepenBijCatVoorStartnummerGeneratie(TCategorie selcat) {
		List<TGroep> groeplist = new ArrayList<TGroep>();	
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_groep where run_id = " + selcat.getsql_run_id() 
			+ " and cat_id = " + selcat.getsql_cat_id() + " order by groep_oms");
			while (rs.next()) {
				TGroep groep = new TGroep();
				groep.loadGroep(rs);
				groeplist.add(groep);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		return groeplist;
	}

	/**
	 * Returns every group of the run, keyed by get_groep_id(). The map keeps none of the
	 * startnummer order of the query.
	 */
	public Map<String, TGroep> loadGroepenBijRun(TRun run) {
		Map<String, TGroep> groepmap = new HashMap<>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);

		try {
			ResultSet rs = st.executeQuery("select * from uvp_groep where run_id = " +  
				run.getsql_run_id() + " order by startnummer");
			while (rs.next()) {
				TGroep groep = new TGroep();
				groep.loadGroep(rs);
				groepmap.put(groep.get_groep_id(), groep);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();}	
		return groepmap;
	}
	
	/**
	 * Returns the groups of the start group's run and category whose start number lies in the
	 * inclusive range startvan..starttm. For example, 100..120 includes both 100 and 120. The
	 * result is ordered by start number.
	 */
	public List<TGroep> loadGroepenBijStartgroep(TStartGroep sg) {
		List<TGroep> groeplist = new ArrayList<TGroep>();	
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery(
			"select * from uvp_groep where run_id = " + sg.getsql_run_id() 
			+ " and cat_id = " + sg.getsql_cat_id() 
			+ " and startnummer >= " + sg.getsql_startvan()
			+ " and startnummer <= " + sg.getsql_starttm()
			+ " order by startnummer");
			while (rs.next()) {
				TGroep groep = new TGroep();
				groep.loadGroep(rs);
				groeplist.add(groep);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();}	
		return groeplist;
	}
	
	/**
	 * Looks up a group by run and description. The loop overwrites groep on each row, so with
	 * several matches the last row read is returned. The result is null when nothing matches or
	 * the query fails.
	 */
	public TGroep loadGroepByNaam(TRun selrun, String naam) {
		TGroep groep = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_groep where run_id = " + selrun.getsql_run_id() 
				+ " and groep_oms = " + StringFunctions.QuotedStr(naam));
			while (rs.next()) {
				groep = new TGroep();
				groep.loadGroep(rs);

			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		
		return groep;
	}

	/**
	 * Does the same last-row-wins lookup by group id. The run id is written into the SQL, and only
	 * the group id is bound as a parameter.
	 */
	public TGroep loadGroepByID(TRun selrun, String groepid) {
		TGroep groep = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("select * from uvp_groep where run_id = " + selrun.getsql_run_id() 
				+ " and groep_id = ?");
			ps.setString(1, groepid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				groep = new TGroep();
				groep.loadGroep(rs);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(ps);}
		
		return groep;
	}

	/**
	 * An empty start number returns null without a query. startNummer must not be null, because
	 * equals is called on it.
	 */
	public TGroep loadGroepByStartnummer(TRun selrun, String startNummer) {
		TGroep groep = null;
		if (!startNummer.equals("")) {
			Connection conn = UVP4j.getDbhandle().getConnection();
			PreparedStatement ps = null;
			try {
				ps = conn.prepareStatement("select * from uvp_groep where run_id = " + selrun.getsql_run_id()
					+ " and startnummer = ?");
				ps.setString(1, startNummer);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					groep = new TGroep();
					groep.loadGroep(rs);
				}
				rs.close();
			} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(ps);}
		}
		return groep;
	}

	/**
	 * Returns true when the run already has a group whose groep_oms equals uvpgroep's; only the
	 * first row is checked. A failed query is printed and rethrown, and the statement is closed in
	 * finally either way.
	 */
	public boolean groepBestaat(TRun run, TGroep uvpgroep) throws SQLException {
		PreparedStatement ps = null;
		boolean result = false;
		try {
			String s = "select * from uvp_groep where groep_oms=? and run_id=?";
			ps = UVP4j.getDbhandle().getConnection().prepareStatement(s);
			ps.setString(1,uvpgroep.get_groep_oms());
			ps.setString(2,run.get_run_id());
			ResultSet rs = ps.executeQuery();
			result = rs.next();
		} catch (SQLException e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}

	// SAVE EN ANDERE METHODES
	public void saveDelete(TGroep grp) {
		// Participant rows matching the group's where clause are deleted before the group row
		// itself. The same where clause is used for both tables.
		String sql = " DELETE FROM uvp_deelnemer WHERE " + grp.getSqlWhere();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
		sql = " DELETE FROM uvp_groep WHERE " + grp.getSqlWhere();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	public void saveUpdate(TGroep grp) {
		String sql = grp.getSqlUpdate();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}
	
	/**
	 * Passes on whatever TSqlExecute.runSql returns for the insert that
	 * getSqlInsert(withPrimaryKey) builds.
	 */
	public int saveInsert(TGroep grp, boolean withPrimaryKey) {
		String sql = grp.getSqlInsert(withPrimaryKey);
		return TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	/**
	 * Returns the highest start number already used in the run within the category's range
	 * startvan..starttm. MAX over no rows is SQL NULL, which getInt reads as 0, and that case
	 * yields startvan - 1. For example, with range 100..199 and no groups the result is 99; with
	 * groups at 100 and 104 it is 104.
	 */
	public int getStartnummerBijCategorie(TRun selrun, TCategorie cat) {		
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		int res = 0;
		try {
			ResultSet rs = st.executeQuery(
					"select max(startnummer) as max_startnummer from uvp_groep " 
							+ " where run_id = " + selrun.get_run_id() 
							+ " and startnummer >= " + cat.get_startvan()
							+ " and startnummer <= " + cat.get_starttm()  
							);
			if (rs.next()) {
				res = rs.getInt("max_startnummer");
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();} finally {TSqlExecute.closeStatement(st);}
		if (res == 0) {
			// Integer.parseInt throws NumberFormatException when get_startvan() is not a plain
			// integer.
			res = Integer.parseInt(cat.get_startvan())-1;
		}
		return res;
	}

	/**
	 * Returns the next groep_id after the largest in the whole table, across all runs. A maximum
	 * of 42 gives 43, and an empty table (NULL read as 0) gives 1.
	 */
	public int getMaxId() {
		int maxid = 1;		
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery(
					"select max(groep_id) as maxid from uvp_groep");
			if (rs.next()) {
				maxid = rs.getInt("maxid");
			} 
			rs.close();
		} catch (SQLException e) {e.printStackTrace();}
		return maxid + 1;
	}

	/**
	 * Restarts the groep_id identity at getMaxId(), but never below 100000. A maximum of 42
	 * restarts at 100000; a maximum of 150000 restarts at 150001.
	 */
	public void resetAutoIncrementValues() {
		int newValue = getMaxId();
		if (newValue < 100000) newValue = 100000;
		String sql = "ALTER TABLE uvp_groep ALTER COLUMN GROEP_ID RESTART WITH " + newValue;
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);	
	}

	/**
	 * Returns the groups of one category keyed by start number, leaving out rows whose start
	 * number is 0. Values are stored as IFinishable, so TGroep must implement that interface. A
	 * later row with the same start number replaces the earlier one.
	 */
	public Map<String, IFinishable> loadStartNummerNaarGroepMap(TCategorie selcat) {
		Map<String, IFinishable> groepen = new HashMap<>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_groep where run_id = " + selcat.get_run_id() 
				+ " and cat_id = " + selcat.get_cat_id() +"  and startnummer <> 0 ");
			while (rs.next()) {
				TGroep groep = new TGroep();
				groep.loadGroep(rs);
				groepen.put(groep.getStartnummer(), groep);
			}
			rs.close();
		} catch (SQLException e) {e.printStackTrace();}
		return groepen;
	}

	/**
	 * Moves every group of the run whose start number lies in the half-open range [start, end) one
	 * place up, across all categories of the run. For example, start 5 and end 9 turn 5, 6, 7, 8
	 * into 6, 7, 8, 9, and a group already at 9 is not touched.
	 */
	public void schuifdoorNaarAchteren(TRun selrun, int start, int end) {
		String sql = "UPDATE uvp_groep SET startnummer = startnummer +1 "
			+ " WHERE startnummer >= " + Integer.toString(start)
		    + " and startnummer < " + Integer.toString(end)
		    + " and run_id = " + selrun.get_run_id() ; 
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
		
	}

	/**
	 * Moves every group of the run whose start number lies in the closed range [start, end] one
	 * place down, across all categories. For example, start 5 and end 9 turn 5..9 into 4..8.
	 * Unlike schuifdoorNaarAchteren, the upper bound is included.
	 */
	public void schuifdoorNaarVoren(TRun selrun, int start, int end) {
		String sql = "UPDATE uvp_groep SET startnummer = startnummer - 1 "
				+ " WHERE startnummer >= " + Integer.toString(start)
			    + " and startnummer <= " + Integer.toString(end)
			    + " and run_id = " + selrun.get_run_id() ; 
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
		
	}

}
