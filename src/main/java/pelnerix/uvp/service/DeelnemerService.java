package pelnerix.uvp.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import pelnerix.uvp.dao.DeelnemerDao;
import pelnerix.uvp.dao.GroepDao;
import pelnerix.uvp.data.SepaContext;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;

/**
 * Business Service voor alle Deelnemer acties.
 */
public class DeelnemerService {

    private static final Logger LOG = Logger.getLogger(DeelnemerService.class);
    //hier bewaren we de finish herkenningsindicator die bepaalt of een
    //startnummer of een shirtnummer gebruikt wordt
    private String Finishherkenning = InstellingService.getinstance().readFinishherkenning();

	private static DeelnemerService instance;

	/**
	 * Created on the first call. Constructing it reads the finish recognition setting from
	 * InstellingService.
	 */
	public static DeelnemerService getinstance() {
		if (instance != null)
			return instance;
		instance = new DeelnemerService();
		return instance;
	}

	private DeelnemerDao getDeelnemerDao() {
		return DeelnemerDao.getinstance();
	}

	public Map<String, TDeelnemer> loadDeelnemersBijRun(TRun run) {
		return getDeelnemerDao().loadDeelnemersBijRun(run);
	}
	
	public Map<String, TDeelnemer> loadStartNumberMapByRun(TRun run) {
		return getDeelnemerDao().loadStartNumberMapByRun(run);
	}

	public List<TDeelnemer> loadDeelnemersBijRunAsList(TRun run) {
		return getDeelnemerDao().loadDeelnemersBijRunAsList(run);
	}

	public SepaContext loadSepaContext(TRun run) {
		return getDeelnemerDao().loadSepaContext(run);
	}

	public List<TDeelnemer> loadDeelnemersBijCategorie(TCategorie cat) {
		return getDeelnemerDao().loadDeelnemersBijCategorie(cat);
	}

	public List<TDeelnemer> loadDeelnemersBijStartgroep(TStartGroep sg) {
		return getDeelnemerDao().loadDeelnemersBijStartgroep(sg);
	}

	public List<TDeelnemer> loadDeelnemersBijGroep(TGroep gr) {
		return getDeelnemerDao().loadDeelnemersBijGroep(gr);
	}

	public List<TDeelnemer> loadDeelnemersBijStartNummer(String runid, String startnummer) {
		// juiste dao heeft de logica
		return getDeelnemerDao().loadDeelnemersByStartNummer(runid, startnummer);
	}

	public boolean deelnemerBestaat(TRun run, TDeelnemer d) {
		try {
			// Any exception is logged as message 103 and treated as "does not exist".
			return getDeelnemerDao().deelnemerBestaat(run, d);
		} catch (Exception e) {
			LOG.error("Melding 103: Fout tijdens ophalen deelnemer: " + d.get_achternaam() + " " + e.getMessage());
			return false;
		}
	}

	public int countDeelnemers(TRun run) {
		return getDeelnemerDao().countDeelnemers(run);
	}

	public int countDeelnemersPerCat(TRun run, TCategorie selcat) {
		return getDeelnemerDao().countDeelnemersPerCat(run, selcat);
	}

	public int countDeelnemersPerCatPerGeslacht(TRun run, TCategorie selcat, String geslacht) {
		return getDeelnemerDao().countDeelnemersPerCatPerGeslacht(run, selcat, geslacht);
	}

	public int countDeelnemersWithStartNumber(TRun run) {
		return getDeelnemerDao().countDeelnemersWithStartNumber(run);
	}

	public void saveDelete(TDeelnemer d) {
		getDeelnemerDao().saveDelete(d);
	}

	public void saveInsert(TDeelnemer d) {
		int res = getDeelnemerDao().saveInsert(d);
		// The generated key is stored back as a string, e.g. 42 becomes "42".
		d.set_deelnemer_id("" + res);
	}

	public void saveInsertUnPrepared(TDeelnemer d) {
		// Same as saveInsert, but uses the DAO's unprepared insert.
		int res = getDeelnemerDao().saveInsertUnprepared(d);
		d.set_deelnemer_id("" + res);
	}

	public void saveUpdate(TDeelnemer d) {
		getDeelnemerDao().saveUpdate(d);
	}

