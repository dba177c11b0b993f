/*
 * Keeps one shared, in-memory view of a run: its categories, groups, start groups and
 * participants, plus all runs and members, each loaded as a String-keyed map through the service
 * singletons. Callers pick a run with setSelRun and then call refreshModel and refreshDeelnemers,
 * which replace the run-bound maps; loadRuns and refreshLeden do not use the selected run. The
 * list getters copy a map's values into a new list sorted by the element type's natural order, and
 * the "Bij" getters filter those lists. Every map stays null until its load or setter runs, so a
 * getter called before that throws NullPointerException.
 */
package pelnerix.uvp.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

import pelnerix.uvp.service.CategorieService;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.GroepService;
import pelnerix.uvp.service.LedenService;
import pelnerix.uvp.service.RunService;
import pelnerix.uvp.service.StartgroepService;

/**
* Dit Model kent: alle groepen, categorieen en deelnemers
*
*/
public class TModel {

	/**
	 * Created lazily by getinstance and then returned to every caller, so all screens share these
	 * maps and the selected run.
	 */
	private static TModel instance = null;
	private Map<String, TRun> runmap;
	private Map<String, TCategorie> catmap;
	private Map<String, TGroep> groepmap;
	private Map<String, TDeelnemer> deelnemermap;
	private Map<String, TStartGroep> startgroepmap;
	private Map<String, TLid> ledenmap;
	/**
	 * The run that refreshModel and refreshDeelnemers load data for; it must be set before either
	 * is called.
	 */
	private TRun selRun;
	
	
	public static final TModel getinstance() {
	    if (instance != null) {
	        return instance;
	    }

	    // Only the first call reaches this line; later calls return the existing instance above.
	    instance = new TModel();
	    return instance;
	}
	
