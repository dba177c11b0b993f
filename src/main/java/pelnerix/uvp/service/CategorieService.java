/*
 * Business facade for race categories, mostly handing calls to the CategorieDao singleton, which
 * it fetches again on each call. Around those calls it adds a few rules. An insert writes the
 * generated key back into the category. An existence check that fails is logged and reported as
 * false. Start-number checks go to the group or participant service depending on the category.
 * Deprecated licence codes are mapped onto current ones.
 */
package pelnerix.uvp.service;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.uvp.dao.CategorieDao;
import pelnerix.uvp.data.LicentieType;
import pelnerix.uvp.data.LicentieTypeDeprecated;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;

/**
 * Business Service voor alle categorie acties
 */
public class CategorieService {
    
    private static final Logger LOG = Logger.getLogger(CategorieService.class);

    private static CategorieService instance;
    private boolean vol; // indicatie of de categorie vol is
    
    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static CategorieService getinstance(){
        if ( instance != null ) return instance;
        instance = new CategorieService();
        return instance;
    }
 
    public void saveDelete(TCategorie cat) {
        getCategorieDao().saveDelete(cat);
    }
    
    /**
     * Deletes the category itself first and then its children, each through its own DAO call.
     */
    public void saveDeleteWithChildren(TCategorie cat) {
        getCategorieDao().saveDelete(cat);
        getCategorieDao().saveDeleteChildren(cat);
    }

    public void saveUpdate(TCategorie cat) {
        getCategorieDao().saveUpdate(cat);
    }
    
    /**
     * The DAO returns the generated key, which is stored on the category as a decimal string, e.g.
     * 42 becomes "42".
     */
    public void saveInsert(TCategorie cat, boolean withPrimaryKey) {
        int res = getCategorieDao().saveInsert(cat, withPrimaryKey);
        cat.set_cat_id(""+res);
    }
    
    public CategorieDao getCategorieDao() {
        return CategorieDao.getinstance();
    }
    
    /**
     * Any exception from the DAO is logged with the category description and answered as false, so
     * an error looks the same as a missing category.
     */
    public boolean categorieBestaat(TRun run, TCategorie uvpcat) {
        
        try {
            return getCategorieDao().categorieBestaat(run, uvpcat);
        } catch ( Exception e) {            
            LOG.error("Melding 103: Fout tijdens ophalen categorie: "+uvpcat.get_cat_oms()+" "+e.getMessage());
            return false;
        }
    }

    public Map<String,TCategorie> loadCategorieenBijRun(TRun run) {
        return getCategorieDao().loadCategorieenBijRun(run);
    }

    public int getMaxStartnummerBijCategorie(TRun run) {
        return getCategorieDao().getMaxStartnummerBijCategorie(run);
    }

    public TCategorie loadCategorieByCode(String runid, String catcode) {
        return getCategorieDao().loadCategorieByCode(runid, catcode);        
    }
    
    public TCategorie loadCategorieById(TRun run, String catid) {
        return getCategorieDao().loadCategorieById(run, catid);        
    }    
    
    public TCategorie loadCategorieById2(String runid, String catid) {
        return getCategorieDao().loadCategorieById2(runid, catid);        
    }    
    
    /**
     * Checks against the run currently selected in TModel, not a run taken from the category;
     * group-run categories check group numbers, others participant numbers.
     */
    public boolean startnummerIsBezet(TCategorie selcat, int number) {
        String startNummer = ""+number;
        TRun selRun = TModel.getinstance().getSelRun();
        if ( selcat.get_groepsrun() )
            return GroepService.getinstance().startNummerIsBezet(selRun, startNummer);
        else
            return DeelnemerService.getinstance().startNummerIsBezet(selRun, startNummer);

 
    }

    /**
     * True only when the loaded participant count equals the maximum exactly; a count above the
     * maximum gives false.
     */
    public boolean isVol(TCategorie cat) {
        List<TDeelnemer> deelnemersBijCategorie = DeelnemerService.getinstance().loadDeelnemersBijCategorie(cat);
        return cat.getMaxAantal() == deelnemersBijCategorie.size();
    }
    
    /**
     * Returns the code unchanged unless it exactly matches a deprecated licence code, in which
     * case the code of the mapped current type is returned.
     */
    public String convertCatCode(String catcode) {
        
        String newCatCode = catcode;
        
        LicentieTypeDeprecated licentieTypeDeprecated = bepaalLicentieTypeDeprecated(catcode);
        if ( licentieTypeDeprecated != null ) {
           LicentieType licentieType =  convertLicentieType(licentieTypeDeprecated);
           newCatCode = licentieType.getCode();           
        }
        
        return newCatCode;
    }
    
    /**
     * Maps six deprecated types one-to-one onto current ones; any other constant throws
     * IllegalArgumentException.
     */
    private LicentieType convertLicentieType(LicentieTypeDeprecated licentieTypeDeprecated) {
        
        switch ( licentieTypeDeprecated ) {
            case TSC: return LicentieType.LSR;
            case RUC: return LicentieType.MSR;
            case BSC: return LicentieType.KSR;
            case JSCA: return LicentieType.JSRA;
            case JSCB: return LicentieType.JSRB;
            case JSCC: return LicentieType.JSRC;
            default: throw new IllegalArgumentException("onbekende licentie type");    
        }
        
        
    }

    /**
     * Linear scan over all deprecated constants using exact, case-sensitive equals; returns null
     * when none matches, including for a null code.
     */
    private LicentieTypeDeprecated bepaalLicentieTypeDeprecated(String catcode){
        
        for ( LicentieTypeDeprecated elm : LicentieTypeDeprecated.values() ) {
            if ( elm.getCode().equals(catcode)) {
                return elm;
            }
            
        }
        return null;
        
    }
}
