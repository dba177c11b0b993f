/*
 * Holds one race participant's registration, personal, payment and timing data, and maps it to and
 * from the uvp_deelnemer table. The constructor builds _fieldlist, an ordered list of 51 column
 * descriptors. Their positions drive getSqlCreate, getSqlInsert, getSqlUpdateWithPlaceHolders and
 * the parameter numbers in bindSql, so those four must stay in step. A second path builds complete
 * SQL statements with literal values from the getsql_ helpers, and loadDeelnemer fills an instance
 * back from a ResultSet by column name. Other methods fill an SWT table row, build display names
 * with optional substitution, work out veteran age bands and order participants by start number.
 */
package pelnerix.uvp.dto;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.data.ControlField;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.gui.interfaces.IControlField;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.StartgroepService;

/**
 * Start number, gender, status, category id and the finish and correction times are not declared
 * here; they are reached through calls such as getStartnummer, getGeslacht, getStatus, getCatid
 * and getFinishtijd. Instances sort by numeric start number through compareTo.
 */
public class TDeelnemer extends TFinishObject implements IFinishable, Comparable<IFinishable>
{
  /**
   * Status codes for a participant. bindSql writes getStatus() into the status column, which is
   * declared NUMERIC(1), so every code here fits in one digit, up to STAT_STARTED at 9.
   */
  public static final int STAT_DEFAULT  = 0;
  public static final int STAT_DSK_DNF  = 1;
  public static final int STAT_DSK_FIN  = 2;
  public static final int STAT_AFM      = 3;
  public static final int STAT_DNS      = 4;
  public static final int STAT_FINISHED = 5;
  public static final int STAT_STARTED  = 9;

  /**
   * These repeat the 1-based ControlField positions given in the constructor, which are also the
   * JDBC parameter indexes used by bindSql. For example, COL_DEELNEMER_ID is 46, which matches the
   * ?46 in the WHERE clause built by getSqlUpdateWithPlaceHolders.
   */
  private static final short COL_RUN_ID              = 1;
  private static final short COL_LID_SBNNR           = 2;
  private static final short COL_STARTNUMMER         = 3;
  private static final short COL_CAT_ID              = 4;
  private static final short COL_CAT_CODE            = 5;
  private static final short COL_VOORNAAM            = 6;
  private static final short COL_ACHTERNAAM          = 7;
  private static final short COL_VOORLETTERS         = 8;
  private static final short COL_TUSSENVOEGSEL       = 9;
  private static final short COL_POSTCODE            = 10;
  private static final short COL_EMAIL               = 11;
  private static final short COL_STRAATNAAM          = 12;
  private static final short COL_HUISNR              = 13;
  private static final short COL_HUISTOEV            = 14;
  private static final short COL_WOONPLAATS          = 15;
  private static final short COL_LAND                = 16;
  private static final short COL_GESLACHT            = 17;
  private static final short COL_GEBOORTEDATUM       = 18;
  private static final short COL_INSCHRIJFDATUM      = 19;
  private static final short COL_TELEFOONNUMMER      = 20;
  private static final short COL_ICE                 = 21;
  private static final short COL_SBNLICENTIE         = 22;
  private static final short COL_REKENINGHOUDER      = 23;
  private static final short COL_IBAN                = 24;
  private static final short COL_BIC                 = 25;
  private static final short COL_FINISHTIJD          = 26;
  private static final short COL_STARTTIJD_CORRECTTIE = 27;
  private static final short COL_FINISHTIJD_CORRECTTIE = 28;
  private static final short COL_LOOPTIJD            = 29;
  private static final short COL_HINDERNISSEN        = 30;
  private static final short COL_STATUS              = 31;
  private static final short COL_BETAALDATUM         = 32;
  private static final short COL_BETAALOMSCHRIJVING  = 33;
  private static final short COL_BETAALBEDRAG        = 34;
  private static final short COL_EXTRAKOSTENINDICATIE = 35;
  private static final short COL_NOTITIE             = 36;
  private static final short COL_SAMENLOOPNUMMER     = 37;
  private static final short COL_ESTAFETTENUMMER     = 38;
  private static final short COL_EXTERNAL_ID         = 39;
  private static final short COL_TEAMCAPTAIN         = 40;
  private static final short COL_GROEP_ID            = 41;
  private static final short COL_MACHTIGINGSKENMERK  = 42;
  private static final short COL_SHIRTMAAT           = 43;
  private static final short COL_STARTRANKING        = 44;
  private static final short COL_RANG                = 45;
  private static final short COL_DEELNEMER_ID        = 46;
  private static final short COL_CENSUREER           = 47;
  private static final short COL_STARTTIJD           = 48;
  private static final short COL_CHIPCODE            = 49;
  private static final short COL_LAP                 = 50;
  private static final short COL_TUSSENTIJD          = 51;
  
  /**
   * Threshold passed by isVeteraan. getVeteranenIndicator and get_veteranenIndicatie use the
   * literals 40, 50 and 60 rather than this constant.
   */
  public static final int    VETERANENLEEFTIJD       = 40;


  /**
   * Identifiers and number-like columns such as run, member number, group and relay number are
   * held as strings. bindSql passes several of them to Integer.parseInt, so they must hold digits,
   * or the exact text "null" where bindSql tests for it.
   */
  private String     _deelnemer_id     ;
  private String     _external_id      ;
  private String     _run_id           ;
  private String     _cat_code         ;
  private String     _groep_id         ;
  private String     _lid_sbnnr        ;
  private String     _voornaam         ;
  private String     _tussenvoegsel    ;
  private String     _achternaam       ;
  private String     _straatnaam       ;
  private String     _huisnr           ;
  private String     _sbnlicentie         ;
  private String     _voorletters         ;
  private String     _huistoev            ;
  private String     _postcode            ;
  private String     _woonplaats          ;
  private String     _land                ;
  private String     _telefoonnummer      ;
  private Date       _geboortedatum       ;
  private String     _email               ;
  private String     _ice                 ;
  private String     _iban                ;
  private String     _bic                 ;
  private String     _machtigingskenmerk  ;
  private String     _rekeninghouder      ;
  private String     _samenloopnummer     ;
  private String     _estafettenummer     ;
  /**
   * The points fields appear in no ControlField and in no SQL built here, so they exist only in
   * memory and are lost on reload.
   */
  private int        _punten              ;
  private int        _punten_overall      ;
  private int        _punten_vet40        ;
  private int        _punten_vet50        ;
  private int        _startranking        ;
  private int        _rang                ;
  private String     _shirtmaat           ;

  private Date   _inschrijfdatum   ;
  private int        _teamcaptain         ;
  private Date       _betaaldatum         ;
  private double     _betaalbedrag        ;
  private String     _betaalomschrijving  ;
  private String     _notitie             ;
  /**
   * _daginschrijving and _rawcatcode are also outside _fieldlist and every SQL method, so only the
   * caller's instance carries them.
   */
  private Boolean    _daginschrijving     ;
  private int        _extrakostenindicatie;
  private String     _rawcatcode          ;
  private Date       _starttijd           ;
  private String     _chipcode            ;
  /**
   * A value of 1 makes the *Censureer getters return fixed replacement text. Any other value,
   * including the default 0, returns the stored data.
   */
  private int        _censureer           ;
  private int        _lap                 ;
  private Date       _tussentijd          ;
  
  private static Logger LOG     = Logger.getLogger(TDeelnemer.class);

