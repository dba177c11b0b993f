/*
 * Reads timing passings from a local MySQL times table and turns each passing into a status for
 * the selected run. getMylapsPassings lists today's 50 latest passings at one location with a
 * millisecond-adjusted clock time, while getRawMylapsData and getCountMylapsDataRows read or count
 * all rows of one date. Each query opens its own JDBC connection, which closeQuietly closes.
 * doPassing takes one passing row, finds the participant or group by chip code, chooses the kind
 * of timing point from the length of the location name and writes the results back into the same
 * array. The fields _dln, _selRun and starttijd are shared with the private helpers, which rely on
 * doPassing having set _dln first.
 */
package pelnerix.uvp.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;

public class UvpMylapsService {
	private static final Logger LOG = Logger.getLogger(UvpMylapsService.class);
	/**
	 * Lazily created shared instance returned by getinstance.
	 */
	private static UvpMylapsService instance = null;
	
	private final String host;
    private final String username;
    private final String password;
    private final String database;
    /**
     * Built once from the fields above; every query method passes it to DriverManager together
     * with username and password.
     */
    private final String connectionUrl;
    private IFinishable _dln;
    private TRun _selRun;
    private Date starttijd;
    
	public static final UvpMylapsService getinstance() {
		if(instance != null) {
			return instance;
		}
		instance = new UvpMylapsService();
		return instance;
	}
	
	public UvpMylapsService() {
        this.host = "localhost";
        this.username = "uvpmylaps-local";
        this.password = "DB_PASSWORD_PLACEHOLDER";
        this.database = "local_uvpmylaps";
        this.connectionUrl = "jdbc:mysql://" + host + ":" + "3306"  + "/" + database + "?serverTimeZone=UTC";
	}
	
	/**
	 * Returns rows of {location, chip, chip type, time}, where the time is DayTime2 plus a
	 * three-digit millisecond part adjusted by the sign of MilliSecs.
	 */
	@SuppressWarnings("static-access")
	public List<String[]> getMylapsPassings(String location) throws SQLException {
		List<String[]> result = new ArrayList<String[]>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String today = DateFunctions.today();
                
        // msec takes the last three characters of MilliSecs and sign its first. Rows are sorted on
        // the text "HH:mm:ss.mmm" descending, and at most 50 are read. The date filter compares
        // against DateFunctions.today(), so that string must have the '%Y-%m-%d' form for any row
        // to match.
        String sql = " select *, DATE_FORMAT(ChipTime, '%H:%i:%s') as DayTime2, substring(MilliSecs,-3,3) as msec, substring(MilliSecs,1,1) as sign";
        sql=sql+" from times where Location = ? ";
        sql=sql+" and DATE_FORMAT(ChipTime, '%Y-%m-%d') = ? ";
        sql=sql+" order by concat(concat(DATE_FORMAT(ChipTime, '%H:%i:%s'),'.'),substring(MilliSecs,-3,3)) desc limit 50 ";
       
        
        try {
            conn = DriverManager.getConnection(connectionUrl, username, password);
            ps = conn.prepareStatement(sql);
            ps.setString(1, location);
            ps.setString(2, today);
            rs = ps.executeQuery();
            int colcount = rs.getMetaData().getColumnCount();
            while(rs.next()) {
                // The array is sized by the column count of "select *" plus the three computed
                // columns, but only indexes 0 to 3 are filled.
                String[] row = new String[colcount];
                row[0] = rs.getString("Location");
            	row[1] = rs.getString("Chip");
            	row[2] = rs.getString("ChipType");
            	row[3] = rs.getString("DayTime2");
            	String sign = rs.getString("sign");
            	// A non-numeric msec throws NumberFormatException. The catch below ends the loop,
            	// and the rows added so far are still returned.
            	int ms = Integer.valueOf(rs.getString("msec"));
            	Date clocktime = DateFunctions.stringToTimeNL(row[3]);
         
            	// Negative sign: the millisecond part becomes 1000 - ms. With msec "700" and
            	// 10:00:05 this gives 10:00:05.300. With msec "200" the second drops by one,
            	// giving 10:00:04.800.
            	if(sign.equals("-")) {
            		int msCorr = 1000 - ms;
            		String msCorr_formatted = String.format("%03d", msCorr);
            		
            		if (ms >= 500  ) {
           	      		row[3] = rs.getString("DayTime2") + "." + msCorr_formatted;	
           	      	} else {
           	      		Date newdate = DateFunctions.timeMinusOneSec(clocktime);
           	      		SimpleDateFormat newtime = new SimpleDateFormat("HH:mm:ss");
           	      		String time = newtime.format(newdate);
           	      		row[3] = time + "." + msCorr_formatted;	
           	      	}
            	} else {
    					
           	      	// Positive sign: msec "700" with 10:00:05 gives 10:00:04.700, and msec "200"
           	      	// gives 10:00:05.200.
           	      	if (ms >= 500  ) {
           	      		
           	      		Date newdate = DateFunctions.timeMinusOneSec(clocktime);
           	      		SimpleDateFormat newtime = new SimpleDateFormat("HH:mm:ss");
           	      		String time = newtime.format(newdate);
           	      		row[3] = time + "." + rs.getString("msec");	
           	      		
           	      	} else {
           
           	      		row[3] = rs.getString("DayTime2") + "." + rs.getString("msec");	
           	      	
           	      		
           	      	}
           		}
            	result.add(row);
            }
            
            
            rs.close();
       } catch (SQLException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
        } finally {
            closeQuietly(ps, conn);
        }
        
        return result;
	}
	
