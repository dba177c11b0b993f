/*
 * Turns recorded finish times into ranked results and records finish actions for individual
 * runners, groups and relay teams, saving each action through the FinishDao singleton. Net run
 * times come from getNettoLooptijd, which combines start, start-group and corrected times. Points
 * are measured against the first finisher in a loaded list, and sorteerDeelnemersOpPunten then
 * reorders the list. The do* methods set times on an IFinishable, recompute its net time from
 * those fields, move its status and then save, so the setters must run before the net-time call.
 * Relay finishes store a corrected finish time that is earlier by an age-based discount in
 * minutes.
 */
package pelnerix.uvp.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dao.FinishDao;
import pelnerix.uvp.data.TSubCategorie2;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TCategorieUitslag;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IFinishable;

public class FinishService {
	
	/**
	 * Base score before scaling by 100, so a winner with no hindernissen ends up with 100000.
	 */
	private static final int PUNTENWINNAAR = 1000;
	/**
	 * At 2 points per minute behind, one hindernis costs as much as finishing 180 minutes later.
	 */
	private static final int STRAFPUNTENPERHINDERNIS = 360;
	/**
	 * 3,600,000 ms, subtracted from every net duration before it is wrapped in a Date.
	 */
	public static final int MILISECONDENINUUR = 60*60*1000; 

	private static FinishService instance = null;
	
	/**
	 * Created on the first call and then reused by every caller; berekenPunten reaches this same
	 * instance.
	 */
	public static FinishService getinstance(){
		if (instance != null) {
			return instance;
		}

		instance = new FinishService();
		return instance;
	}

	public List<IFinishable> loadFinishRegels(TRun run, TCategorieUitslag cat, TSubCategorie2 subcat, boolean gefinished) {

		return getFinishDao().loadFinishRegels(run, cat, subcat, gefinished);

	}

	private List<IFinishable> loadFinishRegelsGroep(TRun run, TCategorie cat, TSubCategorie2 subcat, boolean gefinished) {

		return getFinishDao().loadFinishRegelsGroep(run, cat, subcat, gefinished);

	}
	
	private List<IFinishable> loadRondetijdenEstafetteGroep(TRun run, TCategorie cat, TSubCategorie2 subcat, boolean gefinished) {

		return getFinishDao().loadRondetijdenEstafetteGroep(run, cat, subcat, gefinished);

	}

	public Date getMaxStarttijdBijRun(TRun selrun) {
		
		return getFinishDao().getMaxStarttijdBijRun(selrun);

	}

	/**
	 * When a winner is found, the result is a new list sorted by points. Otherwise the loaded list
	 * comes back unscored and in load order.
	 */
	public List<IFinishable> loadAndBerekenPunten(TRun selrun, TCategorieUitslag cat, TSubCategorie2 subcat, boolean gefinished) {
		
		List<IFinishable> dln = loadFinishRegels(selrun, cat, subcat, gefinished);
		return berekenPunten(dln);

	}

	public List<IFinishable> loadAndBerekenPuntenGroep(TRun selrun, TCategorie cat, TSubCategorie2 subcat, boolean gefinished) {
		
		List<IFinishable> dln = loadFinishRegelsGroep(selrun, cat, subcat, gefinished);
		return berekenPunten(dln);

	}

	/**
	 * Relay passage times are returned as loaded, with no points and no sorting.
	 */
	public List<IFinishable> loadDoorkomstenEstafetteGroep(TRun selrun, TCategorie cat, TSubCategorie2 subcat, boolean gefinished) {
		
		List<IFinishable> dln = loadRondetijdenEstafetteGroep(selrun, cat, subcat, gefinished);
		return dln;

	}
	
	
	public int getAantalGefinished(TRun selrun) {
		
		return getFinishDao().getAantalGefinished(selrun);
		
	}

	public int getAantalGefinishedEstafette(TRun selrun) {
		
		return getFinishDao().getAantalGefinishedEstafette(selrun);

	}
	
	public int getAantalGestart(TRun selrun) {
		
		return getFinishDao().getAantalGestart(selrun);

	}
	
