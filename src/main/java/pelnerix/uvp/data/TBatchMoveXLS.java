/*
 * Writes program data to Excel .xls workbooks with Apache POI HSSF. Each public export method
 * builds a new workbook and adds one or more sheets. Private sheet writers fill those sheets from
 * the TModel singleton and the service singletons. The finished workbook is then written to the
 * given path. Every sheet puts its header in row 0 and its data from row 1 down, with the short
 * constants below giving the column index of each field. The shared instance keeps the progress
 * callback, the two cell styles and the last fetched passings in fields. A style must be created
 * from the current workbook before any writer that uses it runs.
 */
package pelnerix.uvp.data;

import java.io.FileOutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;
import pelnerix.uvp.service.UvpMylapsService;
import pelnerix.uvp.threads.exports.ExportDatabaseThread;
import pelnerix.uvp.threads.exports.ExportRawMylapsDataThread;
import pelnerix.uvp.threads.exports.ExportStartLijstThread;
import pelnerix.uvp.threads.exports.ExportVrijeStartTijdenLijstThread;

/**
 * Holds the column layouts of every exported sheet and the per-export state. The class is used
 * through the single instance returned by getinstance, so these fields carry over from one export
 * to the next.
 */
public class TBatchMoveXLS {

	/**
	 * Log4j logger shared by all export methods, mainly for errors while writing the file or
	 * fetching timing data.
	 */
	private final static Logger LOG = Logger.getLogger(TBatchMoveXLS.class);

	/**
	 * Created lazily by getinstance and then reused for every later call.
	 */
	private static TBatchMoveXLS INSTANCE;

	// constantes voor de sheet leden (sbn leden)
	private static final short LID_SBNNR = 0;
	private static final short lid_voornaam = 1;
	private static final short lid_achternaam = 2;
	private static final short lid_tussenvoegsel = 3;
	private static final short lid_geslacht = 4;
	private static final short lid_geboortedatum = 5;
	private static final short lid_postcode = 6;
	private static final short lid_woonplaats = 7;
	private static final short lid_licentie = 8;
	private static final short lid_shirtmaat = 9;

	
	// constantes voor de sheet run
	public static final short RUN_ID = 0;
	public static final short RUN_NAAM = 1;
	public static final short RUN_DATUM = 2;
	public static final short RUN_DATUMLAAT = 3;

	// constantes voor de sheet categorie
	public static final short cat_catid = 0;
	public static final short cat_catcode = 1;
	public static final short cat_catoms = 2;
	public static final short cat_startvan = 3;
	public static final short cat_starttm = 4;
	public static final short cat_damesheren = 5;
	public static final short cat_veteranen = 6;
	public static final short cat_groepsrun = 7;
	public static final short cat_groepsaantal = 8;
	public static final short cat_kosten = 9;
	public static final short cat_extrakosten = 10;
	public static final short cat_variabelegroep = 11;
	public static final short cat_estafettegroep = 12;
	public static final short cat_leeftijdcompensatiecategorie = 13;
	public static final short cat_open_nk = 14;
	public static final short cat_shirt_kleur = 15;
	
	// constantes voor de startgroepen sheet
	public static final short sg_catcode = 0;
	public static final short sg_oms = 1;
	public static final short sg_startvan = 2;
	public static final short sg_starttm = 3;
	public static final short sg_starttijd = 4;

	// constantes voor de sheet start (startlijst)
	private static final short sl_startnummer = 0;
	private static final short sl_naam = 1;
	private static final short sl_woonplaats = 2;
	private static final short sl_catcode = 3;
	private static final short sl_gemeld = 4;

	// constantes voor vrijestartnummers lijst
	private static final short vl_catcode = 0;
	private static final short vl_startnummer = 1;
	private static final short vl_starttijd = 2;

	// constantes voor de groep sheet
	public static final short grp_groepid = 0;
	public static final short grp_catcode = 1;
	public static final short grp_naam = 2;
	public static final short grp_aantal_deelnemers = 3;
	public static final short grp_startnummer = 4;
	public static final short grp_geslacht = 5;
	public static final short grp_finishtijd = 6;
	public static final short grp_starttijd_correctie = 7;
	public static final short grp_finishtijd_correctie = 8;
	public static final short grp_looptijd = 9;
	public static final short grp_hindernissen = 10;
	public static final short grp_status = 11;

	
	// constantes voor de betalingenlijst van een run
	private static final short bet_startnummer = 0;
	private static final short bet_catcode = 1;
	private static final short bet_naam = 2;
	private static final short bet_adres = 3;
	private static final short bet_postcode = 4;
	private static final short bet_woonplaats = 5;
	private static final short bet_basiskosten = 6;
	private static final short bet_opslag1 = 7;
	private static final short bet_opslag2 = 8;
	private static final short bet_betaald = 9;
	private static final short bet_openstaand = 10;
	private static final short bet_betaaldatum = 11;
	private static final short bet_betaaloms = 12;
	private static final short bet_machtigingskenmerk = 13;
	private static final short bet_notitie = 14;

	
	// constantes voor de sheet deelnemers
	public static final short deelnemerid = 0;
	public static final short lidnr = 1;
	public static final short startnummer = 2;
	public static final short startranking = 3;
	public static final short shirtmaat = 4;
	public static final short catid = 5;
	public static final short catcode = 6;
	public static final short voornaam = 7;
	public static final short achternaam = 8;
	public static final short voorletters = 9;
	public static final short tussenvoegsel = 10;
	public static final short straatnaam = 11;
	public static final short huisnr = 12;
	public static final short huistoev = 13;
	public static final short postcode = 14;
	public static final short woonplaats = 15;
	public static final short land = 16;
	public static final short email = 17;
	public static final short geslacht = 18;
	public static final short geboortedatum = 19;
	public static final short censureer = 20;
	public static final short inschrijfdatum = 21;
	public static final short telefoonnummer = 22;
	public static final short ice = 23;
	public static final short sbnlicentie = 24;
	public static final short rekeninghouder = 25;
	public static final short finishtijd = 26;
	public static final short starttijd_correctie = 27;
	public static final short finishtijd_correctie = 28;
	public static final short looptijd = 29;
	public static final short hindernissen = 30;
	public static final short status = 31;
	public static final short betaaldatum = 32;
	public static final short betaaloms = 33;
	public static final short betaalbedrag = 34;
	public static final short nogtebetalen = 35;
	public static final short extrakostenind = 36;
	public static final short notitie = 37;
	public static final short samenloopnummer = 38;
	public static final short estafettenummer = 39;
	public static final short punten = 40;
	public static final short punten_overall = 41;
	public static final short teamcaptain = 42;
	public static final short groepid = 43;
	public static final short groepnaam = 44;
	public static final short iban = 45;
	public static final short bic = 46;
	public static final short machtiginsgkenmerk = 47;
	public static final short chipcode = 48;

	
	/**
	 * Column count of the Deelnemers sheet: chipcode is 48, so this is 49. The autosize loops go
	 * from 0 up to but not including this value.
	 */
	private static final int aantalkoloms = chipcode + 1;

