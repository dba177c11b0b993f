/*
 * Describes one subcategory of a result list, built from a category code, a gender, a veteran
 * level and DNF and junior flags. It derives a display word for the gender, a result-file name and
 * a veteran title suffix.
 */
package pelnerix.uvp.data;

import pelnerix.uvp.dto.TCategorieUitslag;

/**
 * hulp structuur voor het maken van een sub-categorie
 * Deze bestaat uit geslacht en veteraanindicator.
 */

public class TSubCategorie {

    /**
     * DEFAULT means no veteran level. isVeteranen40 and isVeteranen50 both return false for it.
     */
    public enum VeteranenIndicator {
        V40,
        V50,
        DEFAULT
    }

    // heren /vrouwen/ totaal
    private TSubCategorie2 _geslacht;
    // specifieke veteranen categorieen
    private VeteranenIndicator _veteranenIndicator;

    // cat_code
    private String _cat_code;

    // categorie niet gefinished
    private boolean _dnf;

    // categorie junioren
    private boolean _junioren;


    /**
     * Defaults: the total over both genders, no veteran level, not junior, not DNF, and an empty
     * code.
     */
    public TSubCategorie() {
        _veteranenIndicator = VeteranenIndicator.DEFAULT;
        _geslacht = TSubCategorie2.TOTAAL;
        _junioren = false;
        _cat_code = "";
        _dnf = false;
    }

    public TSubCategorie(String cat_code, VeteranenIndicator veteraanIndicator, TSubCategorie2 geslacht) {
        _cat_code = cat_code;
        _veteranenIndicator = veteraanIndicator;
        _geslacht = geslacht;
        _junioren = false;
        _dnf = false;
    }

    /**
     * The initial "Heren" is only a fallback. Each of the three gender values sets its own word in
     * the switch.
     */
    public String getGeslachtOms() {
        String answer = "Heren";
        switch (_geslacht) {
            case MAN: answer = "Heren"; break;
            case VROUW: answer = "Dames"; break;
            case TOTAAL: answer = "Totaal"; break;
        }
        return answer;
    }

    // geef de url voor het opgegeven sub-categorie
    public String getUrl(TCategorieUitslag uitslag) {
        // Uses the code of the given uitslag, not this object's _cat_code. The checks run in the
        // order V40, V50, junior, plain. For example, code "A" with VROUW and V40 gives
        // "A_DamesV40.htm".
        String url;
        if (isVeteranen40()) {
            url = uitslag.get_cat_code()+"_"+getGeslachtOms()+"V40.htm";
        } else if (isVeteranen50()) {
            url = uitslag.get_cat_code()+"_"+getGeslachtOms()+"V50.htm";
        } else if (getJunioren()) {
            url = uitslag.get_cat_code()+"_"+getGeslachtOms()+"J.htm";
        } else {
            url = uitslag.get_cat_code()+"_"+getGeslachtOms()+".htm";
        }
        return url;
    }

    public TSubCategorie2 getGeslacht() {
        return _geslacht;
    }

    public void setGeslacht(TSubCategorie2 val) {
        _geslacht = val;
    }

    public boolean isVeteranen40() {
        // The constant is compared against the field, so a null indicator yields false instead of
        // an exception.
        return VeteranenIndicator.V40.equals(_veteranenIndicator);
    }

    public boolean isVeteranen50() {
        return VeteranenIndicator.V50.equals(_veteranenIndicator);
    }


    public void setVeteranenIndicator(VeteranenIndicator value) {
        _veteranenIndicator = value;
    }

    public boolean getDNF() {
        return _dnf;
    }

    public boolean getJunioren() {
        return _junioren;
    }

    public void setDNF(boolean val) {
        _dnf = val;
    }

    public String get_cat_code() {
        return _cat_code;
    }

    public void set_cat_code(String _cat_code) {
        this._cat_code = _cat_code;
    }

    /**
     * The leading space lets the result be appended directly, e.g. "Heren" becomes "Heren V40+".
     * The default level adds nothing.
     */
    public String getVeteranenTitle() {
        if (isVeteranen40()) {
            return " V40+";
        } else if (isVeteranen50()) {
            return " V50+";
        } else {
            return "";
        }
    }

}