	/**
	 * Points are reset to 0 on every entry, so only status-5 entries end up with points. An empty
	 * list, or one without a usable winner, is returned as passed in. Otherwise the caller's list
	 * is emptied by the sort and a new list is returned.
	 */
	public List<IFinishable> berekenPunten(List<IFinishable> deelnemers){

		int posVet40 = 0;
		int posVet50 = 0;
		if (deelnemers.isEmpty()) {
			return deelnemers;
		}
		// The first finished entry is the reference winner, so the list must already be in finish
		// order; entries still running (status 9) come before it. Every gap and point total is
		// measured against it.
		IFinishable winnaar = null;
		for (IFinishable deelnemer : deelnemers) {
			if (deelnemer.getStatus() == 5) {
				winnaar = deelnemer;
				break;
			}
		}
		IFinishable winVet40 = null;
		IFinishable winVet50 = null;
		
		// A winner with no finish time, or with neither a personal start time nor a start-group
		// start time, gives no reference time, so nothing is scored.
		if (winnaar == null || winnaar.getFinishtijd() == null || (winnaar.getStarttijd() == null
				&& (winnaar.getStartGroepBijDeelnemer() == null || winnaar.getStartGroepBijDeelnemer().get_starttijd() == null))) {
			return deelnemers;
		}
		
		for (IFinishable deelnemer : deelnemers) {
			deelnemer.setPunten(0);
			
			switch(deelnemer.getStatus()){
				case 5:
					// Gap to the winner in milliseconds; the winner itself gets 0.
					long verschil = verschilMetWinnaar(deelnemer, winnaar);
					deelnemer.setLooptijdRelatief(verschil);
					long punten = berekenPuntenTenOpzichteVanWinnaar(deelnemer, winnaar);
					deelnemer.setPunten(punten);
					deelnemer.setPunten_overall(punten);
					
					String sLooptijd = FinishService.getinstance().getLooptijdString(deelnemer);
					deelnemer.setLooptijdAsString(sLooptijd);
					
					String scat = deelnemer.getCatid();
					
					// The category is looked up in the run currently selected in TModel, not in a
					// run passed in, so the model must have the matching run selected.
					TRun selRun = TModel.getinstance().getSelRun();
					TCategorie cat = CategorieService.getinstance().loadCategorieById(selRun, scat);
					Boolean groepsrun = cat.get_groepsrun();
					
					// In a non-group run each finished entry is cast to TDeelnemer. The veteran
					// indicator must then be non-null, because a switch on a null String throws.
					if(!groepsrun){
						
						TDeelnemer dln = (TDeelnemer) deelnemer;
						
						String veteranenIndicator = dln.getVeteranenIndicator();
						switch (veteranenIndicator) {
							case "40+": 
								// The first 40+ finisher met in list order becomes the 40+
								// reference and scores against itself, for example 100000 with no
								// hindernissen. 50+ and 60+ share a single ranking with its own
								// reference.
								if (++posVet40 == 1) {
									winVet40 = deelnemer;
								}
								long puntenVet40 = berekenPuntenTenOpzichteVanWinnaar(deelnemer, winVet40);
								deelnemer.setPunten_vet40(puntenVet40);
								break;
							case "50+":
							case "60+":
								if (++posVet50 == 1) {
									winVet50 = deelnemer;
								}
								long puntenVet50 = berekenPuntenTenOpzichteVanWinnaar(deelnemer, winVet50);
								deelnemer.setPunten_vet50(puntenVet50);
								break;
						default:
							break;
						}
						
						
						
					}
					
					break;
				default:
					break;
			}
		}
		
		return sorteerDeelnemersOpPunten(deelnemers);
	}

	/**
	 * Recomputes only the overall points against a winner chosen by the caller, such as one taken
	 * from another list. Entries that have not finished get 0, and order and other fields stay as
	 * they are.
	 */
	public List<IFinishable> berekenPunten_overall(List<IFinishable> deelnemers, IFinishable winnaar){

		if (getNettoLooptijd(winnaar) == null) {
			return deelnemers;
		}
		
		for (IFinishable deelnemer : deelnemers) {
			deelnemer.setPunten_overall(0);
			
			switch(deelnemer.getStatus()){
				case 5:
					long punten = berekenPuntenTenOpzichteVanWinnaar(deelnemer, winnaar);
					deelnemer.setPunten_overall(punten);
					break;
				default:
					break;
			}
		}
		
		return deelnemers;
	}