	public void showmessage(Composite parent) {
		MessageBox box = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION);
		box.setText(" Ik ben een controler "  );
	}

	public TRun getSelRun() {
		return selRun;
	}

	public void setSelRun(TRun selrun) {
		this.selRun = selrun;
	}

	public Map<String, TDeelnemer> getDeelnemermap() {
		return deelnemermap;
	}

	public void setDeelnemermap(Map<String, TDeelnemer> deelnemermap) {
		this.deelnemermap = deelnemermap;
	}
	
	public List<TDeelnemer> getDeelnemerlist() {
		// The map values are copied into a new list, so sorting it does not reorder the map, and
		// callers may change the result without touching the model.
		List<TDeelnemer> dlnlist = new ArrayList<TDeelnemer>(this.getDeelnemermap().values());
		Collections.sort(dlnlist);
		return dlnlist;
	}

	public Map<String, TRun> getRunmap() {
		return runmap;
	}

	public void setRunmap(Map<String, TRun> runmap) {
		this.runmap = runmap;
	}

	public List<TCategorie> getCatlist() {
		List<TCategorie> catlist = new ArrayList<TCategorie>(this.getCatmap().values());
		Collections.sort(catlist);
		return catlist;
	}

	/**
	 * Same as getCatlist, but it keeps only categories whose estafette flag is true and sorts
	 * after filtering.
	 */
	public List<TCategorie> getCatEstafettelist() {
		List<TCategorie> catlist = new ArrayList<TCategorie>(this.getCatmap().values());
		List<TCategorie> catlist2 = new ArrayList<TCategorie>();
		
		for(TCategorie cat : catlist) {
			if(cat.get_estafettegroep() ) {
				catlist2.add(cat);
			}
		}
		
		Collections.sort(catlist2);
		return catlist2;
	}
	
	public List<TLid> getLedenlist() {
		List<TLid> ledenlist = new ArrayList<TLid>(this.getLedenmap().values());
		Collections.sort(ledenlist);
		return ledenlist;
	}

	public Map<String, TCategorie> getCatmap() {
		return catmap;
	}

	public void setCatmap(Map<String, TCategorie> catmap) {
		this.catmap = catmap;
	}

	public Map<String, TLid> getLedenmap() {
		return ledenmap;
	}

	public void setLedenmap(Map<String, TLid> ledenmap) {
		this.ledenmap = ledenmap;
	}

	public Map<String, TStartGroep> getStartgroepmap() {
		return startgroepmap;
	}

	public void setStartgroepmap(Map<String, TStartGroep> startgroepmap) {
		this.startgroepmap = startgroepmap;
	}
	
	public List<TStartGroep> getStartgroeplist() {
		List<TStartGroep> sglist = new ArrayList<TStartGroep>(this.getStartgroepmap().values());
		Collections.sort(sglist);
		return sglist;
	}

	public Map<String, TGroep> getGroepmap() {
		return groepmap;
	}

	public void setGroepmap(Map<String, TGroep> groepmap) {
		this.groepmap = groepmap;
	}
	
	public List<TGroep> getGroeplist() {
		List<TGroep> grplist = new ArrayList<TGroep>(this.getGroepmap().values());
		Collections.sort(grplist);
		return grplist;
	}
	
	
	public List<TGroep> getGroepListBijCat(TCategorie cat) {
		// Filtering the already sorted group list keeps the result in sorted order; groups are
		// matched on category id.
		List<TGroep> grplist = this.getGroeplist();
		List<TGroep> grplist2 = new ArrayList<TGroep>();
		
		for(TGroep grp : grplist) {
			if(grp.getCatid().equals(cat.get_cat_id())) {
				grplist2.add(grp);
			}	
		}
		
		return grplist2;
	}
	

	public List<TStartGroep> getStartGroepListBijCat(TCategorie cat) {
		// Start groups are also matched on category id, using get_cat_id on both sides.
		List<TStartGroep> sglist = this.getStartgroeplist();
		List<TStartGroep> sglist2 = new ArrayList<TStartGroep>();
		
		for(TStartGroep sg : sglist) {
			if(sg.get_cat_id().equals(cat.get_cat_id())) {
				sglist2.add(sg);
			}	
		}
		return sglist2;
	}	
	
	public List<TDeelnemer> getDeelnemerListBijCat(TCategorie cat) {
		List<TDeelnemer> dlnlist = this.getDeelnemerlist();
		List<TDeelnemer> dlnlist2 = new ArrayList<TDeelnemer>();
		
		for(TDeelnemer dln : dlnlist) {
			// Unlike groups, participants are matched on category code, not category id.
			if(dln.get_cat_code().equals(cat.get_cat_code())) {
				dlnlist2.add(dln);
			}	
		}
		return dlnlist2;
	}

	public List<TDeelnemer> getDeelnemerListBijGroep(TGroep grp) {
		List<TDeelnemer> dlnlist = this.getDeelnemerlist();
		List<TDeelnemer> dlnlist2 = new ArrayList<TDeelnemer>();
		
		for(TDeelnemer dln : dlnlist) {
			if(dln.get_groep_id().equals(grp.get_groep_id())) {
				dlnlist2.add(dln);
			}	
		}
		return dlnlist2;
	}
	
	public List<TDeelnemer> getDeelnemerListBijStartGroep(TStartGroep sgp) {
		List<TDeelnemer> dlnlist = this.getDeelnemerlist();
		List<TDeelnemer> dlnlist2 = new ArrayList<TDeelnemer>();
		
		for(TDeelnemer dln : dlnlist)
		{
			// Both bounds are inclusive; with startvan "100" and starttm "199", start number "150"
			// is kept, "199" is kept and "200" is not. A value that is not an integer throws
			// NumberFormatException.
			int startvan = Integer.parseInt(sgp.get_startvan());
			int starttm = Integer.parseInt(sgp.get_starttm());
			int startnr = Integer.parseInt(dln.getStartnummer());
			
			if(startnr >= startvan && startnr <= starttm) {
				dlnlist2.add(dln);
			}	
		}
		return dlnlist2;
	}
	
	public void refreshModel() {
		// All three loads use the same selected run; participants are not reloaded here and need
		// refreshDeelnemers.
		this.setCatmap(CategorieService.getinstance().loadCategorieenBijRun(this.getSelRun()));
		this.setGroepmap(GroepService.getinstance().loadGroepenBijRun(this.getSelRun()));
		this.setStartgroepmap(StartgroepService.getinstance().loadStartGroepenBijRun(this.getSelRun()));
	}

	public void refreshDeelnemers() {
		// Replaces the whole participant map, so lists taken earlier from getDeelnemerlist keep
		// the old data.
		this.setDeelnemermap(DeelnemerService.getinstance().loadDeelnemersBijRun(this.getSelRun()));
	}

	public void refreshLeden() {
		// Members are loaded without reference to the selected run.
		this.setLedenmap(LedenService.getinstance().loadLeden("",""));
	}
	
	public void loadRuns() {
		// Fills the run map, which can then supply the value for setSelRun.
		this.setRunmap(RunService.getinstance().loadRuns());
	}
}
