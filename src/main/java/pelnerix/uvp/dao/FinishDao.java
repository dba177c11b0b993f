/*
 * Serves finish handling for a run. It loads the deelnemers and groepen of one category as
 * IFinishable rows in finish order. It computes per-group and per-run aggregates: longest
 * looptijd, most hindernissen, status counts and the latest start time. It stores finish, lap,
 * hindernissen and diskwalificatie actions. Those store methods build no SQL themselves; each asks
 * the IFinishable for its update statement, so the same call works for a TDeelnemer or a TGroep.
 * Queries run on the single connection from UVP4j.getDbhandle(), and SQL errors are printed while
 * the method returns its default value.
 */
package pelnerix.uvp.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.data.TSubCategorie2;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TCategorieUitslag;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.main.UVP4j;

/**
 * The Class FinishDao.
 * deze klasse wordt gebruikt voor het afhandelen van de finish selectie
 */
public class FinishDao {

    /**
     * The Constant LOG.
     */
    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger
            .getLogger(FinishDao.class);

    /**
     * The instance.
     */
    private static FinishDao instance;

    /**
     * Gets the instance.
     *
     * @return the instance
     */
    public static final FinishDao getinstance() {
        // The first call creates the singleton; every later call returns that instance.
        if (instance != null)
            return instance;
        instance = new FinishDao();
        return instance;
    }