	/**
	 * Laadt 1 deelnemer gezocht op startnummer
	 * 
	 * @param runid
	 * @param startnummer
	 */
	public TDeelnemer loadDeelnemerBijStartNummer(String runid, String startnummer) {
		return getDeelnemerDao().loadDeelnemerBijStartNummer(runid, startnummer);
	}

	/**
	 * Laadt 1 deelnemer gezocht op chipcode
	 * 
	 * @param runid
	 * @param chipcode
	 */
	public TDeelnemer loadDeelnemerBijChipcode(String runid, String chipcode) {
		return getDeelnemerDao().loadDeelnemerBijChipcode(runid, chipcode);
	}

	public Map<String, TDeelnemer> loadDeelnemersOld(TRun run, String zoekterm) {
		return getDeelnemerDao().loadDeelnemersOld(run, zoekterm);
	}

	public Set<TDeelnemer> loadDeelnemersBijLidnummer(TRun run, String lidnr) {
		return getDeelnemerDao().loadDeelnemersBijLidnummer(run, lidnr);
	}

	public List<TDeelnemer> loadDeelnemerBijLidnummer(String runid, String lidnr) {
		return getDeelnemerDao().loadDeelnemerBijLidnummer(runid, lidnr);
	}

	public TDeelnemer loadDeelnemerByLidnummerAndCatId(TRun selrun, String lidnr, String catid) {
		return getDeelnemerDao().loadDeelnemerByLidnummerAndCatId(selrun, lidnr, catid);

	}

	/**
	 * Controleert of een startnummer voor een bepaalde run al bestaat.
	 * 
	 * @param selRun
	 *            run
	 * @param startNummer
	 *            string representatie van het startnummer
	 * @return true als nummer al in gebruik is.
	 */
	public boolean startNummerIsBezet(TRun selRun, String startNummer) {
		// Occupied means some participant of this run already has the number. Group start numbers
		// are not checked here.
		TDeelnemer deelnemer = loadDeelnemerBijStartNummer(selRun.get_run_id(), startNummer);
		return deelnemer != null;
	}

	public void ZetBetalingenOpNul(TRun selrun) {

		List<TDeelnemer> deelnemerList = loadDeelnemersBijRunAsList(selrun);
		// Amount, date and description are cleared for every participant of the run, and each
		// participant is saved with its own update.
		for (TDeelnemer d : deelnemerList) {
			d.set_betaalbedrag(0D);
			d.set_betaaldatum(null);
			d.set_betaalomschrijving("");
			saveUpdate(d);
		}
	}

	/**
	 * Haal vorige deelnemer op voor estafette
	 * 
	 * @param deelnemer
	 */
	public TDeelnemer getPreviousDeelnemer(TDeelnemer deelnemer) {

		int startVolgnummer = 0;
		try {
			// Example: estafettenummer "3" looks up leg "2". A non-numeric value silently falls
			// back to leg "0".
			startVolgnummer = Integer.parseInt(deelnemer.get_estafettenummer()) - 1;
		} catch (NumberFormatException e) {
		}
		return getDeelnemerDao().loadDeelnemerBijStartNummerEnEstafetteNummer(deelnemer.get_run_id(),
				deelnemer.getStartnummer(), Integer.toString(startVolgnummer));
	}

	/**
	 * Haal volgende deelnemer op voor estafette
	 * 
	 * @param deelnemer
	 * @return null als deelnemer niet bestaat.
	 */
	public TDeelnemer getNextDeelnemer(TDeelnemer deelnemer) {

		int startVolgnummer = 0;
		try {
			// Example: estafettenummer "3" looks up leg "4". A non-numeric value silently falls
			// back to leg "0".
			startVolgnummer = Integer.parseInt(deelnemer.get_estafettenummer()) + 1;
		} catch (NumberFormatException e) {
		}
		return getDeelnemerDao().loadDeelnemerBijStartNummerEnEstafetteNummer(deelnemer.get_run_id(),
				deelnemer.getStartnummer(), Integer.toString(startVolgnummer));
	}