  /**
   * Defaults are empty strings for text and "0" for member number, group, external id, start
   * number and relay-style numbers, with gender "M". Because lid_sbnnr starts as "0", isLid is
   * false for a new instance. _deelnemer_id starts empty, so an id must be assigned before
   * bindSql, whose Integer.parseInt would throw NumberFormatException on "".
   */
  public TDeelnemer()
  {
    fTableName = "uvp_deelnemer"        ;
    fMaxFields = 8;
    _deelnemer_id         ="";
    _external_id          ="0";
    _groep_id             ="0";
    _run_id               ="";
    _cat_code             = "";
    _lid_sbnnr            ="0"     ;
    _voornaam             =""      ;
    _tussenvoegsel        =""      ;
    _achternaam           =""      ;
    _straatnaam           =""      ;
    _huisnr               =""      ;
    _sbnlicentie          =""      ;
    _voorletters          =""      ;
    _huistoev             =""      ;
    _postcode             =""      ;
    _woonplaats           =""      ;
    _land                 =""      ;
    _telefoonnummer       =""      ;
    _geboortedatum        =null    ;
    this.setGeslacht("M")       ;
    _email                =""      ;
    _ice                  =""      ;
    _iban                 =""      ;
    _bic                  =""      ;
    _rekeninghouder       =""      ;
    _machtigingskenmerk   =""      ;
    _ice                  =""      ;
    this.setStartnummer("0");
    _samenloopnummer      ="0"      ;
    _estafettenummer      ="0"      ;
    _punten               =0      ;
    _punten_overall       =0      ;
    _inschrijfdatum       =null;
    _teamcaptain          =0      ;
    _betaaldatum          =null      ;
    _betaalbedrag         =0      ;
    _betaalomschrijving   ="" ;
    _notitie              ="" ;
    _daginschrijving = false ;
    _extrakostenindicatie = 0 ;
    _teamcaptain = 0;
    _rang=0;
    _startranking=0;
    _shirtmaat="";
    _starttijd = null;
    _chipcode = "";
    _censureer = 0;
    _lap = 0;
    _tussentijd = null;
    _fieldlist = new ArrayList<ControlField>();
    
    // Each ControlField gets its position, the column name twice, a java.sql.Types code and a
    // length. The position is the placeholder number in bindSql and getSqlUpdateWithPlaceHolders,
    // and the order of the adds is the column order in CREATE TABLE and in the prepared INSERT. A
    // new column therefore needs the next free position, a COL_ constant and a bind call.
    _fieldlist.add(new ControlField (1, "run_id", "run_id", Integer.valueOf (java.sql.Types.INTEGER),   Integer.valueOf(10)));
    _fieldlist.add(new ControlField (2, "lid_sbnnr", "lid_sbnnr", Integer.valueOf (java.sql.Types.INTEGER),   Integer.valueOf(10)));
    _fieldlist.add(new ControlField (3, "startnummer", "startnummer", Integer.valueOf (java.sql.Types.NUMERIC),  Integer.valueOf(10)));
    _fieldlist.add(new ControlField (4, "cat_id", "cat_id", Integer.valueOf (java.sql.Types.INTEGER),   Integer.valueOf(10)));
    
    _fieldlist.add(new ControlField (5, "cat_code", "cat_code", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(20)));
    _fieldlist.add(new ControlField (6, "voornaam", "voornaam", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(50)));
    _fieldlist.add(new ControlField (7, "achternaam", "achternaam", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(50)));
    _fieldlist.add(new ControlField (8, "voorletters", "voorletters", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(10)));
    
    _fieldlist.add(new ControlField (9,  "tussenvoegsel", "tussenvoegsel", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(12)));
    _fieldlist.add(new ControlField (10, "postcode", "postcode", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(10)));
    _fieldlist.add(new ControlField (11, "email", "email", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(80)));
    _fieldlist.add(new ControlField (12, "straatnaam", "straatnaam", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(50)));
    
    _fieldlist.add(new ControlField (13, "huisnr", "huisnr", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(10)));
    _fieldlist.add(new ControlField (14, "huistoev", "huistoev", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(10)));
    _fieldlist.add(new ControlField (15, "woonplaats", "woonplaats", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(50)));
    _fieldlist.add(new ControlField (16, "land", "land", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(40)));
    
    // The length of 1 becomes VARCHAR(1) in getSqlCreate, so only one-character gender codes such
    // as the default "M" fit.
    _fieldlist.add(new ControlField (17, "geslacht", "geslacht", Integer.valueOf (java.sql.Types.VARCHAR),  Integer.valueOf(1)));
    _fieldlist.add(new ControlField (18, "geboortedatum", "geboortedatum", Integer.valueOf (java.sql.Types.DATE),  Integer.valueOf(10)));
    _fieldlist.add(new ControlField (19, "inschrijfdatum", "inschrijfdatum", Integer.valueOf (java.sql.Types.DATE),   Integer.valueOf(10)));
    _fieldlist.add(new ControlField (20, "telefoonnummer", "telefoonnummer", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(20)));
    
    _fieldlist.add(new ControlField (21, "ice", "ice", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(20)));
    _fieldlist.add(new ControlField (22, "sbnlicentie", "sbnlicentie", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(10)));
    _fieldlist.add(new ControlField (23, "rekeninghouder", "rekeninghouder", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(35)));
    _fieldlist.add(new ControlField (24, "iban", "iban", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(35)));
    _fieldlist.add(new ControlField (25, "bic", "bic", Integer.valueOf (java.sql.Types.VARCHAR),   Integer.valueOf(30)));
    
    _fieldlist.add(new ControlField (26, "finishtijd", "finishtijd", Integer.valueOf (java.sql.Types.TIMESTAMP),  Integer.valueOf(23)));
    _fieldlist.add(new ControlField (27, "starttijd_correctie", "starttijd_correctie", Integer.valueOf (java.sql.Types.TIME),  Integer.valueOf(10)));    
    _fieldlist.add(new ControlField (28, "finishtijd_correctie", "finishtijd_correctie", Integer.valueOf (java.sql.Types.TIME),  Integer.valueOf(10)));
    _fieldlist.add(new ControlField (29, "looptijd", "looptijd", Integer.valueOf (java.sql.Types.TIME),  Integer.valueOf(10)));
    
    _fieldlist.add(new ControlField (30, "hindernissen", "hindernissen", Integer.valueOf (java.sql.Types.NUMERIC),    Integer.valueOf( 2)));
    _fieldlist.add(new ControlField (31, "status", "status", Integer.valueOf (java.sql.Types.NUMERIC),    Integer.valueOf( 1)));
    _fieldlist.add(new ControlField (32, "betaaldatum", "betaaldatum", Integer.valueOf (java.sql.Types.DATE),    Integer.valueOf( 10)));
    _fieldlist.add(new ControlField (33, "betaalomschrijving", "betaalomschrijving", Integer.valueOf (java.sql.Types.VARCHAR),    Integer.valueOf( 255)));
    
    // getSqlCreate ignores the length 5 here, because every DECIMAL field becomes NUMERIC(10,2).
    _fieldlist.add(new ControlField (34, "betaalbedrag", "betaalbedrag", Integer.valueOf (java.sql.Types.DECIMAL),    Integer.valueOf(5)));
    _fieldlist.add(new ControlField (35, "extrakostenindicatie", "extrakostenindicatie", Integer.valueOf (java.sql.Types.NUMERIC),    Integer.valueOf(1)));
    _fieldlist.add(new ControlField (36, "notitie", "notitie", Integer.valueOf (java.sql.Types.VARCHAR),    Integer.valueOf(255)));
    _fieldlist.add(new ControlField (37, "samenloopnummer", "samenloopnummer", Integer.valueOf (java.sql.Types.VARCHAR),    Integer.valueOf(50)));
    
    _fieldlist.add(new ControlField (38, "estafettenummer", "estafettenummer", Integer.valueOf (java.sql.Types.NUMERIC),    Integer.valueOf(10)));
    _fieldlist.add(new ControlField (39, "external_id", "external_id", Integer.valueOf (java.sql.Types.NUMERIC),    Integer.valueOf(10)));
    _fieldlist.add(new ControlField (40, "teamcaptain", "teamcaptain", Integer.valueOf (java.sql.Types.NUMERIC),  Integer.valueOf(1)));
    _fieldlist.add(new ControlField (41, "groep_id", "groep_id", Integer.valueOf (java.sql.Types.INTEGER),    Integer.valueOf(10)));
    
    _fieldlist.add(new ControlField (42, "machtigingskenmerk", "machtigingskenmerk", Integer.valueOf (java.sql.Types.VARCHAR),    Integer.valueOf(40)));
    _fieldlist.add(new ControlField (43, "shirtmaat", "shirtmaat", Integer.valueOf (java.sql.Types.VARCHAR),    Integer.valueOf(20)));
    _fieldlist.add(new ControlField (44, "startranking", "startranking", Integer.valueOf (java.sql.Types.NUMERIC),    Integer.valueOf(10)));
    _fieldlist.add(new ControlField (45, "rang", "rang", Integer.valueOf (java.sql.Types.NUMERIC),    Integer.valueOf(10)));
    
    // deelnemer_id sits at position 46 rather than first. getSqlCreate skips it in the loop and
    // declares it at the start of the table as the identity primary key.
    _fieldlist.add(new ControlField (46, "deelnemer_id", "deelnemer_id", Integer.valueOf (java.sql.Types.INTEGER),    Integer.valueOf(10)));
    _fieldlist.add(new ControlField (47, "censureer", "censureer", Integer.valueOf (java.sql.Types.INTEGER),    Integer.valueOf(1)));
    _fieldlist.add(new ControlField (48, "starttijd",  "starttijd",  Integer.valueOf (java.sql.Types.TIME), Integer.valueOf(10)));    
    _fieldlist.add(new ControlField (49, "chipcode",  "chipcode",  Integer.valueOf (java.sql.Types.VARCHAR), Integer.valueOf(20)));
    _fieldlist.add(new ControlField (50, "lap",  "lap",  Integer.valueOf (java.sql.Types.INTEGER), Integer.valueOf(1)));
    _fieldlist.add(new ControlField (51, "tussentijd",  "tussentijd",  Integer.valueOf (java.sql.Types.TIME), Integer.valueOf(10)));


  }

