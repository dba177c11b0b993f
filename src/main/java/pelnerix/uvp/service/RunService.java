/*
 * Service layer over RunDao for runs: it saves, loads and checks runs, and for a chosen run walks
 * participants grouped by category code to hand out start numbers, clear enrolments or derive tag
 * codes, passing the per-category work to the other services. getSeason, getEstafetteGroepsGrootte
 * and isLateInschrijving read the run selected in TModel, so a run must be selected before they
 * are called.
 */
package pelnerix.uvp.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dao.RunDao;
import pelnerix.uvp.data.GenerateStartNummerStatus;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;

public class RunService 
{

	private static final Logger LOG = Logger.getLogger(RunService.class);
	/**
	 * Group size returned by getEstafetteGroepsGrootte when no category of the selected run is
	 * marked as a relay group.
	 */
	private static int DEFAULT_ESTAFETTEGROEP_AANTAL = 4;

	private static RunService instance;
	/**
	 * Lazy singleton: created on the first call and returned on each later one.
	 */
	public static RunService getinstance() 
	{
		if (instance != null)
			return instance;
		
		instance = new RunService();
		return instance;
	}
	
	public void saveDelete(TRun sg) {
		getRunDao().saveDelete(sg);
	}

	public void saveInsert(TRun sg, boolean withPrimaryKey) {
		// The key the DAO returns is stored in the DTO as a string, e.g. 17 becomes "17".
		int res = getRunDao().saveInsert(sg, withPrimaryKey);
		sg.set_run_id("" + res);
	}
	
	public void saveUpdate(TRun sg) {
		getRunDao().saveUpdate(sg);
	}
	
	public RunDao getRunDao()
	{
		return RunDao.getinstance();
	}

	public void voegDefaultRunToe() 
	{
		TRun run = new TRun();
		run.set_run_id("1");
		run.set_run_naam("voorbeeldrun");
		Date d = DateFunctions.encodeDate(31,12,2008,0,0,0);
		run.set_run_datum(d);
		// Unlike saveInsert, the key returned by the DAO is not copied back into the run.
		getRunDao().saveInsert(run, false);
	}

	public TRun loadRun(String runid) {
		return getRunDao().loadRun(runid);
	}

	public GenerateStartNummerStatus generateStartNummers(TRun selrun, Map<String, List<TDeelnemer>> dlnbycatmap) 
	{
		// One status object is passed to every per-category call, so it gathers the outcome of all
		// categories.
		GenerateStartNummerStatus status = new GenerateStartNummerStatus();
		//per categorie worden de startnummers gegenereerd
		for (String key : dlnbycatmap.keySet()) 
		{
			TCategorie cat = CategorieService.getinstance().loadCategorieByCode(selrun.get_run_id(), key);
			List<TDeelnemer> deelnemersBijCategorie = dlnbycatmap.get(key);
			StartnummerService.getinstance().generateStartNummers(selrun, cat, deelnemersBijCategorie, status);
		}		
		return status;
	}

	/**
	 * voor individuele deelnemers wordt het startnummer en chipcode verwijderd
	 */
	public void uitschrijfActie(TRun selrun, Map<String, List<TDeelnemer>> dlnbycatmap) 
	{
		//per categorie wordt er door de deelnemers gelopen
		for (String key : dlnbycatmap.keySet()) 
		{
			TCategorie cat = CategorieService.getinstance().loadCategorieByCode(selrun.get_run_id(), key);

			List<TDeelnemer> deelnemersBijCategorie = dlnbycatmap.get(key);

			// In a group category the start number belongs to the group: groups found for these
			// participants lose start number and status, while their members only lose their chip
			// code.
			if (cat.get_groepsrun())
			{
				List<TGroep> groepen = StartnummerService.getinstance().listGroepenBijDeelnemers(selrun, deelnemersBijCategorie);
				for (TGroep grp : groepen) 
				{
					grp.setStartnummer("");
					grp.setStatus(0);
					GroepService.getinstance().saveUpdate(grp);
					
					List<TDeelnemer> dlns = StartnummerService.getinstance().listDeelnemersBijGroep(selrun, grp);
					for (TDeelnemer d : dlns) 
					{
						d.set_chipcode("");
						DeelnemerService.getinstance().saveUpdate(d);
					}					
				}						
			} else
			{
				for (TDeelnemer d : deelnemersBijCategorie) 
				{
					d.setStartnummer("");
					d.set_chipcode("");
					d.setStatus(0);
					DeelnemerService.getinstance().saveUpdate(d);
				}					
			}
			
			
		}		
	}
	
