/*
 * Manages the database schema for the application's tables and turns Java values into SQL literal
 * text. Creating and dropping tables goes through ISubject objects: their getSqlCreate or
 * getSqlDrop text is run by TSqlExecute.runSql on the shared connection from UVP4j.getDbhandle().
 * checkAndCreateSchema creates all eight tables when UVP_DEELNEMER is not found. updateSchema adds
 * missing columns and then has InstellingService add its default values. The static convertTo*
 * helpers build literals for hand-written SQL and return the unquoted word null for missing input.
 */
package pelnerix.uvp.data;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.dao.CategorieDao;
import pelnerix.uvp.dao.DeelnemerDao;
import pelnerix.uvp.dao.GroepDao;
import pelnerix.uvp.dao.RunDao;
import pelnerix.uvp.dao.StartgroepDao;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TInstelling;
import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.dto.TPassing;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.ISubject;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.InstellingService;

public class TCreateDatabase{

    private static final Logger LOG = Logger.getLogger(TCreateDatabase.class);

    public static final int DATATYPE_STRING   = 1;
    public static final int DATATYPE_NUMBER   = 2;
    public static final int DATATYPE_DECIMAL  = 3;

    public final static int START_SEQUENCE = 100000;

    /**
     * The one shared instance, created on the first getinstance call and returned by every later
     * call.
     */
    private static TCreateDatabase INSTANCE;

    public static TCreateDatabase getinstance() {
        if (INSTANCE != null) return INSTANCE;
        INSTANCE = new TCreateDatabase();
        return INSTANCE;
    }

    /**
     * Drops the same eight tables that dbcreate makes. dropTabel swallows each failure, so a table
     * that is already gone does not stop the remaining drops.
     */
    public void dbdropall() {
        TLid lid           = new TLid();
        dropTabel(lid);

        TDeelnemer deelnemer = new TDeelnemer();
        dropTabel(deelnemer);

        TRun run = new TRun();
        dropTabel(run);

        TCategorie cat     = new TCategorie();
        dropTabel(cat);

        TStartGroep sg     = new TStartGroep();
        dropTabel(sg);

        TGroep groep       = new TGroep();
        dropTabel(groep);

        TInstelling instelling = new TInstelling();
        dropTabel(instelling);

        TPassing passing = new TPassing();
        dropTabel(passing);

    }

    /**
     * Delegates to five DAOs: run, deelnemer, categorie, startgroep and groep. The lid, instelling
     * and passing tables are not reset here.
     */
    public void resetAutoIncrementValues() {
        RunDao.getinstance().resetAutoIncrementValues();
        DeelnemerDao.getinstance().resetAutoIncrementValues();
        CategorieDao.getinstance().resetAutoIncrementValues();
        StartgroepDao.getinstance().resetAutoIncrementValues();
        GroepDao.getinstance().resetAutoIncrementValues();
    }

