/*
 * Builds a season interim-standings spreadsheet from data held by a remote connector service.
 * export first pings the upload service, then getTop3Model makes three POST calls with the stored
 * username and password, for categories, participants and results. The model's calculate step runs
 * on that data before exportTop3 writes an HSSF workbook named after the selected run into the
 * output folder. The only shared state is the singleton and its restUrl, which is fixed when the
 * instance is built. Categories must be set before participants and results are added, and
 * calculate must run before export, because the sheet reads the per-category lists and podium
 * places it produces.
 */
package pelnerix.uvp.rest;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.json.JSONArray;
import org.json.JSONObject;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.data.LicentieType;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.data.TBatchMoveXLS;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.gui.PageBeheer;
import pelnerix.uvp.rest.top3.Field;
import pelnerix.uvp.rest.top3.PodiumPlek;
import pelnerix.uvp.rest.top3.Sex;
import pelnerix.uvp.rest.top3.TCategorieTussenstand;
import pelnerix.uvp.rest.top3.TDeelnemerTussenstand;
import pelnerix.uvp.rest.top3.TSubCat;
import pelnerix.uvp.rest.top3.TUitslag;
import pelnerix.uvp.rest.top3.Top3Model;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.UvponlineConnectorService;

public class Top3Service {
	private static final Logger LOG = Logger.getLogger(Top3Service.class);
	
	/**
	 * Created lazily on the first getinstance call and returned to every later caller.
	 */
	private static Top3Service instance = null; 
	/**
	 * Ends with "/uvponlineConnector/", so endpoint paths such as "api/deelnemers" are appended
	 * without a leading slash. A host name changed in the settings later does not reach this
	 * instance.
	 */
	private final String restUrl;
	
	public static Top3Service getinstance(){
		if (instance != null)
			return instance;
		else {
			instance = new Top3Service();
			return instance;
		}
	}

	private Top3Service(){
		this.restUrl = InstellingService.getinstance().readUvponlineHostName() + "/uvponlineConnector/";
	}
	
	/**
	 * Returns false when the ping answer lacks "Welkom" (the answer is shown to the user) or a
	 * UnirestException occurs, and true otherwise. It also returns true when writing the file
	 * fails, because exportTop3 catches and only logs its own exceptions.
	 */
	public boolean export(){
		String answer = UvponlineConnectorService.getinstance().pingUploadService();
		if (!answer.contains("Welkom")){
			TApplication.getInstance().toonMelding(answer);
			return false;
		}
		
		// For example, a selected run named "Voorjaar" gives the output folder path followed by
		// "Voorjaar_top3.xls".
		String sFileName = PageBeheer.outputMap + TModel.getinstance().getSelRun().get_run_naam() + "_top3.xls";
		try {
			Top3Model top3Model = getTop3Model();
			top3Model.calculate();
			exportTop3(top3Model, sFileName);
		} catch (UnirestException e) {
			LOG.info("Er is een fout opgetreden tijdens de communicatie met uvponlineConnector");
			return false;
		}
		return true;
	}
	
	/**
	 * Each element's four fields are cast to String, so the service must send them as JSON
	 * strings, or the cast throws ClassCastException. On an error status it logs the "error" field
	 * and returns an empty list.
	 */
	private List<TCategorieTussenstand> getCategories() throws UnirestException{
		String url = this.restUrl + "api/tussenstandcategorieen";
		List<TCategorieTussenstand> result = new ArrayList<>();
		HttpResponse<JsonNode> response = Unirest.post(url)
				.field("username", InstellingService.getinstance().readUsername())
				.field("password", InstellingService.getinstance().readPassword())
				.asJson();
		// Only 400, 403 and 404 take the error branch. Any other status is read as a JSON array.
		if (response.getStatus() != 400 && response.getStatus() != 404 && response.getStatus() != 403){ // OK
			JsonNode node = response.getBody();
			JSONArray jsonArray = node.getArray();
			LOG.debug(jsonArray.toString());
			for (int k=0; k<jsonArray.length(); k++){
				JSONObject cat = (JSONObject)jsonArray.get(k);
									       
			    result.add(new TCategorieTussenstand(
			    		(String)cat.get("CATEGORIE"), 
			    		(String)cat.get("AANTAL_MEETELLEND"), 
			    		(String)cat.get("MIN_AANTAL"), 
			    		(String)cat.get("MAX_AANTAL")));
			}
		}else { // Fout
			JsonNode node = response.getBody();
		    // An error response is expected as a JSON object with an "error" member, not as an
		    // array.
		    JSONObject json = node.getObject();
		    LOG.info(json.get("error"));
		}
		return result;
	}
	