	/**
	 * Bepaal de starttijd voor het estafette team lid.
	 * 
	 * Regels: - Voor deelnemer 1 in het team is de starttijd gelijk aan de
	 * starttijd toegekend voor het team. - Voor deelnemer n is de starttijd
	 * gelijk aan de finish tijd Deelnemer n-1.
	 * 
	 * @param deelnemer
	 * @return starttijd, of null als die niet te bepalen is
	 */
	public Date getStartTijdOrNullVoorEstafetteTeamLid(TDeelnemer deelnemer) {

		if (deelnemer == null)
			return null;

		// Only leg "1" starts at the start group's time. Later legs start at the finish time of
		// the previous leg, so a missing previous leg gives null.
		if ( deelnemer.get_estafettenummer().equals("1") ) {
		
			TStartGroep sg = deelnemer.getStartGroepBijDeelnemer();
			if ( sg == null ) return null;
			
			return sg.get_starttijd();
			
		} else {
			TDeelnemer previousDeelnemer = DeelnemerService.getinstance().getPreviousDeelnemer(deelnemer);
					
			if ( previousDeelnemer == null ) return null;
			
			return previousDeelnemer.getFinishtijd();
		}
		
	}

	public void setDeelnemerOpBetaald(String deelnemerId, String betalingsKenmerk, double openstaandBedrag) {
		getDeelnemerDao().setDeelnemerOpBetaald(deelnemerId, betalingsKenmerk, openstaandBedrag);

	}
	
	public void schuifdoorNaarAchteren(TRun selrun, int start, int end) {
		DeelnemerDao.getinstance().schuifdoorNaarAchteren(selrun, start, end);
	}
	
	public void schuifdoorNaarVoren(TRun selrun, int start, int end) {
		DeelnemerDao.getinstance().schuifdoorNaarVoren(selrun, start, end);
	}

	/**
	 * Laadt een Map met IFinishable objecten waarbij de key het startnummer is.
	 * De keuze tussen groepen en deelnemers wordt uitgeprogrammeerd.
	 * 
	 * @param selcat
	 */
	public Map<String, IFinishable> loadStartNummerNaarDeelnemerMap(TCategorie selcat) {
		// Keys are start numbers. Group runs map groups and other runs map participants, both as
		// IFinishable.
		if (selcat.get_groepsrun()) {
			return GroepDao.getinstance().loadStartNummerNaarGroepMap(selcat);
		} else {
			return DeelnemerDao.getinstance().loadStartNummerNaarDeelnemerMap(selcat);
		}
	}

	/**
	 * Laadt de samenstarters van de categorie.
	 * 
	 * @param selcat
	 */
	public List<TDeelnemer> loadSamenstarters(TCategorie selcat) {
		return getDeelnemerDao().loadSamenstarters(selcat);
	}

	/**
	 * Controleer de deelnemer, het veld "_cat_code" en "_lid_sbnnr" en bepaal het
	 * bijpassende nummer gebaseerd op "Finishherkenning" van de DeelnemerService.
	 * 
	 * @param d deelnemer
	 * @return het shirtnummer volgens de finish herkenning, of een lege string
	 */
	public String getShirtnummer(TDeelnemer d) {
                
		// Stays empty when Finishherkenning is neither "1" nor "2", and in mode "2" when the
		// category code is empty.
		String Shirtnr = "";
		
		// Finishherkenning is read once, when this singleton is built, so later changes to the
		// setting are not seen here.
		switch(Finishherkenning){
		case "1":  Shirtnr = d.getStartnummer();break;
		//haalt de categorie informatie op en controleert of het een niet of wel wedstrijdcategorie is.
		case "2":  
			if (!d.get_cat_code().isEmpty()){
				TRun selRun = TModel.getinstance().getSelRun();
				// The category is looked up in the run selected in TModel, not in the
				// participant's own run_id.
				TCategorie cat = CategorieService.getinstance().loadCategorieByCode(selRun.get_run_id(), d.get_cat_code());
				boolean isWedstrijd =  cat.isWedstrijd();
				// Competition categories use the member number (lid_sbnnr). Other categories use
				// "R " plus the start number, e.g. start number 17 gives "R 17".
				if ( isWedstrijd )
					Shirtnr = d.get_lid_sbnnr();
				else
					Shirtnr ="R "+d.getStartnummer();
			} else {
				LOG.error("Fout tijdens ophalen categorie code. Voor deelnemer ("+d.get_deelnemer_id()+" - "+d.get_voornaam()+" "+d.get_achternaam() + ") is categorie code onbekend.");
			}
			break;
		}
		
		return Shirtnr;
	}
}