	/**
	 * Progress callback for the full database export. exportDatabase sets it, and exportDeelnemers
	 * reads it to report its row count.
	 */
	private ExportDatabaseThread gui;
	/**
	 * Currency style with format 0.00, built per workbook. A style belongs to the workbook that
	 * created it, so every export that writes amounts rebuilds it first.
	 */
	private HSSFCellStyle valutaStyle;
	/**
	 * Plain style with no data format, set on numeric cells written through populateCell.
	 */
	private HSSFCellStyle numericStyle;

	
	//Raw Mylaps Data
	public static final short chip = 0;
	public static final short time = 1;
	public static final short location = 2;
	public static final short lapraw = 3;
	/**
	 * Rows returned by the last raw timing-data fetch. Each array holds chip, time, location and
	 * lap at indexes 0 to 3.
	 */
	private List<String[]> passings;

	
	/**
	 * Returns the shared instance, creating it on the first call and returning that same object on
	 * every later call.
	 */
	public static final TBatchMoveXLS getinstance() {
		if (INSTANCE != null) {
			return INSTANCE;
		}
		INSTANCE = new TBatchMoveXLS();
		return INSTANCE;
	}


	/**
	 * Builds the five-sheet workbook for the selected run and writes it to outputbestand. Only
	 * file creation and writing sit inside the try. An exception thrown while a sheet is being
	 * filled goes to the caller instead of turning into a false result.
	 */
	public boolean exportDatabase(String outputbestand, ExportDatabaseThread gui) {
		this.gui = gui;
		// Reloads the model first, so every sheet reads the current runs, categories, start groups
		// and groups.
		TModel.getinstance().refreshModel();

		HSSFWorkbook wb = new HSSFWorkbook();

		// Both styles must exist before the sheet writers run, because exportRuns, exportCats,
		// exportDeelnemers and the others pass them to populateCell.
		valutaStyle = createValutaStyle(wb);
		numericStyle = createNumericStyle(wb);

		// The sheets are created in this fixed order, so the workbook tabs read Runs, Categorieen,
		// Deelnemers, Startgroepen, Groepnamen.
		HSSFSheet sheet = wb.createSheet("Runs");
		exportRuns(wb, sheet);
		sheet = wb.createSheet("Categorieen");
		exportCats(wb, sheet);
		sheet = wb.createSheet("Deelnemers");
		exportDeelnemers(wb, sheet);
		sheet = wb.createSheet("Startgroepen");
		exportStartGroepen(wb, sheet);
		sheet = wb.createSheet("Groepnamen");
		exportGroepnamen(wb, sheet);

		try {
			FileOutputStream fileOut = new FileOutputStream(outputbestand);
			wb.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			LOG.error("Fout tijdens openen excel bestand.");
			LOG.error(e.getMessage());
			return false;
		}
		return true; // succes
	}

	/**
	 * Writes the member list to a single sheet. No styles are created, because exportLeden writes
	 * only text and date-text cells and never calls populateCell.
	 */
	public boolean exportLedenXLS(String outputbestand) {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("sbnleden");
		exportLeden(wb, sheet);
		try {
			FileOutputStream fileOut = new FileOutputStream(outputbestand);
			wb.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			LOG.error("Fout tijdens openen excel bestand.");
			LOG.error(e.getMessage());
			return false;
		}
		return true; // succes
	}
	
	/**
	 * Writes the printable start list to a single sheet. doExportStartLijst writes text and bold
	 * cells only, so no shared style is needed.
	 */
	public boolean exportStartLijstXLS(String outputbestand, ExportStartLijstThread gui) {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("Startlijst");
		doExportStartLijst(wb, sheet, gui);

		try {
			FileOutputStream fileOut = new FileOutputStream(outputbestand);
			wb.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			LOG.error("Fout tijdens openen excel inputbestand.");
			LOG.error(e.getMessage());
			return false;
		}
		return true; // succes
	}

	/**
	 * Writes the payment overview for the selected run. Both styles are created first because
	 * maak_sepaset writes start numbers with numericStyle and amounts with valutaStyle.
	 */
	public boolean exportBetalingsLijstXLS(String outputbestand) {
		HSSFWorkbook wb = new HSSFWorkbook();
		valutaStyle = createValutaStyle(wb);
		numericStyle = createNumericStyle(wb);
		HSSFSheet sheet = wb.createSheet("Betalingsijst");
		doExportBetalingsLijst(wb, sheet);

		try {
			FileOutputStream fileOut = new FileOutputStream(outputbestand);
			wb.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			LOG.error("Fout tijdens openen excel inputbestand.");
			LOG.error(e.getMessage());
			return false;
		}
		return true; // succes
	}

	/**
	 * Writes the list of unused start numbers. Only numericStyle is created, since that list
	 * writes the start number as its only numeric cell.
	 */
	public boolean exportVrijeStartNummers(String outputbestand, ExportVrijeStartTijdenLijstThread gui) {
		HSSFWorkbook wb = new HSSFWorkbook();
		numericStyle = createNumericStyle(wb);
		HSSFSheet sheet = wb.createSheet("Vrijestartnummers");
		doExportVrijeStartnummerLijst(wb, sheet, gui);

		try {
			FileOutputStream fileOut = new FileOutputStream(outputbestand);
			wb.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			LOG.error("Fout tijdens openen excel inputbestand.");
			LOG.error(e.getMessage());
			return false;
		}
		return true; // succes
	}