	/**
	 * The date must equal the first ten characters of ChipTime, and substring(ChipTime,12,8) picks
	 * the eight characters of the time after the date and a space. On an SQL error the error is
	 * printed and an empty or partial list is returned.
	 */
	public List<String[]> getRawMylapsData(String date) throws SQLException {
		List<String[]> result = new ArrayList<String[]>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT Chip, substring(ChipTime,12,8) as Time, Location, LapRaw ";
        sql = sql + "FROM times "; 
        sql = sql + "WHERE substring(ChipTime,1,10) = ?; ";
       
        
       try {

            conn = DriverManager.getConnection(connectionUrl, username, password);
            ps = conn.prepareStatement(sql);
            ps.setString(1, date);
            rs = ps.executeQuery();
            int colcount = rs.getMetaData().getColumnCount();
            
            while(rs.next()) {
                String[] row = new String[colcount];
            	row[0] = rs.getString("Chip");
            	row[1] = rs.getString("Time");
            	row[2] = rs.getString("Location");
            	row[3] = rs.getString("LapRaw");
            	
            	result.add(row);
            }
            
            
            rs.close();
       } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ps, conn);
        }
             
        return result;
	}
	
	/**
	 * Returns 0 when the query yields no row or fails; the SQL error is printed, not thrown.
	 */
	public int getCountMylapsDataRows (String date) {
		
		Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int aantal = 0;
        
        String sql = "select count(*) as aantal from times where substring(ChipTime,1,10) = ?; ";
        
       
        try {
            conn = DriverManager.getConnection(connectionUrl, username, password);
            ps = conn.prepareStatement(sql);
            ps.setString(1, date);
            rs = ps.executeQuery();
            
       
            if (rs.next()) {
            	 aantal = rs.getInt("aantal");
            } 
       
            rs.close();
       } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ps, conn);
        }
      	return aantal;
	}
	
	/**
	 * The statement is closed first, then the connection. A failure while closing the connection
	 * is printed and not rethrown.
	 */
	private void closeQuietly(PreparedStatement ps, Connection conn) {
		TSqlExecute.closeStatement(ps);
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects passing[0] location, [1] time as "HH:mm:ss.SSS" and [2] chip code. It fills [8]
	 * name, [9] shirt number, [10] category code, [11] status, [12] run id, [13] residence, [14]
	 * start time, [15] elapsed time, [16] group id and [17] lap. The list holds that same array as
	 * its only element.
	 */
	public List<String[]> doPassing(String[] passing) {
		List<String[]> result = new ArrayList<String[]>();
		_selRun = TModel.getinstance().getSelRun();
		String runid = _selRun.get_run_id();
		
		String locatie = passing[0];
		String chipcode = passing[2];   // huidige chipcode
		String dt = "1970-00-01 00:00:00.000";
		boolean doFinish = false;
		boolean doSetLap = false;
		boolean doUpdateStatus = false;
		
		long looptijd = 0;
		int groepid = 0;
		String naam = " ";
		String wpl = " ";
		String startnr= " ";
		
		// A null result leads to the "onbekende deelnemer" branch, because _dln stays null when
		// groepid is 0.
		TDeelnemer d = DeelnemerService.getinstance().loadDeelnemerBijChipcode(runid, chipcode);	
		if(d!=null) {
			startnr = d.getStartnummer();
			naam = d.getNaamCensureer();
			wpl = d.get_woonplaatsCensureer();
			passing[13] = wpl;
			groepid = Integer.valueOf(d.get_groep_id());
		}
		_dln = d;
		// For a group member, the group loaded by start number replaces the participant in _dln,
		// so name, category and start time come from the group. Residence is blanked, but laps
		// below still use d.
		if(groepid>0) {
			TGroep grp = GroepService.getinstance().loadGroepBijStartnummer(_selRun, startnr);
			
			naam = grp.getNaam();
			passing[8] = naam;
			passing[13] = " ";
			passing[16] = String.valueOf(groepid);
			_dln = grp;
		}
		else {
			passing[16] = String.valueOf("0");
		}
		
		if(_dln!=null)  {
			TCategorie cat = CategorieService.getinstance().loadCategorieById2(runid, _dln.getCatid());
			String catcode = cat.get_cat_code();
			
			// A string comparison: "12" passes, while "0" and the default " " fail, because a
			// space sorts before '0'.
			if((startnr.compareTo("0")>0) && (!startnr.equals(null)))	{				
				starttijd = getStarttijd(runid, _dln);
				passing[14] = starttijd == null ? " " : DateFunctions.formatTimeHMS(starttijd);

				if(starttijd == null) {
					passing[11] = "geen starttijd bekend!";
					passing[14] = " ";
				}
				
				// datestring voor tijdsvergelijking
				dt = "1970-01-01 " + passing[1];
				// Both passing and start times are compared as millisecond values, so the passing
				// time is parsed on a fixed date.
				Date passingtijd = DateFunctions.stringToDateTimeNL(dt);			
				
				// de lengte van de locatienaam bepaalt het soort meetpunt
				switch (locatie.length()) {
				  case 5:			  
					  if (starttijd != null) passing[11] = getStartStatus(_dln,starttijd,passingtijd);
					  break;
				  case 10:
					  int ronde = 0;					 
					  if (starttijd != null) {
					  // The elapsed time is the passing minus the start, less 3600000 ms, wrapped
					  // in a Date and formatted as HMS. Start 10:00:00 and passing 10:25:30 give
					  // 1530000 ms before that subtraction.
					  looptijd = passingtijd.getTime() - starttijd.getTime();
					  Date res = new Date(looptijd - 3600000 );  
					  passing[15] = DateFunctions.formatTimeHMS(res);
					  }
					  passing[11] = "doorkomst";
					  
					  // The first lap passing has no previous intermediate time, so 00:00:00 is
					  // used and always counts as a new lap.
					  if(d.getTussentijd() == null) {
						   Date TussentijdNull =  DateFunctions.stringToTimeNL("00:00:00");
						   d.setTussentijd(TussentijdNull);
					   }
					  // Passings less than one second after the last counted one add no lap. With
					  // the last at 10:00:00.000 and this at 10:00:00.500, the difference is 500
					  // and the lap count stays the same.
					  Long timedif = passingtijd.getTime() - d.getTussentijd().getTime(); 
					  if(timedif > 999) {
						  d.setTussentijd(passingtijd);
						  ronde = d.getLap() + 1;
						  d.setLap(ronde);	
						  doSetLap = true;
					  }
					  passing[17] = Integer.toString(d.getLap());
					  break;
				  case 7:	
					  
					  if (starttijd != null) {
					  looptijd = passingtijd.getTime() - starttijd.getTime();
					  Date res1 = new Date(looptijd - 3600000 );  
					  passing[15] = DateFunctions.formatTimeHMS(res1);
					  }
					  passing[11]= getSpeakerStatus(_dln,starttijd,passingtijd,passing[1]);
					  break;
				  case 6: 	 
					  passing[11]= getFinishStatus(_dln,starttijd,passingtijd,passing[1]);
					  if(passing[11] == "gefinished"){	  
						  doFinish = true;
					  }
					  break;
				  default:
					  passing[11] = " "; 
					  break;
				}  // end switch				
				passing[8] = naam ;
				passing[9] = DeelnemerService.getinstance().getShirtnummer(d);
				passing[10]= catcode;
			}
			else {
				passing[8] = " ";
				passing[9] = " ";
				passing[10]= catcode;
				passing[11] = "geen startnummer bekend!";
				passing[13] = " ";
			} 	
			
			if (doUpdateStatus) {
				d.setStatus(9);
				FinishService.getinstance().saveDiskwalificatieActie(d);
			}
			
			// Finishing sets status 5 and then hands the entity and the passing datetime string to
			// FinishService.
			if (doFinish) {
				_dln.setStatus(5);
				FinishService.getinstance().doFinish(_dln, dt, null, null);
			}
			
			if (doSetLap) {
				FinishService.getinstance().saveLapActie(d);
			}
			
		}
		else {
			
			passing[8] = " ";
			passing[9] = " ";
			passing[10] = " ";
			passing[11] = "onbekende deelnemer";
			passing[13] = " ";
		}  // end if _dln== null
		// The run id is written on every path, including for unknown chips.
		passing[12] = runid;
		result.add(passing);
		
		return result;
	}
	
	/**
	 * Reads the field _dln rather than dln and stores the result in the starttijd field. The
	 * entity's own start time is replaced by its start group's start time when the category exists
	 * and the group has one.
	 */
	private Date getStarttijd(String runid, IFinishable dln) {
		starttijd = null;	
		starttijd = _dln.getStarttijd();
		TCategorie cat = CategorieService.getinstance().loadCategorieById2(runid, _dln.getCatid());	
		Date sg_starttijd = null;
		
		if(cat!=null)  {			 
				 TRun selRun = TModel.getinstance().getSelRun();
				 TStartGroep sg = StartgroepService.getinstance().loadStartGroepByStartnummer(selRun, _dln.getStartnummer());
				 if(sg!=null) {
					 sg_starttijd = sg.get_starttijd();
					 if(sg_starttijd != null)  starttijd = sg_starttijd;
				 }
		}
		return starttijd;
	}
	
	/**
	 * Start 10:00:00 with a passing at 10:02:30 gives timedif -150000, inside ±180000. The status
	 * becomes blank and status 9 is saved. A passing at 10:04:00 gives -240000 and "afwijkende
	 * starttijd". An entity with status 5 is left unchanged.
	 */
	private String getStartStatus(IFinishable d, Date starttijd, Date passingtijd) {
		
		long timedif = starttijd.getTime() - passingtijd.getTime(); 
		long diflimit = 3 * 60 * 1000;
		String status = "";
		if(d.getStatus() == 5) {    // finished
			status = "reeds gefinished";
		}   
		else {
			if (timedif >= -diflimit  && timedif <= diflimit) { // binnen 3 minuten van de starttijd
			 	status = " ";
			 	
			 	d.setStatus(9);
			 	FinishService.getinstance().saveDiskwalificatieActie(d);
			 } 
			 else {
				 status = "afwijkende starttijd";				 
			 }
		}
		return status;
	}
	
	/**
	 * For a finished entity, a passing whose text equals the stored finish time as "HH:mm:ss.SSS"
	 * counts as a normal passing. Any other time yields "eerder gefinished".
	 */
	private String getSpeakerStatus(IFinishable d, Date starttijd, Date passingtijd, String time) {
		String status = "";
		if(d.isGefinished()) {
			String ft = DateFunctions.formatDate3(_dln.getFinishtijd(), "HH:mm:ss.SSS");
			if(ft.contentEquals(time))
				status = "doorkomst";
			else
				status = "eerder gefinished";			
		}
		else {
			if(starttijd==null) {   
				status = "geen starttijd";
			}
			else {  // start tijd
				if(passingtijd.getTime() < starttijd.getTime()) {
					status = "nog niet gestart";
				}
				else {
					status = "doorkomst";
				}	
			}
		}		
		return status;
	}
	
	/**
	 * Mirrors getSpeakerStatus, but returns "gefinished" instead of "doorkomst". That value makes
	 * doPassing record the finish, so rereading the exact finish passing records it again.
	 */
	private String getFinishStatus(IFinishable d, Date starttijd, Date passingtijd, String time) {
		String status = "";
		
		if(d.isGefinished()) {
			String ft = DateFunctions.formatDate3(_dln.getFinishtijd(), "HH:mm:ss.SSS");
			if(ft.contentEquals(time))
				status = "gefinished";
			else	
				status = "eerder gefinished";
		}
		else {
			if(starttijd==null) {   
				status = "geen starttijd";
			}
			else {  // start tijd
				if(passingtijd.getTime() < starttijd.getTime()) {
					status = "nog niet gestart";
				}
				else {
					status = "gefinished";
				}	
			}
		}		
		return status;
	}
}