	private long berekenPuntenTenOpzichteVanWinnaar(IFinishable deelnemer,
			IFinishable winnaar) {

			long verschilInMiliSeconden = verschilMetWinnaar(deelnemer, winnaar);
			// Example: 90 s behind with one hindernis gives 1000 - 90000*2/60000 - 360 = 637,
			// stored as 63700. A non-numeric hindernissen value throws NumberFormatException.
			double punten = PUNTENWINNAAR - verschilInMiliSeconden*2.0/60000.0 - STRAFPUNTENPERHINDERNIS*Integer.parseInt(deelnemer.getHindernissen());
			long puntenheel = (long) (Math.round(punten*100));
			// Large gaps or many hindernissen would go negative, so the score floors at 0.
			if (puntenheel < 0) {
				puntenheel = 0;
			}
			return puntenheel;
	}

	private long verschilMetWinnaar(IFinishable deelnemer, IFinishable winnaar) {
		// Both net times carry the same one-hour offset, so it cancels out of the difference.
		return getNettoLooptijd(deelnemer).getTime() - getNettoLooptijd(winnaar).getTime();
	}
	
	/**
	 * Selection sort: each pass scans the remaining entries for the highest key, moves it to the
	 * new list and removes it from the input, so the input list is empty afterwards.
	 */
	private List<IFinishable> sorteerDeelnemersOpPunten(List<IFinishable> deelnemers) {
		List<IFinishable> copy = new ArrayList<IFinishable>();
		double max = -1;
		IFinishable dMax = null;
		while (deelnemers.size() > 0) {
			for (IFinishable deelnemer : deelnemers) {
				// The key is punten plus status. On equal keys the entry with fewer hindernissen
				// wins, and on a full tie the earlier entry is kept. Example: A at 99700 with 1
				// hindernis and B at 99700 with 0, both status 5, give key 99705 and B is placed
				// first.
				if (deelnemer.getPunten() + deelnemer.getStatus() > max) {
					dMax = deelnemer;
					max = deelnemer.getPunten() + deelnemer.getStatus();
				} else if (	(deelnemer.getPunten() + deelnemer.getStatus() == max) && 
							(dMax == null || (Integer.parseInt(deelnemer.getHindernissen()) < Integer.parseInt(dMax.getHindernissen())))) {
					dMax = deelnemer;
					max = deelnemer.getPunten() + deelnemer.getStatus();
				}
			}
			copy.add(dMax);
			deelnemers.remove(dMax);
			// Reset so the next pass picks the highest remaining key, not one above the last pick.
			max = -1;
		}
		
			
		return copy;
	}

	/**
	 * The personal start and finish are used first. A start group with its own start time then
	 * takes precedence over the personal start. Corrected start and finish times replace the raw
	 * ones in both paths.
	 */
	private Date getNettoLooptijd(IFinishable deelnemerOfGroep) {
		long looptijd = 0;
		TStartGroep sg = deelnemerOfGroep.getStartGroepBijDeelnemer();
		Date startTijd = deelnemerOfGroep.getStarttijd();
		if ((startTijd != null) && (deelnemerOfGroep.getFinishtijd() != null)) {
			Date finishTijd = deelnemerOfGroep.getFinishtijd();
			if (deelnemerOfGroep.getFinishTijdCorrectie() != null) {
				finishTijd=deelnemerOfGroep.getFinishTijdCorrectie();
			}
			if (deelnemerOfGroep.getStartTijdCorrectie() != null) {
				startTijd=deelnemerOfGroep.getStartTijdCorrectie();
			}
			looptijd = finishTijd.getTime() - startTijd.getTime();
		} 
		// Only this start-group path adds 48 hours to a negative difference; the personal-start
		// path is left as computed.
		if ((sg != null) && (deelnemerOfGroep.getFinishtijd() != null) && (sg.get_starttijd() != null)) {
			Date finishTijd = deelnemerOfGroep.getFinishtijd();
			startTijd = sg.get_starttijd();
			if (deelnemerOfGroep.getFinishTijdCorrectie() != null) {
				finishTijd=deelnemerOfGroep.getFinishTijdCorrectie();
			}
			if (deelnemerOfGroep.getStartTijdCorrectie() != null) {
				startTijd=deelnemerOfGroep.getStartTijdCorrectie();
			}
			looptijd = finishTijd.getTime() - startTijd.getTime();
			
			if (looptijd < 0) {
				looptijd += 48l*60*60*1000l;  // 48 uur om onzinnige looptijden tegen te gaan
			}
		} 
		// The result holds the duration less one hour, so 45 minutes becomes -900,000 ms. With no
		// usable times the duration is 0 and the result is -3,600,000 ms; a Date is returned in
		// every case.
		Date res = new Date(looptijd-MILISECONDENINUUR);
		return res;
	}