	/**
	 * De tagcode van een deelnemer is het startnummer, links aangevuld met nullen tot 7 posities;
	 * een groepslid krijgt het startnummer van zijn groep.
	 * Deelnemers zonder startnummer (leeg of "0") worden overgeslagen.
	 */
	public int genereerTagcodes(TRun selrun) 
	{
		List<TDeelnemer> deelnemers = DeelnemerService.getinstance().loadDeelnemersBijRunAsList(selrun);
		
		for (TDeelnemer d : deelnemers) 
		{
			TGroep grp = d.isGroepsLid() ? d.getGroepBijDeelnemer() : null;
			String startnr = (grp != null) ? grp.getStartnummer() : d.getStartnummer();
			// Example: start number "42" becomes "000000042" and its right seven characters give
			// "0000042"; a longer number keeps only its last seven digits.
			if (!startnr.isEmpty() && !startnr.equals("0"))
			{
				String tagCode = ("0000000" + startnr);
				tagCode = StringUtils.right(tagCode, 7);
				d.set_chipcode(tagCode);		
				DeelnemerService.getinstance().saveUpdate(d);
			}
		}		
		int status = 1;		
		return status;
	}

	public Map<String, TRun> loadRuns() { return getRunDao().loadRuns(); }

	public boolean runBestaat(TRun run) 
	{
		boolean bestaat = false;
		try 
		{
			// Any exception from the DAO is logged with the run id and false is returned, so false
			// covers both a missing run and a failed lookup.
			bestaat = true && RunDao.getinstance().runBestaat(run);
		} catch (Exception e) {
			LOG.error("Melding 103: Fout tijdens ophalen run: " + run.get_run_id() + " " + e.getMessage());
		}
		return bestaat;
	}
	
	public String getSeason()
	{
		TRun selRun = TModel.getinstance().getSelRun();
		
	    int year = DateFunctions.getYear(selRun.get_run_datum()); 
	    // The month from DateFunctions plus one is tested against 1..7, where the season is the
	    // previous year: year 2009 with adjusted month 3 gives "2008", with 9 gives "2009".
	    int month = DateFunctions.getMonth(selRun.get_run_datum())+1; 
		if(month>=1 && month<8)
	    {
	    	return Integer.toString(year-1);
	    } else
	    	return Integer.toString(year);
	}
	
	public int getEstafetteGroepsGrootte()
	{
		TRun selRun = TModel.getinstance().getSelRun();
		Map<String, TCategorie> catMap = CategorieService.getinstance().loadCategorieenBijRun(selRun);

		// The first relay-group category in the map's iteration order decides the size; its
		// groepsaantal must parse as an int, or NumberFormatException is thrown.
		for (Map.Entry<String, TCategorie> entry : catMap.entrySet()) {
			TCategorie cat = entry.getValue();
			if (cat.get_estafettegroep())
			{
				return Integer.parseInt(cat.get_groepsaantal());
			}
		}	
		return DEFAULT_ESTAFETTEGROEP_AANTAL;	
	}

	/**
	 * true als de inschrijfdatum LATER is dan de laat-inschrijf datum(inclusief tijdstip)
	 */
	public boolean isLateInschrijving(Date inschrijfdatum) 
	{
		TRun selRun = TModel.getinstance().getSelRun();
        if (inschrijfdatum==null)
        	return false;
        if (selRun.get_run_datumlaat()==null)
        	return false;
		// Date.after is strict, so an enrolment at exactly the late-entry moment is not late; a
		// missing date on either side also counts as not late.
		return inschrijfdatum.after(selRun.get_run_datumlaat());
	}

	
}
