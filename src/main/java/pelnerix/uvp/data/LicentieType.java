/*
 * Lists the licence classes, each with an index, a short code, a Dutch description and a shirt
 * colour, and finds a class by its code.
 */
package pelnerix.uvp.data;

public enum LicentieType {
	LSR (0,"LSR","Lange Survivalrun","ZWART"),
	MSR (1,"MSR","Middellange Survivalrun","ROOD"),
	KSR (2,"KSR","Kort Survivalrun","FEL BLAUW"),
	BSR (3,"BSR","Basis Survivalrun","LEGER GROEN"),
	JSRA (4,"JSR15-17","Jeugd Survivalrun 15-17","FEL GEEL"),
	JSRB (5,"JSR12-14","Jeugd Survivalrun 12-14","ORANJE"),
	JSRC (6,"JSR10-11","Jeugd Survivalrun 10-11","FEL GROEN");

	
	private final String code;
	private final String description;
	private final String shirtkleur;
	private final int    index;

	private LicentieType(int index,String code,String description,String shirtkleur) {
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
	 * Matches on the code, not the constant name: JSRA has code "JSR15-17", so getByCode("JSRA")
	 * finds nothing. Any unknown code or null gives KSR.
	 */
	public static LicentieType getByCode(String code) {
		for (LicentieType val:values()) {
			if (val.getCode().equals(code)) {
				return val;
			}
		}
		return KSR;
	}
	
	
}