	/**
	 * Fills the Deelnemers sheet with one row per participant of the selected run, across columns
	 * 0 to 48. Numeric fields go through populateCell, so each must be empty or parseable as a
	 * double. Text, dates and times are written as strings.
	 */
	private void exportDeelnemers(HSSFWorkbook wb, HSSFSheet sheet) {
		HSSFRow row = sheet.createRow((short) 0);
		createCellBold(wb, row, deelnemerid, "deelnemerid");
		createCellBold(wb, row, lidnr, "lidnr");
		createCellBold(wb, row, startnummer, "startnummer");
		createCellBold(wb, row, startranking, "startranking");
		createCellBold(wb, row, shirtmaat, "shirtmaat");
		createCellBold(wb, row, catid, "catid");
		createCellBold(wb, row, catcode, "catcode");
		// The colored headers mark voornaam, achternaam, postcode, geslacht and geboortedatum. All
		// other headers are plain bold.
		createColoredCell(wb, row, voornaam, "voornaam");
		createColoredCell(wb, row, achternaam, "achternaam");
		createCellBold(wb, row, voorletters, "voorletters");
		createCellBold(wb, row, tussenvoegsel, "tussenvoegsel");
		createColoredCell(wb, row, postcode, "postcode");
		createCellBold(wb, row, straatnaam, "straatnaam");
		createCellBold(wb, row, huisnr, "huisnr");
		createCellBold(wb, row, huistoev, "huistoev");
		createCellBold(wb, row, woonplaats, "woonplaats");
		createCellBold(wb, row, land, "land");
		createCellBold(wb, row, email, "email");
		createColoredCell(wb, row, geslacht, "geslacht");
		createColoredCell(wb, row, geboortedatum, "geboortedatum");
		createCellBold(wb, row, censureer, "censureer");
		createCellBold(wb, row, inschrijfdatum, "inschrijfdatum");
		createCellBold(wb, row, telefoonnummer, "telefoonnummer");
		createCellBold(wb, row, ice, "ice");
		createCellBold(wb, row, sbnlicentie, "sbnlicentie");
		createCellBold(wb, row, rekeninghouder, "rekeninghouder");
		createCellBold(wb, row, finishtijd, "finishtijd");
		createCellBold(wb, row, starttijd_correctie, "starttijd_correctie");
		createCellBold(wb, row, finishtijd_correctie, "finishtijd_correctie");
		createCellBold(wb, row, looptijd, "looptijd");
		createCellBold(wb, row, hindernissen, "hindernissen");
		createCellBold(wb, row, status, "status");
		createCellBold(wb, row, betaaldatum, "betaaldatum");
		createCellBold(wb, row, betaaloms, "betaaloms");
		createCellBold(wb, row, betaalbedrag, "betaaldbedrag");
		createCellBold(wb, row, nogtebetalen, "nogtebetalen");
		createCellBold(wb, row, extrakostenind, "extrakostenind");
		createCellBold(wb, row, notitie, "notitie");
		createCellBold(wb, row, samenloopnummer, "samenloopnummer");
		createCellBold(wb, row, estafettenummer, "estafettenummer");
		createCellBold(wb, row, punten, "punten");
		createCellBold(wb, row, punten_overall, "punten_overall");
		createCellBold(wb, row, teamcaptain, "teamcaptain");
		createCellBold(wb, row, groepid, "groepid");
		createCellBold(wb, row, groepnaam, "groepnaam");
		createCellBold(wb, row, iban, "iban");
		createCellBold(wb, row, bic, "bic");
		createCellBold(wb, row, machtiginsgkenmerk, "machtigingskenmerk");
		createCellBold(wb, row, chipcode, "chipcode");

		// The participant list comes from the service for the selected run, not from the model
		// maps.
		TRun selRun = TModel.getinstance().getSelRun();
		List<TDeelnemer> deelnemerList = getDeelnemerService().loadDeelnemersBijRunAsList(selRun);
		// counter is both the data row index and the progress count. Row 0 is the header, so the
		// first participant lands in row 1.
		int counter = 0;
		for (TDeelnemer d : deelnemerList) {
			counter++;
			row = sheet.createRow(counter);
			if ((counter % 100) == 0)
				gui.transferred(counter); // feedback
			populateCell(numericStyle, row, deelnemerid, d.get_deelnemer_id());
			populateCell(numericStyle, row, lidnr, d.get_lid_sbnnr());
			populateCell(numericStyle, row, startnummer, d.getStartnummer());
			// Cells are placed by column index, so writing shirtmaat (4) before startranking (3)
			// does not change the layout.
			createCell(wb, row, shirtmaat, d.get_shirtmaat());
			// startranking is stored as text, not as a number.
			createCell(wb, row, startranking, Integer.toString(d.get_startranking()));
			populateCell(numericStyle, row, catid, d.getCatid());
			createCell(wb, row, catcode, d.get_cat_code());
			createCell(wb, row, voornaam, d.get_voornaam());
			createCell(wb, row, achternaam, d.get_achternaam());
			createCell(wb, row, voorletters, d.get_voorletters());
			createCell(wb, row, tussenvoegsel, d.get_tussenvoegsel());
			createCell(wb, row, postcode, d.get_postcode());
			createCell(wb, row, email, d.get_email());
			createCell(wb, row, straatnaam, d.get_straatnaam());
			createCell(wb, row, huisnr, d.get_huisnr());
			createCell(wb, row, huistoev, d.get_huistoev());
			createCell(wb, row, woonplaats, d.get_woonplaats());
			createCell(wb, row, land, d.get_land());
			createCell(wb, row, geslacht, d.getGeslacht());
			// Dates become dd-MM-yyyy text through createDateCell, and a null date leaves the cell
			// empty.
			createDateCell(wb, row, geboortedatum, d.get_geboortedatum());
			createCell(wb, row, censureer, "" + d.get_censureer());
			createDateCell(wb, row, inschrijfdatum, d.get_inschrijfdatum());
			createCell(wb, row, telefoonnummer, d.get_telefoonnummer());
			createCell(wb, row, ice, d.get_ice());
			createCell(wb, row, rekeninghouder, d.get_rekeninghouder());
			createCell(wb, row, sbnlicentie, d.get_sbnlicentie());
			// Finish, correction and run times are formatted as HH:mm:ss text, not as Excel time
			// values.
			createCell(wb, row, finishtijd, DateFunctions.formatDate3(d.getFinishtijd(), "HH:mm:ss"));
			createCell(wb, row, starttijd_correctie, DateFunctions.formatDate3(d.getStartTijdCorrectie(), "HH:mm:ss"));
			createCell(wb, row, finishtijd_correctie, DateFunctions.formatDate3(d.getFinishTijdCorrectie(), "HH:mm:ss"));
			createCell(wb, row, looptijd, DateFunctions.formatDate3(d.getLooptijd(), "HH:mm:ss"));
			populateCell(numericStyle, row, hindernissen, d.getHindernissen());
			createCell(wb, row, status, String.valueOf(d.getStatus()));
			createDateCell(wb, row, betaaldatum, d.get_betaaldatum());
			createCell(wb, row, betaaloms, d.get_betaalomschrijving());
			// The paid amount is turned into a string and parsed back to a double by populateCell.
			// The currency style then shows, for example, 12.5 as 12.50.
			populateCell(valutaStyle, row, betaalbedrag, String.valueOf(d.get_betaalbedrag()));
			// nogtebetalen is written as 0.0 for every participant, displayed as 0.00.
			populateCell(valutaStyle, row, nogtebetalen, String.valueOf("0.0"));
			// The late-registration flag is worked out here from the registration date by
			// RunService and written as a true/false cell.
			createBooleanCell(wb, row, extrakostenind, RunService.getinstance().isLateInschrijving(d.get_inschrijfdatum()));
			createCell(wb, row, notitie, d.get_notitie());
			createCell(wb, row, samenloopnummer, d.get_samenloopnummer());
			createCell(wb, row, estafettenummer, d.get_estafettenummer());
			// The point values are concatenated to strings and parsed back by populateCell, so
			// they must print as plain numbers.
			populateCell(numericStyle, row, punten, "" + d.get_punten()); // sbn punten
			populateCell(numericStyle, row, punten_overall, "" + d.get_punten_overall());
			populateCell(numericStyle, row, teamcaptain, "" + d.get_teamcaptain());
			populateCell(numericStyle, row, groepid, d.get_groep_id());
			// A participant without a group gets an empty groepnaam cell instead of a missing one.
			TGroep groep = d.getGroepBijDeelnemer();
			if (groep != null) {
				createCell(wb, row, groepnaam, groep.get_groep_oms());
			} else {
				createCell(wb, row, groepnaam, "");
			}
			createCell(wb, row, iban, d.get_iban());
			createCell(wb, row, bic, d.get_bic());
			createCell(wb, row, machtiginsgkenmerk, d.get_machtigingskenmerk());
			createCell(wb, row, chipcode, d.get_chipcode());
		}
		// This final call reports the exact total, because inside the loop progress is sent only
		// at multiples of 100.
		gui.transferred(counter); // feedback
		// autoSizeColumn measures the content already present, so it runs after all rows are
		// written. The loop covers columns 0 to 48.
		for (short k = 0; k < aantalkoloms; k++) {
			sheet.autoSizeColumn(k);
		}
	}
	
