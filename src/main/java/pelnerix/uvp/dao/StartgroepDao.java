/*
 * Reads and writes rows of the uvp_startgroep table as TStartGroep objects, always through the
 * connection from UVP4j.getDbhandle(). Writes take their SQL text from the TStartGroep and pass it
 * to TSqlExecute.runSql. Reads build a query and fill one new TStartGroep per row through
 * loadStartGroep(rs). Most readers catch SQLException, print it and return what they gathered so
 * far, while StartgroepBestaat passes the exception on.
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

import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.main.UVP4j;

public class StartgroepDao {
	private static final Logger LOG = Logger.getLogger(StartgroepDao.class);

	/**
	 * The one shared instance: getinstance creates it on the first call and returns the same
	 * object afterwards.
	 */
	private static StartgroepDao instance;
	
	public final static StartgroepDao getinstance() {
		if (instance != null) {
			return instance;
		}
		instance=new StartgroepDao();
		return instance;
	}

	
	public void saveDelete(TStartGroep sg) {
		String sql=sg.getSqlDelete();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	/**
	 * withPrimaryKey is handed to getSqlInsert to shape the statement, and the int comes straight
	 * from TSqlExecute.runSql.
	 */
	public int saveInsert(TStartGroep sg,boolean withPrimaryKey) {
		String sql=sg.getSqlInsert(withPrimaryKey);
		return TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	public void saveUpdate(TStartGroep sg) {
		String sql=sg.getSqlUpdate();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}


	/**
	 * Returns the category's startgroepen within the category's run, sorted by starttijd. The list
	 * is never null; on SQLException it holds only the rows read before the failure.
	 */
	public List<TStartGroep> loadStartGroepenBijCat(TCategorie cat) {
		List<TStartGroep> sgl = new ArrayList<TStartGroep>();
		sgl.clear();
		
		Connection conn=UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select * from uvp_startgroep where ");
			sb.append(" cat_id = " + cat.getsql_cat_id());
			sb.append(" and run_id = " + cat.getsql_run_id());
			sb.append(" order by starttijd");
			ResultSet rs = st.executeQuery(sb.toString());
			int k = 0;
			while (rs.next()) {
				TStartGroep sg = new TStartGroep();
				sg.loadStartGroep(rs);
				sgl.add(sg);
				k += 1;
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(st);
		}
		return sgl;
	}
	
	
	/**
	 * The map is keyed by get_startgroep_id(), so rows sharing an id keep only the last one read.
	 * The HashMap also drops the starttijd order, so loadStartGroepenBijRunAsList is the one to
	 * use when order matters.
	 */
	public Map<String, TStartGroep> loadStartGroepenBijRun(TRun run) {
		Map<String, TStartGroep> sgl = new HashMap<String, TStartGroep>();
		
		Connection conn=UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select * from uvp_startgroep ");
			sb.append(" where run_id = " + run.getsql_run_id());
			sb.append(" order by starttijd");
			ResultSet rs = st.executeQuery(sb.toString());
			int k = 0;
			while (rs.next()) {
				TStartGroep sg = new TStartGroep();
				sg.loadStartGroep(rs);
				sgl.put(sg.get_startgroep_id(), sg);
				k += 1;
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(st);
		}
		return sgl;
	}


	public List<TStartGroep> loadStartGroepenBijRunAsList(TRun run) {
		List<TStartGroep> sgl = new ArrayList<TStartGroep>();
		
		Connection conn=UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select * from uvp_startgroep ");
			sb.append(" where run_id = " + run.getsql_run_id());
			sb.append(" order by starttijd");
			ResultSet rs = st.executeQuery(sb.toString());
			int k = 0;
			while (rs.next()) {
				TStartGroep sg = new TStartGroep();
				sg.loadStartGroep(rs);
				sgl.add( sg);
				k += 1;
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(st);
		}
		return sgl;
	}
	
	
	/**
	 * Each matching row replaces sg, so with several rows named naam the last row returned wins.
	 * The result is null when nothing matches. naam is bound as a parameter, while run_id is
	 * written into the query text.
	 */
	public TStartGroep loadStartGroepBijNaam(TRun run, String naam) {
		TStartGroep sg=null;
		PreparedStatement ps = null;
		Connection conn=UVP4j.getDbhandle().getConnection();
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select * from uvp_startgroep ");
			sb.append(" where run_id = " + run.getsql_run_id());
			sb.append(" and naam = ?");
			ps = conn.prepareStatement(sb.toString());
			ps.setString(1, naam);
			ResultSet rs = ps.executeQuery();
			int k = 0;
			while (rs.next()) {
				sg = new TStartGroep();
				sg.loadStartGroep(rs);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(ps);
		}
		return sg;
	}

	
	
	/**
	 * True if at least one row in this run has sg's cat_id and omschrijving. The run comes from
	 * the run argument, not from sg. A failing prepare is printed and rethrown, later failures
	 * propagate, and ps is closed in finally.
	 */
	public boolean StartgroepBestaat(TRun run, TStartGroep sg) throws SQLException {
		PreparedStatement ps = null;
		try {
			String s = "select * from uvp_startgroep where cat_id=? and omschrijving=? and run_id=?";
			ps = UVP4j.getDbhandle().getConnection().prepareStatement(s);
		} catch (SQLException e1) {
			e1.printStackTrace();
			throw e1;
		}
		try {
			ps.setString(1, sg.get_cat_id());
			ps.setString(2, sg.get_omschrijving());
			ps.setString(3, run.get_run_id());
			ResultSet rs = ps.executeQuery();
			return rs.next();
		} finally {
			TSqlExecute.closeStatement(ps);
		}
	}


	/**
	 * Finds the group whose startvan..starttm range contains startnummer, with both bounds
	 * inclusive, so the value is bound twice. With overlapping ranges the last row returned wins,
	 * and no match gives null.
	 */
	public TStartGroep loadStartGroepBijStartnummer(TRun selRun,String startnummer) {
		TStartGroep sg = null;
		PreparedStatement ps = null;
		
		Connection conn=UVP4j.getDbhandle().getConnection();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select * from uvp_startgroep ");
			sb.append(" where run_id = " + selRun.getsql_run_id());
			sb.append(" and startvan <= ?");
			sb.append(" and starttm >= ?");
			ps = conn.prepareStatement(sb.toString());
			ps.setString(1, startnummer);
			ps.setString(2, startnummer);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				sg=new TStartGroep();
				sg.loadStartGroep(rs);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(ps);
		}
		return sg;
	}


	/**
	 * Exact omschrijving match within the run, with the same last-row-wins and null-on-no-match
	 * behaviour as loadStartGroepBijNaam.
	 */
	public TStartGroep loadStartGroepBijOmschrijving(TRun selRun,String oms) {
		TStartGroep sg = null;
		PreparedStatement ps = null;
		
		Connection conn=UVP4j.getDbhandle().getConnection();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select * from uvp_startgroep ");
			sb.append(" where run_id = " + selRun.getsql_run_id());
			sb.append(" and omschrijving = ?");
			ps = conn.prepareStatement(sb.toString());
			ps.setString(1, oms);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				sg=new TStartGroep();
				sg.loadStartGroep(rs);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(ps);
		}
		return sg;
	}

	

	/**
	 * Returns the highest startgroep_id plus one, so a maximum of 42 gives 43. On an empty table
	 * MAX yields SQL NULL, which getInt reads as 0, so the result is 1. If the query throws, maxid
	 * keeps 1 and 2 is returned.
	 */
	public int getMaxId() {
		int maxid = 1;
		Connection conn=UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select max(startgroep_id) as maxid from uvp_startgroep");
			if (rs.next()) {
				maxid = rs.getInt("maxid");
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TSqlExecute.closeStatement(st);
		}
		return maxid+1;
	}

	
	/**
	 * Restarts the id column at getMaxId(), but never below 100000. A highest id of 250 gives 251,
	 * which is raised to 100000, while 150000 gives 150001.
	 */
	public void resetAutoIncrementValues() {
		int values=getMaxId();
		if (values<100000) {
			values=100000;
		}
		String sql = "ALTER TABLE uvp_startgroep ALTER COLUMN STARTGROEP_ID RESTART WITH " + values;
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	
	/**
	 * Deletes every startgroep of the category in the category's run with a single statement built
	 * from cat.get_cat_id() and cat.get_run_id().
	 */
	public void deleteStartgroepenBijCategorie(TCategorie cat) {
		String sql ="delete from uvp_startgroep" + 
				" where cat_id = " + cat.get_cat_id() +
				" and run_id = " + cat.get_run_id();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}
	
}