  /**
   * Builds the CREATE TABLE text by walking _fieldlist in order and adding one column per field
   * after the key. A field's type code selects the SQL type: voornaam (VARCHAR, 50) yields ",
   * voornaam VARCHAR(50)" and hindernissen (NUMERIC, 2) yields ", hindernissen NUMERIC(2)". DATE,
   * TIMESTAMP, TIME and INTEGER ignore the length, and any type code not listed falls back to
   * VARCHAR of the field's length.
   */
  @Override
  public String getSqlCreate()
  {
    IControlField f = null;
    StringBuilder sb = new StringBuilder();
    sb.append("CREATE TABLE uvp_deelnemer");
    sb.append("( ");
    // BY DEFAULT lets an INSERT supply its own deelnemer_id, which is what getSqlInsert(true) with
    // bindSql does. When no value is given, the database numbers rows from 100000 upwards.
    sb.append("  deelnemer_id    INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY ( START WITH 100000 ) PRIMARY KEY");
    Iterator<ControlField> iterator = _fieldlist.iterator();
    while (iterator.hasNext())
    {
      f = iterator.next();
      // The key column is already written on the line above, so adding it here would declare it
      // twice.
      if (f.getname().equals("deelnemer_id") == false )
      {
        switch (f.getdatatype())
        {
          case Types.DATE:
            sb.append(", "+f.getname() +" DATE");
            break;
          case Types.TIMESTAMP:
            sb.append(", "+f.getname() +" TIMESTAMP");
            break;
          case Types.NUMERIC:
            sb.append(", "+f.getname() +" NUMERIC(" + f.getlength()+")");
            break;
          case Types.TIME:
            sb.append(", "+f.getname() +" TIME");
            break;
          case Types.INTEGER:
            sb.append(", "+f.getname() +" INTEGER");
            break;
          case Types.VARCHAR:
            sb.append(", "+f.getname() +" VARCHAR(" + f.getlength()+")");
            break;
          case Types.DECIMAL:
            sb.append(", "+f.getname() +" NUMERIC(10,2)");
            break;
            default:
             sb.append(", "+f.getname() +" VARCHAR(" + f.getlength()+")");
             break;
         }
      }
    }
    sb.append(")");
    return sb.toString();
  }

  public String get_deelnemer_id()
  {
    return _deelnemer_id;
  }

  public String get_run_id()
  {
    return _run_id;
  }

  @Override
  public String get_lid_sbnnr()
  {
    return _lid_sbnnr;
  }

  public String get_voornaam()
  {
    return _voornaam;
  }
  /**
   * Joins the name parts with single spaces and drops the tussenvoegsel only when it is exactly
   * empty. Parts "A", "de", "B" give "A de B"; with an empty tussenvoegsel they give "A B".
   */
  @Override
  public String getNaam()
  {
      if (this._tussenvoegsel.equals(""))
        return  this._voornaam + " " + _achternaam;
      return  this._voornaam + " " + _tussenvoegsel+ " " + _achternaam;
  }
  public String getNaamCensureer()
  {
	  // When _censureer is 1 the name is shown with fixed values; the stored name is kept.
	  if (_censureer==1)
	      return  this._voornaam + " van Leeuwarden";
	  // Without substitution the result is the same as getNaam.
	  if (this._tussenvoegsel.equals(""))
	      return  this._voornaam + " " + _achternaam;
	  return  this._voornaam + " " + _tussenvoegsel+ " " + _achternaam;
  }

  public String get_tussenvoegsel()
  {
    return _tussenvoegsel;
  }
  /**
   * Under substitution, this returns the replacement tussenvoegsel, and get_achternaamCensureer
   * the replacement surname. A caller that prints the parts separately gets the same substitution
   * as getNaamCensureer.
   */
  public String get_tussenvoegselCensureer()
  {
	  if (_censureer==1)
	  {
	      return "van";
	  }
	  return _tussenvoegsel;	  
  }

  public String get_achternaam()
  {
    return _achternaam;
  }
  
  public String get_achternaamCensureer()
  {
	  if (_censureer==1)
	  {
		  return "Leeuwarden";
	  }
	  return _achternaam;	  
  }  

  public String get_huisnr()
  {
    return _huisnr;
  }

  public String get_straatnaam()
  {
    return _straatnaam;
  }

  /**
   * Joins street, house number and suffix with single spaces, so an empty suffix leaves a trailing
   * space: "S", "5", "" give "S 5 ".
   */
  public String get_adres()
  {
    return _straatnaam+" "+_huisnr+" "+_huistoev;
  }

  /**
   * Three licence codes are reported as the single value "VOLW", and any other code is returned
   * unchanged. bindSql writes this mapped value, while getsql_sbnlicentie reads the raw field, so
   * the two SQL paths can store different text for the same participant.
   */
  public String get_sbnlicentie()
  {
    String[] licentieList = { "BSC", "RUC", "TSC" };
    if (Arrays.asList(licentieList).contains(_sbnlicentie))
    {
      return "VOLW";
    }
    return _sbnlicentie;
  }

  public String get_huistoev()
  {
    return _huistoev;
  }

  public String get_postcode()
  {
    return _postcode;
  }

  public String get_woonplaats()
  {
    return _woonplaats;
  }

  public String get_woonplaatsCensureer()
  {
	// Like the name variants, this returns the replacement without changing _woonplaats.
	if (_censureer==1)
	  {
		  return "Leeuwarden";
	  }
	  return _woonplaats;	  
  }  

  
  public String get_land()
  {
    return _land;
  }

  public String get_voorletters()
  {
    return _voorletters;
  }

  public String get_telefoonnummer()
  {
    return _telefoonnummer;
  }

  public Date get_geboortedatum()
  {
    return _geboortedatum;
  }

  public String get_samenloopnummer()
  {
    return _samenloopnummer;
  }

  public String get_estafettenummer()
  {
    return _estafettenummer;
  }

  public String get_email()
  {
    return _email;
  }

  public String get_ice()
  {
    return _ice;
  }

  public String get_rekeninghouder()
  {
    return _rekeninghouder;
  }

  public String get_iban()
  {
    return _iban;
  }

  public String get_bic()
  {
    return _bic;
  }

  public String get_machtigingskenmerk()
  {
    return _machtigingskenmerk;
  }

  /**
   * Looks up the group in the model's group map by the groep_id string, so the key must match that
   * map's keys exactly. The result is whatever the map holds for that key, and getContent handles
   * a null result.
   */
  public TGroep getGroepBijDeelnemer()
  {
    return TModel.getinstance().getGroepmap().get(this.get_groep_id());
  }

  /**
   * Both the empty string and the default "0" mean "not a member"; any other text counts as a
   * member number.
   */
  public boolean isLid()
  {
      return (!this.get_lid_sbnnr().equals("")) && (!this.get_lid_sbnnr().equals("0"));
  }

  public Date get_inschrijfdatum()
  {
    return _inschrijfdatum;
  }

  public int get_teamcaptain()
  {
    return _teamcaptain;
  }

  public double get_betaalbedrag()
  {
    return _betaalbedrag;
  }

  public String get_betaalomschrijving()
  {
    return _betaalomschrijving;
  }

  public Date get_betaaldatum()
  {
    return _betaaldatum;
  }

  public String get_notitie()
  {
    return _notitie;
  }

  public int get_censureer()
  {
    return _censureer;
  }

  public Date get_starttijd()
  {
    return _starttijd;
  }

  public String get_chipcode()
  {
    return _chipcode;
  }
  public int get_lap()
  {
    return _lap;
  }
  public Date get_tussentijd()
  {
    return _tussentijd;
  }

  // SQL stuff
  //--------------------------------------------------------------------------------------------------------------------

  private String getsql_deelnemer_id()
  {
    // Each getsql_ helper renders one field as a SQL literal through TCreateDatabase. These
    // literals are joined into the statements built by getSqlInsert_unprepared, getSqlUpdate and
    // getSqlWhere, while the prepared path binds values in bindSql instead.
    return TCreateDatabase.convertToSqlNumber(_deelnemer_id);
  }

  public String getsql_run_id()
  {
    return TCreateDatabase.convertToSqlNumber(_run_id);
  }

  private String getsql_lid_sbnnr()
  {
    return TCreateDatabase.convertToSqlNumber(_lid_sbnnr);
  }

  private String getsql_voornaam()
  {
    return TCreateDatabase.convertToSqlString(_voornaam);
  }

  private String getsql_tussenvoegsel()
  {
    return TCreateDatabase.convertToSqlString(_tussenvoegsel);
  }

  private String getsql_achternaam()
  {
    return TCreateDatabase.convertToSqlString(_achternaam);
  }

  private String getsql_huisnr()
  {
    return TCreateDatabase.convertToSqlString(_huisnr);
  }

  private String getsql_straatnaam()
  {
    return TCreateDatabase.convertToSqlString(_straatnaam);
  }