	/**
	 * Fills the Categorieen sheet with one row per category in the model's category map. Booleans
	 * go through StringFunctions.convertBooleanToString, and costs are shown with two decimals.
	 */
	private void exportCats(HSSFWorkbook wb, HSSFSheet sheet) {
		HSSFRow row = sheet.createRow((short) 0);
		createCellBold(wb, row, cat_catid, "catid");
		createCellBold(wb, row, cat_catcode, "catcode");
		createCellBold(wb, row, cat_catoms, "catoms");
		createCellBold(wb, row, cat_startvan, "startvan");
		createCellBold(wb, row, cat_starttm, "starttm");
		createCellBold(wb, row, cat_damesheren, "damesheren");
		createCellBold(wb, row, cat_veteranen, "veteranen");
		createCellBold(wb, row, cat_groepsrun, "groepsrun");
		createCellBold(wb, row, cat_groepsaantal, "groepsaantal");
		createCellBold(wb, row, cat_kosten, "kosten");
		createCellBold(wb, row, cat_extrakosten, "extrakosten");
		createCellBold(wb, row, cat_variabelegroep, "variabelegroep");
		createCellBold(wb, row, cat_estafettegroep, "estafettegroep");
		createCellBold(wb, row, cat_leeftijdcompensatiecategorie, "leeftijdcompensatiecategorie");
		createCellBold(wb, row, cat_open_nk, "open_nk");
		createCellBold(wb, row, cat_shirt_kleur, "shirtkleur");

		// m counts written rows, and the row index is m + 1 because row 0 holds the header.
		int m = 0;
		// Rows follow the iteration order of the map's values, with no explicit sort.
		Collection<TCategorie> catitems = TModel.getinstance().getCatmap().values();
		for (TCategorie cat : catitems) {
			row = sheet.createRow(m + 1);
			m++;
			populateCell(numericStyle, row, cat_catid, cat.get_cat_id());
			createCell(wb, row, cat_catcode, cat.get_cat_code());
			createCell(wb, row, cat_catoms, cat.get_cat_oms());
			populateCell(numericStyle, row, cat_startvan, cat.get_startvan());
			populateCell(numericStyle, row, cat_starttm, cat.get_starttm());
			createCell(wb, row, cat_damesheren, StringFunctions.convertBooleanToString(cat.get_damesheren()));
			createCell(wb, row, cat_veteranen, StringFunctions.convertBooleanToString(cat.get_veteranen()));
			createCell(wb, row, cat_groepsrun, StringFunctions.convertBooleanToString(cat.get_groepsrun()));
			populateCell(numericStyle, row, cat_groepsaantal, cat.getsql_groepsaantal());
			populateCell(valutaStyle, row, cat_kosten, String.valueOf(cat.get_kosten()));
			populateCell(valutaStyle, row, cat_extrakosten, String.valueOf(cat.get_extrakosten()));
			createCell(wb, row, cat_variabelegroep, StringFunctions.convertBooleanToString(cat.get_variabelegroep()));
			createCell(wb, row, cat_estafettegroep, StringFunctions.convertBooleanToString(cat.get_estafettegroep()));
			// The age-compensation category is exported as its index number, not its name.
			populateCell(numericStyle, row, cat_leeftijdcompensatiecategorie, Integer.toString(cat.get_leeftijdcompensatiecategorie().getIndex()));
			createCell(wb, row, cat_open_nk, StringFunctions.convertBooleanToString(cat.get_open_nk()));
			createCell(wb, row, cat_shirt_kleur, cat.get_shirt_kleur());
		}
		// Only columns 0 to 7 are autosized. Columns 8 to 15 keep the default width.
		for (short k = 0; k < 8; k++) {
			sheet.autoSizeColumn(k);
		}
	}

	/**
	 * Fills the Startgroepen sheet with the start groups in sorted order. Each row holds the
	 * category code, description, start-number range and HH:mm start time.
	 */
	private void exportStartGroepen(HSSFWorkbook wb, HSSFSheet sheet) {
		HSSFRow row = sheet.createRow((short) 0);
		createColoredCell(wb, row, sg_catcode, "catcode");
		createColoredCell(wb, row, sg_oms, "omschrijving");
		createColoredCell(wb, row, sg_startvan, "startvan");
		createColoredCell(wb, row, sg_starttm, "starttm");
		createColoredCell(wb, row, sg_starttijd, "starttijd");

		Map<String,TStartGroep> sgmap = TModel.getinstance().getStartgroepmap();
		// The map values are copied into a list so they can be sorted with TStartGroep's natural
		// ordering.
		List<TStartGroep> sglist = new ArrayList<TStartGroep>(sgmap.values());
		Collections.sort(sglist);
		int m = 0;
		for (TStartGroep sg : sglist) {
			TCategorie cat = sg.getCategorieBijStartgroep();
			// A start group without a category is skipped before a row is created. The remaining
			// rows therefore stay contiguous.
			if (cat == null)
				continue;
			row = sheet.createRow(m + 1);
			m++;
			createCell(wb, row, sg_catcode, cat.get_cat_code());
			createCell(wb, row, sg_oms, sg.get_omschrijving());
			populateCell(numericStyle, row, sg_startvan, sg.get_startvan());
			populateCell(numericStyle, row, sg_starttm, sg.get_starttm());
			String s = DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm");
			createCell(wb, row, sg_starttijd, s);
		}
		for (short k = 0; k < 5; k++) {
			sheet.autoSizeColumn(k);
		}
	}