	/**
	 * Besides copying the name, sex, licence and member-number strings, it parses PUNTEN as an
	 * int. That value is later shown divided by 100. It also derives each participant's veteran
	 * label from GEBOREN and the current season.
	 */
	private List<TDeelnemerTussenstand> getDeelnemers() throws UnirestException{
		String url = this.restUrl + "api/deelnemers";
		List<TDeelnemerTussenstand> result = new ArrayList<>();
		HttpResponse<JsonNode> response = Unirest.post(url)
				.field("username", InstellingService.getinstance().readUsername())
				.field("password", InstellingService.getinstance().readPassword())
				.asJson();
		// As in the categories call, a 403 falls into the error branch.
		if (response.getStatus() != 400 && response.getStatus() != 404 && response.getStatus() != 403){ // OK
			JsonNode node = response.getBody();
			JSONArray jsonArray = node.getArray();
			LOG.debug(jsonArray.toString());
			for (int k=0; k<jsonArray.length(); k++){
				JSONObject jsonDeelnemer = (JSONObject)jsonArray.get(k);
									       
				TDeelnemerTussenstand deelnemer = new TDeelnemerTussenstand();
				deelnemer.set_voornaam((String)jsonDeelnemer.get("VOORNAAM"));
				deelnemer.set_achternaam((String)jsonDeelnemer.get("ACHTERNAAM"));
				deelnemer.set_geslacht((String)jsonDeelnemer.get("GESLACHT"));
				deelnemer.set_sbnlicentie((String)jsonDeelnemer.get("LICENTIE"));
				deelnemer.set_lid_sbnnr((String)jsonDeelnemer.get("LIDNR"));
				// A non-numeric PUNTEN throws NumberFormatException, which export does not catch.
				deelnemer.set_punten(Integer.parseInt((String)jsonDeelnemer.get("PUNTEN")));
				// bereken veteraan status
				String veteraanIndicator = getVeteraanIndicator((String)jsonDeelnemer.get("GEBOREN"), RunService.getinstance().getSeason());
				deelnemer.set_veteraanIndicator(veteraanIndicator);
				
				result.add(deelnemer);
			}
		}else { // Fout
			JsonNode node = response.getBody();
		    JSONObject json = node.getObject();
		    LOG.info(json.get("error"));
		}
		return result;
	}
	
	/**
	 * Each result keeps member number, category, points and licence as strings. getTop3Model
	 * filters them afterwards.
	 */
	private List<TUitslag> getUitslagen() throws UnirestException{
		String url = this.restUrl + "api/uitslagen";
		List<TUitslag> result = new ArrayList<>();
		HttpResponse<JsonNode> response = Unirest.post(url)
				.field("username", InstellingService.getinstance().readUsername())
				.field("password", InstellingService.getinstance().readPassword())
				.asJson();
		if (response.getStatus() != 400 && response.getStatus() != 404 && response.getStatus() != 403){ // OK
			JsonNode node = response.getBody();
			JSONArray jsonArray = node.getArray();
			LOG.debug(jsonArray.toString());
			for (int k=0; k<jsonArray.length(); k++){
				JSONObject jsonUitslag = (JSONObject)jsonArray.get(k);
									       
				TUitslag uitslag = new TUitslag(
						(String)jsonUitslag.get("LIDNR"),
						(String)jsonUitslag.get("CATEGORIE"),
						(String)jsonUitslag.get("PUNTEN"),
						(String)jsonUitslag.get("LICENTIE"));
				result.add(uitslag);
			}
		}else { // Fout
			JsonNode node = response.getBody();
		    JSONObject json = node.getObject();
		    LOG.info(json.get("error"));
		}
		return result;
	}
	
