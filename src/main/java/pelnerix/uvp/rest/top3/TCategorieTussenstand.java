/*
 * Holds one category's settings as ints; Top3Model matches participants' licence against its name
 * and uses min to pick the counted result.
 */
package pelnerix.uvp.rest.top3;

public class TCategorieTussenstand {
	
	private String categorie;
	private int aantalMeetellend;
	private int min;
	private int max;

	/**
	 * Integer.parseInt throws NumberFormatException on null or non-numeric text.
	 */
	public TCategorieTussenstand(String categorie, String aantalMeetellend,String min,String max) {
		this.categorie = categorie;
		this.aantalMeetellend = Integer.parseInt(aantalMeetellend);
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}
	public String getCategorie() {
		return categorie;
	}
	public int getAantalMeetellend() {
		return aantalMeetellend;
	}
	public int getMin() {
		return min;
	}
	public int getMax() {
		return max;
	}

}