	/**
	 * Differs from getNettoLooptijd: the start comes from DeelnemerService, there is no start
	 * correction and no 48-hour wrap. A missing start or finish gives a duration of 0.
	 */
	private Date getNettoLooptijdVoorEstafetteTeamLid(TDeelnemer deelnemer) {
		long looptijd = 0;
		Date starttijd = DeelnemerService.getinstance().getStartTijdOrNullVoorEstafetteTeamLid(deelnemer);
		if (starttijd != null) {
			Date finishtijd = deelnemer.getFinishtijd();
			if (deelnemer.getFinishTijdCorrectie() != null) {
				finishtijd=deelnemer.getFinishTijdCorrectie();
			}
			if (finishtijd != null) {
				looptijd = finishtijd.getTime() - starttijd.getTime();
			}
		}
		
		Date res = new Date(looptijd-MILISECONDENINUUR);
		return res;
	}

	public String getLooptijdString(IFinishable deelnemerOfGroep) {
		Date looptijd = getNettoLooptijd(deelnemerOfGroep);
		// Formats the offset Date built by getNettoLooptijd as hours, minutes and seconds.
		return DateFunctions.formatDate3(looptijd,"HH:mm:ss");
	}

	public String getLooptijdVoorEstafetteTeamLidString(TDeelnemer deelnemer) {
		Date looptijd = getNettoLooptijdVoorEstafetteTeamLid(deelnemer);
		return DateFunctions.formatDate3(looptijd,"HH:mm:ss");
	}
	
	
	public void doFinish(IFinishable deelnemerOfGroep, String finishtijd, String startTijdCorrection, String finishtijdCorrection) {
		// The finish is parsed as a date-time, while both corrections are parsed as time-only
		// values.
		deelnemerOfGroep.setFinishtijd(DateFunctions.stringToDateTimeNL(finishtijd)); 
		if (startTijdCorrection==null) {
			deelnemerOfGroep.setStartTijdCorrectie(null);
		} else {
			deelnemerOfGroep.setStartTijdCorrectie(DateFunctions.stringToTimeNL(startTijdCorrection));
		}
		if (finishtijdCorrection==null) {
			deelnemerOfGroep.setFinishTijdCorrectie(null);
		} else {
			deelnemerOfGroep.setFinishTijdCorrectie(DateFunctions.stringToTimeNL(finishtijdCorrection));
		}
		// Computed after all three time fields are set, since getNettoLooptijd reads them.
		deelnemerOfGroep.setLooptijd(getNettoLooptijd(deelnemerOfGroep)); // deelnemer netto loop tijd bepalen
		// Statuses 0 and 4 become 5, and 1 stays at or becomes 2. Statuses 3 and 5 are kept, and
		// any other status is left unchanged.
		switch (deelnemerOfGroep.getStatus()){
			case 0: 
				deelnemerOfGroep.setStatus(5); 
				break;
			case 1: 
				deelnemerOfGroep.setStatus(2); 
				break;
			case 2: 
				deelnemerOfGroep.setStatus(2); 
				break;
			case 3: 
				deelnemerOfGroep.setStatus(3); 
				break;
			case 4:  
				deelnemerOfGroep.setStatus(5); 
				break;
			case 5:  
				deelnemerOfGroep.setStatus(5); 
				break;
		}
		getFinishDao().saveFinishActie(deelnemerOfGroep);
	}
	
	/**
	 * Looks up the category of the runner's group by start number. Category A gives under-17s 17
	 * minus their age, plus one when getGeslacht() is "V", and gives 0 from 17 up. Category B
	 * doubles the gap with no age floor and always adds one for "V". Example: a 14-year-old with
	 * "V" gets 4 in A and 7 in B; an 18-year-old without "V" gets -2 in B.
	 */
	public int calculateDiscountInMinutes(TRun selrun, TDeelnemer deelnemer) {
		TGroep grp = GroepService.getinstance().loadGroepBijStartnummer(selrun, deelnemer.getStartnummer());
		TCategorie cat = grp.getCategorieBijGroep();
		switch (cat.get_leeftijdcompensatiecategorie()) {
		case COMPENSATION_CATEGORIE_A:
			int age = DateFunctions.getLeeftijdOpPeildatum(deelnemer.get_geboortedatum(), selrun.get_run_datum());
			if (age >= 17) {
				return 0;
			}
			int result = 17 - age;
			if (deelnemer.getGeslacht().equals("V")) {
				result++;
			}
			return result;
		case COMPENSATION_CATEGORIE_B:
			age = DateFunctions.getLeeftijdOpPeildatum(deelnemer.get_geboortedatum(), selrun.get_run_datum());
			result = (17 - age) * 2;
			if (deelnemer.getGeslacht().equals("V")) {
				result++;
			}
			return result;
		default:
			return 0;
		}
	}
	
