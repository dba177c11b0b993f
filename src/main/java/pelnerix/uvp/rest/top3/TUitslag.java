/*
 * One result of a member in a category, grouped by member number in Top3Model.
 */
package pelnerix.uvp.rest.top3;

public class TUitslag {

	String lidnr;
	String licentie;
	String categorie;
	int punten;
	
	public TUitslag(String lidnr,String categorie,String punten,String licentie){
		this.lidnr = lidnr;
		// Points must be numeric; parseInt throws otherwise.
		this.punten = Integer.parseInt(punten);
		this.categorie = categorie;
		this.licentie = licentie;
	}

	public int getPunten() {
		return punten;
	}

	public String getLidnr() {
		return lidnr;
	}

	public String getCategorie() {
		return categorie;
	}
	
	public String getLicentie(){
		return licentie;
	}
}