	/**
	 * Fills the Groepnamen sheet with one row per group in the model's group list. The member
	 * count is fetched from GroepService for each group.
	 */
	private void exportGroepnamen(HSSFWorkbook wb, HSSFSheet sheet) {
		HSSFRow row = sheet.createRow((short) 0);
		createColoredCell(wb, row, grp_groepid, "groepid");
		createColoredCell(wb, row, grp_catcode, "catcode");
		createColoredCell(wb, row, grp_naam, "groepnaam");
		createColoredCell(wb, row, grp_aantal_deelnemers, "aantal_deelnemers");
		createCellBold(wb, row, grp_startnummer, "startnummer");
		createColoredCell(wb, row, grp_geslacht, "geslacht");
		createCellBold(wb, row, grp_finishtijd, "finishtijd");
		createCellBold(wb, row, grp_starttijd_correctie, "starttijd_correctie");
		createCellBold(wb, row, grp_finishtijd_correctie, "finishtijd_correctie");
		createCellBold(wb, row, grp_looptijd, "looptijd");
		createCellBold(wb, row, grp_hindernissen, "hindernissen");
		createCellBold(wb, row, grp_status, "status");

		int m = 0;
		Collection<TGroep> groepitems = TModel.getinstance().getGroeplist();
		for (TGroep grp : groepitems) {
			row = sheet.createRow(m + 1);
			m++;
			// One service call per group gives the number of participants in that group.
			int aantalDeelemersBijGroep = GroepService.getinstance().getAantalDeelnemersBijGroep(grp);
			TCategorie cat = grp.getCategorieBijGroep();
			populateCell(numericStyle, row, grp_groepid, grp.get_groep_id());
			// The category is used without a null check, so every exported group must have a
			// category.
			createCell(wb, row, grp_catcode, cat.get_cat_code());
			createCell(wb, row, grp_naam, grp.get_groep_oms());
			populateCell(numericStyle, row, grp_aantal_deelnemers, Integer.toString(aantalDeelemersBijGroep));
			populateCell(numericStyle, row, grp_startnummer, grp.getStartnummer());
			createCell(wb, row, grp_geslacht, grp.getGeslacht());
			createCell(wb, row, grp_finishtijd, DateFunctions.formatDate3(grp.getFinishtijd(), "HH:mm:ss"));
			createCell(wb, row, grp_starttijd_correctie, DateFunctions.formatDate3(grp.getStartTijdCorrectie(), "HH:mm:ss"));
			createCell(wb, row, grp_finishtijd_correctie, DateFunctions.formatDate3(grp.getFinishTijdCorrectie(), "HH:mm:ss"));
			createCell(wb, row, grp_looptijd, DateFunctions.formatDate3(grp.getLooptijd(), "HH:mm:ss"));
			populateCell(numericStyle, row, grp_hindernissen, grp.getHindernissen());
			createCell(wb, row, grp_status, String.valueOf(grp.getStatus()));
		}
		// Only columns 0 to 4 are autosized. The time and status columns keep the default width.
		for (short k = 0; k < 5; k++) {
			sheet.autoSizeColumn(k);
		}
	}
	
	/**
	 * Writes the raw timing passings recorded for the selected run's date to a single sheet. The
	 * same catch-and-return-false handling for the output file applies.
	 */
	public boolean exportRawMylapsDataXLS(String outputbestand, ExportRawMylapsDataThread gui) {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("RAWMylapsData");
		doExportRawMylapsData(wb, sheet, gui);

		try {
			FileOutputStream fileOut = new FileOutputStream(outputbestand);
			wb.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			LOG.error("Fout tijdens openen excel inputbestand.");
			LOG.error(e.getMessage());
			return false;
		}
		return true; // succes
	}

	/**
	 * Writes the start list grouped by start group. Each group gets a bold heading row, followed
	 * by one row per team or participant in it. rowCount tracks the next sheet row, while counter
	 * counts only team and participant rows for progress.
	 */
	private void doExportStartLijst(HSSFWorkbook wb, HSSFSheet sheet, ExportStartLijstThread gui) {

		int counter = 0; // feedback
		HSSFRow row = sheet.createRow((short) 0);
		createCell(wb, row, sl_startnummer, "startnummer");
		createCell(wb, row, sl_naam, "naam");
		createCell(wb, row, sl_woonplaats, "woonplaats");
		createCell(wb, row, sl_catcode, "categorie");
		createCell(wb, row, sl_gemeld, "gemeld");
		int rowCount = 1;

		Map<String,TStartGroep> sgmap = TModel.getinstance().getStartgroepmap();
		List<TStartGroep> sglist = new ArrayList<TStartGroep>(sgmap.values());
		Collections.sort(sglist);
		// The start groups are sorted the same way as in exportStartGroepen, so both lists show
		// them in the same order.
		for (TStartGroep sg : sglist) {
			row = sheet.createRow(rowCount);
			rowCount++;
			// The heading row puts the HH:mm start time right-aligned in the start-number column.
			// The range goes in the woonplaats column, for example startvan 100 and starttm 199
			// give startnummers: 100-199.
			createCellRightAlignBold(wb, row, sl_startnummer, DateFunctions.formatDate3(sg.get_starttijd(), "HH:mm"));
			createCellBold(wb, row, sl_naam, sg.get_omschrijving());
			createCellBold(wb, row, sl_woonplaats, "startnummers: " + sg.get_startvan() + "-" + sg.get_starttm());
			createCellBold(wb, row, sl_catcode, "");

			TCategorie cat = sg.getCategorieBijStartgroep();
			// The heading row is already written at this point. A group without a category
			// therefore still shows its heading, but gets no entries and no progress update.
			if (cat == null)
				continue; // error in startgroepen
			// For a group-run category, the entries are teams with their shirt number and name.
			// Otherwise the entries are individual participants.
			if (cat.get_groepsrun()) {
				List<TGroep> groepen = GroepService.getinstance().loadGroepenBijStartgroep(sg);
				for (TGroep grp : groepen) {
					row = sheet.createRow(rowCount);
					rowCount++;
					counter++;
					if ((counter % 100) == 0)
						gui.transferred(counter); // feedback
					// The shirt number text comes from GroepService for teams and from
					// DeelnemerService for participants.
					createCell(wb, row, sl_startnummer, GroepService.getinstance().getShirtnummer(grp));
					createCell(wb, row, sl_naam, grp.getNaam2());
					createCell(wb, row, sl_woonplaats, "");
					createCell(wb, row, sl_catcode, grp.getCategorieBijDeelnemer().get_cat_code());
				}
			} else {
				List<TDeelnemer> deelnemers = getDeelnemerService().loadDeelnemersBijStartgroep(sg);
				for (TDeelnemer dln : deelnemers) {
					row = sheet.createRow(rowCount);
					rowCount++;
					counter++;
					if ((counter % 100) == 0)
						gui.transferred(counter); // feedback
					createCell(wb, row, sl_startnummer, DeelnemerService.getinstance().getShirtnummer(dln));
					// Participants are listed with the censored name and place of residence, not
					// the raw fields.
					createCell(wb, row, sl_naam, dln.getNaamCensureer());
					createCell(wb, row, sl_woonplaats, dln.get_woonplaatsCensureer());
					createCell(wb, row, sl_catcode, dln.getCategorieBijDeelnemer().get_cat_code());
				}
			}
			// Progress is reported after every start group, besides at every 100th entry.
			gui.transferred(counter); // feedback
		}
		// Columns 0 to 3 are autosized. The gemeld column (4) has a header only and keeps the
		// default width.
		for (short k = 0; k < 4; k++) {
			sheet.autoSizeColumn(k);
		}
	}
	