  private String getsql_sbnlicentie()
  {
    // This reads the raw _sbnlicentie field, not get_sbnlicentie, so no code is mapped to "VOLW"
    // on this path.
    return TCreateDatabase.convertToSqlString(_sbnlicentie);
  }

  private String getsql_huistoev()
  {
    return TCreateDatabase.convertToSqlString(_huistoev);
  }

  private String getsql_postcode()
  {
    return TCreateDatabase.convertToSqlString(_postcode);
  }

  private String getsql_woonplaats()
  {
    return TCreateDatabase.convertToSqlString(_woonplaats);
  }

  private String getsql_land()
  {
    return TCreateDatabase.convertToSqlString(_land);
  }

  private String getsql_voorletters()
  {
    return TCreateDatabase.convertToSqlString(_voorletters);
  }

  private String getsql_telefoonnummer()
  {
    return TCreateDatabase.convertToSqlString(_telefoonnummer);
  }

  private String getsql_geboortedatum()
  {
    return TCreateDatabase.convertToSqlDate(_geboortedatum);
  }

  private String getsql_geslacht()
  {
    return TCreateDatabase.convertToSqlString(this.getGeslacht());
  }

  private String getsql_email()
  {
    return TCreateDatabase.convertToSqlString(_email);
  }

  private String getsql_ice()
  {
    return TCreateDatabase.convertToSqlString(_ice);
  }

  private String getsql_iban()
  {
    return TCreateDatabase.convertToSqlString(_iban);
  }

  private String getsql_bic()
  {
    return TCreateDatabase.convertToSqlString(_bic);
  }

  private String getsql_machtiginsgkenmerk()
  {
    return TCreateDatabase.convertToSqlString(_machtigingskenmerk);
  }

  public String getsql_catcodemachtiginsgkenmerk()
  {
    return TCreateDatabase.convertToSqlString(_machtigingskenmerk);
  }

  private String getsql_rekeninghouder()
  {
    return TCreateDatabase.convertToSqlString(_rekeninghouder);
  }

  private String getsql_startnummer()
  {
      return TCreateDatabase.convertToSqlNumber(this.getStartnummer());
  }

  private String getsql_samenloopnummer()
  {
    return TCreateDatabase.convertToSqlString(_samenloopnummer);
  }

  private String getsql_estafettenummer()
  {
      return TCreateDatabase.convertToSqlNumber(_estafettenummer);
  }

  private String getsql_groep_id()
  {
    return TCreateDatabase.convertToSqlNumber(_groep_id);
  }

  private String getsql_inschrijfdatum()
  {
    return TCreateDatabase.convertToSqlDate(_inschrijfdatum);
  }

  private String getsql_betaaldatum()
  {
    return TCreateDatabase.convertToSqlDate(_betaaldatum);
  }

  private String getsql_betaalbedrag()
  {
	  // The amount goes through StringFunctions.getNullableDoubleNotRound before
	  // convertToSqlNumber. The int-valued helpers below for extrakostenindicatie, teamcaptain,
	  // censureer and lap use the same conversion.
	  return TCreateDatabase.convertToSqlNumber(StringFunctions.getNullableDoubleNotRound(_betaalbedrag));
  }

  private String getsql_extrakostenindicatie()
  {
    return TCreateDatabase.convertToSqlNumber(StringFunctions.getNullableDoubleNotRound(_extrakostenindicatie));
  }
  private String getsql_teamcaptain()
  {
    return TCreateDatabase.convertToSqlNumber(StringFunctions.getNullableDoubleNotRound(_teamcaptain));
  }

  private String getsql_betaalomschrijving()
  {
    return TCreateDatabase.convertToSqlString(_betaalomschrijving);
  }

  private String getsql_notitie()
  {
    return TCreateDatabase.convertToSqlString(_notitie);
  }

  /**
   * @return the Sql time representation of the time. 
   */
  public String getsql_starttijd()
  {
	  return TCreateDatabase.convertToSqlTime(_starttijd);
  }
  
  private String getsql_chipcode()
  {
    return TCreateDatabase.convertToSqlString(_chipcode);
  }
  private String getsql_censureer()
  {
    return TCreateDatabase.convertToSqlNumber(StringFunctions.getNullableDoubleNotRound(_censureer));
  }
  private String getsql_lap()
  {
    return TCreateDatabase.convertToSqlNumber(StringFunctions.getNullableDoubleNotRound(getLap()));
  }
  /**
   * @return the Sql time representation of the time. 
   */
  public String getsql_tussentijd()
  {
	  return TCreateDatabase.convertToSqlTime(getTussentijd());
  }
  
  public String getsql_catcode()
  {
    return TCreateDatabase.convertToSqlString(_cat_code);
  }

  // setters gebruikt  indien getuple wordt gevuld
  //----------------------------------------
  public void set_deelnemer_id(String val)
  {
    _deelnemer_id = val;
  }

  public void set_run_id(String val)
  {
    _run_id = val;
  }

  public void set_lid_sbnnr(String val)
  {
    _lid_sbnnr = val;
  }

  public void set_voornaam(String val)
  {
    _voornaam = val;
  }

  public void set_tussenvoegsel(String val)
  {
    _tussenvoegsel = val;
  }

  public void set_achternaam(String val)
  {
    _achternaam = val;
  }

  public void set_huisnr(String val)
  {
    _huisnr = val;
  }

  public void set_straatnaam(String val)
  {
    _straatnaam = val;
  }

  public void set_sbnlicentie(String val)
  {
    _sbnlicentie = val;
  }

  public void set_huistoev(String val)
  {
    _huistoev = val;
  }

  public void set_postcode(String val)
  {
    _postcode = val;
  }

  public void set_woonplaats(String val)
  {
    _woonplaats = val;
  }

  public void set_land(String val)
  {
    _land = val;
  }

  public void set_voorletters(String val)
  {
    // Keeps at most the first 10 characters to fit the VARCHAR(10) column: "ABCDEFGHIJKL" is
    // stored as "ABCDEFGHIJ". A null argument throws NullPointerException at length().
    // loadDeelnemer and assignData both pass through here, so their values are truncated too.
    if (val.length() > 10)
      _voorletters  = val.substring(0, 10);
    else
      _voorletters = val;

  }

  public void set_telefoonnummer(String val)
  {
    _telefoonnummer = val;
  }

  public void set_geboortedatum(Date val)
  {
    _geboortedatum = val;
  }

  public void set_email(String val)
  {
    _email = val;
  }

  public void set_ice(String val)
  {
    _ice = val;
  }
  
  public void set_iban(String val)
  {
    _iban = val;
  }

  public void set_bic(String _bic)
  {
    this._bic = _bic;
  }

  public void set_machtigingskenmerk(String _machtigingskenmerk)
  {
    this._machtigingskenmerk = _machtigingskenmerk;
  }

  public void set_rekeninghouder(String val)
  {
    _rekeninghouder = val;
  }

  public void set_samenloopnummer(String val)
  {
    _samenloopnummer = val;
  }

  public void set_estafettenummer(String val)
  {
    _estafettenummer = val;
  }

  public void set_inschrijfdatum(Date val)
  {
    _inschrijfdatum = val;
  }

  public void set_betaaldatum(Date val)
  {
    _betaaldatum = val;
  }

  public void set_betaalbedrag(double val)
  {
    _betaalbedrag = val;
  }

  public void set_betaalomschrijving(String val)
  {
    _betaalomschrijving = val;
  }

  public void set_notitie(String val)
  {
    _notitie = val;
  }

  public void set_starttijd(Date val)
  {
    _starttijd = val;
  }

  public void set_chipcode(String val)
  {
    _chipcode = val;
  }
  public void set_censureer(int val)
  {
    _censureer = val;
  }  
  public void set_lap(int val)
  {
    _lap = val;
  }  
  public void set_tussentijd(Date val)
  {
    _tussentijd = val;
  }  

