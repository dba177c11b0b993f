/*
 * Collects categories, participants and results, then ranks each category, field and sex group and
 * works out which podium places each participant can still reach. addDeelnemer and addUitslag fill
 * the two maps that calculate reads, so they must run first.
 */
package pelnerix.uvp.rest.top3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objectmodel dat alle benodigde data bevat
 * @see TCategorieTussenstand
 * @see TDeelnemerTussenstand
 * @see TUitslag
 *
 */
public class Top3Model{
		
	List<TCategorieTussenstand> categories;
	/**
	 * addDeelnemer builds the key from the participant's licence where calculate uses the category
	 * name, so the two strings must line up for a group to be found.
	 */
	Map<TSubCat,List<TDeelnemerTussenstand>> deelnemersPerCategorie = new HashMap<TSubCat, List<TDeelnemerTussenstand>>();
	/**
	 * Keyed by TUitslag.getLidnr, matched in calculate against get_lid_sbnnr.
	 */
	Map<String,List<TUitslag>> uitslagenPerDeelnemer = new HashMap<String, List<TUitslag>>();
	
	public Top3Model(){
		categories = new ArrayList<TCategorieTussenstand>();
		
	}

	public List<TCategorieTussenstand> getCategories() {
		return categories;
	}
	
	public Map<TSubCat,List<TDeelnemerTussenstand>> getDeelnemersPerCategorie() {
		return deelnemersPerCategorie;
	}
	
	public Map<String,List<TUitslag>> getUitslagenPerDeelnemer() {
		return uitslagenPerDeelnemer;
	}
	
	public void addUitslag(TUitslag uitslag){
		List<TUitslag> uitslagen=this.getUitslagenPerDeelnemer().get(uitslag.getLidnr());
		if (uitslagen==null){
			uitslagen = new ArrayList<TUitslag>();
			uitslagenPerDeelnemer.put(uitslag.getLidnr(), uitslagen);
		}
		uitslagen.add(uitslag);
	}

	public void addDeelnemer(TDeelnemerTussenstand deelnemer){
		TSubCat subcat;
		// Any geslacht other than "M" counts as FEMALE; a null geslacht throws.
		if (deelnemer.get_geslacht().equals("M")) {
			subcat = new TSubCat(deelnemer.get_sbnlicentie(),Sex.MALE,Field.SENIOR);
		} else {
			subcat = new TSubCat(deelnemer.get_sbnlicentie(),Sex.FEMALE,Field.SENIOR);
		}
		List<TDeelnemerTussenstand> deelnemers=this.getDeelnemersPerCategorie().get(subcat);
		if (deelnemers==null){
			deelnemers = new ArrayList<TDeelnemerTussenstand>();
			deelnemersPerCategorie.put(subcat, deelnemers);
		}
		deelnemers.add(deelnemer);
		if (deelnemer.isVeteraan()){
			if (deelnemer.get_geslacht().equals("M")) {
				subcat = new TSubCat(deelnemer.get_sbnlicentie(),Sex.MALE,Field.VETERAN);
			} else {
				subcat = new TSubCat(deelnemer.get_sbnlicentie(),Sex.FEMALE,Field.VETERAN);
			}
			List<TDeelnemerTussenstand> veteranen=this.getDeelnemersPerCategorie().get(subcat);
			if (veteranen==null){
				veteranen = new ArrayList<TDeelnemerTussenstand>();
				deelnemersPerCategorie.put(subcat, veteranen);
			}
			veteranen.add(deelnemer);
		}
	}
	
