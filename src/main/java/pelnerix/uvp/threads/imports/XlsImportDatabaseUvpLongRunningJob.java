/*
 * Reads an .xls workbook with Apache POI and writes its run, categories, start groups, groups and
 * participants into the database as one transaction, updating a progress bar and buttons of the
 * parent page on the SWT display thread. run() calls import_execute, which turns autocommit off,
 * runs do_importeerdatabase and commits; import_end then re-enables the page buttons.
 * do_importeerdatabase handles the sheets in a fixed order: the run first, because every later row
 * is attached to it; categories before start groups, groups and participants, because those
 * resolve categories by code or id; groups before participants, because participants in group
 * categories must name an existing group. Each convertTo method maps fixed column indexes of one
 * row onto a DTO, and each voeg method skips rows that already exist before inserting. The
 * inherited counter curAantal drives the progress reporting.
 */
package pelnerix.uvp.threads.imports;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import pelnerix.utils.DateFunctions;
import pelnerix.utils.IBANUtil;
import pelnerix.utils.StringFunctions;
import pelnerix.uvp.data.AgeCompensationCategorie;
import pelnerix.uvp.data.TCreateDatabase;
import pelnerix.uvp.data.TSqlExecute;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TLid;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.LedenService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;

/**
 * Deze klasse importeert runs, categorieen, startgroepen, groepen en deelnemers vanuit een excel bestand
 */
public class XlsImportDatabaseUvpLongRunningJob extends SyncDeelnemersUvpLongRunningJob implements UvpLongRunningJob {
	private static final Logger LOG = Logger.getLogger(XlsImportDatabaseUvpLongRunningJob.class);
	
	/**
	 * The page is handed to the parent class, which this class later reads as parentpage for the
	 * file name and the widgets.
	 */
	public XlsImportDatabaseUvpLongRunningJob(PageLongRunningJob parentpage) {
		super(parentpage);
	}
	
	@Override
	public void run() {
		// import_end is reached only when import_execute returns normally, so the buttons are
		// re-enabled by it only after a successful commit.
		try {
			import_execute();
			import_end();
		} catch (UvpSysteemException e) {
			// On failure the message is shown, the import is rolled back and autocommit is turned
			// back on, so later saves are committed again; then cleanup runs. stop() is called in
			// both cases.
			setMelding(e.getMessage());
			try {
				UVP4j.getDbhandle().getConnection().rollback();
				UVP4j.getDbhandle().getConnection().setAutoCommit(true);
			} catch (SQLException e1) {
				LOG.error("Fout tijdens rollback " + e1);
			}
			cleanup();
		}
		stop();
	}
	
	/**
	 * Runs the whole import as a single transaction; every failure reaches the caller as a
	 * UvpSysteemException with a code, so run() can roll back.
	 */
	public void import_execute() throws UvpSysteemException {
		final String xls = parentpage.getXmlBestand();
		// An empty file name stops the job with code 201 before autocommit is touched, so there is
		// nothing to roll back yet.
		if (xls.equals("")) {
			throw new UvpSysteemException("201", "Excel bestandsnaam is niet juist");
		}
		
		try {
			// With autocommit off, the whole import is one transaction that is committed below. If
			// anything escapes do_importeerdatabase, run() rolls it back instead.
			UVP4j.getDbhandle().getConnection().setAutoCommit(false);
		} catch (SQLException e) {
			throw new UvpSysteemException("230", "Fout tijdens uitzetten autocommit " + e);
		}
		// gegevens toevoegen
		setMelding("Start database import vanuit excel bestand");
		// FileNotFoundException is a subclass of IOException, so its catch must come first to keep
		// code 221 apart from 222; any other exception, including runtime errors from the sheet
		// parsing, becomes 223.
		try {
			do_importeerdatabase(xls);
		} catch (FileNotFoundException e1) {
			throw new UvpSysteemException("221", e1.getMessage());
		} catch (IOException e2) {
			throw new UvpSysteemException("222", e2.getMessage());
		} catch (Exception e3) {
			throw new UvpSysteemException("223", e3.getMessage());
		}
		
		// Commit and restoring autocommit form one step; if either throws, code 231 sends run()
		// into its rollback path.
		try {
			UVP4j.getDbhandle().getConnection().commit();
			UVP4j.getDbhandle().getConnection().setAutoCommit(true);
		} catch (SQLException e) {
			throw new UvpSysteemException("231", "Fout tijdens commit " + e);
		}
		
	}
	