	/**
	 * Sum of the discounts of every member of the group.
	 */
	public int calculateDiscountInMinutes(TRun selrun, TGroep grp) { 
		int totalDiscountInMinutes = 0;
		List<TDeelnemer> groepsdeelnemers = DeelnemerService.getinstance().loadDeelnemersBijGroep(grp);
		for (TDeelnemer dln : groepsdeelnemers) {
			totalDiscountInMinutes += calculateDiscountInMinutes(selrun, dln);
		}
		return totalDiscountInMinutes;
	}
	
	private Date  calculateCorrectionTimeForEstaffetteFinish(Date finishTijd, int discountInMinutes) {
		// Moves the time back by the discount using the default Calendar, so 12:30:00 with a
		// discount of 4 gives 12:26:00.
		Calendar cal = Calendar.getInstance();
		cal.setTime(finishTijd);
		cal.add(Calendar.MINUTE, discountInMinutes*-1);
		return cal.getTime();
	}
	
	public void doFinishEstafetteRun(TRun selrun, TDeelnemer deelnemer, String finishtijd){
		// Time-only parse; the status is forced to 5 whatever it was before.
		deelnemer.setFinishtijd(DateFunctions.stringToTimeNL(finishtijd));
		int discountInMinutes = calculateDiscountInMinutes(selrun, deelnemer);
		Date correctionTime = calculateCorrectionTimeForEstaffetteFinish(deelnemer.getFinishtijd(), discountInMinutes); 
		deelnemer.setFinishTijdCorrectie(correctionTime);
		deelnemer.setLooptijd(getNettoLooptijdVoorEstafetteTeamLid(deelnemer));
		deelnemer.setStatus(5);
		getFinishDao().saveFinishActie(deelnemer);
	}

	/**
	 * Uses the full group discount; the corrected time drives the net time, while the raw finish
	 * is kept alongside.
	 */
	public void doFinishEstafetteRunGroep(TRun selrun, TGroep grp, Date finishtijd){
		int totalDiscountInMinutes = calculateDiscountInMinutes(selrun, grp);
		Date correctionTime = calculateCorrectionTimeForEstaffetteFinish(finishtijd, totalDiscountInMinutes); 
		grp.setFinishtijd(finishtijd);
		grp.setFinishTijdCorrectie(correctionTime); 
		grp.setLooptijd(getNettoLooptijd(grp)); // deelnemer netto loop tijd bepalen 
		switch (grp.getStatus()){
			case 0: 
				grp.setStatus(5); 
				break;
			case 1: 
				grp.setStatus(2); 
				break;
			case 2: 
				grp.setStatus(2); 
				break;
			case 3: 
				grp.setStatus(3); 
				break;
			case 4:  
				grp.setStatus(5); 
				break;
			case 5:  
				grp.setStatus(5); 
				break;
		}
		getFinishDao().saveFinishActie(grp);
	}