	/**
	 * Thresholds are tried oldest first, so the highest matching bracket wins. For season "2024"
	 * and a birth date in "1970-05", the 60 check needs 1964 or earlier and fails, and the 50
	 * check needs 1974 or earlier and passes, giving "50+". If no bracket matches, the result is
	 * an empty string.
	 */
	private String getVeteraanIndicator(String geboortedatum, String jaar){
		int myjaar = Integer.parseInt(jaar);
		if(isVeteraanIndicator(myjaar, geboortedatum, 60)){
			return "60+";
		}else if(isVeteraanIndicator(myjaar, geboortedatum, 50)){
			return "50+";
		}else if(isVeteraanIndicator(myjaar, geboortedatum, 40)){
			return "40+";
		}
		
		return "";
	}
	
	/**
	 * Expects the year in characters 0–3 and the month in characters 5–6, as in "1984-08-…".
	 * Someone born exactly in the threshold year counts only if born January through August. With
	 * jaar 2024 and age 40, "1984-08" gives true, "1984-09" gives false and any 1983 date gives
	 * true.
	 */
	private boolean isVeteraanIndicator(int jaar, String geboren, int veteranen_leeftijd_in_jaren){
		boolean result = false;
		int myjaar = Integer.parseInt(geboren.substring(0, 4));
    	int mymaand = Integer.parseInt(geboren.substring(5, 7));

    	if (myjaar == jaar - veteranen_leeftijd_in_jaren) {
    		if (mymaand < 9) { // t/m augustus
    			result = true;
    		}
    	}else if (myjaar < jaar - veteranen_leeftijd_in_jaren) {
    		result = true;
    	}
    	return result;
	}
	
	/**
	 * Categories are set first, then every participant is added, then results are kept only where
	 * the category equals the licence. The model is returned uncalculated, so the caller must run
	 * calculate.
	 */
	private Top3Model getTop3Model() throws UnirestException{
		Top3Model model = new Top3Model();
		
		List<TCategorieTussenstand> categories = getCategories();
		model.setCategories(categories);
	
		List<TDeelnemerTussenstand> deelnemers = getDeelnemers();
		for (TDeelnemerTussenstand d: deelnemers){
			model.addDeelnemer(d);
		}

		List<TUitslag> uitslagen = getUitslagen();
		for (TUitslag uitslag: uitslagen){
			
			// alleen uitslagen waarvan de categorie gelijk is aan de licentie
			if(uitslag.getCategorie().equals(uitslag.getLicentie())){
				model.addUitslag(uitslag);
			}
		}
		
		return model;
	}
	
	/**
	 * The whole sheet is built in memory by doExportTop3 and written in one go. A write or open
	 * failure is logged and swallowed.
	 */
	private void exportTop3(Top3Model top3, String outputbestand){
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("Top3");
		
		doExportTop3(top3, wb, sheet);
		try
	        {   
	              FileOutputStream fileOut = new FileOutputStream(outputbestand);
	              wb.write(fileOut);
	              fileOut.close();
	         } catch (Exception e) {
        	     LOG.error("Fout tijdens openen excel inputbestand.");
        	     LOG.error(e.getMessage());
	         }	
	}
	
