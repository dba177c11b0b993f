/*
 * Holds one category's result entry: the constructor copies the id, code and kwalpunten value from
 * a TCategorie, after which id and code can be changed without touching that category. Equality
 * and hashing use the id alone, so two entries with the same id count as one.
 */
package pelnerix.uvp.dto;

import java.util.Objects;

public class TCategorieUitslag {

    private boolean _need_licentie_filter;
    private TCategorie category;
    private String _cat_id;
    private String _cat_code;
    private String _kwalpunten;

    public TCategorieUitslag(TCategorie cat) {
        category = cat;
        _cat_id = cat.get_cat_id();
        _cat_code = cat.get_cat_code();
        // Starts false for every new entry; only the setter turns it on.
        _need_licentie_filter = false;
        _kwalpunten = cat.get_kwalpunten();
    }

    public boolean is_need_licentie_filter() {
        return _need_licentie_filter;
    }

    public void set_need_licentie_filter(boolean _need_licentie_filter) {
        this._need_licentie_filter = _need_licentie_filter;
    }

    public TCategorie getCategory() {
        return category;
    }

    public String get_cat_id() {
        return _cat_id;
    }

    public void set_cat_id(String _cat_id) {
        this._cat_id = _cat_id;
    }

    public String get_cat_code() {
        return _cat_code;
    }

    public String get_kwalpunten() {
        return _kwalpunten;
    }

    public void set_cat_code(String _cat_code) {
        this._cat_code = _cat_code;
    }

    /*
     * Voegt een '0' toe aan de cat_id om deze te onderscheiden.
     */
    public void addPostfixToCatId() {
        // For example, an id of "12" becomes "120"; because equals and hashCode use the id, call
        // this before storing the entry in a hash-based collection.
        set_cat_id(_cat_id + '0');
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TCategorieUitslag that = (TCategorieUitslag) o;
        return Objects.equals(_cat_id, that._cat_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_cat_id);
    }
}