  public void set_teamcaptain(int val)
  {
    _teamcaptain = val;
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------

  public boolean isVeteraan()
  {
    // Uses the class threshold of 40 years and the same null-birth-date handling as the private
    // helper.
    return isVeteraanMetLeeftijd(VETERANENLEEFTIJD);
  }

  private boolean isVeteraanMetLeeftijd(int veteranenLeeftijd)
  {
    Date gebdat = this.get_geboortedatum();    
    // A missing birth date is logged at debug level and counts as not a veteran, so no date
    // calculation runs on null.
    if (gebdat ==  null)
    {
    	LOG.debug(" gebdat is null " + this.getNaam());
    	return false;
    }
    return DateFunctions.isVeteraan(gebdat,veteranenLeeftijd);
  }
  
  /**
   * Tests the highest band first, because someone of 65 also passes the 50 and 40 tests; reversing
   * the order would label everyone over 40 as "40+". It returns an empty string below 40 or when
   * the birth date is null.
   */
  public String getVeteranenIndicator()
  {
	  if (isVeteraanMetLeeftijd(60))
	  {
		  return "60+";
	  }
	  if (isVeteraanMetLeeftijd(50))
	  {
		  return "50+";
	  }
	  if (isVeteraanMetLeeftijd(40))
	  {
		  return "40+";
	  }
	  return "";
  }

  /**
   * @code verzamelt alle gegevens voor deze deelnemer + de eventuele groep (relatie deelnemer.groepid <-> groep.groepid).
   * @param p_item
   */
  public void getContent(TableItem p_item)
  {
      // Fills one SWT table row, with each setText index being a fixed column of that table.
      // Columns 12, 13 and 2 depend on the category. With no category, columns 12 and 2 stay
      // untouched and keep whatever text the item already had.
      TCategorie cat = this.getCategorieBijDeelnemer();
      if (cat != null)
      {
          p_item.setText(12, cat.get_cat_code());
          // For a group-run category, the displayed start number comes from the participant's
          // group, and column 13 shows the group description.
          if (cat.get_groepsrun())
          {
              TGroep grp = this.getGroepBijDeelnemer();
              if ( grp != null)
              {
                  p_item.setText( 13, grp.get_groep_oms());
                  p_item.setText( 2, grp.getStartnummer());
              } else {
            	  // When the group-run category has no matching group, the start number column
            	  // shows "0".
            	  p_item.setText( 2, "0");
              }
          } else {
        	  p_item.setText( 2, this.getStartnummer());
          }
      }
      p_item.setText(14, this.get_samenloopnummer());
    			  
      p_item.setText( 15,  ""+this.get_startranking());      
      p_item.setText( 16,  ""+this.get_shirtmaat());      
      // Fill in data for the selected row - at[row, column]
      p_item.setText(1, this.get_deelnemer_id())  ;
      p_item.setText(4, this.get_lid_sbnnr())     ;
      p_item.setText(6, this.get_voornaam())      ;
      p_item.setText(7, this.get_tussenvoegsel()) ;
      p_item.setText(8, this.get_achternaam())    ;
      p_item.setText(9, this.get_straatnaam())        ;
      p_item.setText(10, this.get_postcode())          ;
      p_item.setText(11, this.get_woonplaats())        ;
      p_item.setText(5, this.getGeslacht())           ;
      p_item.setText(17, this.get_sbnlicentie());
      
      // The row icon is image 14 for a registered participant and image 13 otherwise, as given by
      // isIngeschreven.
      if (this.isIngeschreven())
        p_item.setImage(TApplication.getInstance().getImage(14));
      else
      {
        p_item.setImage(TApplication.getInstance().getImage(13));
      }

      // Column 3 first shows the participant's own start time as HH:mm:ss. The start-group lookup
      // below can overwrite it.
      Date startijd = this.get_starttijd() ;
      String sStarttijd =  DateFunctions.formatDate3( startijd ,"HH:mm:ss");        
      p_item.setText( 3, sStarttijd);
      TStartGroep sg = null;
      // The start group is looked up for the run currently selected in TModel, using the
      // participant's own start number. When one is found, its start time replaces the value
      // written above.
      TRun selrun = TModel.getinstance().getSelRun();
      sg = StartgroepService.getinstance().loadStartGroepByStartnummer(
    		  selrun, 
    		  this.getStartnummer() );
 	  if( sg != null ){
 		  String starttijd =  DateFunctions.formatDate3( sg.get_starttijd() ,"HH:mm:ss");        
              p_item.setText( 3, starttijd);
 	  }
    }
    

  /**
   * Builds an INSERT with one ? per field in _fieldlist order. With bWithPrimaryKey true, all 51
   * columns appear, so placeholder k is field position k, which matches the indexes bindSql uses.
   * With false, deelnemer_id is skipped and 50 columns remain, leaving the key to the identity
   * default.
   */
  @Override
  public String getSqlInsert( boolean bWithPrimaryKey )
  {
    StringBuilder sb1 = new StringBuilder();
    StringBuilder sb2 = new StringBuilder();

    IControlField f = null;
    int m = 0;

    for (ControlField field : _fieldlist)
    {
      f = field;
      boolean skipPrimaryKey = !bWithPrimaryKey;
      if ( skipPrimaryKey )
      {
        if (f.getname().equals("deelnemer_id")) 
          continue;
      }
      // m counts the columns actually written, so the first written column gets no leading comma.
      // The loop cannot tell this from its position in the list, because the key may be skipped.
      if (m == 0)
      {
        sb1.append(f.getname());
        sb2.append("? ");
      }
      else
      {
        sb1.append( "," + f.getname());
        sb2.append( ",? ");
      }
      m++;
    }
    return " INSERT INTO "+ getTableName() +"("+ sb1.toString() +") values (" + sb2.toString()+")";
  }

  /**
   * The result reads " UPDATE uvp_deelnemer SET run_id = ?1 ,lid_sbnnr = ?2 ..." through the last
   * field, with each column paired to its own position.
   */
  public String getSqlUpdateWithPlaceHolders( )
  {
    StringBuilder sb1 = new StringBuilder();
    int m = 0;

    for (ControlField field : _fieldlist)
    {
      // The key is left out of SET and bound through the trailing WHERE placeholder. Each
      // placeholder carries its field position, so bindSql numbers them as for the insert.
      if (field.getname().equals("deelnemer_id")) 
        continue;

      if (m == 0)
      {
        sb1.append(field.getname());
        sb1.append( " = ?" + field.getdisplayindex() + " ");
      }
      else
      {
        sb1.append( "," + field.getname());
        sb1.append( " = ?" + field.getdisplayindex() + " ");
      }
      m++;
    }
    return " UPDATE "+ getTableName() +" SET "+ sb1.toString() +" WHERE deelnemer_id = ?46 ";
  }  

  /**
   * Parameter numbers are the ControlField positions in _fieldlist, with deelnemer_id at 46, so
   * they line up with the statements getSqlInsert(true) and getSqlUpdateWithPlaceHolders build.
   * Adding, removing or reordering a field means changing the constructor, the COL_ constants and
   * this method together.
   */
  public void bindSql(PreparedStatement ps)  throws Exception
  {
      // Parameters are bound in no particular order, which JDBC allows, but every index from 1 to
      // 51 must be set before the statement runs. Integer.parseInt throws NumberFormatException
      // when deelnemer_id is empty or not numeric.
      ps.setInt(46,  Integer.parseInt( get_deelnemer_id()) );

	  // The exact text "null" binds SQL NULL. Any other value must parse as an int, or the
	  // exception leaves bindSql and the remaining parameters stay unbound.
	  if(get_external_id().equals("null"))
		  ps.setNull(39,  java.sql.Types.NUMERIC);        
	  else
		  ps.setInt(39, Integer.parseInt(get_external_id() ));

	  ps.setInt(1, Integer.parseInt( this.get_run_id()) ); 
		  
      // The category id is bound as a string into the INTEGER column, and the database converts
      // it.
      ps.setString(4, this.getCatid());                  
      
      String cat_code = this.get_cat_code() ; 
      // The stored cat_code is passed through CategorieService.convertCatCode, so the column can
      // differ from get_cat_code(). The literal path in getsql_catcode writes the field
      // unconverted.
      ps.setString(5, CategorieService.getinstance().convertCatCode( cat_code ));

      if(get_lid_sbnnr().equals("null"))
    	  ps.setNull(2,  java.sql.Types.NUMERIC);        
      else
      	ps.setInt(2, Integer.parseInt(get_lid_sbnnr() ));
        
      ps.setString(12,  this.get_straatnaam()           )                   ;
      ps.setString(14,  this.get_huistoev()             );                  
      ps.setString(13,  this.get_huisnr()               );                  
      ps.setString(10,  this.get_postcode()             );                  
      ps.setString(15,  this.get_woonplaats()           );                  
      ps.setString(16,  this.get_land()                 );                  
      ps.setString(7,  this.get_achternaam()            );                  
      ps.setString(6,  this.get_voornaam()              );                  
      ps.setString(9,  this.get_tussenvoegsel()         );                  
      ps.setString(8,  this.get_voorletters()           );                  
      ps.setString(17,  this.getGeslacht()                 );               
      ps.setString(11,  this.get_email()                );                  
      // A null start number binds NULL. Otherwise the string is bound as is into the NUMERIC
      // column.
      if( this.getStartnummer() == null)
    	  ps.setNull( 3,  java.sql.Types.NUMERIC);        
      else
    	  ps.setString( 3,  this.getStartnummer()             );         
        
      if( this.get_geboortedatum() == null)
    	  ps.setNull( 18,  java.sql.Types.DATE) ; 
      else
    	  ps.setDate(18, DateFunctions.UtilDateToSqlDate (this.get_geboortedatum()) );
        
      if( this.get_inschrijfdatum() == null)
    	  ps.setNull( 19,  java.sql.Types.DATE) ; 
      else
    	  ps.setDate(19, DateFunctions.UtilDateToSqlDate (this.get_inschrijfdatum()) );
        
      ps.setString(20,  this.get_telefoonnummer()      );                  
      if( this.get_ice() == null)
    	  ps.setNull( 21,  java.sql.Types.VARCHAR) ;
      else
        	  ps.setString(21,  this.get_ice()  );        
      ps.setString(22,  this.get_sbnlicentie()       );                  

      if( this.get_iban() == null)
    	  ps.setNull( 24,  java.sql.Types.VARCHAR) ;
      else
    	  ps.setString(24,  this.get_iban()  );

      if( this.get_bic() == null)
    	  ps.setNull( 25,  java.sql.Types.VARCHAR) ;
      else
    	  ps.setString(25,  this.get_bic()  );

      if( this.get_machtigingskenmerk() == null)
  		  ps.setNull( 42,  java.sql.Types.VARCHAR) ; 
      else
    	  ps.setString( 42,  this.get_machtigingskenmerk()  );      
        
      if( this.get_rekeninghouder()==null)
    	  ps.setNull( 23,  java.sql.Types.VARCHAR) ;
      else
      	ps.setString(23,   this.get_rekeninghouder());

      // The start time is formatted as HH:mm:ss and parsed back with stringToTimeNL, so only the
      // time-of-day text reaches the parser. When that round trip yields null, the column is bound
      // as NULL.
      String starttijd =  DateFunctions.formatDate3( this.get_starttijd() ,"HH:mm:ss");
      String s = StringFunctions.getNullableString( starttijd );
  	  Date d2 = DateFunctions.stringToTimeNL(s);
      if(d2==null)
  		  ps.setNull(48,  java.sql.Types.TIME);        
      else
    	  ps.setTime(48, DateFunctions.UtilDateToSqlTime(d2));

      if(this.getFinishtijd() == null) 
    	  ps.setNull(26,  java.sql.Types.TIMESTAMP);        
      else
    	  ps.setTimestamp(26,  DateFunctions.UtilDateToSqlTimestamp( this.getFinishtijd()) ); 
      if(this.getStartTijdCorrectie() == null) 
    	  ps.setNull(27,  java.sql.Types.TIME);        
      else
    	  ps.setTime(27,  DateFunctions.UtilDateToSqlTime( this.getStartTijdCorrectie()) ); 
      if(this.getFinishTijdCorrectie() == null) 
    	  ps.setNull(28,  java.sql.Types.TIME);        
      else
    	  ps.setTime( 28,  DateFunctions.UtilDateToSqlTime( this.getFinishTijdCorrectie()) ); 
      if(this.getLooptijd() == null) 
    	  ps.setNull(29,  java.sql.Types.TIME);        
      else
    	  ps.setTime( 29,  DateFunctions.UtilDateToSqlTime( this.getLooptijd()) );
      
      // hindernissen is bound as a string, or as NULL when missing, even though its column is
      // NUMERIC(2).
      if(this.getHindernissen()== null) 
    	  ps.setNull(30,  java.sql.Types.VARCHAR);        
      else
    	  ps.setString(30, this.getHindernissen() );
     
      // Status is always bound as an int, never NULL, so the stored value is whatever getStatus()
      // returns.
      ps.setInt(31, this.getStatus());
      if(this.get_betaaldatum()== null) 
    	  ps.setNull(32,  java.sql.Types.VARCHAR);        
      else
    	  ps.setDate(32,  DateFunctions.UtilDateToSqlDate (this.get_betaaldatum()) );

      ps.setString(33,  this.get_betaalomschrijving()    );
      ps.setDouble(34,  this.get_betaalbedrag()          );
      ps.setString(36,  this.get_notitie()             );                  
      ps.setString(37,  this.get_samenloopnummer()     );                  
        
      // A null or empty relay number is stored as "0", which matches the constructor default.
      if( this.get_estafettenummer()==null  || this.get_estafettenummer().equals("") )
		ps.setString(38,  "0"     );
      else
    	ps.setString(38,  this.get_estafettenummer()     );                  
      ps.setInt(35,  this.get_extrakostenindicatie()     );
      ps.setInt(40,  this.get_teamcaptain()     );    
 	  ps.setInt(47, this.get_censureer() ); 
      

      // groep_id is bound as a string and is NULL only when the field is null. The default "0" is
      // therefore stored as 0, not NULL.
      if( this.get_groep_id()  == null)
    	  ps.setNull( 41,  java.sql.Types.NUMERIC);        
      else
    	  ps.setString( 41, this.get_groep_id()     );
      
      ps.setInt(44,  this.get_startranking() );     
      ps.setInt(45,  this.get_rang()         );      
      ps.setString(43,  this.get_shirtmaat());
      ps.setString(49,  this.get_chipcode());
      ps.setInt( 50, this.getLap());
      if( this.getTussentijd()==null)
    	  ps.setNull(51,  java.sql.Types.TIME);        
      else
    	  ps.setTime(51, DateFunctions.UtilDateToSqlTime(this.getTussentijd()));
  }  

  /**
   * Builds a complete INSERT with literal values, with no placeholders. deelnemer_id is not in the
   * column list, so the identity default from getSqlCreate assigns it. The column names appended
   * to sb1 and the values appended to sb2 are matched only by their order; both lists hold 46
   * entries, and an insertion in one needs the same spot in the other.
   */
  public String getSqlInsert_unprepared()
  {
    StringBuilder sb1 = new StringBuilder();
    StringBuilder sb2 = new StringBuilder();
    sb1.append("run_id");
    sb1.append(",lid_sbnnr");
    sb1.append(",huisnr");
    sb1.append(",straatnaam");
    sb1.append(",huistoev");
    sb1.append(",postcode");
    sb1.append(",woonplaats");
    sb1.append(",land");
    sb1.append(",telefoonnummer");
    sb1.append(",ice");
    sb1.append(",achternaam");
    sb1.append(",voornaam");
    sb1.append(",tussenvoegsel");
    sb1.append(",voorletters");
    sb1.append(",geboortedatum");
    sb1.append(",geslacht");
    sb1.append(",email");
    sb1.append(",sbnlicentie");
    sb1.append(",rekeninghouder");
    sb1.append(",iban");
    sb1.append(",bic");
    sb1.append(",machtigingskenmerk");
    sb1.append(",cat_id");
    sb1.append(",cat_code");
    sb1.append(",startnummer");
    sb1.append(",inschrijfdatum");
    sb1.append(",finishtijd");
    sb1.append(",starttijd_correctie");
    sb1.append(",finishtijd_correctie");
    sb1.append(",looptijd");
    sb1.append(",hindernissen");
    sb1.append(",status");
    sb1.append(",betaaldatum");
    sb1.append(",betaalbedrag");
    sb1.append(",betaalomschrijving");
    sb1.append(",notitie");
    sb1.append(",censureer");
    sb1.append(",samenloopnummer");
    sb1.append(",estafettenummer");
    sb1.append(",extrakostenindicatie");
    sb1.append(",teamcaptain");
    sb1.append(",groep_id");
    sb1.append(",starttijd");
    sb1.append(",chipcode");
    sb1.append(",lap");
    sb1.append(",tussentijd");

    // The values follow exactly the column order of sb1 above. For example, the fifth value is
    // getsql_huistoev() because the fifth column is huistoev.
    sb2.append(getsql_run_id());
    sb2.append( "," + getsql_lid_sbnnr());
    sb2.append( "," + getsql_huisnr());
    sb2.append( "," + getsql_straatnaam());
    sb2.append( "," + getsql_huistoev());
    sb2.append( "," + getsql_postcode());
    sb2.append( "," + getsql_woonplaats());
    sb2.append( "," + getsql_land());
    sb2.append( "," + getsql_telefoonnummer());
    sb2.append( "," + getsql_ice());
    sb2.append( "," + getsql_achternaam());
    sb2.append( "," + getsql_voornaam());
    sb2.append( "," + getsql_tussenvoegsel());
    sb2.append( "," + getsql_voorletters());
    sb2.append( "," + getsql_geboortedatum());
    sb2.append( "," + getsql_geslacht());
    sb2.append( "," + getsql_email());
    sb2.append( "," + getsql_sbnlicentie());
    sb2.append( "," + getsql_rekeninghouder());
    sb2.append( "," + getsql_iban());
    sb2.append( "," + getsql_bic());
    sb2.append( "," + getsql_machtiginsgkenmerk());
    sb2.append( "," + getsqlcatid());
    sb2.append( "," + getsql_catcode());
    sb2.append( "," + getsql_startnummer());
    sb2.append( "," + getsql_inschrijfdatum());
    sb2.append( "," + getsqlfinishtijd());   
    sb2.append( "," + getsqlstarttijdcorrectie ());   
    sb2.append( "," + getsqlfinishtijdcorrectie ());   
    sb2.append( "," + getsqllooptijd ());   
    sb2.append( "," + getsqlhindernissen ()); 
    sb2.append( "," + getsqlstatus ()); 
    sb2.append( "," + getsql_betaaldatum());
    sb2.append( "," + getsql_betaalbedrag());
    sb2.append( "," + getsql_betaalomschrijving());
    sb2.append( "," + getsql_notitie());
    sb2.append( "," + getsql_censureer());
    sb2.append( "," + getsql_samenloopnummer());
    sb2.append( "," + getsql_estafettenummer());
    sb2.append( "," + getsql_extrakostenindicatie());
    sb2.append( "," + getsql_teamcaptain());
    sb2.append( "," + getsql_groep_id());
    sb2.append( "," + getsql_starttijd());
    sb2.append( "," + getsql_chipcode());
    sb2.append( "," + getsql_lap());
    sb2.append( "," + getsql_tussentijd());
    
    return " INSERT INTO "+ getTableName() +"("+ sb1.toString() +") values (" + sb2.toString()+")";
  }

  /**
   * Builds an UPDATE with literal values for the row chosen by getSqlWhere. run_id, external_id,
   * the finish and correction times, looptijd, hindernissen, starttijd, censureer, shirtmaat,
   * startranking and rang are not in the SET list, so this update leaves their stored values as
   * they are.
   */
  @Override
  public String getSqlUpdate( )
  {
    StringBuilder sb = new StringBuilder();
    sb.append("lid_sbnnr = " + getsql_lid_sbnnr());
    sb.append(",huisnr = " + getsql_huisnr());
    sb.append(",straatnaam = " + getsql_straatnaam());
    sb.append(",huistoev = " + getsql_huistoev());
    sb.append(",postcode = " + getsql_postcode());
    sb.append(",woonplaats = " + getsql_woonplaats());
    sb.append(",land = " + getsql_land());
    sb.append(",telefoonnummer = " + getsql_telefoonnummer());
    sb.append(",ice = " + getsql_ice());
    sb.append(",achternaam = " + getsql_achternaam());
    sb.append(",voornaam = " + getsql_voornaam());
    sb.append(",tussenvoegsel = " + getsql_tussenvoegsel());
    sb.append(",voorletters = " + getsql_voorletters());
    sb.append(",geboortedatum = " + getsql_geboortedatum());
    sb.append(",geslacht = " + getsql_geslacht());
    sb.append(",email = " + getsql_email());
    sb.append(",sbnlicentie = " + getsql_sbnlicentie());
    sb.append(",rekeninghouder = " + getsql_rekeninghouder());
    sb.append(",iban = " + getsql_iban());
    sb.append(",bic = " + getsql_bic());
    sb.append(",machtigingskenmerk = " + getsql_machtiginsgkenmerk());
    sb.append(",cat_id = " + getsqlcatid());
    sb.append(",cat_code = " + getsql_catcode());
    sb.append(",startnummer = " + getsql_startnummer());
    sb.append(",samenloopnummer = " + getsql_samenloopnummer());
    sb.append(",estafettenummer = " + getsql_estafettenummer());
    sb.append(",inschrijfdatum = " + getsql_inschrijfdatum());
    sb.append(",betaaldatum = " + getsql_betaaldatum());
    sb.append(",betaalomschrijving = " + getsql_betaalomschrijving());
    sb.append(",betaalbedrag = " + getsql_betaalbedrag());
    sb.append(",extrakostenindicatie = " + getsql_extrakostenindicatie());
    sb.append(",teamcaptain = " + getsql_teamcaptain());
    sb.append(",groep_id = " + getsql_groep_id());
    sb.append(",status   = " + getsqlstatus());
    sb.append(",notitie = " + getsql_notitie());
    sb.append(",chipcode = " + getsql_chipcode());
    sb.append(",lap = " + getsql_lap());
    sb.append(",tussentijd = " + getsql_tussentijd());
    return " UPDATE "+ getTableName() +" SET "+ sb.toString() +" WHERE  "+getSqlWhere();
  }

  /**
   * Selects the row by key only. The key comes from getsql_deelnemer_id, so it goes through the
   * same number conversion as the other numeric literals.
   */
  @Override
  public String getSqlWhere()
  {
    return "deelnemer_id = " + this.getsql_deelnemer_id();
  }

  /**
   * Copies the member number and licence from the member record. The licence code is then used as
   * a category code within the selected run. The category id changes only when such a category
   * exists; otherwise the previous category id stays.
   */
  public void VulMetLidGegevens( TLid lid)
  {
    this.set_lid_sbnnr(lid.lidnr);      
    this.set_sbnlicentie( lid.licentie );      
    TCategorie cat = CategorieService.getinstance().loadCategorieByCode(TModel.getinstance().getSelRun().get_run_id(), lid.licentie); 
    if (cat != null)
    {
        this.setCatid(cat.get_cat_id());
    }
  }
  
  /**
   * Copies only personal, address, contact and bank fields from d. The id, run, category, start
   * number, times, status, payment and group fields of this instance keep their values. Fields are
   * read directly from d's private members, and voorletters passes through its truncating setter.
   */
  public void assignData ( TDeelnemer d)
  {
    this.set_achternaam(d._achternaam) ;        
    this.set_voornaam(d._voornaam);         
    this.set_voorletters(d._voorletters)  ;     
    this.set_lid_sbnnr(d._lid_sbnnr) ;                
    this.set_voornaam(d._voornaam) ;               
    
    this.set_tussenvoegsel(d._tussenvoegsel) ;      
    this.set_achternaam(d._achternaam) ;         
    this.set_straatnaam( d._straatnaam)    ;     
    this.set_huisnr(d._huisnr)     ;             
    this.set_sbnlicentie(d._sbnlicentie);           
    this.set_voorletters(d._voorletters);  
    this.set_huistoev(d._huistoev)         ;        
    this.set_postcode(d._postcode)         ;        
    this.set_woonplaats(d._woonplaats)     ;          
    this.set_land(d._land)                 ;          
    this.set_telefoonnummer(d._telefoonnummer)      ;     
    
    this.set_ice(d._ice)             ;           
    this.set_geboortedatum(d._geboortedatum)         ;
    this.setGeslacht(d.getGeslacht())               ;    
    this.set_email(d._email)        ;            
    this.set_iban(d._iban)          ;            
    this.set_bic(d._bic)            ;            
    this.set_rekeninghouder(d._rekeninghouder)     ; 
  }

  /**
   * Reads every column by name, so the SELECT must include each name used here, but column order
   * does not matter. rs.getInt returns 0 for SQL NULL, so startranking, rang, status,
   * extrakostenindicatie, teamcaptain, censureer and lap come back as 0. rs.getDate and rs.getTime
   * return null for SQL NULL.
   */
  public void loadDeelnemer(ResultSet rs) throws SQLException
  {
    set_deelnemer_id(                StringFunctions.getNullableString(rs.getString("deelnemer_id"        ))    );
    set_external_id(                 StringFunctions.getNullableString(rs.getString("external_id"        ))    );
    set_run_id(                 StringFunctions.getNullableString(rs.getString("run_id"        ))    );
    set_lid_sbnnr(              StringFunctions.getNullableString(rs.getString("lid_sbnnr"     ))    );
    set_voornaam(               StringFunctions.getNullableString(rs.getString("voornaam"      ))    );
    set_tussenvoegsel(          StringFunctions.getNullableString(rs.getString("tussenvoegsel" ))    );
    set_achternaam(             StringFunctions.getNullableString(rs.getString("achternaam"    ))    );
    set_straatnaam(             StringFunctions.getNullableString(rs.getString("straatnaam"    ))    );
    set_huisnr(                 StringFunctions.getNullableString(rs.getString("huisnr"        ))    );
    set_sbnlicentie(            StringFunctions.getNullableString(rs.getString("sbnlicentie"   ))    );
    set_huistoev(               StringFunctions.getNullableString(rs.getString("huistoev"      ))    );
    set_postcode(               StringFunctions.getNullableString(rs.getString("postcode"      ))    );
    // voorletters goes through set_voorletters, so a stored value longer than 10 characters would
    // be cut to 10 on load.
    set_voorletters(            StringFunctions.getNullableString(rs.getString("voorletters"   ))    );
    set_woonplaats(             StringFunctions.getNullableString(rs.getString("woonplaats"    ))    );
    set_land(                   StringFunctions.getNullableString(rs.getString("land"          ))    );
    set_geboortedatum(            rs.getDate("geboortedatum"             )    );    
    set_telefoonnummer(         StringFunctions.getNullableString(rs.getString("telefoonnummer"))    );
    set_ice(                    StringFunctions.getNullableString(rs.getString("ice"           ))    );
    set_email(                  StringFunctions.getNullableString(rs.getString("email"         ))    );
    set_rekeninghouder(         StringFunctions.getNullableString( rs.getString("rekeninghouder"))    );
    set_iban(                   StringFunctions.getNullableString( rs.getString("iban"))    );
    set_bic(                    StringFunctions.getNullableString( rs.getString("bic"))    );
    set_machtigingskenmerk(     StringFunctions.getNullableString( rs.getString("machtigingskenmerk"))    );
    this.setStartnummer(               StringFunctions.getNullableString( rs.getString("startnummer"      ))    );
    set_samenloopnummer(        StringFunctions.getNullableString( rs.getString("samenloopnummer"))    );
    set_estafettenummer(        StringFunctions.getNullableString( rs.getString("estafettenummer"))    );
    set_startranking(        	rs.getInt( "startranking")    );
    set_rang(    				rs.getInt( "rang")    );
    set_shirtmaat(              StringFunctions.getNullableString(rs.getString("shirtmaat"      ))    );
    this.setCatid(          	   		StringFunctions.getNullableString( rs.getString("cat_id"    ))         );     
    set_cat_code(          StringFunctions.getNullableString( rs.getString("cat_code"    ))         );    
       
    set_inschrijfdatum(          rs.getDate("inschrijfdatum"   )    );
    this.setGeslacht(       StringFunctions.getNullableString(rs.getString("geslacht"   ))    );
    this.setHindernissen(    StringFunctions.getNullableString(rs.getString("hindernissen"   ))    );
    this.setStatus(    rs.getInt("status"    ))    ;
    set_betaaldatum(           rs.getDate("betaaldatum"  )    );      
    set_betaalomschrijving(       StringFunctions.getNullableString(  rs.getString("betaalomschrijving")     )    );
	set_betaalbedrag( rs.getDouble("betaalbedrag") );    
    set_notitie(      StringFunctions.getNullableString( rs.getString("notitie"          ))    );    
    set_chipcode( StringFunctions.getNullableString( rs.getString("chipcode"          ))    );
    // starttijd is read as text and parsed with stringToTimeNL, the same parser bindSql uses on
    // the way in. The other time columns below are read with rs.getTime.
    String s = StringFunctions.getNullableString( rs.getString("starttijd") );
	Date d2 = DateFunctions.stringToTimeNL(s);
	set_starttijd(               d2);          
    setFinishtijd(                 rs.getTime("finishtijd"                  ));
    setFinishTijdCorrectie(              rs.getTime("finishtijd_correctie" ));
    setStartTijdCorrectie(		         rs.getTime("starttijd_correctie" ));
    setLooptijd(                   rs.getTime("looptijd"                ));
    
    setTussentijd(                 rs.getTime("tussentijd"));
    
    this.set_extrakostenindicatie(    rs.getInt("extrakostenindicatie")	);      
    this.set_teamcaptain(    rs.getInt("teamcaptain")	);      
    this.set_censureer(    rs.getInt("censureer")	);      
    this.setLap(    rs.getInt("lap")	);      
    this.set_groep_id(    StringFunctions.getNullableString( rs.getString("groep_id")	)     );      
  }

  public Boolean get_daginschrijving()
  {
    return _daginschrijving;
  }

  public void set_daginschrijving(Boolean _daginschrijving)
  {
    this._daginschrijving = _daginschrijving;
  }


  private int get_extrakostenindicatie()
  {
    return _extrakostenindicatie;
  }

  private void set_extrakostenindicatie(int _extrakostenindicatie)
  {
    this._extrakostenindicatie = _extrakostenindicatie;
  }

  private String get_external_id()
  {
	return _external_id;
	}

	private void set_external_id(String _external_id)
	{
	this._external_id = _external_id;
	}
  
	public void set_cat_code(String cat_code)
	{
		this._cat_code = cat_code;
	}
	
	public String get_cat_code()
	{
		return this._cat_code;
	}
  public String get_rawcatcode()
  {
    return _rawcatcode;
  }

  public void set_rawcatcode(String _rawcatcode)
  {
    this._rawcatcode = _rawcatcode;
  }

  /**
   * Any positive teamcaptain value counts, not only 1.
   */
  public boolean isTeamCaptain()
  {
    return this.get_teamcaptain()>0;
  }

  /**
   * The three group tests all return false when the participant has no category, and otherwise
   * report the matching flag of that category.
   */
  public boolean isGroepsLid()
  {
	TCategorie cat = this.getCategorieBijDeelnemer() ; 
    if (cat != null)
    {
  	  return cat.get_groepsrun();

    }
    return false;
  }

  public boolean isVariabeleGroep()
  {
	TCategorie cat = this.getCategorieBijDeelnemer() ; 
    if (cat != null)
    {
  	  return cat.get_variabelegroep();

    }
    return false;
  }
  public boolean isEstafetteGroep() 
  {
	TCategorie cat = this.getCategorieBijDeelnemer() ;    
	if (cat != null)
	{
	  return cat.get_estafettegroep();
  
	}
	return false;
  }
  
  
  public String get_groep_id()
  {
    return _groep_id;
  }

  public void set_groep_id(String _groep_id)
  {
    this._groep_id = _groep_id;
  }

  /**
   * Compares start numbers as integers, so "9" sorts before "10", where a string comparison would
   * put "10" first. A null or non-numeric start number on either side throws
   * NumberFormatException, so every participant in a sorted collection needs a numeric start
   * number.
   */
  @Override
  public int compareTo(IFinishable o)
  {
    Integer iStartnummer1 = Integer.parseInt( this.getStartnummer());
    Integer iStartnummer2 = Integer.parseInt( o.getStartnummer());

    return iStartnummer1.compareTo(iStartnummer2);
  }

  @Override
  public String toString()
  {
	  return "deelnemer: " + this.get_deelnemer_id() + " - " + this.getNaam();
  }

  public int get_punten()
  {
    return _punten;
  }

  public void set_punten(int _punten)
  {
    this._punten = _punten;
  }

  public void set_punten_vet40(int _punten_vet40)
  {
    this._punten_vet40 = _punten_vet40;
  }

  public void set_punten_vet50(int _punten_vet50)
  {
    this._punten_vet50 = _punten_vet50;
  }  
  public int get_punten_overall()
  {
    return _punten_overall;
  }

  public int get_punten_vet40()
  {
    return _punten_vet40;
  }

  public int get_punten_vet50()
  {
    return _punten_vet50;
  }
  
  public void set_punten_overall(int _punten_overall)
  {
    this._punten_overall = _punten_overall;
  }

  
  public int get_startranking()
  {
	  return this._startranking;	  
  }  
  public void set_startranking(int _startranking)
  {
    this._startranking = _startranking;
  }  
  
  public int get_rang()
  {
	  return this._rang;	  
  }  
  public void set_rang (int _rang)
  {
    this._rang = _rang;  
  }  
  
  public String get_shirtmaat()
  {
    return _shirtmaat;
  }

  public void set_shirtmaat(String _shirtmaat)
  {
    this._shirtmaat = _shirtmaat;
  }  

  /**
   * Unlike getVeteranenIndicator, this measures age at the given reference date through ageAt. It
   * returns an empty string when the birth date is null or the age is below 40. The bands are
   * tested from 60 down, so an age of 52 gives "50+".
   */
  public String get_veteranenIndicatie(Date peildatum)
  {
    if (this.get_geboortedatum() == null)
      return "";
    
    int leeftijd = ageAt(peildatum, this.get_geboortedatum());    
    if (leeftijd >= 60) {
      return "60+";
    }
    else
    {
      if (leeftijd >= 50) {
        return "50+";
      }
      else
      {
        if (leeftijd >= 40) {
          return "40+";
        }
      }
    }
    return "";
  }
  
  /**
   * Starts from the difference in calendar years and subtracts one when the reference day falls
   * earlier in the year than the birthday. Both dates use the default Calendar time zone.
   */
  private int ageAt( Date ageReferenceDate, Date dateOfBirth) 
  {
    Calendar calAgeReferenceDate = Calendar.getInstance();
    Calendar calDateOfBirth = Calendar.getInstance();
    calAgeReferenceDate.setTime(ageReferenceDate);
    calDateOfBirth.setTime(dateOfBirth);
    int age =  calAgeReferenceDate.get(Calendar.YEAR)- calDateOfBirth.get(Calendar.YEAR);
    // Month and day are packed into one number for the comparison. Calendar.MONTH is zero-based,
    // but both sides use it, so the order is still correct: month index 2, day 5 gives "02"+"05",
    // or 205, and against a birthday with month index 2, day 10 (210) the year difference drops by
    // one. On the birthday itself both numbers are equal, so the person already counts as the new
    // age.
    int refDateMonth = Integer.parseInt(String.format("%02d", calAgeReferenceDate.get(Calendar.MONTH)) + String.format("%02d", calAgeReferenceDate.get(Calendar.DATE) ));
    int dobDateMonth = Integer.parseInt(String.format("%02d", calDateOfBirth.get(Calendar.MONTH)) + String.format("%02d", calDateOfBirth.get(Calendar.DATE) ));
    if( refDateMonth < dobDateMonth)
    	age--;      
    return age;
  }
}