	/**
	 * Writes the payment list from the SEPA context of the selected run. Each SEPA group takes one
	 * row or, for an unmerged team, one row per member.
	 */
	private void doExportBetalingsLijst(HSSFWorkbook wb, HSSFSheet sheet) {

		HSSFRow row = sheet.createRow((short) 0);
		createCell(wb, row, bet_startnummer, "startnummer");
		createCell(wb, row, bet_catcode, "catcode");
		createCell(wb, row, bet_naam, "naam");
		createCell(wb, row, bet_adres, "adres");
		createCell(wb, row, bet_postcode, "postcode");
		createCell(wb, row, bet_woonplaats, "woonplaats");
		createCell(wb, row, bet_basiskosten, "basiskosten");
		createCell(wb, row, bet_opslag1, "opslag1");
		createCell(wb, row, bet_opslag2, "opslag2");
		createCell(wb, row, bet_betaaldatum, "betaaldatum");
		createCell(wb, row, bet_betaaloms, "betaaloms");
		// Headers are placed by column index, so writing betaald and openstaand after betaaldatum
		// still puts them in columns 9 and 10.
		createCell(wb, row, bet_betaald, "betaald");
		createCell(wb, row, bet_openstaand, "openstaand");
		createCell(wb, row, bet_machtigingskenmerk, "machtigingskenmerk");

		SepaContext context = DeelnemerService.getinstance().loadSepaContext(TModel.getinstance().getSelRun());

		// rownr always points at the row being written. After a handler returns it is the last row
		// used, and the increment at the end of the loop moves it to the next free row.
		int rownr = 1;
		for (SepaGroep grp : context.getSepagroepen()) {
			// A group with a nonzero error code still gets one row, written from its first element
			// with the group totals.
			if (grp.getErrorCode() == 0) {
				if (grp.isGroepFlag()) {
					// Only verwerk_groep can write several rows, so only its return value is fed
					// back. For example, a three-member team started at row 5 fills rows 5 to 7,
					// returns 7, and the next group starts at 8.
					rownr = verwerk_groep(context, grp, wb, sheet, rownr);
				} else {
					verwerk_individueel(context, grp, wb, sheet, rownr);
				}
			} else {
				verwerk_error(context, grp, wb, sheet, rownr);
			}
			rownr++;
		}
		// autosize
		for (short k = 0; k < aantalkoloms; k++) {
			sheet.autoSizeColumn(k);
		}
	}

	// geeft het laatst beschreven rijnummer terug
	private int verwerk_groep(SepaContext context, SepaGroep grp, HSSFWorkbook wb, HSSFSheet sheet, int rownr) {
		SepaElement captain = grp.getSepaElements().get(0);
		// With SEPA group processing switched on, the whole team collapses into one row with the
		// captain's details and the group totals.
		if (InstellingService.getinstance().isSepaGroepVerwerking()) {
			// groepsverwerking voor Sepa
			maak_sepaset(context, grp, captain, true, wb, sheet, rownr);
			return rownr;
		} else {
			List<SepaElement> teamLeden = grp.getSepaElements();
			for (SepaElement elm : teamLeden) {
				// The captain's account holder, IBAN and BIC are copied onto every member's
				// element. This changes those elements in the context, not only the output row.
				elm.setIban(captain.getIban());
				elm.setBic(captain.getBic());
				elm.setRekeninghouder(captain.getRekeninghouder());
				maak_sepaset(context, grp, elm, false, wb, sheet, rownr);
				rownr++;
			}
			// After the loop rownr is one past the last written row, so one is subtracted to
			// return the last row actually used.
			return rownr - 1;
		}
	}

	/**
	 * Writes a single row for a non-team group from its first element, with the group-level
	 * amounts.
	 */
	private void verwerk_individueel(SepaContext context, SepaGroep grp, HSSFWorkbook wb, HSSFSheet sheet, int rownr) {
		SepaElement captain = grp.getSepaElements().get(0);
		maak_sepaset(context, grp, captain, true, wb, sheet, rownr);
	}

	/**
	 * Writes an error group the same way as an individual one: one row from the first element with
	 * the group-level amounts.
	 */
	private void verwerk_error(SepaContext context, SepaGroep grp, HSSFWorkbook wb, HSSFSheet sheet, int rownr) {
		SepaElement captain = grp.getSepaElements().get(0);
		maak_sepaset(context, grp, captain, true, wb, sheet, rownr);
	}

	/**
	 * Writes one payment row at rownr. singleRowMode picks the amount source: the group totals
	 * when the row stands for the whole group, and the element's own amounts when each team member
	 * gets a row. All amounts are parsed to doubles and shown with two decimals.
	 */
	public void maak_sepaset(SepaContext context, SepaGroep grp, SepaElement elm, boolean singleRowMode, HSSFWorkbook wb, HSSFSheet sheet, int rownr) {
		HSSFRow row = sheet.createRow(rownr);
		populateCell(numericStyle, row, bet_startnummer, elm.getStartnummer());
		createCell(wb, row, bet_catcode, elm.getCatCode());
		createCell(wb, row, bet_naam, elm.getNaam());
		createCell(wb, row, bet_postcode, elm.getPostcode());
		createCell(wb, row, bet_adres, elm.getAdres());
		createCell(wb, row, bet_woonplaats, elm.getWoonplaats());
		// The payment date is written as dd-MM-yyyy text.
		createCell(wb, row, bet_betaaldatum, DateFunctions.formatDate3(elm.getBetaaldatum(), "dd-MM-yyyy"));
		createCell(wb, row, bet_betaaloms, elm.getBetaalOmschrijving());
		createCell(wb, row, bet_machtigingskenmerk, elm.getMachtigingskenmerk());
		if (singleRowMode) {
			// fill with group data
			populateCell(valutaStyle, row, bet_basiskosten, String.valueOf(grp.getBasisKosten()));
			populateCell(valutaStyle, row, bet_opslag1, String.valueOf(grp.getOpslagLateInschrijving()));
			populateCell(valutaStyle, row, bet_opslag2, String.valueOf(grp.getOpslagGeenSbnLid()));
			populateCell(valutaStyle, row, bet_betaald, String.valueOf(grp.getTotaalBetaaldBedrag()));
			populateCell(valutaStyle, row, bet_openstaand, String.valueOf(grp.getOpenstaandBedrag()));
		} else {
			// fill with personal data
			populateCell(valutaStyle, row, bet_basiskosten, String.valueOf(elm.getKostenPP()));
			populateCell(valutaStyle, row, bet_opslag1, String.valueOf(elm.getOpslagExtraKostenPP()));
			populateCell(valutaStyle, row, bet_opslag2, String.valueOf(elm.getOpslagGeenSbnLid()));
			populateCell(valutaStyle, row, bet_betaald, String.valueOf(elm.getBetaalBedrag()));
			populateCell(valutaStyle, row, bet_openstaand, String.valueOf(elm.getOpenstaandBedrag()));
		}
	}