    public void createTabel(ISubject subject) {
        // runSql catches and logs SQL errors itself instead of throwing, and returns a generated
        // key that is ignored here.
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), subject.getSqlCreate());
        LOG.info("tabel "+subject.getTableName()+" is gecreerd");
    }

    private void dropTabel(ISubject subject) {
        try {
            // Any exception, including a missing table, ends up in the empty catch below, so
            // callers never see a drop failure.
            TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), subject.getSqlDrop());
            LOG.debug("tabel "+subject.getTableName()+" is gedropped");
        } catch (Exception e) {
            // fouten bij het droppen worden genegeerd
        }
    }


    public void checkAndCreateSchema() {
        // The presence of UVP_DEELNEMER alone decides whether the whole schema is created.
        // tableExistH2 answers true when metadata lookup fails, so an error means dbcreate is
        // skipped rather than run against an existing database.
        if (!tableExistH2("UVP_DEELNEMER")) {
            dbcreate();
        }
    }

    /**
     * Each check-then-ALTER pair only adds a column when the catalog query finds no row. Running
     * this again on an up-to-date schema therefore changes nothing before the default settings are
     * added.
     */
    public void updateSchema() {
        // test of een kolom bestaat
        if (!columnExist("UVP_CATEGORIE", "SHIRT_KLEUR")) {
            // if kolom bestaat niet dan run scriptje
            String sql = "ALTER TABLE uvp_categorie add column shirt_kleur VARCHAR(100) ";
            TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
        }

        // test of een kolom bestaat
        if (!columnExist("UVP_CATEGORIE", "SKIP_PRESENTATIE")) {
            // if kolom bestaat niet dan run scriptje
            String sql = "ALTER TABLE uvp_categorie add column skip_presentatie INTEGER ";
            TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
        }

        // test of een kolom bestaat
        if (!columnExist("UVP_DEELNEMER", "STARTRANKING")) {
            // if kolom bestaat niet dan run scriptje
            String sql = "ALTER TABLE uvp_deelnemer add column startranking INTEGER ";
            TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), sql);
        }

        // Runs after the column changes, whatever their outcome.
        InstellingService.getinstance().voegDefaultWaardenToe();

    }

    /**
     * controleer of een kolom bestaat
     */
    private boolean columnExist(String tablename, String columnname) {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Joins the system table catalog to its column catalog on the table id. One matching
            // row means the column exists. Names must match exactly as stored, hence the
            // upper-case arguments above.
            String SQL = "select S.columnname from sys.systables T, sys.syscolumns S where T.tablename = ? and S.referenceid = T.tableid and  S.columnname = ?";
            stmt = UVP4j.getDbhandle().getConnection().prepareStatement(SQL);
            stmt.setString(1, tablename);
            stmt.setString(2, columnname);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }
            return false;

        } catch (SQLException se) {
            se.printStackTrace();
            // Returning true on a query error makes updateSchema skip its ALTER statement instead
            // of attempting it.
            return true;
        } finally {
            try
            {
                if(rs!=null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * controleer of een tabel bestaat
     */
    public boolean tableExist(String tablename) {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Same catalog approach as columnExist, but checks only the table name. Errors
            // likewise count as "exists".
            String SQL = "select * from sys.systables  where tablename = ?";
            stmt = UVP4j.getDbhandle().getConnection().prepareStatement(SQL);
            stmt.setString(1, tablename);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }
            return false;

        } catch (SQLException se) {
            se.printStackTrace();
            return true;
        } finally {
            try
            {
                if(rs!=null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * controleer of een tabel bestaat
     * gebruik de methode van H2
     */
    public boolean tableExistH2(String tablename) {
        DatabaseMetaData metaData = null;
        ResultSet rs = null;

        try {
            metaData = UVP4j.getDbhandle().getConnection().getMetaData();
            // Uses JDBC DatabaseMetaData instead of system tables. Null catalog and schema search
            // every schema, and the type filter limits the search to ordinary tables, excluding
            // views.
            rs = metaData.getTables(null,null, tablename, new String[] {"TABLE"});
            if (rs.next())
            {
                return true;
            }
            return false;

        } catch (SQLException se) {
            se.printStackTrace();
            // An error counts as "exists", so checkAndCreateSchema will not try to recreate
            // tables.
            return true;
        } finally {
            try
            {
                if(rs!=null)
                    rs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**  
     * Database creeren
     */  
    public void dbcreate() {
        // Creates the eight tables one by one in this order. A failed create is logged by runSql,
        // and the remaining tables are still attempted.
        TLid lid           = new TLid();
        createTabel(lid);

        TDeelnemer deelnemer = new TDeelnemer();
        createTabel(deelnemer);

        TRun run = new TRun();
        createTabel(run);

        TCategorie cat     = new TCategorie();
        createTabel(cat);

        TStartGroep sg     = new TStartGroep();
        createTabel(sg);

        TGroep groep       = new TGroep();
        createTabel(groep);

        TInstelling inst   = new TInstelling();
        createTabel(inst);

        TPassing pass      = new TPassing();
        createTabel(pass);

    }

    // -------------------------------------------------------------------------------------
    // static methodes voor het omzetten van java-objecten naar database strings
    // -------------------------------------------------------------------------------------
    /**
     * Converteer een string naar database-string.
     * @param in    String te converteren naar database-string
     * @return      String: de database-string
     */
    public static String convertToSqlString(String in) {
        // Both null and empty input give the bare word null, so the column is stored as SQL NULL
        // rather than an empty string.
        if (in == null) return "null";
        if (in.equals("") || in.length() == 0) return "null";
        return StringFunctions.QuotedStr(in);
    }

    /**
     * Converteer een nummer naar database-string.
     * @param in    String te converteren naar database-string
     * @return      String: voor database
     */
    public static String convertToSqlNumber(String in) {
        if (in == null) return "null";
        if (in.equals("") || in.length() == 0) return "null";
        // Only commas are replaced and nothing else is validated: "12,5" becomes 12.5, and "" or
        // null becomes null.
        return in.replace(",", ".");
    }

    /**
     * Converteer een boolean naar database-string.
     * @param in    boolean te converteren naar database-string
     * @return      String: voor database
     */
    public static String convertToSqlBoolean(boolean in) {
        if (in == true) return "1";
        return "0";
    }

    /**
     * Converteer een datum naar database-string.
     * @param in    Date te converteren naar database-string
     * @return      String: de database-string
     */
    public static String convertToSqlDate(Date in) {
        // java.sql.Date.toString renders yyyy-mm-dd in the default time zone, so any time of day
        // in the input is dropped from the literal.
        if (in == null) return "null";

        // convert naar SQL datum
        java.sql.Date d = new java.sql.Date(in.getTime());

        return StringFunctions.QuotedStr(d.toString());
    }

    /**
     * Converteer een tijd naar database-string.
     * @param in    Date te converteren naar database-string
     * @return      String: de database-string
     */
    public static String convertToSqlTime(Date in) {
        if (in == null) return "null";

        // Keeps only hours, minutes and seconds of the input. The date part and milliseconds are
        // discarded.
        String sTime = DateFunctions.formatDate3(in, "HH:mm:ss");
        return StringFunctions.QuotedStr(sTime);
    }

    /**
     * Converteer een datumtijd naar database-string.
     * @param in    Date te converteren naar database-string
     * @return      String: de database-string
     */
    public static String convertToSqlTimestamp(Date in) {
        if (in == null) return "null";

        // Keeps full date, time and milliseconds, e.g. a moment becomes text like 2000-01-02
        // 03:04:05.006 before quoting.
        String sTime = DateFunctions.formatDate3(in, "yyyy-MM-dd HH:mm:ss.SSS");
        return StringFunctions.QuotedStr(sTime);
    }

    /**
     * verwijder de run met de bijbehorende gegevens
     * @param run
     */
    public void dbDeleteRun(TRun run) {
        // Runs six deletes in a fixed order: the run row first, then its deelnemers, categorieen,
        // startgroepen, groepnamen and passings. runSql does not throw, so a failing delete does
        // not stop the later ones, and this method opens no transaction of its own.
        String deleteSql;
        deleteSql = run.getSqlDelete();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), deleteSql);
        deleteSql = run.getSqlDeleteDeelnemers();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), deleteSql);
        deleteSql = run.getSqlDeleteCategorieen();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), deleteSql);
        deleteSql = run.getSqlDeleteStartgroepen();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), deleteSql);
        deleteSql = run.getSqlDeleteGroepnamen();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), deleteSql);
        deleteSql = run.getSqlDeletePassings();
        TSqlExecute.runSql(UVP4j.getDbhandle().getConnection(), deleteSql);
    }

}
