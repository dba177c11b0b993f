/*
 * Lists the age-compensation schemes, each with a numeric index and a display text, and finds a
 * scheme from either one. Any lookup that finds nothing falls back to NDF.
 */
package pelnerix.uvp.data;

public enum AgeCompensationCategorie {
	
	NDF(0,"GEEN"),
	COMPENSATION_CATEGORIE_A(1,"CategorieA: (17-leeftijd) * 1 minuut , vrouw = man +  1 min."),
	COMPENSATION_CATEGORIE_B(2,"CategorieB: (17-leeftijd) * 2 minuut , vrouw = man +  1 min.")
	;

	
	private final String description;
	private final int    index;

	private AgeCompensationCategorie(int index,String description) {
		this.description=description;
		this.index=index;
	}

	
	public String getDescription() {return description;}

	public int getIndex() {
		return index;
	}
	
	
	/**
	 * For example, getByIndex(2) gives COMPENSATION_CATEGORIE_B and getByIndex(7) gives NDF.
	 */
	public static AgeCompensationCategorie getByIndex(int index) {
		for (AgeCompensationCategorie val:values()) {
			if (val.getIndex()==index) {
				return val;
			}
		}
		return NDF;
	}

	/**
	 * Needs an exact, case-sensitive match of the full text, so changing a description makes older
	 * stored texts resolve to NDF. null also gives NDF.
	 */
	public static AgeCompensationCategorie getByDescription(String description) {
		for (AgeCompensationCategorie val:values()) {
			if (val.getDescription().equals(description)) {
				return val;
			}
		}
		return NDF;
	}

	
}
