package pelnerix.uvp.data;

/**
 * geslacht van een sub-categorie: heren, dames of totaal
 */

public enum TSubCategorie2 {
    /**
     * Each value carries a one-letter code, returned by getCode.
     */
    MAN("M"),
    VROUW("V"),
    TOTAAL("T");

    private String code;

    TSubCategorie2(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
