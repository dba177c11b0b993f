/*
 * Imports a semicolon-separated Mylaps results file into the selected run. run first validates the
 * file's first data row and turns off autocommit, then processes the rows, commits and reports the
 * counts. A UvpSysteemException from any of these steps is shown on the page and passed to
 * cleanup. Each data row is parsed into a CsvUitslagNode and matched to a start group by
 * start-number range. It is then resolved to a group or a participant according to the category,
 * given a finish time, status and obstacle count, and saved through FinishDao. A row that fails
 * any step is logged, counted in countError and skipped without stopping the import.
 */
package pelnerix.uvp.threads.imports;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dao.FinishDao;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TFinishObject;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.exceptions.UvpSysteemException;
import pelnerix.uvp.gui.PageLongRunningJob;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.StartgroepService;

public class CsvImportMylapsUvpLongRunningJob extends SyncDeelnemersUvpLongRunningJob implements UvpLongRunningJob{
	
	private static final Logger LOG = Logger.getLogger(CsvImportMylapsUvpLongRunningJob.class);
	
	/**
	 * validateInput and CsvUitslagNode both split on this separator, so the check and the parse
	 * read the same columns.
	 */
	private static String FILE_SEPERATOR = ";";
	
	/**
	 * Reset at the start of do_import and shown by import_end; each data row adds to at most one
	 * of the two counts.
	 */
	private int countOk;
	private int countError; 
	
	public CsvImportMylapsUvpLongRunningJob(PageLongRunningJob parentpage) {
		super(parentpage);
	}
	
	public void run() {
		
		// Only UvpSysteemException is caught here, and import_end runs only when import_execute
		// completes.
		try {
			import_execute();
			import_end();
		} catch (UvpSysteemException e) {
			setMelding(e.getMessage());
			cleanup();
		}
	   stop();
	}	
	
	public void import_execute() throws UvpSysteemException {
		
		String csv = parentpage.getXmlBestand();
		// validateInput throws before any database change if the name is empty, the file is
		// unreadable or empty, or the first data row is malformed; its line count becomes the
		// progress maximum.
		int countLines = validateInput(csv);

		try {
			// With autocommit off, all finish updates are committed together below; if do_import
			// throws, the commit is skipped.
			UVP4j.getDbhandle().getConnection().setAutoCommit(false);
		} catch (SQLException e) { 
			throw new UvpSysteemException("230","Fout tijdens uitzetten autocommit " + e);
		}   

		setMelding("Start csv import vanuit mylaps uitslagen bestand");
		
		try {
			// Failures that escape do_import are wrapped under separate codes: 221 for a missing
			// file, 222 for other I/O errors and 223 for anything else.
			do_import(csv, countLines);
		} catch (FileNotFoundException e1) {
			throw new UvpSysteemException("221", e1.getMessage() );
		} catch (IOException e2) {
			throw new UvpSysteemException("222", e2.getMessage());
		} catch (Exception e3){
			throw new UvpSysteemException("223", e3.getMessage());	
		}
		try {
			UVP4j.getDbhandle().getConnection().commit();
			// Autocommit is restored only after a successful commit.
			UVP4j.getDbhandle().getConnection().setAutoCommit(true);
		} catch (SQLException e) { throw new UvpSysteemException("231","Fout tijdens commit " + e); }		
	}

