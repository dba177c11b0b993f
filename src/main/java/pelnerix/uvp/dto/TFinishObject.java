/*
 * Holds one finish record (start number, category, finish and correction times, run times, lap,
 * status code and point totals) and turns it into SQL UPDATE statements, using the table name and
 * WHERE clause supplied by the base entity. Each getsql* helper formats one field through a
 * TCreateDatabase converter. Each getSqlUpdate* method splices those helpers into its own SET
 * clause, so every update writes only its own group of columns. Status codes 0 to 5 map to short
 * labels for result lists and to long descriptions, with 5 meaning finished. Participant, start
 * group and start time are looked up through services for the run currently selected in TModel,
 * keyed on the start number.
 */
package pelnerix.uvp.dto;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.StartgroepService;

public class TFinishObject extends TBaseEntiteit implements IFinishable {
	private static Logger LOG = Logger.getLogger(TFinishObject.class);
	private String catid;
	private String catcode;
	private String startnummer;
	private String lid_sbnnr;
	private Date finishtijd;
	private Date finishTijdCorrectie;
	private Date startTijdCorrectie;
	private Date looptijd;
	private Date looptijd1;
	private Date looptijd2;
	private Date looptijd3;
	private Date looptijd4;
	private long looptijdrelatief;
	private String looptijdAsString;
	private Date tussentijd;
	/**
	 * Obstacle count is kept as text and converted to a SQL number only when written.
	 */
	private String hindernissen = "0";
	private long punten;
	private long punten_overall;
	private long punten_vet40;
	private long punten_vet50;
	private String positie;
	/**
	 * Status 0 is the not-yet-finished code; getStatusOms lists the meaning of each code 0 to 5.
	 */
	private int status = 0;
	private String geslacht;
	private int lap;
	