	/**
	 * Empty groups are skipped; podium sets are never cleared, so a second run adds to the first.
	 */
	public void calculate(){
		List<TCategorieTussenstand> categories=this.getCategories();
		for (TCategorieTussenstand catTussenstand:categories){
			for (Field field:Field.values()){
				for (Sex sex:Sex.values()){
					TSubCat subcat = new TSubCat(catTussenstand.getCategorie(),sex,field);
					List<TDeelnemerTussenstand> deelnemers = this.getDeelnemersPerCategorie().get(subcat);
					if (deelnemers==null||deelnemers.isEmpty()){
						continue;
					}
					// Highest points first; the sort is stable, so ties keep insertion order and
					// get distinct ranks.
					Collections.sort(deelnemers,new Comparator<TDeelnemerTussenstand>(){
		
						@Override
						public int compare(TDeelnemerTussenstand o1,
								TDeelnemerTussenstand o2) {
							if (o1.get_punten()<o2.get_punten())
								return 1;
							else if (o1.get_punten()>o2.get_punten())
								return -1;
							else return 0;
						}});
					int k=1;
					for (TDeelnemerTussenstand d:deelnemers){
						d.set_ranking(k);
						k = k+1;
					}
					for (TDeelnemerTussenstand deelnemer:deelnemers){
						List<TUitslag> uitslagen=this.getUitslagenPerDeelnemer().get(deelnemer.get_lid_sbnnr());
						if (uitslagen==null)
							continue;
						Collections.sort(uitslagen, new Comparator<TUitslag>(){
	
							@Override
							public int compare(TUitslag o1, TUitslag o2) {
								if (o2.getPunten()>o1.getPunten())
									return 1;
								else return -1;
							}
							});
						// Results are sorted highest first. Example: min 3, results 50, 40, 30, 20
						// and punten 200 give hoogstOpen 30 and scenarioMin 230; with two results,
						// 0 and 200.
						if (uitslagen.size()>=catTussenstand.getMin()){
							TUitslag hoogstOpen = uitslagen.get(catTussenstand.getMin()-1);
							deelnemer.setHoogstOpen(hoogstOpen.getPunten());
							deelnemer.setScenarioMin(deelnemer.get_punten()+hoogstOpen.getPunten());
						} else{
							deelnemer.setHoogstOpen(0);
							deelnemer.setScenarioMin(deelnemer.get_punten());
						}
						deelnemer.setScenarioMax(deelnemer.get_punten()+100000);
					
					}
					int size = deelnemers.size();
					// scores.get(i) is the i-th best scenarioMin, not always that of
					// deelnemers.get(i).
					List<Integer> scores = getScores(deelnemers);
	
					// Walks from last place up to rank 2, so the leader only gets places pushed
					// down by others. Example: punten 300 and 250, scenarioMin 330 and 280: rank
					// 2's scenarioMax 100250 beats 330, so it gets GOLD and the leader SILVER.
					for (int m=size-1; m>0;m--){
						TDeelnemerTussenstand deelnemer=deelnemers.get(m);
						if (deelnemers.size()>2){
							TDeelnemerTussenstand d3 = deelnemers.get(2);
							// Ranks equal index+1 here, so this covers positions four and below.
							if (deelnemer.get_ranking()>3){
								if (deelnemer.getScenarioMax()>scores.get(2)){
									deelnemer.addPodiumPlek(field,PodiumPlek.BRONZE);
									d3.addPodiumPlek(field, PodiumPlek.NONE);
								}
							}
						}
						if (deelnemers.size()>1){
							TDeelnemerTussenstand d2 = deelnemers.get(1);
							if (deelnemer.get_ranking()>2){
								if (deelnemer.getScenarioMax()>scores.get(1)){
									deelnemer.addPodiumPlek(field,PodiumPlek.SILVER);
									// Pushes the second one step down: BRONZE, or NONE if it
									// already has BRONZE.
									if (d2.getPodiumPlekken(field).contains(PodiumPlek.BRONZE))
										d2.addPodiumPlek(field, PodiumPlek.NONE);
									else
										d2.addPodiumPlek(field, PodiumPlek.BRONZE);
								}
							}
						}
						TDeelnemerTussenstand d1 = deelnemers.get(0);
						if (deelnemer.get_ranking()>1){
							if (deelnemer.getScenarioMax()>scores.get(0)){
								deelnemer.addPodiumPlek(field,PodiumPlek.GOLD);
								// The leader moves to SILVER, or to BRONZE if it has SILVER, or
								// NONE if it has both.
								if (d1.getPodiumPlekken(field).contains(PodiumPlek.SILVER)){
									if (d1.getPodiumPlekken(field).contains(PodiumPlek.BRONZE))
										d1.addPodiumPlek(field, PodiumPlek.NONE);
									else
										d1.addPodiumPlek(field, PodiumPlek.BRONZE);
								} else{
									d1.addPodiumPlek(field, PodiumPlek.SILVER);
								}
							}
						}
					}
				}
			}
		}
	}
	
	private List<Integer> getScores(List<TDeelnemerTussenstand> deelnemers){
		List<Integer> scores = new ArrayList<Integer>();
		for (TDeelnemerTussenstand d:deelnemers)
			scores.add(d.getScenarioMin());
		Collections.sort(scores, new Comparator<Integer>(){
			@Override
			public int compare(Integer o1, Integer o2) {
				if (o2>o1)
					return 1;
				else if (o2<o1)
					return -1;
				else
					return 0;
			}
			
		});
		return scores;
		
	}
	
	/**
	 * First category with an equal name, or null when none matches.
	 */
	public TCategorieTussenstand getCategorieTussenstand(String categorie){
		for (TCategorieTussenstand cat:categories){
			if (cat.getCategorie().equals(categorie))
				return cat;
		}
		return null;
	}

	public void setCategories(List<TCategorieTussenstand> categories) {
		this.categories = categories;
	}

}
