/*
 * Lists an older set of licence classes with the same fields and code lookup as LicentieType.
 */
package pelnerix.uvp.data;

public enum LicentieTypeDeprecated {
	TSC (0,"TSC","Lange Survivalrun","ZWART"),
	RUC (1,"RUC","Middellange Survivalrun","ROOD"),
	BSC (2,"BSC","Kort Survivalrun","FEL BLAUW"),
	JSCA (3,"JSCA","Jeugd Survivalrun 15-17","PAARS"),
	JSCB (4,"JSCB","Jeugd Survivalrun 13-14","ORANJE"),
	JSCC (5,"JSCC","Jeugd Survivalrun 10-12","FEL GROEN")
	;

	
	private final String code;
	private final String description;
	private final String shirtkleur;
	private final int    index;

	private LicentieTypeDeprecated(int index,String code,String description,String shirtkleur) {
		this.code=code;
		this.description=description;
		this.index=index;
		this.shirtkleur=shirtkleur;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getShirtkleur() {
		return shirtkleur;
	}
	public int getIndex() {
		return index;
	}
	
	/**
	 * Here each code equals its constant name, so getByCode("JSCA") gives JSCA. Any unknown code,
	 * including a LicentieType code such as "KSR" or null, gives BSC.
	 */
	public static LicentieTypeDeprecated getByCode(String code) {
		for (LicentieTypeDeprecated val:values()) {
			if (val.getCode().equals(code)) {
				return val;
			}
		}
		return BSC;
	}


}