	public TFinishObject() {
		this.looptijdrelatief = 0;
		this.hindernissen = "0";
		this.geslacht = "M";
		this.punten = 0;
		this.punten_overall = 0;
	}
	/**
	 * Writes the finish time as a full timestamp but the two corrections and the run time through
	 * the time converter, and writes status in the same statement so a finish and its status are
	 * stored together. Result shape: " UPDATE <table> SET  finishtijd = ...,finishtijd_correctie =
	 * ...,starttijd_correctie = ...,looptijd = ...,status   = ... WHERE  <where>".
	 */
	public String getSqlUpdateFinish() {
		StringBuilder sb = new StringBuilder();
		sb.append(" finishtijd = "          + this.getsqlfinishtijd());
		sb.append(",finishtijd_correctie = "+ this.getsqlfinishtijdcorrectie());
		sb.append(",starttijd_correctie = " + this.getsqlstarttijdcorrectie());
		sb.append(",looptijd = "            + this.getsqllooptijd());
		sb.append(",status   = "            + this.getsqlstatus());
		return " UPDATE " + this.getTableName() + " SET " + sb.toString() + " WHERE  " + this.getSqlWhere();
	}
	/**
	 * Touches only the hindernissen column, leaving finish times and status as stored.
	 */
	public String getSqlUpdateHindernissen() {
		StringBuilder sb = new StringBuilder();
		sb.append(" hindernissen    = "   + this.getsqlhindernissen());
		return " UPDATE " + this.getTableName() + " SET " + sb.toString() + " WHERE  " + this.getSqlWhere();
	}
	/**
	 * Writes whatever status is set, so it can store any code, not only the disqualification codes
	 * 1 and 2.
	 */
	public String getSqlUpdateDiskwalificatie() {
		StringBuilder sb = new StringBuilder();
		sb.append("status = "            + this.getsqlstatus());
		return " UPDATE " + this.getTableName() + " SET " + sb.toString() + " WHERE  " + this.getSqlWhere();
	}
	/**
	 * Stores the lap counter together with its intermediate time in one statement.
	 */
	public String getSqlUpdateLap() {
		StringBuilder sb = new StringBuilder();
		sb.append(" lap = "           + this.getsqlLap());
		sb.append(",tussentijd = "    + this.getsqlTussentijd());
		return " UPDATE " + this.getTableName() + " SET " + sb.toString() + " WHERE  " + this.getSqlWhere();
	}
	public String getPositie() {
		return this.positie;
	}
	public void setPositie(String val) {
		this.positie = val;
	}
	public String getHindernissen() {
		// Only an empty string is reported as "0"; the field itself keeps the empty value, and
		// getsqlhindernissen converts that raw value.
		if (this.hindernissen.equals("")) {
			return "0";
		} else {
			return this.hindernissen;			
		}
	}
	public void setHindernissen(String val) {
		this.hindernissen = val;
	}
	public String getsqlhindernissen() {
		return TCreateDatabase.convertToSqlNumber(this.hindernissen);
	}
	public int getStatus() {
		return this.status;
	}
	public void setStatus(int val) {
		this.status = val;;
	}
	public String getsqlstatus() {
		return String.valueOf(this.status);
	}
	public int getLap() {
		return this.lap;
	}
	public void setLap(int val) {
		this.lap = val;;
	}
	public String getsqlLap() {
		return String.valueOf(this.lap);
	}
	public Date getTussentijd() {
		return this.tussentijd;
	}
	public void setTussentijd(Date val) {
		this.tussentijd = val;
	}
	public String getsqlTussentijd() {
		return TCreateDatabase.convertToSqlTime(this.tussentijd);
	}
	public long getPunten() {
		return this.punten;
	}
	public void setPunten(long val) {
		this.punten = val;
	}
	public long getPunten_overall() {
		return this.punten_overall;
	}
	public void setPunten_overall(long punten_overall) {
		this.punten_overall = punten_overall;
	}
	public void setPunten_vet40(long punten_vet40) {
		this.punten_vet40 = punten_vet40;
	}
	public long getPunten_vet40() {
		return this.punten_vet40;
	}
	public void setPunten_vet50(long punten_vet50) {
		this.punten_vet50 = punten_vet50;
	}
	public long getPunten_vet50() {
		return this.punten_vet50;
	}
	public String getStartnummer() {
		return this.startnummer;
	}
	public void setStartnummer(String val) {
		// An empty start number is stored as "0", which isIngeschreven then treats as not
		// registered.
		if (val.equals("")) {
			this.startnummer ="0";
		} else {
			this.startnummer =val;
		}
	}
	public String get_lid_sbnnr() {
		return this.lid_sbnnr;
	}
	public String getLooptijdAsString() {
		return looptijdAsString;
	}
	public void setLooptijdAsString(String looptijdAsString) {
		this.looptijdAsString = looptijdAsString;
	}
	/**
	 * The pos argument is used only for status 5. For example, status 5 with pos 3 gives "3",
	 * while status 1 or 2 both give "DSK" and any code outside 0 to 5 gives "ONB".
	 */
	public String getPositieOms(int pos) {
		switch(this.getStatus()) {
		case 0:
			return "DNF";
		case 1:
			return "DSK";
		case 2:
			return "DSK";
		case 3:
			return "AFM";
		case 4:
			return "DNS";
		case 5:
			return String.valueOf(pos);
		default:
			return "ONB";
		}
	}
	/**
	 * Returns null when no category id is set; a category id that is missing from the model's map
	 * also yields null.
	 */
	public TCategorie getCategorieBijDeelnemer() {
		if (this.getCatid() != null) {
			return TModel.getinstance().getCatmap().get(this.getCatid());
		}
		return null;
	}
	/**
	 * Looks up the start group in the run that is selected at call time, so the result changes if
	 * another run is selected.
	 */
	public TStartGroep getStartGroepBijDeelnemer() {
		TRun selrun = TModel.getinstance().getSelRun();
		return StartgroepService.getinstance().loadStartGroepByStartnummer(selrun, this.getStartnummer());
	}
	public List<TDeelnemer> getDeelnemer() {
		TRun selrun = TModel.getinstance().getSelRun();
		return DeelnemerService.getinstance().loadDeelnemersBijStartNummer(selrun.get_run_id(), this.getStartnummer());
	}
	/**
	 * Returns null when the start number is empty or no participant carries it. When several
	 * participants share the number, the first one in the service's list supplies the time.
	 */
	public Date getStarttijd() {
		Date starttijd = null;
		this.startnummer = this.getStartnummer();
		if (!this.startnummer.equals("")) {
			// starttijd van de eerste deelnemer met dit startnummer
			List<TDeelnemer> d = this.getDeelnemer();
			if (!d.isEmpty()) {
				TDeelnemer deelnemer = d.get(0);
				starttijd = deelnemer.get_starttijd();
			}
		}
		return starttijd;
	}
	public Date getFinishTijdCorrectie() {
		return this.finishTijdCorrectie;
	}
	public Date getStartTijdCorrectie() {
		return this.startTijdCorrectie;
	}
	public Date getFinishtijd() {
		return this.finishtijd;
	}
	public Date getLooptijd() {
		return this.looptijd;
	}
	public Date getLooptijd1() {
		return this.looptijd1;
	}
	public Date getLooptijd2() {
		return this.looptijd2;
	}
	public Date getLooptijd3() {
		return this.looptijd3;
	}
	public Date getLooptijd4() {
		return this.looptijd4;
	}
	public String getGeslacht() {
		return this.geslacht;
	}
	public void setGeslacht(String val) {
		this.geslacht = val;
	}
	public String getNaam() {
		return "";
	}
	public String getNaam2() {
		return "";
	}
	/**
	 * Only status 5 counts as finished; disqualified, withdrawn and not-started records all return
	 * false.
	 */
	public boolean isGefinished() {
		return (this.getStatus() == 5);
	}
	public void setFinishTijdCorrectie(Date corrtijd) {
		this.finishTijdCorrectie = corrtijd;
	}
	public void setStartTijdCorrectie(Date corrtijd) {
		this.startTijdCorrectie = corrtijd;
	}
	public void setFinishtijd(Date finishtijd) {
		this.finishtijd = finishtijd;
	}
	public void setLooptijd(Date looptijd) {
		this.looptijd = looptijd;
	}
	public void setLooptijd1(Date looptijd) {
		this.looptijd1 = looptijd;
	}
	public void setLooptijd2(Date looptijd) {
		this.looptijd2 = looptijd;
	}
	public void setLooptijd3(Date looptijd) {
		this.looptijd3 = looptijd;
	}
	public void setLooptijd4(Date looptijd) {
		this.looptijd4 = looptijd;
	}
	/**
	 * Unlike the other time fields, the finish time keeps its date part by going through the
	 * timestamp converter.
	 */
	public String getsqlfinishtijd() {
		return TCreateDatabase.convertToSqlTimestamp(this.finishtijd);
	}
	public String getsqlfinishtijdcorrectie() {
		return TCreateDatabase.convertToSqlTime(this.finishTijdCorrectie);
	}
	public String getsqlstarttijdcorrectie() {
		return TCreateDatabase.convertToSqlTime(this.startTijdCorrectie);
	}
	public String getsqllooptijd() {
		return TCreateDatabase.convertToSqlTime(this.looptijd);
	}
	public String getCatid() {
		return this.catid;
	}
	public String getsqlcatid() {
		return TCreateDatabase.convertToSqlNumber(this.catid);
	}
	public void setCatid(String val) {
		this.catid = val;
	}
	public void setCatcode(String val) {
		this.catcode = val;
	}
	public void setLooptijdRelatief(long val) {
		this.looptijdrelatief = val;
	}
	public long getLooptijdRelatief(){
		return this.looptijdrelatief;
	}

