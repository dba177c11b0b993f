/*
 * Reads and writes participant rows of the uvp_deelnemer table, turning each result row into a
 * TDeelnemer through its loadDeelnemer method and returning them keyed by id or start number, or
 * as ordered lists. Every method takes the shared connection from UVP4j's database handle, and
 * writes pass SQL text, built by TDeelnemer or inline, to TSqlExecute.runSql. Besides plain
 * lookups, it builds SEPA payment groups, orders participants for start number generation, shifts
 * start number ranges and restarts the id counter. Most methods print a SQLException and return
 * what they have so far, which may be empty, null or zero; loadSepaContext and deelnemerBestaat
 * rethrow.
 */
package pelnerix.uvp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.data.SepaContext;
import pelnerix.uvp.data.SepaElement;
import pelnerix.uvp.data.SepaGroep;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.StartgroepService;

/**
 * Holds no per-call state: each method opens its own statement on the shared connection, so the
 * methods can be called in any order.
 */
public class DeelnemerDao {
	
	private static final Logger LOG = Logger.getLogger(DeelnemerDao.class);
	
	private static DeelnemerDao instance;
	
	/**
	 * Creates the single instance on the first call and hands back that same object on every later
	 * call.
	 */
	public static DeelnemerDao getinstance() {
		if (instance != null) {
			return instance;
		}
		instance = new DeelnemerDao();
		return instance;
	}
	
	/**
	 * Keys the result by deelnemer_id, so the start number order from the query does not carry
	 * into the HashMap's iteration order. A later row with the same id replaces an earlier one.
	 */
	public Map<String, TDeelnemer> loadDeelnemersBijRun(TRun run) {
		Map<String, TDeelnemer> deelnemers = new HashMap<String, TDeelnemer>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ run.getsql_run_id() + " order by startnummer");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.put(deelnemer.get_deelnemer_id(), deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}

	/**
	 * Keys the result by start number, so when several rows share a start number (for example
	 * unnumbered participants, or relay members on one number) only the last row read stays in the
	 * map.
	 */
	public Map<String, TDeelnemer> loadStartNumberMapByRun(TRun run) {
		Map<String, TDeelnemer> deelnemers = new HashMap<String, TDeelnemer>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ run.getsql_run_id());
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.put(deelnemer.getStartnummer(), deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}

	/**
	 * Runs the same query as loadDeelnemersBijRun but keeps the rows in start number order by
	 * adding them to a list.
	 */
	public List<TDeelnemer> loadDeelnemersBijRunAsList(TRun run) {
		List<TDeelnemer> deelnemers = new ArrayList<TDeelnemer>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ run.getsql_run_id() + " order by startnummer");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.add(deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}