	/**
	 * counter always holds the index of the next row to create. Because it is post-incremented,
	 * counter-1 in each merged region refers to the row just created. The first four rows carry
	 * the season title, the creation date and, in columns 10–11, the minimum count for the LSR,
	 * MSR, KSR and JSRA categories. The next three rows are a colour legend. Then one block
	 * follows per category, field and sex.
	 */
	private void doExportTop3(Top3Model top3, HSSFWorkbook wb, HSSFSheet sheet){
		 int counter = 0;
		 HSSFRow row = sheet.createRow(counter++);
		 TBatchMoveXLS.createCellBold(wb, row, (short) 0, "Onderstaande zijn de actuele tussenstanden van seizoen " + RunService.getinstance().getSeason());
		 // Merges the title over columns 0–7 of row 0. Columns 8–11 stay free for the per-licence
		 // minimum table.
		 sheet.addMergedRegion(new CellRangeAddress(counter-1, counter-1, 0, 7));
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 8, "Geldig aantal voor klassement", (short) 41);
		 sheet.addMergedRegion(new CellRangeAddress(counter-1, counter-1, 8, 9));
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 10, LicentieType.LSR.getCode(), (short) 41);
		 // Looks up the category whose name equals the licence code and prints its getMin value as
		 // text.
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 11, ""+top3.getCategorieTussenstand(LicentieType.LSR.getCode()).getMin(), (short) 41);
		 
		 row = sheet.createRow(counter++);
		 TBatchMoveXLS.createCellBold(wb, row, (short) 0, "Voor alle circuits geldt dat er na Harreveld 1 extra wedstrijd gaat meetellen");
		 sheet.addMergedRegion(new CellRangeAddress(counter-1, counter-1, 0, 7));
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 8, "", (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 9, "", (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 10, LicentieType.MSR.getCode(), (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 11, ""+top3.getCategorieTussenstand(LicentieType.MSR.getCode()).getMin(), (short) 41);
		 
		 row = sheet.createRow(counter++);
		 TBatchMoveXLS.createCellBold(wb, row, (short) 0, "Aanmaakdatum");
		 TBatchMoveXLS.createCellBold(wb, row, (short) 1, DateFunctions.formatDate3(new Date(), "dd-MM-yyyy"));
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 8, "", (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 9, "", (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 10, LicentieType.KSR.getCode(), (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 11, ""+top3.getCategorieTussenstand(LicentieType.KSR.getCode()).getMin(), (short) 41);
		 
		 row = sheet.createRow(counter++);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 8, "", (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 9, "", (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 10, LicentieType.JSRA.getCode(), (short) 41);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 11, ""+top3.getCategorieTussenstand(LicentieType.JSRA.getCode()).getMin(), (short) 41);
		 
		 row = sheet.createRow(counter++);
		 // Each legend row pairs a coloured cell in column 1 with its explanation merged over
		 // columns 2–5.
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 1, "", (short) 50);
		 TBatchMoveXLS.createCell(wb, row, (short) 2, "= ligt vast, is niet meer inhaalbaar");
		 sheet.addMergedRegion(new CellRangeAddress(counter-1, counter-1, 2, 5));
		 
		 row = sheet.createRow(counter++);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 1, "", (short) 13);
		 TBatchMoveXLS.createCell(wb, row, (short) 2, "= nog niet vast");
		 sheet.addMergedRegion(new CellRangeAddress(counter-1, counter-1, 2, 5));
		 
		 row = sheet.createRow(counter++);
		 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 1, "", (short) 15);
		 TBatchMoveXLS.createCell(wb, row, (short) 2, "= niet meer relevant");
		 sheet.addMergedRegion(new CellRangeAddress(counter-1, counter-1, 2, 5));
		 
		 List<TCategorieTussenstand> categories = top3.getCategories(); 
		 // A block is written for every combination, even one without participants. The number of
		 // blocks is the category count × Field.values().length × Sex.values().length.
		 for (TCategorieTussenstand catTussenstand: categories){
			 for (Field field: Field.values()){
				 for (Sex sex: Sex.values()){
					 // The same category, sex and field combination is the key into
					 // getDeelnemersPerCategorie. Its toString becomes the block title.
					 TSubCat subcat = new TSubCat(catTussenstand.getCategorie(), sex, field);
					 
					 row = sheet.createRow(counter++);
					 TBatchMoveXLS.createColoredCell(wb, row, (short) 0, subcat.toString());					 
					 
					 // header regel
					 row = sheet.createRow(counter++);
					 TBatchMoveXLS.createCellBold(wb, row, (short) 0, "rang");
					 TBatchMoveXLS.createCellBold(wb, row,(short) 1, "lidnummer");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 2, "voornaam");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 3, "achternaam");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 4, "plaats");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 5, "vet");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 6, "runs");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 7, "punten");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 8, "hoogst open");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 9, "scenario min");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 10, "scenario max");
					 TBatchMoveXLS.createCellBold(wb, row, (short) 11, "podiumplekken");
					 
					 
					 List<TDeelnemerTussenstand> deelnemers = top3.getDeelnemersPerCategorie().get(subcat);
					 // With no list for this combination, the block keeps only its title, header
					 // and trailing blank row.
					 if (deelnemers != null){
						 for (TDeelnemerTussenstand deelnemer: deelnemers){
							 // Lists participants ranked under 11, plus anyone with a SENIOR
							 // podium place, whichever field is being written.
							 // A veteran stands in the SENIOR and VETERAN lists, so the rank is
							 // the place in the list being written (sorted by calculate).
							 int ranking = deelnemers.indexOf(deelnemer) + 1;
							 // For example, a participant at rank 14 is still listed when they
							 // hold at least one SENIOR podium place.
							 if (ranking < 11 || deelnemer.getPodiumPlekken(Field.SENIOR).size() > 0){
								 row = sheet.createRow(counter++);	 
								 
								 // Results are looked up by member number. Their count fills the
								 // "runs" column.
								 List<TUitslag> uitslagen = top3.getUitslagenPerDeelnemer().get(deelnemer.get_lid_sbnnr());
									 
								 // The rank cell uses colour 43 when the participant has a podium
								 // place in the field being written, and 50 otherwise.
								 short color = 50;
								 if (deelnemer.getPodiumPlekken(field).size() > 0){
									 color = 43;
								 }
									 
								 TBatchMoveXLS.createColoredBackgroundCell(wb, row, (short) 0, ""+ranking, color);
								 TBatchMoveXLS.createCell(wb, row, (short) 1, deelnemer.get_lid_sbnnr());
								 TBatchMoveXLS.createCell(wb, row, (short) 2, deelnemer.get_voornaam());
								 TBatchMoveXLS.createCell(wb, row, (short) 3, deelnemer.get_achternaam());
								 TBatchMoveXLS.createCell(wb, row, (short) 4, deelnemer.get_woonplaats());
								 TBatchMoveXLS.createCell(wb, row, (short) 5, deelnemer.get_veteraanIndicator());
								 TBatchMoveXLS.createCell(wb, row, (short) 6, ""+uitslagen.size());
								 // The points and the three scenario values all go through the
								 // divide-by-100 conversion.
								 TBatchMoveXLS.createCell(wb, row, (short) 7, convertPuntenToString(deelnemer.get_punten()));
								 TBatchMoveXLS.createCell(wb, row, (short) 8, convertPuntenToString(deelnemer.getHoogstOpen()));
								 TBatchMoveXLS.createCell(wb, row, (short) 9, convertPuntenToString(deelnemer.getScenarioMin()));
								 TBatchMoveXLS.createCell(wb, row, (short) 10, convertPuntenToString(deelnemer.getScenarioMax()));
								 TBatchMoveXLS.createCell(wb, row, (short) 11, convertPodiumPlekkenToString(field, deelnemer));
							 
							 } // exclude deelnemers out of top10	
						 }
					 }

					 // An empty row separates this block from the next one.
					 row = sheet.createRow(counter++);
					 TBatchMoveXLS.createCell(wb, row, (short) 0, "");
				 }
			 }
		 }
	}
	
	/**
	 * Integer division truncates, so 1299 gives "12" and -150 gives "-1".
	 */
	private String convertPuntenToString(int punten){
		 return "" + (punten/100);
	}
	
	 /**
	  * Joins the enum names of the participant's podium places for the given field with ", ", in
	  * the order getPodiumPlekken returns them. With no places it returns an empty string.
	  */
	 private String convertPodiumPlekkenToString(Field field, TDeelnemerTussenstand deelnemer){
		 String result = "";
		 for (PodiumPlek plek: deelnemer.getPodiumPlekken(field)){
			 if (!result.equals("")){
				 result = result + ", ";
			 }
			 result = result + plek.name();
		 }
		 return result;
	 }
	
}