	/**
	 * Returns the total number of start numbers reserved across all categories, or 0 when there
	 * are no categories. Overlapping ranges are counted once for each category they belong to.
	 */
	public int countStartNummers() {
		int res = 0;
		Collection<TCategorie> catitems = TModel.getinstance().getCatmap().values();
		for (TCategorie cat : catitems) {
			int kmin = Integer.parseInt(cat.get_startvan());
			int kmax = Integer.parseInt(cat.get_starttm());
			// Adds the size of the inclusive range for each category, e.g. startvan 100 and starttm
			// 199 add 100. Both bounds must be numeric text or parseInt throws
			// NumberFormatException.
			res = res + kmax - kmin + 1;
		}
		return res;
	}

	/**
	 * Lists every start number in each category's range that no participant or team holds,
	 * together with the start time of its start group. counter counts every number checked, not
	 * only the free ones, so progress follows the size of the ranges.
	 */
	private void doExportVrijeStartnummerLijst(HSSFWorkbook wb, HSSFSheet sheet, ExportVrijeStartTijdenLijstThread gui) {
		int counter = 0;
		HSSFRow row = sheet.createRow((short) 0);
		createCell(wb, row, vl_catcode, "categorie");
		createCell(wb, row, vl_startnummer, "startnummer");
		createCell(wb, row, vl_starttijd, "starttijd");
		TRun selRun = TModel.getinstance().getSelRun();
		int rowCount = 1;

		Collection<TCategorie> catitems = TModel.getinstance().getCatmap().values();
		for (TCategorie cat : catitems) {
			// laad alle startnummers voor een categorie
			int kmin = Integer.parseInt(cat.get_startvan());
			int kmax = Integer.parseInt(cat.get_starttm());
			// The map is keyed by start number as text and is loaded once per category, not once
			// per number.
			Map<String,IFinishable> deelnemerMap = DeelnemerService.getinstance().loadStartNummerNaarDeelnemerMap(cat);
			for (int k = kmin; k <= kmax; k++) {
				counter++;
				if ((counter % 100) == 0)
					gui.transferred(counter); // feedback
				// Only free numbers get a row. For example, a range of 1 to 5 with 2 and 4 taken
				// produces rows for 1, 3 and 5.
				if (startnummerIsVrij(k, deelnemerMap)) {
					row = sheet.createRow(rowCount);
					rowCount++;
					createCell(wb, row, vl_catcode, cat.get_cat_code());
					populateCell(numericStyle, row, vl_startnummer, String.valueOf(k));
					// zoek de starttijd bij dit nummer
					Date starttijd = null;
					// The start group is looked up per free number through the service, using the
					// number as decimal text.
					TStartGroep sg = StartgroepService.getinstance().loadStartGroepByStartnummer(selRun, "" + k);
					if (sg != null) {
						starttijd = sg.get_starttijd();
					}
					// When no start group covers the number, the start time stays null and is
					// passed to formatDate3 as null.
					createCell(wb, row, vl_starttijd, DateFunctions.formatDate3(starttijd, "HH:mm"));
				}
			}
			gui.transferred(counter); // feedback
		}
		// Columns 0 to 2 are autosized, which covers every column of this sheet.
		for (short k = 0; k < 3; k++) {
			sheet.autoSizeColumn(k);
		}
	}
	
	/**
	 * Writes the raw passings fetched for the selected run's date, one row per passing. Each array
	 * must have at least four elements, since indexes 0 to 3 are read. Unlike the other sheets, no
	 * columns are autosized.
	 */
	private void doExportRawMylapsData(HSSFWorkbook wb, HSSFSheet sheet, ExportRawMylapsDataThread gui) {
		HSSFRow row = sheet.createRow((short) 0);
		createCellBold(wb, row, chip, "Chip");
		createCellBold(wb, row, time, "Time");
		createCellBold(wb, row, location, "Location");
		createCellBold(wb, row, lapraw, "LapRaw");
		
		String runDatum;
		int m=0;
		TRun selRun = TModel.getinstance().getSelRun();
		// The run date is formatted as yyyy-MM-dd and is the only key used to select the passings.
		Date run_datum = selRun.get_run_datum();
		SimpleDateFormat newdate = new SimpleDateFormat("yyyy-MM-dd");
		runDatum = newdate.format(run_datum); 

		try {
			// On SQLException the error is logged and passings is emptied, so only the header row
			// is written.
			passings = UvpMylapsService.getinstance().getRawMylapsData(runDatum);
			passings.size();
		} catch (SQLException e) {
			LOG.error("Fout tijdens ophalen Mylaps data.", e);
			passings = new ArrayList<String[]>();
		}

		// m starts at 0 and is incremented before the row is created, so the first passing goes in
		// row 1 under the header.
		for (String[] passing : passings) {
			m++;
			if ((m % 100) == 0)
				gui.transferred(m); //feedback
			row = sheet.createRow(m);
			createCell(wb, row, chip, passing[0]);
			createCell(wb, row, time, passing[1]);
			createCell(wb, row, location, passing[2]);
			createCell(wb, row, lapraw, passing[3]);
		}
		// Reports the final row count, which is 0 when nothing was fetched.
		gui.transferred(m);
	}

	/**
	 * A number is free when the map has no entry under its decimal text. For example, 42 is looked
	 * up as "42", so keys must use that exact form with no leading zeros.
	 */
	private boolean startnummerIsVrij(int k, Map<String,IFinishable> deelnemerMap) {
		IFinishable d = deelnemerMap.get(Integer.toString(k));
		return d == null;
	}
	