	/**
	 * Restores the page after a successful import and reports totals through setMelding.
	 */
	private void import_end() {
		// dispose kan al gebeurd zijn als je heel vlug de GUI afsluit / jobs stopt
		if (UVP4j.getShell().isDisposed()) { return; }
		
		// meldingen op de GUI
		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				// The progress bar check guards against the page being closed while the job ran;
				// then no button is touched.
				if (parentpage.getProgressBar().isDisposed()) { return; } // the progress bar is vernietigd
				parentpage.getButStart().setEnabled(true); // start button aan
				parentpage.getButAbort().setEnabled(false); // abort button uit
				parentpage.getButClose().setEnabled(true); // close button aan
			}
		});
		setMelding("Database is geimporteerd vanuit excel bestand");
		// getMaxAantal holds the row count set at the start of do_importeerdatabase (sheet rows
		// minus header), not the number of inserted rows.
		setMelding("Aantal geimporteerde deelnemers: " + getMaxAantal());
	}
	
	/**
	 * Importeren database vanuit excel bestand
	 * 
	 * @param naam
	 *            filename
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void do_importeerdatabase(final String naam) throws FileNotFoundException, IOException {
		
		// Opening the stream throws FileNotFoundException for a missing file, which import_execute
		// maps to code 221.
		POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(naam));
		HSSFWorkbook wb = new HSSFWorkbook(fs);
		// Example: a Deelnemers sheet with a header and 250 filled rows has 251 physical rows, so
		// the maximum becomes 250; without that sheet the count is 0 and the maximum becomes -1.
		final int countDeelnemers = getAantalDeelnemers(wb) - 1;
		setMaxAantal(countDeelnemers); // bepaal aantal dln records - header
		// The bar is set up on the display thread: selection 1 and maximum equal to the
		// participant count, so later transferred calls can be shown against it.
		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (parentpage.getProgressBar().isDisposed()) { return; } // the progress bar is vernietigd
				parentpage.getProgressBar().setSelection(1);
				parentpage.getProgressBar().setMaximum(countDeelnemers); // max value = aantal deelnemers
				parentpage.getProgressBar().update();
			}
		});
		int rows = 0;
		
		// The run read from the Runs sheet; all later sheets pass it to their converters, which
		// copy its run id into each new object.
		TRun selRun = null;
		// runs
		HSSFSheet sheetRuns = wb.getSheet("Runs");
		if (sheetRuns != null) {
			rows = sheetRuns.getPhysicalNumberOfRows();
			// Only row 1, the first row below the header, is read, so one workbook imports exactly
			// one run; its id is saved as the last run id and the model refreshed before any
			// category is read.
			for (int k = 1; k < 2; k++) {
				HSSFRow row = sheetRuns.getRow(k);
				selRun = voegRunToe(row);
				InstellingService.getinstance().writeLastRunId(selRun.get_run_id());
				TModel.getinstance().refreshModel();
			}
		}
		
		// categories
		HSSFSheet sheetCats = wb.getSheet("Categorieen");
		if (sheetCats != null) {
			rows = sheetCats.getPhysicalNumberOfRows();
			// Rows whose column 0 (category id) is empty are skipped.
			for (int r = 1; r < rows; r++) {
				HSSFRow row = sheetCats.getRow(r);
				if (row.getCell((short) 0) != null) {
					voegCategorieToe(selRun, row);
				}
			}
		}
		
		// startgroepen
		HSSFSheet sheetStartgroepen = wb.getSheet("Startgroepen");
		if (sheetStartgroepen != null) {
			rows = sheetStartgroepen.getPhysicalNumberOfRows();
			// Every row below the header is passed on; the converter resolves the category from
			// its code in column 0.
			for (int r = 1; r < rows; r++) {
				HSSFRow row = sheetStartgroepen.getRow(r);
				voegStartGroepToe(selRun, row);
			}
		}
		
		// groepen
		HSSFSheet sheetGroepen = wb.getSheet("Groepnamen");
		if (sheetGroepen != null) {
			rows = sheetGroepen.getPhysicalNumberOfRows();
			// Each row goes to voegGroepNaamToe, which may refuse it when the category is unknown
			// or not a group category.
			for (int r = 1; r < rows; r++) {
				HSSFRow row = sheetGroepen.getRow(r);
				voegGroepNaamToe(selRun, row);
			}
		}
		
		// deelnemers
		HSSFSheet sheetDeelnemers = wb.getSheet("Deelnemers");
		if (sheetDeelnemers != null) {
			
			// This TDeelnemer only serves to build the insert SQL; each row later fills the
			// statement through its own object.
			TDeelnemer d = new TDeelnemer(); // object maken
			PreparedStatement ps = null;
			// Nu de SQL statement maken
			// met TDeelnemer de SQL createStatement opbouwen
			boolean withPrimaryKey = true;
			// One prepared insert is built once and reused for every participant row. If preparing
			// it fails, this is logged and the import is aborted.
			try {
				String s = d.getSqlInsert(withPrimaryKey);
				ps = UVP4j.getDbhandle().getConnection().prepareStatement(s);
			} catch (SQLException e1) {
				LOG.error("E310: Er is een fout opgetreden tijdens het inlezen van een xml bestand.", e1);
				throw new IOException(e1.getMessage(), e1);
			}
			
			// getLastRowNum is zero based, so one is added to get the loop bound; for a last row
			// index of 250 the loop visits rows 1 to 250, and gaps in the sheet come back as null
			// rows and are skipped.
			rows = sheetDeelnemers.getLastRowNum() + 1;
			for (int r = 1; r < rows; r++) {
				HSSFRow row = sheetDeelnemers.getRow(r);
				if (row == null) {
					continue;
				}
				// An exception from one row is logged with first and last name (columns 7 and 8)
				// and the loop goes on, so a bad row does not abort the transaction.
				try {
					voegDeelnemerToe(selRun, row, ps);
					// The counter rises whenever voegDeelnemerToe returns normally, which includes
					// rows it skipped as duplicates or refused after its checks.
					curAantal++;
					// The GUI is updated on every hundredth counted row, for example at 100 and
					// 200; with 250 rows the last 50 appear only through the call after the loop.
					if ((curAantal % 100) == 0) {
						transferred(curAantal); // ga GUI bijwerken
					}
				} catch (Exception e) {
					LOG.info("Error 108: fout bij toevoegen deelnemer: " + String.valueOf(row.getCell((short) 7)) + " " +
						String.valueOf(row.getCell((short) 8)));
					LOG.info(e.getMessage());
				}
			}
			// The shared statement is closed once all rows have used it.
			TSqlExecute.closeStatement(ps);
		}
		// This final call brings the bar to the real count even when it is not a multiple of 100.
		transferred(curAantal); // nog een laatste keer om 100% = max ook naar GUI te brengen
		// Runs, categories, groups and participants were inserted with the keys from the workbook,
		// so the auto-increment values are reset afterwards by TCreateDatabase.
		TCreateDatabase.getinstance().resetAutoIncrementValues(); // sequenties goed zetten
		// The model reloads the runs, selects the imported run and refreshes its data and
		// participant list so the GUI shows the imported rows.
		TModel.getinstance().loadRuns(); // model goed zetten
		TModel.getinstance().setSelRun(selRun);
		TModel.getinstance().refreshModel();
		TModel.getinstance().refreshDeelnemers(); // deelnemerlijst met geimporteerde deelnemers
		
	}
	
	/**
	 * Returns the physical row count of the Deelnemers sheet, header included, or 0 when the sheet
	 * is absent; the caller subtracts the header.
	 */
	private int getAantalDeelnemers(HSSFWorkbook wb) {
		HSSFSheet sheetDeelnemers = wb.getSheet("Deelnemers");
		if (sheetDeelnemers != null) {
			return sheetDeelnemers.getPhysicalNumberOfRows();
		} else {
			return 0;
		}
	}
	
	/**
	 * Inserts the run with its spreadsheet id unless RunService already knows it; either way the
	 * converted run is returned, so later sheets attach to that id and an existing run is left
	 * unchanged.
	 */
	private TRun voegRunToe(HSSFRow elm) {
		TRun run = convertToRunVO(elm);
		if (RunService.getinstance().runBestaat(run)) {
			LOG.info("Melding 107: Run: " + run.get_run_id() + " [ " + run.get_run_naam() + " ]  bestaat al.");
		} else {
			boolean withPrimartKey = true;
			RunService.getinstance().saveInsert(run, withPrimartKey);
		}
		return run;
	}
	
	/**
	 * Inserts the category with the id from column 0 unless it already exists for the run; the
	 * existing category is not updated.
	 */
	private TCategorie voegCategorieToe(TRun run, HSSFRow elm) {
		TCategorie uvpcat = convertToCategorieVO(run, elm);
		if (!(CategorieService.getinstance().categorieBestaat(run, uvpcat))) {
			boolean withPrimaryKey = true;
			CategorieService.getinstance().saveInsert(uvpcat, withPrimaryKey);
		}
		return uvpcat;
	}
	
	/**
	 * Start groups are inserted without a primary key, so the database assigns one;
	 * startgroepBestaat decides whether the row is already present.
	 */
	private TStartGroep voegStartGroepToe(TRun run, HSSFRow elm) {
		TStartGroep sg = convertToStartGroeppVO(run, elm);
		if (!StartgroepService.getinstance().startgroepBestaat(run, sg)) {
			boolean withPrimaryKey = false; // startgroep wordt zonder primary key toegevoegd
			StartgroepService.getinstance().saveInsert(sg, withPrimaryKey);
		}
		return sg;
	}
	
	/**
	 * Adds a group only when its category is known and is a group category; otherwise the refusal
	 * goes to both the log and the page messages.
	 */
	private void voegGroepNaamToe(TRun run, HSSFRow elm) {
		TGroep grp = convertToGroepVO(run, elm);
		
		// check of de categorie wel een groeps-categorie is
		TCategorie c1 = CategorieService.getinstance().loadCategorieById(run, grp.getCatid());
		if (c1 == null) {
			LOG.info("Groep: " + grp.get_groep_oms() + " is niet geimporteerd want categorie is onbekend.");
			setMelding("Groep: " + grp.get_groep_oms() + " is niet geimporteerd want categorie is onbekend.");
		} else if (!c1.get_groepsrun()) {
			LOG.info("Melding 205: Groep: " + grp.get_groep_oms() + " is niet geimporteerd want categorie is voor individu [" + c1.get_cat_code() + "].");
			setMelding("Melding 205: Groep: " + grp.get_groep_oms() + " is niet geimporteerd");
			setMelding("        want groep categorie is voor individu [" + c1.get_cat_code() + "].");
		} else {
			// doe nu door
			if (!(GroepService.getinstance().groepBestaat(run, grp))) {
				boolean withPrimaryKey = true;
				GroepService.getinstance().saveInsert(grp, withPrimaryKey);
			}
		}
	}
	
	/**
	 * Maps a Runs row: column 0 id, 1 name, 2 date and optional 3 late date; columns 0 to 2 are
	 * read without a null check, so they must be filled.
	 */
	private TRun convertToRunVO(HSSFRow row) {
		TRun run = new TRun();
		HSSFCell cell = null;
		cell = row.getCell((short) 0);
		// The id may be typed as text or stored as a number; numbers go through
		// getNullableDoubleRound.
		if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
			run.set_run_id(StringFunctions.getNullableString(cell.getStringCellValue()));
		} else {
			run.set_run_id(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
		}
		
		cell = row.getCell((short) 1);
		run.set_run_naam(StringFunctions.getNullableString(cell.getStringCellValue()));
		
		cell = row.getCell((short) 2);
		
		// A text date is parsed by stringToDateExcel, while a numeric cell is read as an Excel
		// date value.
		if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
			run.set_run_datum(DateFunctions.stringToDateExcel(cell.getStringCellValue()));
		} else {
			run.set_run_datum(cell.getDateCellValue());
		}
		
		cell = row.getCell((short) 3);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				run.set_run_datumlaat(DateFunctions.stringToDateExcel(cell.getStringCellValue()));
			} else {
				run.set_run_datumlaat(cell.getDateCellValue());
			}
		}
		
		return run;
	}
	
	/**
	 * Maps a Categorieen row onto TCategorie under the given run; columns 0 to 7 are required,
	 * columns 8 to 15 are optional.
	 */
	private TCategorie convertToCategorieVO(TRun run, HSSFRow row) {
		TCategorie cat = new TCategorie();
		cat.set_run_id(StringFunctions.getNullableString(run.get_run_id()));
		HSSFCell cell = null;
		
		cell = row.getCell((short) 0);
		cat.set_cat_id((StringFunctions.getNullableDoubleRound(cell.getNumericCellValue())));
		
		cell = row.getCell((short) 1);
		cat.set_cat_code(StringFunctions.getNullableString(cell.getStringCellValue()));
		
		cell = row.getCell((short) 2);
		cat.set_cat_oms(StringFunctions.getNullableString(cell.getStringCellValue()));
		
		cell = row.getCell((short) 3);
		cat.set_startvan(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
		
		cell = row.getCell((short) 4);
		cat.set_starttm(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
		
		cell = row.getCell((short) 5);
		// Flags are true only for exactly "J"; any other text, including "N" or lowercase "j",
		// gives false.
		cat.set_damesheren(cell.getStringCellValue().equals("J"));
		
		cell = row.getCell((short) 6);
		cat.set_veteranen(cell.getStringCellValue().equals("J"));
		
		cell = row.getCell((short) 7);
		cat.set_groepsrun(cell.getStringCellValue().equals("J"));
		
		cell = row.getCell((short) 8);
		if (cell != null) {
			// The count is kept as the text of a double, so a cell holding 4 is stored as "4.0".
			cat.set_groepsaantal(StringFunctions.getNullableString(Double.toString(cell.getNumericCellValue())));
		}
		
		cell = row.getCell((short) 9);
		if (cell != null) {
			cat.set_kosten(cell.getNumericCellValue());
		}
		
		cell = row.getCell((short) 10);
		if (cell != null) {
			cat.set_extrakosten(cell.getNumericCellValue());
		}
		
		cell = row.getCell((short) 11);
		if (cell != null) {
			cat.set_variabelegroep(cell.getStringCellValue().equals("J"));
		}
		
		cell = row.getCell((short) 12);
		if (cell != null) {
			cat.set_estafettegroep(cell.getStringCellValue().equals("J"));
		}
		
		// Column 14 is read before column 13; each cell goes to its own setter, so the order has
		// no effect.
		cell = row.getCell((short) 14);
		if (cell != null) {
			cat.set_open_nk(cell.getStringCellValue().equals("J"));
		}
		
		cell = row.getCell((short) 13);
		if (cell != null) {
			// The numeric cell is truncated to an int index for
			// AgeCompensationCategorie.getByIndex; 2.0 and 2.9 both give index 2.
			double lcc_double = cell.getNumericCellValue();
			int lcc_int = (int) lcc_double;
			cat.set_leeftijdcompensatiecategorie(AgeCompensationCategorie.getByIndex(lcc_int));
		}
		
		cell = row.getCell((short) 15);
		if (cell != null) {
			cat.set_shirt_kleur(cell.getStringCellValue());
		}
		
		return cat;
	}
	
	/**
	 * Maps a Startgroepen row: column 0 category code, 1 description, 2 and 3 the start number
	 * range, optional 4 start time.
	 */
	private TStartGroep convertToStartGroeppVO(TRun run, HSSFRow row) {
		HSSFCell cell = null;
		TStartGroep sg = new TStartGroep();
		sg.set_run_id(StringFunctions.getNullableString(run.get_run_id()));
		
		cell = row.getCell((short) 0);
		String catcode2 = StringFunctions.getNullableString(cell.getStringCellValue());
		// The code is resolved against the categories already stored for the run, which is why the
		// category sheet is imported first; an unknown code leaves cat_id unset.
		TCategorie cat = getCategorieService().loadCategorieByCode(run.get_run_id(), catcode2);
		if (cat != null) {
			sg.set_cat_id(cat.get_cat_id());
		}
		
		cell = row.getCell((short) 1);
		sg.set_omschrijving(StringFunctions.getNullableString(cell.getStringCellValue()));
		
		cell = row.getCell((short) 4);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				// A text time gets seconds appended before parsing, so "10:30" becomes "10:30:00";
				// a numeric cell is read as an Excel date value instead.
				String _starttijd = cell.getStringCellValue() + ":00";
				sg.set_starttijd(DateFunctions.stringToTimeNL(StringFunctions.getNullableString(_starttijd)));
			} else {
				sg.set_starttijd(cell.getDateCellValue());
			}
		}
		
		cell = row.getCell((short) 2);
		sg.set_startvan(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
		
		cell = row.getCell((short) 3);
		sg.set_starttm(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
		
		return sg;
	}
	
	/**
	 * Maps a Groepnamen row: column 0 group id, 1 category code, 2 description, 4 start number, 5
	 * gender; columns 6 to 11 hold finish data.
	 */
	private TGroep convertToGroepVO(TRun run, HSSFRow row) {
		HSSFCell cell = null;
		TGroep grp = new TGroep();
		
		grp.set_run_id(StringFunctions.getNullableString(run.get_run_id()));
		
		cell = row.getCell((short) 1); // catcode
		String catcode2 = StringFunctions.getNullableString(cell.getStringCellValue());
		TCategorie cat = getCategorieService().loadCategorieByCode(run.get_run_id(), catcode2);
		if (cat != null) {
			grp.setCatid(cat.get_cat_id());
		}
		
		cell = row.getCell((short) 0);
		if (cell != null) {
			grp.set_groep_id(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
		}
		
		cell = row.getCell((short) 2); // omschrijving
		grp.set_groep_oms(StringFunctions.getNullableString(cell.getStringCellValue()));
		
		cell = row.getCell((short) 4); // startnummer
		if (cell != null) {
			grp.setStartnummer(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
		}
		
		cell = row.getCell((short) 5); // geslacht
		if (cell != null) {
			// Gender is stored in upper case, so "m" and "M" end up the same.
			grp.setGeslacht(StringFunctions.getNullableString(cell.getStringCellValue()).toUpperCase());
		}
		
		// Finish data (obstacles, status, finish time, corrections, running time) is read only
		// when the import-finish-info setting is on; otherwise those columns are ignored.
		if (InstellingService.getinstance().isImportFinishInfo()) {
			cell = row.getCell((short) 10);
			if (cell != null) {
				grp.setHindernissen(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
			
			cell = row.getCell((short) 11);
			if (cell != null) {
				if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
					// Status is parsed with Integer.parseInt in both branches, so its text must be
					// a whole number or the row fails.
					grp.setStatus(Integer.parseInt(StringFunctions.getNullableString(cell.getStringCellValue())));
				} else {
					grp.setStatus(Integer.parseInt(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue())));
				}
			}
			cell = row.getCell((short) 6);
			if (cell != null) {
				// These time columns are read as text only and parsed by stringToTimeNL.
				grp.setFinishtijd(DateFunctions.stringToTimeNL(cell.getStringCellValue()));
			}
			
			cell = row.getCell((short) 7);
			if (cell != null) {
				grp.setStartTijdCorrectie(DateFunctions.stringToTimeNL(cell.getStringCellValue()));
			}
			
			cell = row.getCell((short) 8);
			if (cell != null) {
				grp.setFinishTijdCorrectie(DateFunctions.stringToTimeNL(cell.getStringCellValue()));
			}
			
			cell = row.getCell((short) 9);
			if (cell != null) {
				grp.setLooptijd(DateFunctions.stringToTimeNL(cell.getStringCellValue()));
			}
		}
		return grp;
		
	}
	
	/**
	 * Maps a Deelnemers row onto TDeelnemer by fixed column index; most columns are optional and
	 * several accept text or a number, because Excel may store digit strings as numbers.
	 */
	private TDeelnemer convertToDeelnemerVO(TRun run, HSSFRow row) {
		TDeelnemer dln = new TDeelnemer();
		dln.set_run_id(StringFunctions.getNullableString(run.get_run_id()));
		
		HSSFCell cell = row.getCell((short) 0);
		if (cell != null) {
			// The participant id may be numeric or text; numeric values go through
			// getNullableDoubleRound.
			if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
				dln.set_deelnemer_id(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			} else {
				dln.set_deelnemer_id(StringFunctions.getNullableString(cell.getStringCellValue()));
			}
		}
		
		cell = row.getCell((short) 2);
		if (cell != null) {
			dln.setStartnummer(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
		}
		
		cell = row.getCell((short) 3);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				// The start ranking must turn into a whole number through Integer.parseInt,
				// whichever cell type it has.
				dln.set_startranking(Integer.parseInt(StringFunctions.getNullableString(cell.getStringCellValue())));
			} else {
				dln.set_startranking(Integer.parseInt(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue())));
			}
		}
		
		cell = row.getCell((short) 4);
		if (cell != null) {
			dln.set_shirtmaat(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 7);
		if (cell != null) {
			dln.set_voornaam(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 8);
		if (cell != null) {
			dln.set_achternaam(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 9);
		if (cell != null) {
			dln.set_voorletters(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 10);
		if (cell != null) {
			dln.set_tussenvoegsel(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		// Column 5 holds the category id and column 6 its code; voegDeelnemerToe later requires
		// both to belong to the same category.
		cell = row.getCell((short) 5); // catid
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.setCatid(StringFunctions.getNullableString(cell.getStringCellValue()));
			} else {
				dln.setCatid(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		cell = row.getCell((short) 6); // cat_code ook vullen
		if (cell != null) {
			dln.set_cat_code(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 14);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
				dln.set_postcode(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			} else {
				dln.set_postcode(StringFunctions.getNullableString(cell.getStringCellValue()));
			}
		}
		
		cell = row.getCell((short) 17);
		if (cell != null) {
			dln.set_email(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 11);
		if (cell != null) {
			dln.set_straatnaam(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 12);
		if (cell != null) {
			// A house number with letters has to be text, while a plain number arrives as a
			// numeric cell; both branches end up as a string.
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) { // soms moet getal als string worden opgeslagen !
				dln.set_huisnr(StringFunctions.getNullableString(cell.getStringCellValue()));
			} else {
				dln.set_huisnr(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		cell = row.getCell((short) 15);
		if (cell != null) {
			dln.set_woonplaats(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 16);
		if (cell != null) {
			dln.set_land(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 18);
		if (cell != null) {
			// Gender is stored in upper case, as for groups.
			dln.setGeslacht(StringFunctions.getNullableString(cell.getStringCellValue()).toUpperCase());
		}
		
		cell = row.getCell((short) 19);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_geboortedatum(DateFunctions.stringToDateExcel(cell.getStringCellValue()));
			} else {
				dln.set_geboortedatum(cell.getDateCellValue());
			}
		}
		cell = row.getCell((short) 20);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_censureer(Integer.parseInt(StringFunctions.getNullableString(cell.getStringCellValue())));
			} else {
				dln.set_censureer(Integer.parseInt(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue())));
			}
		}
		
		cell = row.getCell((short) 21);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_inschrijfdatum(DateFunctions.stringToDateExcel(cell.getStringCellValue()));
			} else {
				dln.set_inschrijfdatum(cell.getDateCellValue());
			}
		}
		cell = row.getCell((short) 22); // telefoonnummer
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_telefoonnummer(StringFunctions.getNullableString(cell.getStringCellValue()));
			} else {
				dln.set_telefoonnummer(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		cell = row.getCell((short) 23); // ICE
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_ice(StringFunctions.getNullableString(cell.getStringCellValue()));
			} else {
				dln.set_ice(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		cell = row.getCell((short) 24);
		if (cell != null) {
			dln.set_sbnlicentie(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 45); // IBAN
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				// Spaces are stripped from a text IBAN, so "NL00 ABCD 0000" is stored as
				// "NL00ABCD0000" before the validity check in voegDeelnemerToe.
				dln.set_iban(StringFunctions.stripSpaces(StringFunctions.getNullableString(cell.getStringCellValue())));
			} else {
				dln.set_iban(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		cell = row.getCell((short) 46); // BIC
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_bic(StringFunctions.getNullableString(cell.getStringCellValue()));
			} else {
				dln.set_bic(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		cell = row.getCell((short) 47); // machtigingskenmerk
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_machtigingskenmerk(StringFunctions.getNullableString(cell.getStringCellValue()));
			} else {
				dln.set_machtigingskenmerk(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		cell = row.getCell((short) 25);
		if (cell != null) {
			dln.set_rekeninghouder(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 48); // chipcode
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_chipcode(StringFunctions.getNullableString(cell.getStringCellValue()));
			} else {
				dln.set_chipcode(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		// As for groups, the finish columns 26 to 31 are read only when the import-finish-info
		// setting is on.
		if (InstellingService.getinstance().isImportFinishInfo()) {
			cell = row.getCell((short) 30);
			if (cell != null) {
				if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
					// A text obstacle count is kept only when isNumeriek2 accepts it; other text
					// leaves the field unset.
					if (StringFunctions.isNumeriek2(cell.getStringCellValue())) {
						dln.setHindernissen(StringFunctions.getNullableString(cell.getStringCellValue()));
					}
				} else {
					dln.setHindernissen(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
				}
			}
			
			cell = row.getCell((short) 31);
			if (cell != null) {
				if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
					dln.setStatus(Integer.parseInt(StringFunctions.getNullableString(cell.getStringCellValue())));
				} else {
					dln.setStatus(Integer.parseInt(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue())));
				}
			}
			cell = row.getCell((short) 26);
			if (cell != null) {
				// Finish time and its two corrections are read as text only; running time in
				// column 29 also accepts an Excel date value.
				dln.setFinishtijd(DateFunctions.stringToTimeNL(cell.getStringCellValue()));
			}
			
			cell = row.getCell((short) 27);
			if (cell != null) {
				dln.setStartTijdCorrectie(DateFunctions.stringToTimeNL(cell.getStringCellValue()));
			}
			
			cell = row.getCell((short) 28);
			if (cell != null) {
				dln.setFinishTijdCorrectie(DateFunctions.stringToTimeNL(cell.getStringCellValue()));
			}
			cell = row.getCell((short) 29);
			if (cell != null) {
				if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
					dln.setLooptijd(DateFunctions.stringToTimeNL(cell.getStringCellValue()));
				} else {
					dln.setLooptijd(cell.getDateCellValue());
				}
			}
		}
		cell = row.getCell((short) 32);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_betaaldatum(DateFunctions.stringToDateExcel(cell.getStringCellValue()));
			} else {
				dln.set_betaaldatum(cell.getDateCellValue());
			}
		}
		
		cell = row.getCell((short) 33);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_betaalomschrijving(StringFunctions.getNullableString(cell.getStringCellValue()));
			} else {
				// Unlike the other numeric fields, the payment description uses
				// getNullableDoubleNotRound.
				dln.set_betaalomschrijving(StringFunctions.getNullableDoubleNotRound(cell.getNumericCellValue()));
			}
		}
		
		cell = row.getCell((short) 34);
		if (cell != null) {
			dln.set_betaalbedrag(cell.getNumericCellValue());
		}
		
		cell = row.getCell((short) 37);
		if (cell != null) {
			dln.set_notitie(StringFunctions.getNullableString(cell.getStringCellValue()));
		}
		
		cell = row.getCell((short) 38);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				String slnummer = cell.getStringCellValue();
				dln.set_samenloopnummer(StringFunctions.getNullableString(slnummer));
			} else {
				dln.set_samenloopnummer(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		cell = row.getCell((short) 39);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				String slnummer = cell.getStringCellValue();
				// An empty relay number is stored as "0".
				if (slnummer.equals("")) {
					slnummer = "0";
				}
				dln.set_estafettenummer(StringFunctions.getNullableString(slnummer));
			} else {
				dln.set_estafettenummer(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		cell = row.getCell((short) 40);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				String slnummer = cell.getStringCellValue();
				if (slnummer.equals("")) {
					slnummer = "0";
				}
			}
		}
		
		cell = row.getCell((short) 42); // teamcaptain
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				// A text teamcaptain value must parse as an int; a numeric one is truncated by the
				// cast, so 1.0 becomes 1.
				dln.set_teamcaptain(Integer.parseInt(cell.getStringCellValue()));
			} else {
				dln.set_teamcaptain((int) cell.getNumericCellValue());
			}
		}
		
		cell = row.getCell((short) 43);
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				String grpnummer = cell.getStringCellValue();
				// An empty group number becomes "0", the value voegDeelnemerToe treats as no
				// group.
				if (grpnummer.equals("")) {
					grpnummer = "0";
				}
				dln.set_groep_id(StringFunctions.getNullableString(grpnummer));
			} else {
				dln.set_groep_id(StringFunctions.getNullableDoubleRound(cell.getNumericCellValue()));
			}
		}
		
		// The member number is read last; text is trimmed, a number is rounded with Math.round, so
		// 12345.0 becomes "12345".
		cell = row.getCell((short) 1); // lidnummer is in deze UvP kolom 1
		if (cell != null) {
			if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
				dln.set_lid_sbnnr(StringFunctions.getNullableString(cell.getStringCellValue().trim()));
			} else {
				int mylidnr = (int) Math.round(cell.getNumericCellValue());
				dln.set_lid_sbnnr(StringFunctions.getNullableString(String.valueOf(mylidnr)));
			}
		}
		
		return dln;
	}
	
	/**
	 * Inserts one participant through the shared statement after a chain of checks; refusals are
	 * logged and reported through setMelding rather than thrown, while some checks (member file,
	 * licence, IBAN) only log and still allow the insert.
	 */
	private void voegDeelnemerToe(TRun run, HSSFRow row, PreparedStatement ps) {
		TDeelnemer d = convertToDeelnemerVO(run, row);
		// A participant that already exists for the run is skipped and only logged at debug level.
		if (DeelnemerService.getinstance().deelnemerBestaat(run, d)) {
			LOG.debug("Melding 105: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + "/" + d.get_postcode() + " ]  bestaat al bij run.");
		} else {
			/*
			 * als lidnr is opgegeven dan controleer op combi lidnr/catid
			 */
			if (!(d.get_lid_sbnnr().equals(""))) {
				
				// The member number must be numeric; a NumberFormatException here leaves this
				// method and is caught per row in do_importeerdatabase, so the row is skipped.
				int mylidnr = Integer.parseInt(d.get_lid_sbnnr());
				// A member number of 0 skips both member checks.
				if (mylidnr != 0) {
					// The same member number may appear once per category within a run; a second
					// row for the same number and category is skipped.
					TDeelnemer d2 = DeelnemerService.getinstance().loadDeelnemerByLidnummerAndCatId(run, d.get_lid_sbnnr(), d.getCatid());
					if (d2 != null) {
						LOG.info("Melding 104: Lidnummer: " + d.get_lid_sbnnr() + " [ " + d.getNaam() + "/" + d.get_postcode() + " ]  is al eerder toegevoegd aan de run");
						return;
					}
				}
				// als lidnr is opgegeven dan controleer of lidnr bestaat
				
				if (mylidnr != 0) {
					TLid lid = LedenService.getinstance().getLidBijLidnummer(d.get_lid_sbnnr());
					if (lid == null) {
						LOG.info("Melding 116: Lidnummer: " + d.get_lid_sbnnr() + " - " + d.getNaam() + " komt niet voor in ledenbestand.");
					} else if (!lid.getNaam().toUpperCase().equals(d.getNaam().toUpperCase()) ||
						!lid.postcode.toUpperCase().replace(" ", "").equals(d.get_postcode().toUpperCase().replace(" ", ""))) {
						LOG.info("Melding 117: naam/postcode van lidnummer: " + d.get_lid_sbnnr() + " [ " + d.getNaam() + "/" + d.get_postcode() +
							" ]  wijken af van ledenbestand  [ " + lid.getNaam() + "/" + lid.postcode + " ] ");
					}
				}
			}
			// controleer eerst of catid tot categorie behoort
			TCategorie c1 = CategorieService.getinstance().loadCategorieById(run, d.getCatid());
			if (c1 == null) {
				LOG.info("Melding 106: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + "/" + d.get_postcode() +
					" ]  is niet geimporteerd want categorie is onbekend: [ " + d.getCatid() + " ]");
				setMelding("Melding 106: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + " ]  is niet geimporteerd");
				setMelding("        want categorie is onbekend: [ " + d.getCatid() + " ]");
			} else {
				// The id in column 5 and the code in column 6 must name the same category, or the
				// row is refused.
				if (!c1.get_cat_code().equals(d.get_cat_code())) {
					LOG.info("Melding 202: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + "/" + d.get_postcode() +
						" ]  is niet geimporteerd want categorieid [" + c1.get_cat_id() + "] matcht niet met categorie code [ " + d.get_cat_code() + " ]");
					setMelding("Melding 202: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + " ]  is niet geimporteerd");
					setMelding("        want categorieid [" + c1.get_cat_id() + "] hoort niet bij categoriecode [ " + d.get_cat_code() + " ]");
				} else { // doe nu door
					
					// controleer of deelnemer met juiste licentie bestaat
					if (c1.isWedstrijd()) {
						
						TLid objLid = LedenService.getinstance().getLidBijLidnummer(d.get_lid_sbnnr());
						if (objLid == null || !objLid.licentie.equals(c1.get_cat_code())) {
							LOG.info("Melding 107: Deelnemer " + d.getNaam() + " heeft geen licentie voor de " + c1.get_cat_code());
						}
					}
					// Als groepsrun dan moet er een groep zijn opgegeven
					if (c1.get_groepsrun()) {
						if ((d.get_groep_id() == null) || (d.get_groep_id().equals("0"))) {
							LOG.info("Melding 203: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() +
								" ]  is niet geimporteerd want deelnemer zit niet in groep maar wel in groepscategorie.");
							setMelding("Melding 203: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + " ]  is niet geimporteerd");
							setMelding("        want deelnemer deelnemer zit niet in groep maar wel in groepscategorie [" + d.get_cat_code() + "].");
							return;
						} else {
							TGroep grp = GroepService.getinstance().loadGroepByID(run, d.get_groep_id());
							if (grp == null) {
								LOG.info("Melding 206: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() +
									" ]  is niet geimporteerd want deelnemer zit in groep die niet bestaat.");
								setMelding("Melding 206: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + " ]  is niet geimporteerd");
								setMelding("        want deelnemer zit in groep [" + d.get_groep_id() + "] die niet bestaat.");
								return;
							}
						}
					} else {
						// niet-groepsrun
						// als groep is opgegeven dan is dat FOUT
						if (!(d.get_groep_id().equals("0"))) {
							LOG.info("Melding 204: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() +
								" ]  is niet geimporteerd want deelnemer zit in groep en individuele categorie.");
							setMelding("Melding 204: Deelnemer: " + d.get_deelnemer_id() + " [ " + d.getNaam() + " ]  is niet geimporteerd");
							setMelding("        want deelnemer zit in groep [" + d.get_groep_id() + "] en individuele categorie [" + d.get_cat_code() +
								"].");
							return;
						}
					} // groepsrun of niet
					
					// IBAN Controle; does the string match the IBAN pattern?
					String s = d.get_iban();
					// An invalid IBAN is only logged; the participant is still inserted.
					if(!IBANUtil.isValidIban(s)) {
						LOG.info("Melding 116: Bij deelnemer " + d.getNaam() + " is het iban onjuist");
					}
					
					// bindSql fills the shared insert with this participant before execution; a
					// failed insert is logged and not rethrown, so the row still counts in
					// curAantal.
					try {
						d.bindSql(ps);
						ps.executeUpdate();
						LOG.info("Melding 000: Deelnemer " + d.getNaam() + " is geimporteerd.");
					} catch (Exception e) {
						LOG.info("Melding 108: Fout tijdens toevoegen deelnemer: " + d.getNaam() + " " + e.getMessage());
					}
				} // categorycheck
			} // categoryexists
		} // deelnemerbestaat
	} // insert deelnemer
	
	/**
	 * Shortcut to the CategorieService singleton, used by the start group and group converters.
	 */
	private CategorieService getCategorieService() { return CategorieService.getinstance(); }
	
	/**
	 * Shortcut to the StartgroepService singleton.
	 */
	private StartgroepService getStartgroepService() { return StartgroepService.getinstance(); }
	
	/**
	 * Shortcut to the RunService singleton.
	 */
	private RunService getRunService() { return RunService.getinstance(); }
	
	/**
	 * Shortcut to the GroepService singleton.
	 */
	private GroepService getGroepService() { return GroepService.getinstance(); }
	
}