	public boolean isIngeschreven() {
		// A null, empty or "0" start number all mean the record is not linked to a registration.
		boolean emptyStartNumber = (this.getStartnummer() == null) || (this.getStartnummer().equals("") || (this.getStartnummer().equals("0")));
		return !emptyStartNumber;
	}
	/**
	 * Reverses getStatusOms by comparing text. Because codes 1 and 2 share "Gediskwalificeerd",
	 * that text always returns 1, since 1 is checked first. Unknown text falls back to 0. Example:
	 * "Afgemeld" returns 3.
	 */
	public static int getStatusCode(String statusOms) {
		if (TFinishObject.getStatusOms(1).equals(statusOms)) {
			return 1;
		}
		if (TFinishObject.getStatusOms(2).equals(statusOms)) {
			return 2;
		}
		if (TFinishObject.getStatusOms(0).equals(statusOms)) {
			return 0;
		}
		if (TFinishObject.getStatusOms(3).equals(statusOms)) {
			return 3;
		}
		if (TFinishObject.getStatusOms(4).equals(statusOms)) {
			return 4;
		}
		if (TFinishObject.getStatusOms(5).equals(statusOms)) {
			return 5;
		}
		return 0;
	}
	
	/**
	 * Long descriptions that getStatusCode matches against; any code outside 0 to 5 gives
	 * "Onbekend".
	 */
	public static String getStatusOms(int status) {
		switch (status) {
		case 0:
			return "(Nog) niet gefinished";
		case 1:
			return "Gediskwalificeerd";
		case 2:
			return "Gediskwalificeerd";
		case 3:
			return "Afgemeld";
		case 4:
			return "Did Not Start";
		case 5:
			return "Gefinished";
		default:
			return "Onbekend";
		}
	}
}