	/**
	 * Stores a passage like a finish but leaves the status unchanged, and each call overwrites the
	 * previous passage time.
	 */
	public void doDoorkomstEstafetteRunGroep(TRun selrun, TGroep grp, String finishtijd){ 
		Date doorkomst = DateFunctions.stringToTimeNL(finishtijd);
		int totalDiscountInMinutes = calculateDiscountInMinutes(selrun, grp); 
		Date correctionTime = calculateCorrectionTimeForEstaffetteFinish(doorkomst, totalDiscountInMinutes);
		grp.setFinishtijd(doorkomst);
		grp.setFinishTijdCorrectie(correctionTime); 
		grp.setLooptijd(getNettoLooptijd(grp)); // deelnemer netto lou tijd bepalen 
		getFinishDao().saveFinishActie(grp);
	}

	
	public void doFinishCorrectionEstafetteRun(TRun selrun, TDeelnemer deelnemer, String correctionTime){
		// Finish and corrected finish get the same parsed value, so the discount is not applied
		// here.
		deelnemer.setFinishTijdCorrectie(DateFunctions.stringToTimeNL(correctionTime));
		deelnemer.setFinishtijd(DateFunctions.stringToTimeNL(correctionTime));
		deelnemer.setLooptijd(getNettoLooptijdVoorEstafetteTeamLid(deelnemer));
		getFinishDao().saveFinishActie(deelnemer);
		
		TGroep grp = GroepService.getinstance().loadGroepBijStartnummer(selrun, deelnemer.getStartnummer());
		TCategorie cat = grp.getCategorieBijGroep();
		
		// A non-numeric group size stays 0, so no member can match it as the last leg.
		Integer groepsaantal = Integer.valueOf(0);
		try{
			groepsaantal = Integer.parseInt(cat.get_groepsaantal());
		}catch (NumberFormatException nfe) {
		}
		// Only the member whose relay number equals the category's group size updates the group.
		// The group's net time is then taken from that member's times.
		if (deelnemer.get_estafettenummer().equals(groepsaantal.toString())) {
			grp.setFinishtijd(DateFunctions.stringToTimeNL(correctionTime));
			grp.setFinishTijdCorrectie(DateFunctions.stringToTimeNL(correctionTime));
			grp.setLooptijd(getNettoLooptijd(deelnemer));
			getFinishDao().saveFinishActie(grp);
		}
	}

	

	
	public void doFinishCorrectie(IFinishable deelnemerOfGroep, String starttijd_correctie, String finishtijd_correctie) {
		deelnemerOfGroep.setStartTijdCorrectie(DateFunctions.stringToTimeNL(starttijd_correctie)); 
		deelnemerOfGroep.setFinishTijdCorrectie(DateFunctions.stringToTimeNL(finishtijd_correctie)); 
		deelnemerOfGroep.setLooptijd(getNettoLooptijd(deelnemerOfGroep)); // deelnemer netto lou tijd bepalen 
		// Same transitions as doFinish, except that status 4 is kept at 4 here instead of becoming
		// 5.
		switch (deelnemerOfGroep.getStatus()){
			case 0: 
				deelnemerOfGroep.setStatus(5); 
				break;
			case 1: 
				deelnemerOfGroep.setStatus(2); 
				break;
			case 2: 
				deelnemerOfGroep.setStatus(2); 
				break;
			case 3: 
				deelnemerOfGroep.setStatus(3); 
				break;
			case 4:  
				deelnemerOfGroep.setStatus(4); 
				break;
			case 5:  
				deelnemerOfGroep.setStatus(5); 
				break;
		}
		getFinishDao().saveFinishActie(deelnemerOfGroep);
	}

	public void saveHindernissenActie(IFinishable deelnemerOfGroep) {
		// Saves without recomputing points; scores only change at the next berekenPunten call.
		getFinishDao().saveHindernissenActie(deelnemerOfGroep);
	}

	public void saveDiskwalificatieActie(IFinishable deelnemerOfGroep) {
		getFinishDao().saveDiskwalificatieActie(deelnemerOfGroep);
	}


	/**
	 * Sets all time fields from blank input and puts the status back to 0, so a later doFinish
	 * moves it to 5 again.
	 */
	public void doMistake(IFinishable deelnemerOfGroep) {
		deelnemerOfGroep.setFinishtijd(DateFunctions.stringToTimeNL("")); 
		deelnemerOfGroep.setStartTijdCorrectie(DateFunctions.stringToTimeNL("")); 
		deelnemerOfGroep.setFinishTijdCorrectie(DateFunctions.stringToTimeNL("")); 
		deelnemerOfGroep.setLooptijd(DateFunctions.stringToTimeNL("")); // looptijd verwijderen.
		deelnemerOfGroep.setStatus(0);
		getFinishDao().saveFinishActie(deelnemerOfGroep);
	}

	
	public void saveLapActie(IFinishable deelnemerOfGroep) {
		// Persists lap data as given, with no time or status recalculation.
		getFinishDao().saveLapActie(deelnemerOfGroep);
	}

	private FinishDao getFinishDao() {
		// Fetched from the FinishDao singleton on every call rather than kept in a field.
		return FinishDao.getinstance();
	}

}