	private void import_end() { 
		
		// If the main shell is already disposed, no buttons or messages are updated.
		if ( UVP4j.getShell().isDisposed()) return;
		
		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (parentpage.getProgressBar().isDisposed()) return;
				// Start and Close are enabled and Abort is disabled, so the user can run the
				// import again or leave the page.
				parentpage.getButStart().setEnabled(true);
				parentpage.getButAbort().setEnabled(false);
				parentpage.getButClose().setEnabled(true);
			}
		});
		setMelding("Mylaps uitslagenbestand is geimporteerd.");
		setMelding("Aantal geimporteerde deelnemers/groepen: "+countOk);
		setMelding("Aantal onjuiste regels: "+countError);
	}
	
	/*
	 * STARTNUMMER;TOTALE_LOOPTIJD;STATUS;HINDERNISSEN
	 *   status: leeg, DSK, DNF of DNS
	 */
	public void do_import(String csvFile, final int countLines) throws IOException 
	{
		// countLines includes the header line. Example: a header plus 3 data rows, each ending in
		// a newline, gives a maximum of 4, while the three rows report progress 1, 2 and 3 because
		// curAantal starts at 1 below.
		setMaxAantal(countLines);
		UVP4j.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (parentpage.getProgressBar().isDisposed()) return;
				parentpage.getProgressBar().setSelection(1);
				parentpage.getProgressBar().setMaximum(countLines);
				parentpage.getProgressBar().update();
			}
		});
		
		// The run's participants, groups and start groups are loaded once up front, with
		// participants and groups keyed by start number as text, so each row is resolved by a map
		// lookup.
		TRun selRun = TModel.getinstance().getSelRun();
		Map<String, TDeelnemer> allDeelnemers = getDeelnemerService().loadStartNumberMapByRun(selRun);
		Map<String, TGroep> allGroepen = getGroepService().loadStartNumberMapByRun(selRun);
		List<TStartGroep> startgroepen = StartgroepService.getinstance().loadStartGroepenBijRunAsList(selRun);
		
		
		BufferedReader br = null;
		String line="";
	
		curAantal = 1;
		countOk = 0;
		countError = 0;
   	
		// Exceptions in this block are logged and not rethrown. A read failure therefore ends the
		// loop early, the counts cover only the rows already seen, and the model refresh below
		// still runs.
		try {
			
			br = new BufferedReader(new FileReader(csvFile));
			
			 while( (line = br.readLine()) != null ) {
				 
				 // A line containing STARTNUMMER is skipped without moving the progress bar or the
				 // counts.
				 if(isRowHeader(line)){
					 continue;
				 }
				 
				 CsvUitslagNode node = createCsvUitslageNode(line);
				 // Every rejected row still advances progress once, so the bar keeps pace with the
				 // file.
				 if(node==null){
					 LOG.info("E100: onjuist mylaps record "+line);
					 transferred(curAantal++);
					 countError++;
					 continue;
				 }

				 // The start group supplies the start time that the run time is added to; without
				 // it no finish time can be derived.
				 TStartGroep sg = selectOverlappingStartGroep(node.getStartNummer(), startgroepen);
				 if(sg==null||sg.get_starttijd()==null){
					LOG.info("E101: Starttijd kan niet bepaald worden voor startnummer: "+node.getStartNummer());
					transferred(curAantal++);
					countError++;
					continue;  
				 }
				 
				 TCategorie cat = sg.getCategorieBijStartgroep();
				 if(cat==null){
					LOG.info("E102: Categorie kan niet bepaald worden voor startnummer: "+node.getStartNummer());
					transferred(curAantal++);
					countError++;
					continue;  
				 }
				 
				 TFinishObject selected = null;
				 // The category's groepsrun flag decides whether the start number refers to a
				 // group or to a single participant. The key is the parsed integer turned back
				 // into text, so a CSV value of 007 is looked up as "7".
				 if(cat.get_groepsrun()){
					 selected = allGroepen.get(Integer.toString(node.getStartNummer()));
				 }else{
					 selected = allDeelnemers.get(Integer.toString(node.getStartNummer()));
				 }
				 
				 if(selected==null){
					LOG.info("E103: Deelnemer/groep kan niet gevonden worden: "+node.getStartNummer());
					transferred(curAantal++);
					countError++;
					continue;
				 }
				 
				// Status 4 (DNS) has no run time, so finish time, run time and obstacles are left
				// unchanged and only the status is written.
				if( node.getStatus()!=4 ) {
					long finishTime = sg.get_starttijd().getTime()+node.getLooptijd().getTime();
					// Finishtijd wordt met een uur verhoogd
					Date finishTimeAsDate = new Date(finishTime+60*60*1000);
					// Formatting to HH:mm:ss and parsing the result back keeps only the time of
					// day from the summed value.
					String finishTimeAsString = DateFunctions.formatDate3(finishTimeAsDate, "HH:mm:ss");
					selected.setFinishtijd(DateFunctions.stringToTimeNL(finishTimeAsString));
					selected.setLooptijd(node.getLooptijd());
					selected.setHindernissen(Integer.toString(node.getHindernissen()));
				 }
				 
				 selected.setStatus(node.getStatus());
				 

				 try {
					 
		 			// A failure in either save counts the row as an error. If the first save
		 			// succeeded before the second failed, its change is not undone here.
		 			FinishDao.getinstance().saveFinishActie(selected);
		 			FinishDao.getinstance().saveHindernissenActie(selected);
		 			
		 			LOG.info("Melding 100: Deelnemer/groep "+selected.getNaam()+" is bijgewerkt.");
		 			countOk++;
					
				 } catch (Exception e) { 
					 LOG.info("Melding 102: Fout tijdens bijwerken deelnemer/groep: "+selected.getNaam()+" "+e.getMessage());
					 countError++;
				 }
				 
				 transferred(curAantal++);
			}
		  } catch (Exception e) { 
			  LOG.info("Melding 103: Fout tijdens import mylaps bestand "+e.getMessage());
			  e.printStackTrace();
		  } finally {
			  if (br != null) {
				try {br.close();} catch (IOException e) { e.printStackTrace(); };
			  }
		 }	
		 // The shared model is refreshed even after a read failure, so the screens show whatever
		 // was saved.
		 TModel.getinstance().refreshModel();
		 TModel.getinstance().refreshDeelnemers();		
	}
	 
	// Is het record een header
	private boolean isRowHeader(String line){
		// The text may appear anywhere in the line, and the check is made on every line, not only
		// the first.
		return line.contains("STARTNUMMER");
	}
	
	// Maakt een node van een puntkomma gescheiden regel, null bij een onjuiste regel
	private CsvUitslagNode createCsvUitslageNode(String line){
		// Any parse failure, such as a non-numeric start number or too few columns, becomes null,
		// so the caller counts the row as an error.
		try{
			return new CsvUitslagNode(line);
		} catch (Exception ex) {
			return null;
		}
	}
	
	private int validateInput(String csvFile) {
		String[] data;
		
		if (csvFile.equals("")) {throw new UvpSysteemException("201","CSV bestandsnaam is niet juist");}

		int countLines = 0;
		try {
			countLines = countLines(csvFile);
		} catch (IOException e){
			throw new UvpSysteemException("202", "CSV file is onleesbaar");
		}
		if (countLines == 0) { throw new UvpSysteemException("203", "CSV file bevat geen regels");	}

		
		// Check voor format van het mylapsbestand op de eerste dataregel
		// 1) Een regel STARTNUMMER;TOTALE_LOOPTIJD;STATUS;HINDERNISSEN moet minstens 3 items bevatten
		// 2) STARTNUMMER= int 
		// 3) STATUS= leeg, DSK, DNF of DNS
		// 4) Indien niet DNS: TOTALE_LOOPTIJD een geldige tijd en HINDERNISSEN= int
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(csvFile));
			// The first line is taken to be the header and skipped; a file containing only a
			// header fails with 204.
			String line = br.readLine(); 
			line = br.readLine(); // eerste regel data					
			if (line == null) { throw new UvpSysteemException("204", "CSV bestand voldoet niet aan het mylaps formaat"); }
			data = line.split(FILE_SEPERATOR);
		} catch (IOException e) { 
			throw new UvpSysteemException("204", "CSV bestand voldoet niet aan het mylaps formaat");
		} finally {
			if (br != null) {
				try {br.close();} catch (IOException e) { e.printStackTrace(); }
			}
		}

		// String.split drops trailing empty fields, so a row such as 12;; yields a single item and
		// fails here.
		if ( data.length < 3 ) {  throw new UvpSysteemException("205", "CSV bestand voldoet niet aan het mylaps formaat: Aantal kolommen is onjuist ( < 3 ) "); }
		
		
		try {
			Integer.parseInt(data[0]);
		} catch (Exception ex) {
			throw new UvpSysteemException("206", "CSV bestand voldoet niet aan het mylaps formaat: startnummer is niet numeriek."); }

		// Status kan leeg zijn of DSK, DNF of DNS bevatten
		String status = data[2];
		// An empty status column counts as no status, and a row without status must then have a
		// valid run time.
		if ( status != null && status.length() == 0 ) { status = null; }
		if ( status != null && !status.equals("DSK") && !status.equals("DNF")  && !status.equals("DNS") ) 
		{ throw new UvpSysteemException("209", "CSV bestand voldoet niet aan het mylaps formaat: status bevat ongeldige waarde"); }

		if(!"DNS".equals(status)){
			// Wanneer deelnemer wel gestart is dan moet totale looptijd een valide tijd bevatten en daarna ook een geldige hindernissen waarde
			Date walkTime = null;
			try {
				walkTime = DateFunctions.stringToTimeNL(DateFunctions.addTrailingZeros(data[1],8));
			}	catch (Exception ex) { throw new UvpSysteemException("207", "CSV bestand voldoet niet aan het mylaps formaat: looptijd bevat ongeldige waarde.");}
			if ( walkTime == null ) 
			{ throw new UvpSysteemException("208", "CSV bestand voldoet niet aan het mylaps formaat: looptijd bevat ongeldige waarde"); }
			
			try {
				// With exactly three columns data[3] is out of range, and that exception is
				// reported as 207 as well.
				Integer.parseInt(data[3]);
			} catch (Exception ex) {
				throw new UvpSysteemException("207", "CSV bestand voldoet niet aan het mylaps formaat: hindernissen is niet numeriek."); }
		}
		
		return countLines;
	}
	
	/**
	 * Counts newline bytes read in 1 KB chunks. An empty file counts as 0, which validateInput
	 * rejects, and a non-empty file without a newline counts as 1; "a\nb\n" gives 2.
	 */
	private static int countLines(String filename) throws IOException {
	   
		InputStream is = new BufferedInputStream(new FileInputStream(filename)); 
	    try {
	        byte[] c = new byte[1024];
	        int count = 0;
	        int readChars = 0;
	        boolean empty = true;

	        while ((readChars = is.read(c)) != -1) {
	            empty = false;
	            for (int i = 0; i < readChars; ++i) {
	                if (c[i] == '\n') {
	                    ++count;
	                }
	            }
	        }
	        return (count == 0 && !empty) ? 1 : count;
	      
	    } finally {
	        is.close();
	    } 
	    
	}
	
	/**
	 * Returns the first start group, in list order, whose inclusive startvan to starttm range
	 * holds the number; a non-numeric bound throws NumberFormatException.
	 */
	private TStartGroep selectOverlappingStartGroep(int startnummer,List<TStartGroep> startgroepen){
		for(TStartGroep sg : startgroepen){
			int startvan = Integer.parseInt(sg.get_startvan());
			int starttm = Integer.parseInt(sg.get_starttm());
			if(startnummer>=startvan && startnummer<=starttm){
				return sg;
			}
		}
		return null;
	}
	
	private DeelnemerService getDeelnemerService(){
		return DeelnemerService.getinstance();
	}

	private GroepService getGroepService(){
		return GroepService.getinstance();
	}
	
	/**
	 * Holds one parsed data row; the constructor throws on a malformed field rather than keeping
	 * partial data.
	 */
	static class CsvUitslagNode{
		
		private int startNummer;
		private Date looptijd;
		private int status;
		private int hindernissen;
		
		public CsvUitslagNode(String line){
			 
			 String[] data = line.split(FILE_SEPERATOR);
			 
			 startNummer = Integer.parseInt(data[0]);
			 String statusAsString = data[2];
			 // Status: standaard 5, DSK 2, DNS 4
			 status = 5;
			 
			 if( "DSK".equals(statusAsString) ) { status = 2; } 
			 else if ("DNS".equals(statusAsString)) {  status = 4; }

			 // DNS rows keep looptijd null and hindernissen 0, and do_import never reads the run
			 // time of status-4 rows.
			 if(!"DNS".equals(statusAsString) ){
				 looptijd = DateFunctions.stringToTimeNL(DateFunctions.addTrailingZeros(data[1], 8));
				 hindernissen = Integer.parseInt(data[3]);
			 }else{
				 looptijd = null;
				 hindernissen = 0;
			 }
		}
		
		public int getStartNummer(){
			return startNummer;
		}
		
		public Date getLooptijd(){
			return looptijd;
		}
		
		public int getStatus(){
			return status;
		}
		
		public int getHindernissen(){
			return hindernissen;
		}
	}
}