	/**
	 * Builds one SepaGroep per participant group, or per solo participant, with the category's
	 * cost fields joined in. The sort by groep_id, then teamcaptain descending, then surname keeps
	 * each group's rows together, with the captain ahead of the others. Each group is closed
	 * through closeSepaGroup before the next one is opened. For example, groep ids 0,0,5,5,7 give
	 * four groups: two solo groups, one group of two and one group of one. Errors become an
	 * IllegalStateException, so no half-built context is returned.
	 */
	public SepaContext loadSepaContext(TRun run) {
		SepaContext context = new SepaContext();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select D.run_id, D.groep_id, D.deelnemer_id, D.lid_sbnnr, ");
			sb.append("D.voorletters,  D.voornaam, D.achternaam, D.tussenvoegsel, D.betaalbedrag, D.betaalomschrijving, D.betaaldatum, ");
			sb.append("D.teamcaptain, D.startnummer, D.straatnaam, D.huisnr, D.huistoev, D.woonplaats, ");
			sb.append("D.postcode, D.iban, D.bic, D.machtigingskenmerk, D.land, D.rekeninghouder, D.inschrijfdatum, ");
			sb.append("C.groepsrun, C.variabelegroep, C.groepsaantal, C.kosten, C.extrakosten, C.cat_code  ");
			sb.append("from uvp_deelnemer D, uvp_categorie C ");
			sb.append("where D.cat_id = C.cat_id and D.run_id = C.run_id ");
			sb.append("and D.run_id = " + run.getsql_run_id());
			sb.append(" order by D.groep_id, D.teamcaptain desc, D.achternaam ");
			
			ResultSet rs = st.executeQuery(sb.toString());
			// Starts at "0" so that a first row with a real group id counts as a change and opens
			// a group. Rows with "0" take their own branch either way.
			String currentgroepid = "0";
			SepaGroep currentSepaGroep = null;
			
			while (rs.next()) {
				String groepid = rs.getString("groep_id");
				
				// Group id "0" marks a participant without a group, so each such row gets its own
				// SepaGroep, even when several of them come one after another.
				if (groepid.equals("0")) {
					if (currentSepaGroep != null) {
						context.closeSepaGroup(currentSepaGroep);
					}
					currentSepaGroep = new SepaGroep();
					context.addSepaGroep(currentSepaGroep);
					currentgroepid = groepid;
  			}
				else if (groepid.equals(currentgroepid) == false) {
					if (currentSepaGroep != null) {
						context.closeSepaGroup(currentSepaGroep);
					}
					currentSepaGroep = new SepaGroep();
					context.addSepaGroep(currentSepaGroep);
					currentgroepid = groepid;
				}
				
				SepaElement sepaElement = new SepaElement();
				sepaElement.setDeelnemerId(StringFunctions.getNullableString(rs.getString("deelnemer_id")));
				sepaElement.setSbnNr(StringFunctions.getNullableString(rs.getString("lid_sbnnr")));
				sepaElement.setVoornaam(StringFunctions.getNullableString(rs.getString("voornaam")));
				sepaElement.setTussenvoegsel(StringFunctions.getNullableString(rs.getString("tussenvoegsel")));
				sepaElement.setAchternaam(StringFunctions.getNullableString(rs.getString("achternaam")));
				sepaElement.setStraatnaam(StringFunctions.getNullableString(rs.getString("straatnaam")));
				sepaElement.setHuisnr(StringFunctions.getNullableString(rs.getString("huisnr")));
				sepaElement.setHuistoev(StringFunctions.getNullableString(rs.getString("huistoev")));
				sepaElement.setPostcode(StringFunctions.getNullableString(rs.getString("postcode")));
				sepaElement.setVoorletters(StringFunctions.getNullableString(rs.getString("voorletters")));
				sepaElement.setWoonplaats(StringFunctions.getNullableString(rs.getString("woonplaats")));
				sepaElement.setIban(StringFunctions.getNullableString(rs.getString("iban")));
				sepaElement.setBic(StringFunctions.getNullableString(rs.getString("bic")));
				sepaElement.setMachtigingskenmerk(StringFunctions.getNullableString(rs.getString("machtigingskenmerk")));
				// Country names are mapped to two-letter codes by convertCountryCode instead of
				// being copied as-is.
				sepaElement.setCountryCode(convertCountryCode(rs.getString("land")));
				sepaElement.setRekeninghouder(StringFunctions.getNullableString(rs.getString("rekeninghouder")));
				sepaElement.setStartnummer(StringFunctions.getNullableString(rs.getString("startnummer")));
				sepaElement.setTeamcaptain(StringFunctions.getNullableString(rs.getString("teamcaptain")));
				sepaElement.setGroepsRun(StringFunctions.getNullableString(rs.getString("groepsrun")));
				sepaElement.setVariabeleGroep(StringFunctions.getNullableString(rs.getString("variabelegroep")));
				sepaElement.setCatCode(StringFunctions.getNullableString(rs.getString("cat_code")));
				// getInt and getDouble return 0 when the column is SQL NULL, so missing amounts or
				// counts arrive as zero.
				sepaElement.setGroepsAantal(rs.getInt("groepsaantal"));
				sepaElement.setKosten(rs.getDouble("kosten"));
				sepaElement.setExtraKosten(rs.getDouble("extrakosten"));
				sepaElement.setBetaalBedrag(rs.getDouble("betaalbedrag"));
				sepaElement.setBetaalOmschrijving(StringFunctions.getNullableString(rs.getString("betaalomschrijving")));
				sepaElement.setBetaaldatum(StringFunctions.getNullableDate(rs.getString("betaaldatum")));

				sepaElement.setInschrijfdatum(StringFunctions.getNullableDate(rs.getString("inschrijfdatum")));
				// currentSepaGroep is set here for every row, because the first row always takes
				// one of the two branches above.
				currentSepaGroep.addSepaElement(sepaElement);
		  }
			
			// The loop closes a group only when the next one starts, so the last group is closed
			// here. It stays null when the run has no matching rows.
			if (currentSepaGroep != null) {
				context.closeSepaGroup(currentSepaGroep);
			}
			
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new IllegalStateException("SEPA context could not be loaded", e);
		}
		return context;
	}
	
	/**
	 * Compares case-insensitively against two Dutch country names and falls back to "NL" for null
	 * or any other value. For example, "belgie" gives "BE" and "Frankrijk" gives "NL".
	 */
	private String convertCountryCode(String land) {
		if (land == null) {
			return "NL";
		}
		if (land.toUpperCase().equals("BELGIE")) {
			return "BE";
		}
		if (land.toUpperCase().equals("DUITSLAND")) {
			return "DE";
		}
		return "NL";
	}

	/**
	 * Returns the category's participants within the run, in start number order.
	 */
	public List<TDeelnemer> loadDeelnemersBijCategorie(TCategorie cat) {
		List<TDeelnemer> deelnemers = new ArrayList<TDeelnemer>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ cat.getsql_run_id() + " and cat_id = " + cat.getsql_cat_id() + " order by startnummer");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
				deelnemer.loadDeelnemer(rs);
				deelnemers.add(deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}
	
	/**
	 * Selects the participants in the category whose start number lies in the start group's
	 * inclusive range, from getsql_startvan through getsql_starttm.
	 */
	public List<TDeelnemer> loadDeelnemersBijStartgroep(TStartGroep sg) {
		List<TDeelnemer> deelnemers = new ArrayList<TDeelnemer>();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ sg.getsql_run_id() + " and cat_id = " + sg.getsql_cat_id() + " and startnummer >= " + sg.getsql_startvan() + " and startnummer <= " + sg.getsql_starttm() + " order by startnummer");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
				deelnemer.loadDeelnemer(rs);
				deelnemers.add(deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}
	
	/**
	 * Orders the rows by estafettenummer, so members come back in relay leg order.
	 */
	public List<TDeelnemer> loadDeelnemersBijGroep(TGroep gr)  {
		List<TDeelnemer> deelnemers = new ArrayList<TDeelnemer>();
		// A null group, or one without an id, returns an empty list without querying the database.
		if (gr == null || gr.get_groep_id() == null || gr.get_groep_id().equals("")) {
			return deelnemers;
		}
		
		Connection conn = UVP4j.getDbhandle().getConnection();

		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ gr.getsql_run_id() + " and cat_id = " + gr.getCatid() + " and groep_id = " + gr.getsql_groep_id() + " order by estafettenummer");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.add(deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}

	/**
	 * Several rows can share a start number, so all of them are returned as a list.
	 */
	public List<TDeelnemer> loadDeelnemersByStartNummer(String runid, String p_startnummer)  {
		List<TDeelnemer> deelnemers = new ArrayList<TDeelnemer>();
		
		// An empty start number or "0" counts as no number and returns an empty list without a
		// query.
		if (p_startnummer.equals("") || p_startnummer.equals("0")) {
			return deelnemers;
		}
		
		Connection conn = UVP4j.getDbhandle().getConnection();

		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_deelnemer where run_id = ? and startnummer = ?");
			ps.setString(1, runid);
			ps.setString(2, p_startnummer);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.add(deelnemer);
		  }
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}

	/**
	 * Uses the DELETE statement that TDeelnemer builds for itself.
	 */
	public void saveDelete(TDeelnemer d) {
		String sql = d.getSqlDelete();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
  }
	
	/**
	 * Returns whatever TSqlExecute.runSql reports for the INSERT text that TDeelnemer builds.
	 */
	public int saveInsert(TDeelnemer d) {
		String sql = d.getSqlInsert(false);
		return TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}
	
	public int saveInsertUnprepared(TDeelnemer d) {
		String sql = d.getSqlInsert_unprepared();
		return TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}
	
	/**
	 * Uses the UPDATE statement that TDeelnemer builds for itself.
	 */
	public void saveUpdate (TDeelnemer d) {
		String sql = d.getSqlUpdate();
		TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
	}

	/**
	 * Reads only the first matching row. Returns null when nothing matches or the query fails.
	 */
	public TDeelnemer loadDeelnemerBijStartNummer(String runid, String startnummer) {
		TDeelnemer deelnemer = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		
		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_deelnemer where run_id = ? and startnummer = ?");
			ps.setString(1, runid);
			ps.setString(2, startnummer);
			ResultSet rs = ps.executeQuery();
  		if (rs.next()) {
  			deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  		}
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemer;		
	}
	
	/**
	 * Uses the same empty-or-"0" guard as loadDeelnemersByStartNummer, but matches on member
	 * number and returns every match.
	 */
	public List<TDeelnemer> loadDeelnemerBijLidnummer(String runid, String lidnr) {
		List<TDeelnemer> deelnemers = new ArrayList<TDeelnemer>();
		if (lidnr.equals("") || lidnr.equals("0")) {
			return deelnemers;
		}
		Connection conn = UVP4j.getDbhandle().getConnection();
		
		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_deelnemer where run_id = ? and lid_sbnnr = ?");
			ps.setString(1, runid);
			ps.setString(2, lidnr);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
  			TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.add(deelnemer);
			}
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}
	
	/**
	 * Returns the first participant in the run carrying this chip code, or null.
	 */
	public TDeelnemer loadDeelnemerBijChipcode(String runid, String chipcode) {
		TDeelnemer deelnemer = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		
		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_deelnemer where run_id = ? and chipcode = ?");
			ps.setString(1, runid);
			ps.setString(2, chipcode);
			ResultSet rs = ps.executeQuery();
  		if (rs.next()) {
  			deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  		}
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemer;
	}

	/**
	 * Start number and relay leg together pick one member of a team. Only the first match is
	 * returned, or null.
	 */
	public TDeelnemer loadDeelnemerBijStartNummerEnEstafetteNummer(String runid, String startnummer, String estafettenummer) {
		TDeelnemer deelnemer = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		
		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_deelnemer where run_id = ? and startnummer = ? and estafettenummer = ?");
			ps.setString(1, runid);
			ps.setString(2, startnummer);
			ps.setString(3, estafettenummer);
			ResultSet rs = ps.executeQuery();
  		if (rs.next()) {
  			deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  		}
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemer;
	}
	
	/**
	 * Does a case-insensitive prefix search on surname across all runs other than the given one.
	 * For example, "jan" becomes the pattern "JAN%". The results are keyed by deelnemer_id.
	 */
	public Map<String, TDeelnemer> loadDeelnemersOld(TRun run, String zoekterm) {
		Map<String, TDeelnemer> leden = new HashMap<String, TDeelnemer>();
		leden.clear();
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			String sqlLike = zoekterm + "%";
			StringBuilder sb = new StringBuilder();
			sb.append("select * from uvp_deelnemer where upper(achternaam) like " +  TCreateDatabase.convertToSqlString(sqlLike.toUpperCase()));
			sb.append(" and run_id <> " +  run.get_run_id());
			ResultSet rs = st.executeQuery(sb.toString());
			while (rs.next()) {
  			TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			leden.put(deelnemer.get_deelnemer_id(), deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return leden;
	}
	
	/**
	 * Has no empty-or-"0" guard, unlike loadDeelnemerBijLidnummer. Duplicates collapse only as far
	 * as TDeelnemer's equals and hashCode allow.
	 */
	public Set<TDeelnemer> loadDeelnemersBijLidnummer(TRun run, String lidnr) {
		Set<TDeelnemer> deelnemers = new HashSet<TDeelnemer>();
		deelnemers.clear();
		Connection conn = UVP4j.getDbhandle().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_deelnemer where lid_sbnnr = ? and run_id = " +  run.getsql_run_id());
			ps.setString(1, lidnr);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
  			TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.add(deelnemer);
		  }
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}

	/**
	 * Returns the first participant in the run with this member number in the given category, or
	 * null.
	 */
	public TDeelnemer loadDeelnemerByLidnummerAndCatId(TRun selrun, String lidnr, String catid){
		TDeelnemer deelnemer = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_deelnemer where run_id = "+ selrun.getsql_run_id() + " and lid_sbnnr = ? and cat_id = ?");
			ps.setString(1, lidnr);
			ps.setString(2, catid);
			ResultSet rs = ps.executeQuery();
  		if (rs.next()) {
  			deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  		}
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemer;
	}

	/**
	 * Returns the first participant in the run with this external id, or null.
	 */
	public TDeelnemer loadDeelnemerByExternalId(TRun selrun, String externalid ) {
		TDeelnemer deelnemer = null;
		Connection conn = UVP4j.getDbhandle().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("select * from uvp_deelnemer where run_id = "+ selrun.getsql_run_id() + " and external_id = ?");
			ps.setString(1, externalid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				deelnemer = new TDeelnemer();
				deelnemer.loadDeelnemer(rs);
			}
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemer;
	}
	
  /**
   * Competition categories go through the gender-split ordering; all others go through the
   * recreational ordering.
   */
  public List<TDeelnemer> loadDeelnemersVoorStartnummerGeneratie(TRun selrun, TCategorie selcat) {
  	if (selcat.isWedstrijd()) {
  		return loadDeelnemersVoorStartnummerGeneratieWedstrijd(selrun, selcat);
  	}
  	
  	return loadDeelnemersVoorStartnummerGeneratieRecreanten(selrun, selcat);
  }
  
  /**
   * Sorts by gender, then highest startranking first, then earliest registration, then surname.
   */
  public List<TDeelnemer> loadDeelnemersVoorStartnummerGeneratieJSC_TSC(TRun selrun, TCategorie selcat) {
  	List<TDeelnemer> deelnemers = new ArrayList<TDeelnemer>();
		Connection conn = UVP4j.getDbhandle().getConnection();

		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ selrun.getsql_run_id() + " and cat_id = " + selcat.getsql_cat_id() + " order by geslacht, startranking desc, inschrijfdatum, achternaam");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.add(deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}


  /**
   * Rows that share a samenloopnummer end up next to each other, and within that they are ordered
   * by registration date and surname.
   */
  public List<TDeelnemer> loadDeelnemersVoorStartnummerGeneratieRecreanten(TRun selrun, TCategorie selcat) {
  	List<TDeelnemer> deelnemers = new ArrayList<TDeelnemer>();
		Connection conn = UVP4j.getDbhandle().getConnection();

		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = " + selrun.getsql_run_id() + " and cat_id = " + selcat.getsql_cat_id() + " order by samenloopnummer, inschrijfdatum, achternaam");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.add(deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}

  /**
   * Loads women ('V') and men ('M') with two queries on one Statement, each ranked by startranking
   * descending, then registration date, then surname. Participants with any other geslacht value
   * appear in neither list, so they are not part of the result.
   */
  public List<TDeelnemer> loadDeelnemersVoorStartnummerGeneratieWedstrijd(TRun selrun, TCategorie selcat) {
  	List<TDeelnemer> heren = new ArrayList<TDeelnemer>();
  	List<TDeelnemer> dames = new ArrayList<TDeelnemer>();
  	List<TDeelnemer> totaal = new ArrayList<TDeelnemer>();
  	
		Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = " + selrun.getsql_run_id() + " and cat_id = " + selcat.getsql_cat_id() + " and geslacht = 'V' order by startranking desc, inschrijfdatum, achternaam");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			dames.add(deelnemer);
		  }
			// Only the result set is closed here, because the statement is reused for the second
			// query and closed after it.
			rs.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = " + selrun.getsql_run_id() + " and cat_id = " + selcat.getsql_cat_id() + " and geslacht = 'M' order by startranking desc, inschrijfdatum, achternaam");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			heren.add(deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		// dames worden na de eerste startgroep heren geplaatst, als er genoeg heren zijn
		List<TStartGroep> startgroepen = StartgroepService.getinstance().loadStartGroepenBijCat(selcat);
		boolean damesZijnGeplaatst = false;
		if (startgroepen.size() > 0) {
			// The first start group's size comes from its inclusive range. For example, startvan 1
			// and starttm 50 give 50.
			int grootte = Integer.parseInt(startgroepen.get(0).get_starttm()) - Integer.parseInt(startgroepen.get(0).get_startvan()) +  1;
			// Women are placed after the first grootte men only when there are fewer women than
			// that and more men than that. For example, with grootte 50, 20 women and 120 men the
			// order is men 1-50, then the 20 women, then men 51-120. With 60 women, or with 40
			// men, the fallback below is used.
			if (dames.size() < grootte) {
				if (heren.size() > grootte) { // mooi, er zijn meer heren dan we aan de voorkant moeten plaatsen
					damesZijnGeplaatst = true;
					for (int k = 0; k < grootte; k++) {
						totaal.add(heren.get(k));
					}
					for (int k = 0; k < dames.size(); k++) {
						totaal.add(dames.get(k));
					}
					for (int k = grootte; k < heren.size(); k++) {
						totaal.add(heren.get(k));
					}
				}
			}
		}
		
		// Fallback order when the interleaving did not apply, or there are no start groups: all
		// men, then all women.
		if (damesZijnGeplaatst == false) {
			for (int k = 0; k < heren.size(); k++) {
					totaal.add(heren.get(k));
			}
			for (int k = 0; k < dames.size(); k++) {
				totaal.add(dames.get(k));
			}	
		}
		
		
		return totaal;
	}
	
	/**
	 * Parses both ids as int, so non-numeric ids throw NumberFormatException. Returns true when at
	 * least one row exists, and rethrows SQL errors after closing the statement in the finally
	 * block.
	 */
	public boolean deelnemerBestaat(TRun run, TDeelnemer d)  throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String s = 
					"select * from uvp_deelnemer where deelnemer_id=? and run_id=?";
			
			ps = UVP4j.getDbhandle().getConnection().prepareStatement(s);
				ps.setInt(1, Integer.parseInt(d.get_deelnemer_id()));
				ps.setInt(2, Integer.parseInt(run.get_run_id()));
				rs = ps.executeQuery();
	    	result = rs.next();
		} catch (SQLException e1) {
			e1.printStackTrace();
			throw e1;
		}
		finally {
		  if (ps != null) {
			  ps.close();
		  }
		}
		return result;		
	}

  /**
   * Returns the highest deelnemer_id plus one. On an empty table max() is NULL, getInt reads it as
   * 0, and the result is 1.
   */
  public int getMaxId() {
  	int maxid = 1;
  	Connection conn = UVP4j.getDbhandle().getConnection();
		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select max(deelnemer_id) as maxid from uvp_deelnemer");
			if (rs.next()) {
  			maxid = rs.getInt("maxid");
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
  	
  	return maxid + 1;
  }
  
  /**
   * Restarts the identity column at the next free id, but never below 100000. For example, a
   * maximum id of 250 gives 251, which is raised to 100000, while 150000 gives 150001.
   */
  public void resetAutoIncrementValues() {
  	int newValue = getMaxId();
  	if (newValue < 100000) {
  		newValue = 100000;
  	}
  	String sql = "ALTER TABLE uvp_deelnemer ALTER COLUMN DEELNEMER_ID RESTART WITH " + newValue;
  	TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
  }
	
  /**
   * Stamps today's date, the payment reference and the amount on one participant. The id is placed
   * in the SQL unquoted, so it must be numeric text.
   */
  public void setDeelnemerOpBetaald(String deelnemerId, String betalingsKenmerk, double openstaandBedrag) {
  	StringBuilder sb = new StringBuilder();
  	sb.append("betaaldatum = " +  TCreateDatabase.convertToSqlDate(DateFunctions.currentDate()));
  	sb.append(",betaalomschrijving = " + TCreateDatabase.convertToSqlString(betalingsKenmerk));
  	sb.append(",betaalbedrag = "+ TCreateDatabase.convertToSqlNumber(StringFunctions.getNullableDoubleNotRound(openstaandBedrag)));
  	String sql = "UPDATE uvp_deelnemer SET " + sb.toString() + " WHERE deelnemer_id =  " + deelnemerId;
  	
  	TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);  
  }

  /**
   * Counts every participant in the run. Returns 0 when no row comes back or the query fails.
   */
  public int countDeelnemers(TRun run) {
  	String sql = "SELECT count(*) as aantal from uvp_deelnemer WHERE run_id =  " + run.get_run_id();
		
  	Connection conn = UVP4j.getDbhandle().getConnection();
		
		Statement st = TSqlExecute.openStatement(conn);
		
		try {
			ResultSet rs = st.executeQuery(sql);
			if (rs.next()) {
				return rs.getInt(1);
			}
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
  
  /**
   * Same as countDeelnemers, limited to one category.
   */
  public int countDeelnemersPerCat(TRun run, TCategorie selcat) {
  	String sql = "SELECT count(*) as aantal from uvp_deelnemer WHERE run_id =  " + run.get_run_id() +" and cat_id = " + selcat.get_cat_id();
		
  	Connection conn = UVP4j.getDbhandle().getConnection();
		
		Statement st = TSqlExecute.openStatement(conn);
		
		try {
			ResultSet rs = st.executeQuery(sql);
			if (rs.next()) {
				return rs.getInt(1);
			}
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

  /**
   * Same as countDeelnemersPerCat, limited further to the given geslacht value, which is bound as
   * a parameter.
   */
  public int countDeelnemersPerCatPerGeslacht(TRun run, TCategorie selcat, String geslacht) {
  	String sql = "SELECT count(*) as aantal from uvp_deelnemer WHERE run_id =  " + run.get_run_id() +" and cat_id = " + selcat.get_cat_id() + " and geslacht = ?";
  	Connection conn = UVP4j.getDbhandle().getConnection();
		
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, geslacht);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
			rs.close();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
  }
  
  /**
   * Counts only participants with an assigned start number, since unnumbered ones hold 0.
   */
  public int countDeelnemersWithStartNumber(TRun run) {
  	String sql = "SELECT count(*) as aantal from uvp_deelnemer WHERE run_id =  " + run.get_run_id() +" and startnummer > 0";
  	
  	Connection conn = UVP4j.getDbhandle().getConnection();
  	Statement st = TSqlExecute.openStatement(conn);
		
		try {
			ResultSet rs = st.executeQuery(sql);
			if (rs.next()) {
				return rs.getInt(1);
			}
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
  }
  
  /**
   * Moves start numbers in the half-open range [start, end) up by one across the whole run, which
   * frees number start. For example, start 10 and end 15 turn 10..14 into 11..15, so 15 must be
   * free beforehand.
   */
  public void schuifdoorNaarAchteren(TRun selrun, int start, int end) {
  	String sql = "UPDATE uvp_deelnemer SET startnummer = startnummer + 1  WHERE startnummer >= " + Integer.toString(start) + " and startnummer < " + Integer.toString(end) + " and run_id = " + selrun.get_run_id();
  	TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);  
  }
  
  /**
   * Moves start numbers in the closed range [start, end] down by one across the whole run, which
   * frees number end. For example, 10..15 become 9..14, so 9 must be free beforehand.
   */
  public void schuifdoorNaarVoren(TRun selrun, int start, int end) {
  	// end mee!
  	String sql = "UPDATE uvp_deelnemer SET startnummer = startnummer - 1  WHERE startnummer >= " + Integer.toString(start) + " and startnummer <= " + Integer.toString(end) + " and run_id = " + selrun.get_run_id();
  	TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);  
  }
  
	/**
	 * Keys the category's participants by start number and skips unnumbered rows. Values are
	 * stored as IFinishable; with shared numbers, the last row read wins.
	 */
	public Map<String, IFinishable> loadStartNummerNaarDeelnemerMap(TCategorie selcat) {
		Map<String, IFinishable> deelnemers = new HashMap<String, IFinishable>();
		Connection conn = UVP4j.getDbhandle().getConnection();

		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ selcat.get_run_id() + " and cat_id = " + selcat.get_cat_id() + "  and startnummer <> 0 ");
			while (rs.next()) {
				TDeelnemer deelnemer = new TDeelnemer();
  			deelnemer.loadDeelnemer(rs);
  			deelnemers.put(deelnemer.getStartnummer(), deelnemer);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return deelnemers;
	}

	/**
	 * The "<> ''" test also drops rows where samenloopnummer is NULL, because SQL comparisons with
	 * NULL are never true.
	 */
	public List<TDeelnemer> loadSamenstarters(TCategorie selcat) {
		List<TDeelnemer> samenlopers = new ArrayList<TDeelnemer>();
		Connection conn = UVP4j.getDbhandle().getConnection();

		Statement st = TSqlExecute.openStatement(conn);
		try {
			ResultSet rs = st.executeQuery("select * from uvp_deelnemer where run_id = "+ selcat.get_run_id() + " and cat_id = " + selcat.get_cat_id() + "  and samenloopnummer <> '' ");
			while (rs.next()) {
				TDeelnemer samenloper = new TDeelnemer();
  			samenloper.loadDeelnemer(rs);
  			samenlopers.add(samenloper);
		  }
			rs.close();
			st.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return samenlopers;
	}

	/**
	 * Deletes every row from the table named by the argument's getTableName. The object is used
	 * only for that name.
	 */
	public void emptyTable(TDeelnemer deelnemer) {
		Connection conn = UVP4j.getDbhandle().getConnection();
		String sql = "delete from " + deelnemer.getTableName();
		TSqlExecute.runSql(conn, sql);	
	}
}