	/**
	 * Fills the sbnleden sheet from the model's member list by reading TLid's fields directly. The
	 * birth date is written as dd-MM-yyyy text.
	 */
	private void exportLeden(HSSFWorkbook wb, HSSFSheet sheet) {
		HSSFRow row = sheet.createRow((short) 0);
		createColoredCell(wb, row, LID_SBNNR, "sbn lidnr");
		createColoredCell(wb, row, lid_voornaam, "voornaam");
		createColoredCell(wb, row, lid_achternaam, "achternaam");
		createColoredCell(wb, row, lid_tussenvoegsel, "tussenvoegsel");
		createColoredCell(wb, row, lid_geslacht, "geslacht");
		createColoredCell(wb, row, lid_geboortedatum, "geboortedatum");
		createColoredCell(wb, row, lid_postcode, "postcode");
		createColoredCell(wb, row, lid_woonplaats, "woonplaats");
		createColoredCell(wb, row, lid_licentie, "licentie");
		createColoredCell(wb, row, lid_shirtmaat, "shirtmaat");
		List<TLid> leden = TModel.getinstance().getLedenlist();
		int m = 0;
		for (TLid lid : leden) {
			m++;
			row = sheet.createRow(m);
			createCell(wb, row, LID_SBNNR, lid.lidnr);
			createCell(wb, row, lid_voornaam, lid.voornaam);
			createCell(wb, row, lid_achternaam, lid.achternaam);
			createCell(wb, row, lid_tussenvoegsel, lid.tussenvoegsel);
			createCell(wb, row, lid_geslacht, lid.geslacht);
			createDateCell(wb, row, lid_geboortedatum, lid.geboren);
			createCell(wb, row, lid_postcode, lid.postcode);
			createCell(wb, row, lid_woonplaats, lid.plaats);
			createCell(wb, row, lid_licentie, lid.licentie);
			createCell(wb, row, lid_shirtmaat, lid.shirtmaat);
		}
		// Columns 0 to 8 are autosized. Column 9 (shirtmaat) keeps the default width.
		for (short k = 0; k < 9; k++) {
			sheet.autoSizeColumn(k);
		}
	}

	
	/**
	 * Writes one header row and one data row for the selected run. Both dates are written as
	 * dd-MM-yyyy text. numericStyle must already exist, which exportDatabase ensures by creating
	 * it first.
	 */
	private void exportRuns(HSSFWorkbook wb, HSSFSheet sheet) {
		HSSFRow row = sheet.createRow((short) 0);
		createColoredCell(wb, row, RUN_ID, "run_id");
		createColoredCell(wb, row, RUN_NAAM, "run_naam");
		createColoredCell(wb, row, RUN_DATUM, "run_datum");
		createColoredCell(wb, row, RUN_DATUMLAAT, "run_datumlaat");
		row = sheet.createRow(1);
		TRun selrun = TModel.getinstance().getSelRun();
		populateCell(numericStyle, row, RUN_ID, selrun.get_run_id());
		createCell(wb, row, RUN_NAAM, selrun.get_run_naam());
		createDateCell(wb, row, RUN_DATUM, selrun.get_run_datum());
		createDateCell(wb, row, RUN_DATUMLAAT, selrun.get_run_datumlaat());

		// Only columns 0 and 1 are autosized.
		for (short k = 0; k < 2; k++) {
			sheet.autoSizeColumn(k);
		}
	}
	
	
	
	// --------------- Utilities
	
	public static void createCell(HSSFWorkbook wb, HSSFRow row, short column, String celvalue) {
		// Writes a plain text cell with no style. The workbook parameter is not needed for this.
		HSSFCell cell = row.createCell(column);
		cell.setCellValue(celvalue);
	}
	
	/**
	 * Writes a true/false cell without a style.
	 */
	public static void createBooleanCell(HSSFWorkbook wb, HSSFRow row, short column, boolean celvalue) {
		HSSFCell cell = row.createCell(column);
		cell.setCellValue(celvalue);
	}
	
	/**
	 * Every call adds a new font and a new cell style to the workbook, even when the formatting is
	 * the same as before.
	 */
	private static void createCellRightAlignBold(HSSFWorkbook wb, HSSFRow row, short column, String celvalue) {
		HSSFCell cell = row.createCell(column);
		HSSFFont font = wb.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		cellStyle.setFont(font);
		cell.setCellStyle(cellStyle);
		cell.setCellValue(celvalue);
	}
	
	/**
	 * Bold, left-aligned text. Like the other styled helpers, each call creates its own font and
	 * style in the workbook.
	 */
	public static void createCellBold(HSSFWorkbook wb, HSSFRow row, short column, String celvalue) {
		HSSFCell cell = row.createCell(column);
		HSSFFont font = wb.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		cellStyle.setFont(font);
		cell.setCellStyle(cellStyle);
		cell.setCellValue(celvalue);
	}

	/**
	 * Bold text in palette colour index 50, with a new font and style for every call.
	 */
	public static void createColoredCell(HSSFWorkbook wb, HSSFRow row, short column, String celvalue) {
		HSSFCell cell = row.createCell(column);
		HSSFFont font = wb.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		font.setColor((short) 50);
		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setFont(font);
		cell.setCellStyle(cellStyle);
		cell.setCellValue(celvalue);
	}
	
	/**
	 * The same colour is set for both fill colours. With a solid pattern, the foreground colour is
	 * the one that fills the cell.
	 */
	public static void createColoredBackgroundCell(HSSFWorkbook wb, HSSFRow row, short column, String celvalue, short color) {
		HSSFCell cell = row.createCell(column);
		HSSFFont font = wb.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setFont(font);
		cellStyle.setFillForegroundColor(color);
		// Solid fill pattern
		cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		cellStyle.setFillBackgroundColor(color);
		cell.setCellStyle(cellStyle);
		cell.setCellValue(celvalue);
	}
	
	/**
	 * Dates are written as dd-MM-yyyy text, so Excel sees strings and not date values. A null date
	 * leaves an empty cell that still exists.
	 */
	private static void createDateCell(HSSFWorkbook wb, HSSFRow row, short column, Date celvalue) {
		HSSFCell cell = row.createCell(column);
		if ( celvalue != null ) cell.setCellValue(DateFunctions.formatDate3(celvalue, "dd-MM-yyyy"));
	}
	
	/**
	 * Writes a numeric cell by parsing the text as a double, for example "12.5" becomes 12.5. An
	 * empty string leaves the cell blank but still styled. Non-numeric text throws
	 * NumberFormatException, and null throws NullPointerException from equals.
	 */
	private static void populateCell(HSSFCellStyle style, HSSFRow row, short column, String celvalue) {
		HSSFCell cell = row.createCell(column);
		if (!celvalue.equals(""))
			cell.setCellValue(Double.parseDouble(celvalue));
		cell.setCellStyle(style);
	}

	/**
	 * Format 0.00 always shows two decimals, for example 7 is shown as 7.00.
	 */
	private static HSSFCellStyle createValutaStyle(HSSFWorkbook wb) {
		HSSFDataFormat format = wb.createDataFormat();
		HSSFCellStyle style = wb.createCellStyle();
		style.setDataFormat(format.getFormat("0.00"));
		return style;
	}

	/**
	 * A default style with no data format, so numbers appear in Excel's general format.
	 */
	private static HSSFCellStyle createNumericStyle(HSSFWorkbook wb) {
		HSSFCellStyle style = wb.createCellStyle();
		return style;
	}

	/**
	 * True only for an existing cell whose text is not blank after trimming.
	 */
	private static boolean isCellFilled(HSSFCell cell) {
		return (cell != null && !cell.getStringCellValue().trim().equals(""));
	}
	
	/**
	 * Wraps the DeelnemerService singleton so the sheet writers get it in one place.
	 */
	private DeelnemerService getDeelnemerService() {
		return DeelnemerService.getinstance();
	}

}