    public Date getMaxLooptijdPerGroep(TGroep g) {
        // Defaults to the current time, which is returned when g is null or the query fails; if no
        // member rows match, getTime yields null and null is returned.
        Date maxlooptijd=new Date();
        if (g!=null) {
            Connection conn = UVP4j.getDbhandle().getConnection();
            Statement st = TSqlExecute.openStatement(conn);
            try {
                // A group's members are the uvp_deelnemer rows sharing its run_id and startnummer;
                // the longest looptijd among them is taken.
                ResultSet rs = st.executeQuery("select max(looptijd) as maxlooptijd from uvp_deelnemer "
                        + " where run_id = " + g.get_run_id()
                        + " and startnummer = " + g.getStartnummer());

                if (rs.next())
                	maxlooptijd = rs.getTime("maxlooptijd");
                rs.close();
                st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return maxlooptijd;
    }

    public String getMaxHindernissenPerGroep(TGroep g) {
        if (g!=null) {
            Connection conn = UVP4j.getDbhandle().getConnection();
            Statement st = TSqlExecute.openStatement(conn);
            try {
                ResultSet rs = st.executeQuery("select max(hindernissen) as maxhindernissen from uvp_deelnemer "
                        + " where run_id = " + g.get_run_id()
                        + " and startnummer = " + g.getStartnummer());

                // "0" is kept only if no row comes back, but an aggregate without GROUP BY returns
                // one row, so with no members getString gives null and null is returned.
                String s="0";
                if (rs.next())
                	s = rs.getString("maxhindernissen");
                rs.close();
                st.close();
                return s;
            } catch (SQLException e) {
                e.printStackTrace();
                return "0";
            }
        }
        return "0";

    }

    public boolean getGroepsDiskwalificatie(TGroep g) {
        boolean res = false;
        if (g!=null) {
            Connection conn = UVP4j.getDbhandle().getConnection();
            Statement st = TSqlExecute.openStatement(conn);
            try {
                // Counts members with status 1 or 2; a single such member is enough to make the
                // result true for the whole group.
                ResultSet rs = st.executeQuery("select count(*) as counter from uvp_deelnemer "
                        + " where run_id = " + g.get_run_id()
                        + " and startnummer = " + g.getStartnummer()
                        + " and (" + "(status = " + String.valueOf(2) + ") or "
                           + "(status = "  + String.valueOf(1)  + ")" + ")");
          
      
                if (rs.next())
                	res = (rs.getInt("counter") > 0);
                rs.close();
                st.close();
                return res;
            } catch (SQLException e) {
                e.printStackTrace();
                return res;
            }
        }
        return res;
    }

    /**
     * Load finish regels of the deelnemers in a categorie.
     *
     * @param run the run
     * @param cat the categorie
     * @param subcat the subcategorie
     * @param gefinished only the regels with a status
     * @return the list
     */
    public List<IFinishable> loadFinishRegels(TRun run, TCategorieUitslag cat, TSubCategorie2 subcat, boolean gefinished) {
        List<IFinishable> deelnemers = new ArrayList<IFinishable>();
        deelnemers.clear();
        // With a null category the empty list is returned; subcat must be non-null whenever cat is
        // set, since equals is called on it.
        if (cat != null) {
            Connection conn = UVP4j.getDbhandle().getConnection();
            StringBuilder sb = new StringBuilder();
            // Constant '0' columns named startranking, rang and shirtmaat are added to each
            // uvp_deelnemer row next to its own columns.
            sb.append(" select L.*, '0' as startranking, '0' as rang, '0' as shirtmaat  from uvp_deelnemer L");
            sb.append(" where cat_id" + " = " + cat.getCategory().get_cat_id() 
                    + " and run_id = " + run.getsql_run_id()
                    );
            // TOTAAL means no split by gender; any other subcategory filters on geslacht with its
            // quoted code.
            if (!subcat.equals(TSubCategorie2.TOTAAL))
            	sb.append(" and geslacht = " + StringFunctions.QuotedStr(subcat.getCode()));             
            boolean licentieFilter = cat.is_need_licentie_filter();
            // When set, the category code is compared with sbnlicentie through the only
            // placeholder, which is bound as parameter 1 below.
            if (licentieFilter) 
                sb.append(" and sbnlicentie = ?");
            // Rows without a positive startnummer are left out.
            sb.append(" and startnummer > 0");
            // With gefinished, only rows whose status differs from 0 are kept.
            if (gefinished)
            	sb.append(" and status <> 0");
            // Higher status comes first, then fewer hindernissen, then shorter looptijd; two rows
            // of equal status with 0 and 1 hindernissen list the 0 first even if its time is
            // longer.
            sb.append(" order by status desc, hindernissen, looptijd ");
            try {
                PreparedStatement ps = conn.prepareStatement(sb.toString());
                if (licentieFilter)
                    ps.setString(1, cat.getCategory().get_cat_code());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    TDeelnemer deelnemer = new TDeelnemer();
                    deelnemer.loadDeelnemer(rs);
                    deelnemers.add(deelnemer);
                }
                rs.close();
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return deelnemers;
    }

    /**
     * Load finish regels of the groepen in a categorie.
     *
     * @param run the run
     * @param cat the categorie
     * @param subcat the subcategorie
     * @param gefinished only the regels with a status
     * @return the list
     */
    public List<IFinishable> loadFinishRegelsGroep(TRun run, TCategorie cat, TSubCategorie2 subcat, boolean gefinished) {
        List<IFinishable> groepen = new ArrayList<IFinishable>();
        groepen.clear();
        if (cat != null) {
            Connection conn = UVP4j.getDbhandle().getConnection();
            Statement st = TSqlExecute.openStatement(conn);
            StringBuilder sb = new StringBuilder();
            // Same subcategory filter, gefinished filter and ordering as loadFinishRegels, but
            // over uvp_groep; only startnummer 0 is excluded and there is no licentie filter.
            sb.append(" select *  from uvp_groep");
            sb.append(" where cat_id" + " = " + cat.get_cat_id() 
            		+ " and run_id = " + run.getsql_run_id() + " and startnummer <> 0");
            if (!subcat.equals(TSubCategorie2.TOTAAL))
            	sb.append(" and geslacht = " + StringFunctions.QuotedStr(subcat.getCode())); 
            
            if (gefinished)
            	sb.append(" and status <> 0");
            sb.append(" order by status desc, hindernissen, looptijd ");
            try {
                LOG.debug(sb.toString());
                ResultSet rs = st.executeQuery(sb.toString());
                while (rs.next()) {
                    TGroep g = new TGroep();
                    g.loadGroep(rs);
                    groepen.add(g);
                }
                rs.close();
                st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return groepen;
    }

    public List<IFinishable> loadRondetijdenEstafetteGroep(TRun run, TCategorie cat, TSubCategorie2 subcat, boolean gefinished) {
        List<IFinishable> groepen = new ArrayList<IFinishable>();
        groepen.clear();
       	if (cat != null) {
            Connection conn = UVP4j.getDbhandle().getConnection();
            Statement st = TSqlExecute.openStatement(conn);
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            // This inner query folds the per-leg deelnemer rows of each run, cat and groep into
            // one row: looptijd1 to looptijd4 hold the times of relay legs 1 to 4, and ronde holds
            // the highest leg number that has a time.
            sb2.append(" select run_id, cat_id, groep_id, ");
            sb2.append("   max(case when uvpd.estafettenummer = 1 then uvpd.looptijd end) as looptijd1, ");
            sb2.append("   max(case when uvpd.estafettenummer = 2 then uvpd.looptijd end) as looptijd2, ");
            sb2.append("   max(case when uvpd.estafettenummer = 3 then uvpd.looptijd end) as looptijd3, ");
            sb2.append("   max(case when uvpd.estafettenummer = 4 then uvpd.looptijd end) as looptijd4, ");
            // MAX over single-digit strings picks the highest timed leg: legs 1 and 2 timed while
            // 3 and 4 are null gives ronde '2'.
            sb2.append("   max(case when uvpd.estafettenummer = 4 and uvpd.looptijd is not null then '4' ");
            sb2.append("        when uvpd.estafettenummer = 3 and uvpd.looptijd is not null then '3' ");
            sb2.append("        when uvpd.estafettenummer = 2 and uvpd.looptijd is not null then '2' ");
            sb2.append("        when uvpd.estafettenummer = 1 and uvpd.looptijd is not null then '1' ");
            sb2.append("   end) as ronde ");
            sb2.append(" from uvp_deelnemer uvpd ");
            sb2.append(" group by run_id, cat_id, groep_id");
            sb.append(" select uvpg.*, ");
            sb.append("   uvpd.looptijd1, uvpd.looptijd2, uvpd.looptijd3, uvpd.looptijd4, uvpd.ronde ");
            // Each uvp_groep row is joined to its folded member row on run_id, cat_id and
            // groep_id.
            sb.append(" from uvp_groep uvpg, (" + sb2.toString() + ") as uvpd ");
            sb.append(" where uvpg.run_id = uvpd.run_id and uvpg.cat_id = uvpd.cat_id and uvpg.groep_id = uvpd.groep_id ");
            sb.append("   and uvpg.cat_id = " + cat.get_cat_id() + " and uvpg.startnummer <> 0");
            // Groups whose first leg has no time yet are not listed.
            sb.append("   and uvpd.looptijd1 is not null ");
            if (!subcat.equals(TSubCategorie2.TOTAAL))
            	sb.append(" and uvpg.geslacht = " + StringFunctions.QuotedStr(subcat.getCode())); 
            // Fewest hindernissen come first, then more completed legs, then shorter looptijd.
            sb.append(" order by uvpg.hindernissen, uvpd.ronde desc, uvpg.looptijd ");
            try {
                LOG.debug(sb.toString());
                ResultSet rs = st.executeQuery(sb.toString());
                while (rs.next()) {
                    TGroep g = new TGroep();
                    // loadEstafetteGroep reads the looptijd1 to looptijd4 and ronde columns as
                    // well as the group fields.
                    g.loadEstafetteGroep(rs);
                    groepen.add(g);
                }
                rs.close();
                st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return groepen;
    }

    public Date getMaxStarttijdBijRun(TRun selrun) {
        Connection conn = UVP4j.getDbhandle().getConnection();
        Statement st = TSqlExecute.openStatement(conn);
        Date res = null;
        try {
            // Takes the latest starttijd of the run's startgroepen and converts it to a
            // java.util.Date.
            ResultSet rs = st.executeQuery("select max(starttijd) as max_starttijd from uvp_startgroep where run_id = " + selrun.get_run_id());
            while (rs.next()) {
            	Time t = rs.getTime("max_starttijd");
            	res = DateFunctions.sqlDateToUtilDate(t);
            }
            rs.close();
            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // No start groups, a NULL maximum or an SQL error all end here, giving the fixed fallback
        // 09:50:00.
        if (res == null)
        	res = DateFunctions.stringToTimeNL("09:50:00");
        return res;

    }

    public int getAantalGefinished(TRun selrun) {
        int countIndividueel = 0;
        int countGroep = 0;
        Connection conn = UVP4j.getDbhandle().getConnection();
        Statement st = TSqlExecute.openStatement(conn);
        StringBuilder sb = new StringBuilder();
        sb.append(" select count(*) as aantal  from uvp_deelnemer ");
        // Counts deelnemers with status 5 whose estafettenummer is below 1, so relay-leg rows with
        // estafettenummer 1 and up are excluded.
        sb.append(" where run_id" + " = " + selrun.get_run_id());
        sb.append(" and status" + " = " + "5");
        sb.append(" and estafettenummer" + " < " + "1");
        try {
            ResultSet rs = st.executeQuery(sb.toString());
            while (rs.next()) {
            	countIndividueel = rs.getInt(1);
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        StringBuilder sb2 = new StringBuilder();
        // Groups with status 5 are added; the same Statement serves both queries and is closed
        // only after the second one.
        sb2.append(" select count(*) as aantal  from uvp_groep ");
        sb2.append(" where run_id" + " = " + selrun.get_run_id());
        sb2.append(" and status" + " = " + "5");
        try {
            ResultSet rs = st.executeQuery(sb2.toString());
            while (rs.next()) {
            	countGroep = rs.getInt(1);
            }
            rs.close();
            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (countIndividueel + countGroep);
    }

    public int getAantalGefinishedEstafette(TRun selrun) {
        int countIndividueel = 0;
        int countGroep = 0;
        Connection conn = UVP4j.getDbhandle().getConnection();
        Statement st = TSqlExecute.openStatement(conn);
        StringBuilder sb = new StringBuilder();
        sb.append(" select count(*) as aantal  from uvp_deelnemer ");
        sb.append(" where run_id" + " = " + selrun.get_run_id());
        sb.append(" and status" + " = " + "5");
        // Only relay-leg rows, with estafettenummer above 0 and status 5, count here; groups with
        // status 5 are added as in getAantalGefinished.
        sb.append(" and estafettenummer" + " > " + "0 ");
        try {
            ResultSet rs = st.executeQuery(sb.toString());
            while (rs.next()) {
            	countIndividueel = rs.getInt(1);
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        StringBuilder sb2 = new StringBuilder();
        sb2.append(" select count(*) as aantal  from uvp_groep ");
        sb2.append(" where run_id" + " = " + selrun.get_run_id());
        sb2.append(" and status" + " = " + "5");
        try {
            ResultSet rs = st.executeQuery(sb2.toString());
            while (rs.next()) {
            	countGroep = rs.getInt(1);
            }
            rs.close();
            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (countIndividueel + countGroep);
    }

    public int getAantalGestart(TRun selrun) {
        int countIndividueel = 0;
        int countGroep = 0;
        Connection conn = UVP4j.getDbhandle().getConnection();
        Statement st = TSqlExecute.openStatement(conn);
        StringBuilder sb = new StringBuilder();
        sb.append(" select count(*) as aantal  from uvp_deelnemer ");
        sb.append(" where run_id" + " = " + selrun.get_run_id());
        // A row counts for status 9, 5, 1 or 2, in both uvp_deelnemer and uvp_groep, and the two
        // counts are summed.
        sb.append(" and status" + " in " + "(9, 5, 1, 2) ");
        try {
            ResultSet rs = st.executeQuery(sb.toString());
            while (rs.next()) {
            	countIndividueel = rs.getInt(1);
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        StringBuilder sb2 = new StringBuilder();
        sb2.append(" select count(*) as aantal  from uvp_groep ");
        sb2.append(" where run_id" + " = " + selrun.get_run_id());
        sb2.append(" and status" + " in " + "(9, 5, 1, 2) ");
        try {
            ResultSet rs = st.executeQuery(sb2.toString());
            while (rs.next()) {
            	countGroep = rs.getInt(1);
            }
            rs.close();
            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        
        return (countIndividueel + countGroep);
    }
    
    /**
     * Saves the hindernissen actie.
     *
     * @param deelnemerOfGroep the deelnemer or groep
     */
    public void saveHindernissenActie(IFinishable deelnemerOfGroep) {

        // The IFinishable builds its own update SQL, so this DAO does not know whether a deelnemer
        // row or a groep row is changed.
        String updateSql = deelnemerOfGroep.getSqlUpdateHindernissen();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), updateSql);
    }

    /**
     * Saves the diskwalificatie actie.
     *
     * @param deelnemerOfGroep the deelnemer or groep
     */
    public void saveDiskwalificatieActie(IFinishable deelnemerOfGroep) {

        // Same pattern as saveHindernissenActie, running the object's own diskwalificatie update.
        String updateSql = deelnemerOfGroep.getSqlUpdateDiskwalificatie();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), updateSql);
    }

    /**
     * Saves the finish actie.
     *
     * @param deelnemerOfGroep the deelnemer or groep
     */
    public void saveFinishActie(IFinishable deelnemerOfGroep) {

        // Same pattern, running the finish update that the deelnemer or groep supplies.
        String updateSql = deelnemerOfGroep.getSqlUpdateFinish();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), updateSql);
    }

    /**
     * Saves the lap actie.
     *
     * @param deelnemerOfGroep the deelnemer or groep
     */
    public void saveLapActie(IFinishable deelnemerOfGroep) {

        // Same pattern, running the lap update that the deelnemer or groep supplies.
        String updateSql = deelnemerOfGroep.getSqlUpdateLap();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), updateSql);
    }

}
