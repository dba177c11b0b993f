/*
 * Writes a static HTML results site for the run selected in TModel into one output folder. The
 * site has a stylesheet, an index page, one page per category, gender and veteran-level
 * combination, and a top-3 summary page. exportUitslagen drives the rest: it resets the per-export
 * state, writes uvp.css and index.htm, then walks the result categories, pointing the shared
 * _subcat at each gender and veteran level a category supports before writing that page.
 * Participant lists come from FinishService through a per-export cache keyed by category result
 * and gender, so the veteran pages and the summary reuse the lists loaded for the general pages.
 * Progress goes to the ExportUitslagenThread passed in, and only failures while writing a category
 * page make the export report failure.
 */
package pelnerix.uvp.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pelnerix.utils.DateFunctions;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TCategorieUitslag;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TGroep;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.IFinishable;
import pelnerix.uvp.service.DeelnemerService;
import pelnerix.uvp.service.FinishService;
import pelnerix.uvp.service.UitslagenService;
import pelnerix.uvp.threads.exports.ExportUitslagenThread;

public class THtmlBuilder {

	private final Logger _logger = Logger.getLogger(THtmlBuilder.class);

	/**
	 * Created lazily by getinstance, so there is one builder and every export that runs through it
	 * shares the fields below.
	 */
	private static THtmlBuilder INSTANCE = null;

	/**
	 * One mutable selector reused for every page: callers set its gender and veteran level right
	 * before each export call, and the page and participant methods read it during that call. Its
	 * state only means something between a setter and the call that follows.
	 */
	private final TSubCategorie			_subcat		= new TSubCategorie();

	/**
	 * Progress receiver for the current export, set at the start of exportUitslagen. The
	 * participant loops call it, so they need exportUitslagen to have run first.
	 */
	private ExportUitslagenThread gui;
	/**
	 * Running count of participants visited across all pages of one export, including those
	 * skipped on veteran pages and those walked again for the summary page; it feeds
	 * gui.transferred.
	 */
	private int counter;
	/**
	 * Set only by exportSubCat when a category page fails; its negation is the return value of
	 * exportUitslagen.
	 */
	private boolean exportFailed;
	/**
	 * Loaded participant lists per category result and gender (TSubCategorie2). Veteran level is
	 * not part of the key, because veteran pages filter the cached general list instead of loading
	 * it again.
	 */
	private Map<TCategorieUitslag, Map<TSubCategorie2, List<IFinishable>>> uitslagenCache;
	
/////////////////////////////////////////////////////////////////
// Singleton
/////////////////////////////////////////////////////////////////
	public static THtmlBuilder getinstance() { 
        if( INSTANCE != null) return INSTANCE; 
        INSTANCE = new THtmlBuilder(); 
        return INSTANCE; 
	}

	private THtmlBuilder() {}	

/////////////////////////////////////////////////////////////////
// Alle uitslagen
/////////////////////////////////////////////////////////////////


	public boolean exportUitslagen(String outputmap, ExportUitslagenThread gui) {
		// Reset before anything is written so counts, the failure flag and cached lists from an
		// earlier export don't carry into this one; a stale cache would serve results computed for
		// a previous export.
		this.gui = gui;
		counter = 0;
		exportFailed = false;
		uitslagenCache = new HashMap<>();
		
	    // Read once and passed down so every page of this export is built for the same run.
	    TRun selRun   = TModel.getinstance().getSelRun();
		// index.htm
		File f = new File(outputmap);
		// Creates only the last folder of the path and ignores the result; a folder that can't be
		// made shows up later as the file streams failing to open. File names are appended
		// straight to outputmap, so it needs a trailing separator: "out/" gives "out/index.htm",
		// while "out" gives "outindex.htm".
		f.mkdir();
		exportCSS(outputmap);
		exportIndex(selRun,outputmap);
		
		// Set once for the whole export and not changed afterwards, so every page selector carries
		// it.
		_subcat.setDNF(true);
		Collection<TCategorie> 		catitems 		= TModel.getinstance().getCatmap().values();
		// The index and summary pages fetch this list again in the same way, so their links match
		// the pages written here as long as the category map doesn't change during the export.
		Collection<TCategorieUitslag> 	catUitslagItems 	= UitslagenService.getinstance().getCatUitSlagItems(catitems);
		for (TCategorieUitslag uitslag : catUitslagItems) {
			// Generaal
			_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.DEFAULT);
			// Gender-split categories get a men's and a women's page, the others one combined
			// page. For example, a gender-split category with veterans yields six pages (men and
			// women at default, V40 and V50), while a category with neither flag yields one.
			if (uitslag.getCategory().get_damesheren()) {
				_subcat.setGeslacht(TSubCategorie2.MAN);
				exportSubCat(selRun,uitslag,_subcat,outputmap);
				_subcat.setGeslacht(TSubCategorie2.VROUW);
				exportSubCat(selRun,uitslag,_subcat,outputmap);
			} else {
				_subcat.setGeslacht(TSubCategorie2.TOTAAL);
				exportSubCat(selRun,uitslag,_subcat,outputmap);
			}
			// Veteranen
			if (uitslag.getCategory().get_veteranen()) {
				_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V40);
				if (uitslag.getCategory().get_damesheren()) {
					_subcat.setGeslacht(TSubCategorie2.MAN);
					exportSubCat(selRun,uitslag,_subcat,outputmap);
					_subcat.setGeslacht(TSubCategorie2.VROUW);
					exportSubCat(selRun,uitslag,_subcat,outputmap);
				} else {
					_subcat.setGeslacht(TSubCategorie2.TOTAAL);
					exportSubCat(selRun,uitslag,_subcat,outputmap);
				} 
				// Super Veteranen
				_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V50);
				if (uitslag.getCategory().get_damesheren()) {
					_subcat.setGeslacht(TSubCategorie2.MAN);
					exportSubCat(selRun,uitslag,_subcat,outputmap);
					_subcat.setGeslacht(TSubCategorie2.VROUW);
					exportSubCat(selRun,uitslag,_subcat,outputmap);
				} else {
					_subcat.setGeslacht(TSubCategorie2.TOTAAL);
					exportSubCat(selRun,uitslag,_subcat,outputmap);
				}
			}

			// Export totaaloverzicht
			exportTotaal(selRun,outputmap);
			}
			
		// Returns false when a result page could not be written. Other write errors in the export
		// methods are caught and only printed to stderr.
		return !exportFailed;
	}


/////////////////////////////////////////////////////////////////
// stylesheet
/////////////////////////////////////////////////////////////////

private void exportCSS(String outputmap) {
    
    try 
    {
    	// PrintStream doesn't throw IOException on writes and only records them for checkError, so
    	// the catch below mainly sees the file failing to open.
    	FileOutputStream out = new FileOutputStream(outputmap + "uvp.css"); 
	    PrintStream p = new PrintStream(out );

	    // CSS
	    p.println("body {");
	    p.println("margin: 0;");
    	p.println("padding: 0;");
		p.println("height: 100%;");
		p.println("color: #c9d0d4;");
		p.println("background-color: #292929;");
		p.println("font-family: 'Verdana', sans-serif;");
		p.println("font-size: 10pt;");
		p.println("font-style: normal;");
	    p.println("padding: 10px;");	
		p.println("}");
		p.println("");
		p.println("");
		p.println("table.tabletitle {");
		p.println("font-size: 14pt;");
		p.println("font-style: bold; ");
		p.println("width: 100%;");
		p.println("background-color: #292929;");
		p.println("color: #87A85C;");
		p.println("}");
		p.println("table {");
		p.println("border-spacing: 1;");
		p.println("border-collapse: collapse;");
		p.println("border-radius: 20px;");
		p.println("width: 80%;");
		p.println("margin: 1 auto;");
		p.println("}");
		p.println("");
		p.println("");
		p.println("td.sbn {");
		p.println("font-size: 10pt;");
		p.println("line-height: 1.5;");
		p.println("}");
		p.println("");
		p.println("td.title {");
		p.println("text-align: center;");
		p.println("font-size: 14pt;");
		p.println("font-style: bold; ");
		p.println("color: #87A85C;");
		p.println("}");
		p.println("");
		p.println("td.subcatheader {");
		p.println("font-size: 12pt;");
		p.println("color: #87A85C;");
		p.println("font-style: bold; ");
		p.println("}");
		p.println("");
		p.println("td.subcatrow {");
		p.println("font-size: 10pt;");
		p.println("}");
		p.println("");
		p.println("td.subcatrow_groep {");
		p.println("font-size: 10pt;");
		p.println("background-color: #3d3d29;");
		p.println("}");
		p.println("");
		p.println("tr:nth-child(even) td.subcatrow { background: #3d3d29; }");
		p.println("");		
		p.println("a { color: #c64119; border-bottom: 1px solid #c64119; text-decoration: none; }");
		p.println("a:hover { color: #993213; border-bottom: 1px solid #993213; text-decoration: none; }");
		p.println("");
		p.println("");
		p.println(".footer{");
		p.println("font-size: 8pt;");
		p.println("font-style: bold; ");
		
		p.close();  
	}
	catch (Exception e) 
	{
		System.err.println ("Error writing to file");
	}
}

	
/////////////////////////////////////////////////////////////////
// indexpagina
/////////////////////////////////////////////////////////////////

    private void exportIndex(TRun selrun,String outputmap) {
    
    try 
    {
    	FileOutputStream out = new FileOutputStream(outputmap + "index.htm"); 
	    PrintStream p = new PrintStream(out );

	    // kop-regels
	    p.println("<html>");
	    p.println("<head>");
	    // The run name goes into HTML text, so it is escaped.
	    p.println("<title>Uitslagen " + escapeHtml(selrun.get_run_naam()) + "</title>");
	    p.println("<link rel=stylesheet type=text/css href=\"uvp.css\">");
	    p.println("</head>");
	    p.println("<body>");
		p.println("<table class=tabletitle>");
		p.println("  <tr>");
		p.println("    <td class=title width=60px><img src='" + getLogoUrl() + "') width=120 height=60 alt=sbn /></td>");
		p.println("    <td class=title><br>" + escapeHtml(selrun.get_run_naam()) + "<br><br></td>");
		p.println("  </tr>");
		p.println("</table>");
		p.println("<hr><br>");

	    // Inhoud
    	p.println("<table width=400px>");
		Collection<TCategorie> 		catitems 		= TModel.getinstance().getCatmap().values();
		Collection<TCategorieUitslag> 	catUitslagItems = UitslagenService.getinstance().getCatUitSlagItems(catitems);
    	for (TCategorieUitslag uitslag : catUitslagItems) {
			// Gendered links use these fixed names, while the combined veteran links below use
			// _subcat.getUrl; both must match the names exportSubCat writes through getUrl, or the
			// links won't find their pages.
			String catcodeT = uitslag.get_cat_code() + "_Totaal.htm";
			String catcodeD = uitslag.get_cat_code() + "_Dames.htm";
			String catcodeH = uitslag.get_cat_code() + "_Heren.htm";
			String catcodeDV40 = uitslag.get_cat_code() + "_DamesV40.htm";
			String catcodeHV40 = uitslag.get_cat_code() + "_HerenV40.htm";
			String catcodeDV50 = uitslag.get_cat_code() + "_DamesV50.htm";
			String catcodeHV50 = uitslag.get_cat_code() + "_HerenV50.htm";
	    	p.println("  <tr>");
	    	p.println("    <td class=sbn>" + uitslag.get_cat_code() + "</td>");
	    	// Each category row has the code cell plus seven cells. Unused slots are filled with
	    	// &nbsp; so the columns stay aligned between categories.
	    	if (uitslag.getCategory().get_damesheren()) {
		    	if (uitslag.getCategory().get_veteranen()) {
			    	p.println("    <td class=sbn>&nbsp;</td>");
		    		p.println("    <td class=sbn><a href=" + catcodeD + ">Dames</a></td>");
		    		p.println("    <td class=sbn><a href=" + catcodeH + ">Heren</a></td>");
		    		p.println("    <td class=sbn><a href=" + catcodeDV40 + ">Dames V40+</a></td>");
		    		p.println("    <td class=sbn><a href=" + catcodeHV40 + ">Heren V40+</a></td>");
		    		p.println("    <td class=sbn><a href=" + catcodeDV50 + ">Dames V50+</a></td>");
		    		p.println("    <td class=sbn><a href=" + catcodeHV50 + ">Heren V50+</a></td>");
	        	} else {
			    	p.println("    <td class=sbn>&nbsp;</td>");		    		
		    		p.println("    <td class=sbn><a href=" + catcodeD + ">Dames</a></td>");
		    		p.println("    <td class=sbn><a href=" + catcodeH + ">Heren</a></td>");
		    		p.println("    <td class=sbn>&nbsp;</td>");
		    		p.println("    <td class=sbn>&nbsp;</td>");
		    		p.println("    <td class=sbn>&nbsp;</td>");
		    		p.println("    <td class=sbn>&nbsp;</td>");
	        	}
	        }
	        else {
	    		p.println("    <td class=sbn><a href=" + catcodeT + ">Totaal</a></td>");
		    	if (uitslag.getCategory().get_veteranen()) {
		    		// Mutates the shared selector; exportUitslagen sets both gender and veteran
		    		// level again before each category page, so this leaves no effect on the pages
		    		// written later.
		    		_subcat.setGeslacht(TSubCategorie2.TOTAAL);
		    		_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V40);
		    		p.println("    <td class=sbn><a href=" + _subcat.getUrl(uitslag) + ">Totaal V40+</a></td>");
		    		_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V50);
		    		p.println("    <td class=sbn><a href=" + _subcat.getUrl(uitslag) + ">Totaal V50+</a></td>");
		    	} else {
		    		p.println("    <td class=sbn>&nbsp;</td>");
		    		p.println("    <td class=sbn>&nbsp;</td>");
		    	}
		    	p.println("    <td class=sbn>&nbsp;</td>");
		    	p.println("    <td class=sbn>&nbsp;</td>");
		    	p.println("    <td class=sbn>&nbsp;</td>");
		    	p.println("    <td class=sbn>&nbsp;</td>");
	        }
    		p.println("  </tr>");
    	}
		// Samenvatting 3 snelsten
    	p.println("  <tr>");
    	p.println("    <td class=sbn>Top3</td>");
		p.println("    <td class=sbn><a href=samenvatting.htm>Totaal</a></td>");
    	p.println("    <td class=sbn>&nbsp;</td>");
    	p.println("    <td class=sbn>&nbsp;</td>");
    	p.println("    <td class=sbn>&nbsp;</td>");
    	p.println("    <td class=sbn>&nbsp;</td>");
    	p.println("    <td class=sbn>&nbsp;</td>");
    	p.println("  </tr>");
		p.println("</table>");

	    // footnote / sluit af
		p.println("<br><hr>");
		p.println("<p class=footer>Aangemaakt op: " + DateFunctions.now_withdate() + "</p>");
	    p.println("</body>");
	    p.println("</html>");

	    p.close();  
	}
	catch (Exception e) 
	{
		System.err.println ("Error writing to file");
	}
    }

	private String getLogoUrl() {
		return "https://federation.example/uploads/logo.png";
	}

	/**
	 * Each character is replaced on its own, so an existing "&amp;" becomes "&amp;amp;" rather
	 * than being left alone. A null value becomes the text "null". Quotes are escaped too, so the
	 * result can also be used inside attribute values.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

/////////////////////////////////////////////////////////////////
// Subcategorie
/////////////////////////////////////////////////////////////////

	
    private void exportSubCat(TRun selrun, TCategorieUitslag uitslag, TSubCategorie subcat, String outputmap) {
    try 
    {
    	// The file name comes from the selector's getUrl for this category, so gender and veteran
    	// level must be set before the call; writing the same combination again overwrites the
    	// file.
    	FileOutputStream out = new FileOutputStream(outputmap + subcat.getUrl(uitslag)); 
	    PrintStream p = new PrintStream(out );

	    // kop-regels
	    p.println("<html>");
	    p.println("<head>");
	    p.println("<title>Uitslagen " + escapeHtml(selrun.get_run_naam()) + "</title>");
	    p.println("<link rel=stylesheet type=text/css href=\"uvp.css\">");
	    p.println("</head>");
	    p.println("<body>");
		p.println("<table class=tabletitle>");
		p.println("  <tr>");
		p.println("    <td class=title width=60px><img src='" + getLogoUrl() + "') width=120 height=60 alt=sbn /></td>");
		// The page heading combines the run name, category code, gender text and veteran title,
		// such as the code followed by " V40+".
		p.println("    <td class=title><br>" + escapeHtml(selrun.get_run_naam()) + "<br>" + uitslag.get_cat_code() + " " + subcat.getGeslachtOms() + subcat.getVeteranenTitle()  + " <br><br></td>");
		p.println("  </tr>");
		p.println("  <tr>");		    
		// Links back to index.htm in the same folder.
		p.println("    <td colspan=2 class=homepage><a href=index.htm>Overzicht uitslagen</a></td>");
		p.println("  </tr>");
		p.println("</table>");
		p.println("<hr><br>");

    	p.println("<table width=60%>");
		
		// kopregel uitslag
    	p.println("  <tr>");
    	p.println("    <td class=subcatheader align=right width=8%>Nr</td>");
    	p.println("    <td class=subcatheader align=right width=8%>StartNr</td>");
    	p.println("    <td class=subcatheader align=right width=8%>Punten</td>");
    	p.println("    <td class=subcatheader align=right width=8%>Looptijd</td>");
    	p.println("    <td class=subcatheader align=center width=8%>Hindern</td>");
    	p.println("    <td class=subcatheader width=20%>Naam</td>");
    	p.println("    <td class=subcatheader width=10%>Veteraan</td>");
    	p.println("    <td class=subcatheader width=20%>Woonplaats</td>");
    	p.println("  </tr>");
    	
    	// Full pages list every participant; only the summary sections limit to three.
    	boolean top3 = false;
    	
    	// Group categories list each group with its members below it; the others list individual
    	// participants.
    	if (uitslag.getCategory().get_groepsrun()) {
    		exportDeelnemersGroep(p, selrun, uitslag, subcat, top3);
    	} else {
    		exportDeelnemersIndividueel(p, selrun, uitslag, subcat, top3);
    	}
		p.println("</table><br>");

		
	    // footnote / sluit af
		p.println("<br><hr>");
		p.println("<p class=footer>Aangemaakt op: " + DateFunctions.now_withdate() + "</p>");
		p.println("<br><br>");
	    p.println("</body>");
	    p.println("</html>");
	    
	    
	    
    	p.close();  

    } catch (Exception e) 
    {
		// Logged with the exception and marks the whole export as failed, while the loop in
		// exportUitslagen still goes on to the next page.
		exportFailed = true;
		_logger.error("Error writing to file", e);
		System.err.println ("Error writing to file");
    }

    }

    private List<IFinishable> loadAndBerekenPunten(TRun selrun, TCategorieUitslag uitslag, TSubCategorie2 subcat) {
		// Get-or-load: the inner map for a category result is created on first use, and the list
		// for a gender is loaded from FinishService only when missing. For a category with
		// veterans, the TOTAAL list is loaded for the default page, then reused by the V40 and V50
		// pages and by every summary section.
		Map<TSubCategorie2, List<IFinishable>> resultMap = uitslagenCache.computeIfAbsent(uitslag, (k) -> {return new HashMap<>();});
		List<IFinishable> deelnemers = resultMap.get(subcat);
		if (deelnemers == null) {
			deelnemers = FinishService.getinstance().loadAndBerekenPunten(selrun, uitslag, subcat, false);
			resultMap.put(subcat, deelnemers);
		}
		return deelnemers;
	}

    private List<IFinishable> loadAndBerekenPuntenGroep(TRun selrun, TCategorieUitslag uitslag, TSubCategorie2 subcat) {
		Map<TSubCategorie2, List<IFinishable>> resultMap = uitslagenCache.computeIfAbsent(uitslag, (k) -> {return new HashMap<>();});
		List<IFinishable> deelnemers = resultMap.get(subcat);
		if (deelnemers == null) {
			// Same caching as loadAndBerekenPunten, but the group loader receives the category
			// rather than the category result.
			deelnemers = FinishService.getinstance().loadAndBerekenPuntenGroep(selrun, uitslag.getCategory(), subcat, false);
			resultMap.put(subcat, deelnemers);
		}
		return deelnemers;
	}

    private void exportDeelnemersIndividueel(PrintStream p,TRun selrun, TCategorieUitslag uitslag, TSubCategorie subcat, boolean top3) {
    	int 					positie				= 0;
    	// Loaded by gender only; the veteran level is applied row by row below.
    	List<IFinishable> deelnemers = loadAndBerekenPunten(selrun, uitslag, subcat.getGeslacht());
		for (IFinishable k : deelnemers) {
			TDeelnemer d = (TDeelnemer) k;
			// Every visited participant counts, including those the veteran filter skips, and each
			// 100th is reported; the call after the loop reports the final count for this page.
			counter++;
			if (counter % 100 == 0) {
				gui.transferred(counter);
			}
			// Skipped participants get no position, so numbering on a veteran page runs 1, 2, 3
			// among that page's own runners, in the order of the loaded list.
			if (!matchVeteranenFilter(subcat, d)) {
				continue;
			}
			positie++;
			// On the summary page the loop stops at the fourth qualifying participant, so it
			// writes at most three rows.
			if (top3) {
				if (positie > 3) {
					break;
				}
			}
			p.println("  <tr>");
			p.println("    <td class=subcatrow align=right>" + positie + "</td>");
			p.println("    <td class=subcatrow align=right>" + d.getStartnummer() + "</td>");
			// The points column follows the page's veteran title: " V40+" shows the V40 points, "
			// V50+" the V50 points, and anything else the general points, each divided by 100L
			// before printing.
			switch (subcat.getVeteranenTitle()) {
			case " V40+":
				p.println("    <td class=subcatrow align=right>" + Double.toString(d.getPunten_vet40()/100L) + "</td>");
				break;
			case " V50+":
				p.println("    <td class=subcatrow align=right>" + Double.toString(d.getPunten_vet50()/100L) + "</td>");
				break;
			default:
				p.println("    <td class=subcatrow align=right>" + Double.toString(d.getPunten()/100L) + "</td>");
				break;
			}
			p.println("    <td class=subcatrow align=right>" + d.getLooptijdAsString() + "</td>");
			p.println("    <td class=subcatrow align=center>" + d.getHindernissen() + "</td>");
			p.println("    <td class=subcatrow>" + escapeHtml(d.getNaamCensureer()) + "</td>");
			p.println("    <td class=subcatrow>" + escapeHtml(d.getVeteranenIndicator()) + "</td>");
			p.println("    <td class=subcatrow>" + escapeHtml(d.get_woonplaatsCensureer()) + "</td>");
			p.println("  </tr>");
		}	
		gui.transferred(counter);
	}
    
    private boolean matchVeteranenFilter(TSubCategorie subcat, TDeelnemer dln) {
		// A null indicator matches no veteran page but still appears on general pages, since the
		// final branch accepts everyone.
		String veteranenIndicator = dln.getVeteranenIndicator();
    	if (subcat.isVeteranen40()) {
    		return "40+".equals(veteranenIndicator);
    	} else if (subcat.isVeteranen50()) {
    		// V40 is tested first. "60+" participants land on V50 pages, and "40+" only on V40
    		// pages.
    		return "50+".equals(veteranenIndicator) || "60+".equals(veteranenIndicator);
    	} else {
    		return true;
    	}
	}

	private void exportDeelnemersGroep(PrintStream p,TRun selrun, TCategorieUitslag uitslag, TSubCategorie subcat, boolean top3) {
    	int 					positie					= 0;
    	// Groups are loaded per gender and no veteran filter is applied, so a group category's
    	// veteran pages list the same groups as its general page.
    	List<IFinishable> 		deelnemers 	= loadAndBerekenPuntenGroep(selrun, uitslag, subcat.getGeslacht());
		for(IFinishable x : deelnemers) {
			TGroep g = (TGroep) x;
			positie++;
			if (top3) {
				if (positie > 3) {
					break;
				}		
			}
			// Stores on the group object the text getPositieOms returns for this position; the
			// object stays in the cached list, so later pages for the same list overwrite it.
			g.setPositie(g.getPositieOms(positie));
			p.println("  <tr>");
			p.println("    <td class=subcatrow_groep align=right>" + positie + "</td>");
			p.println("    <td class=subcatrow_groep align=right>" + g.getStartnummer() + "</td>");
			p.println("    <td class=subcatrow_groep align=right>" + Double.toString(g.getPunten()/100L) + "</td>");
			p.println("    <td class=subcatrow_groep align=right>" + g.getLooptijdAsString() + "</td>");
			p.println("    <td class=subcatrow_groep align=center>" + g.getHindernissen() + "</td>");
			p.println("    <td class=subcatrow_groep>" + escapeHtml(g.get_groep_oms()) + "</td>");
			p.println("    <td class=subcatrow_groep>&nbsp;</td>");
			p.println("    <td class=subcatrow_groep>&nbsp;</td>");
			p.println("  </tr>");
			
			// Member lists are fetched each time a group is written; they are not cached.
			List<TDeelnemer> groepsDeelnemers = DeelnemerService.getinstance().loadDeelnemersBijGroep(g);
			
			// A whole group is added at once, so the check below fires only when the total lands
			// exactly on a multiple of 100. For example, 95 + 7 = 102 reports nothing here, and
			// the call after the loop reports the total.
			counter += groepsDeelnemers.size();
			if (counter % 100 == 0) {
				gui.transferred(counter);
			}
			for (TDeelnemer m : groepsDeelnemers) { 
		    	p.println("  <tr>");
		    	p.println("    <td class=subcatrow align=right>&nbsp;</td>");
		    	p.println("    <td class=subcatrow align=right>&nbsp;</td>");
		    	p.println("    <td class=subcatrow align=right>&nbsp;</td>");
		    	p.println("    <td class=subcatrow align=right>&nbsp;</td>");
		    	p.println("    <td class=subcatrow align=right>&nbsp;</td>");
		    	p.println("    <td class=subcatrow>" + escapeHtml(m.getNaamCensureer()) + "</td>");
		    	p.println("    <td class=subcatrow>" + escapeHtml(m.getVeteranenIndicator()) + "</td>");
		    	p.println("    <td class=subcatrow>" + escapeHtml(m.get_woonplaatsCensureer()) + "</td>");
		    	p.println("  </tr>");
	    	}
		}
		gui.transferred(counter);
	}

	private void exportSubCat2(TRun selrun, TCategorieUitslag uitslag, TSubCategorie subcat, PrintStream p) {

		// Section heading such as the category code, "_", the gender text and " V40+", linking to
		// the full page for the same combination.
		String urlnaam = uitslag.get_cat_code() + "_" + subcat.getGeslachtOms() + subcat.getVeteranenTitle();

		// Appends to the summary stream it is given and leaves opening and closing it to
		// exportTotaal.
		p.println("    <h2><a href=" + subcat.getUrl(uitslag) + "> " + urlnaam + "</a></h2>");
		
		p.println("<table border=0 width=60%>");
		
		// kopregel uitslag
    	p.println("  <tr>");
    	p.println("    <td class=subcatheader align=right width=8%>Nr</td>");
    	p.println("    <td class=subcatheader align=right width=8%>StartNr</td>");
    	p.println("    <td class=subcatheader align=right width=8%>Punten</td>");
    	p.println("    <td class=subcatheader align=right width=8%>Looptijd</td>");
    	p.println("    <td class=subcatheader align=center width=8%>Hindern</td>");
    	p.println("    <td class=subcatheader width=20%>Naam</td>");
    	p.println("    <td class=subcatheader width=10%>Veteraan</td>");
    	p.println("    <td class=subcatheader width=20%>Woonplaats</td>");
    	p.println("  </tr>");
    	
    	// Summary sections show only the top three.
    	boolean top3 = true;

    	if (uitslag.getCategory().get_groepsrun()) {
    		exportDeelnemersGroep(p, selrun, uitslag, subcat, top3);
    	} else {
    		exportDeelnemersIndividueel(p, selrun, uitslag, subcat, top3);
    	}
		p.println("</table><br>");

}

/////////////////////////////////////////////////////////////////
// Totaaloverzicht
/////////////////////////////////////////////////////////////////
    
	private void exportTotaal(TRun selrun, String outputmap) {
		// The model's run is passed to the sections, while the selrun argument is used for the
		// title; exportUitslagen passes the same TModel.getSelRun value, so both name one run.
		TRun selRun = TModel.getinstance().getSelRun();
		try {
			FileOutputStream out = new FileOutputStream(outputmap + "samenvatting.htm");
			PrintStream p = new PrintStream(out);

			// kop-regels
			p.println("<html>");
			p.println("<head>");
			p.println("<title>Samenvatting uitslagen " + escapeHtml(selrun.get_run_naam()) + "</title>");
			p.println("<link rel=stylesheet type=text/css href=\"uvp.css\">");
			p.println("</head>");
			p.println("<body>");
			p.println("<table class=tabletitle>");
			p.println("  <tr>");
			p.println("    <td class=title width=60px><img src='" + getLogoUrl() + "') width=120 height=60 alt=sbn /></td>");
			p.println("    <td class=title><br> Samenvatting uitslagen " + escapeHtml(selrun.get_run_naam()) + "<br>");
			p.println("  </tr>");
			p.println("  <tr>");
			p.println("    <td colspan=2 class=homepage><a href=index.htm>Overzicht uitslagen</a></td>");
			p.println("  </tr>");
			p.println("</table>");
			p.println("<hr><br>");

			// Inhoud
			Collection<TCategorie> catitems = TModel.getinstance().getCatmap().values();
			Collection<TCategorieUitslag> catUitslagItems = UitslagenService.getinstance().getCatUitSlagItems(catitems);

			// Same category, gender and veteran walk as exportUitslagen, so each page written
			// there gets a section here linking to it.
			for (TCategorieUitslag catUitslag : catUitslagItems) {
				// Generaal
				_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.DEFAULT);
				if (catUitslag.getCategory().get_damesheren()) {
					_subcat.setGeslacht(TSubCategorie2.MAN);
					exportSubCat2(selRun,catUitslag, _subcat, p);
					_subcat.setGeslacht(TSubCategorie2.VROUW);
					exportSubCat2(selRun,catUitslag, _subcat, p);
				} else {
					_subcat.setGeslacht(TSubCategorie2.TOTAAL);
					exportSubCat2(selRun,catUitslag, _subcat, p);
				}
				// Veteranen
				if (catUitslag.getCategory().get_veteranen()) {
					_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V40);
					if (catUitslag.getCategory().get_damesheren()) {
						_subcat.setGeslacht(TSubCategorie2.MAN);
						exportSubCat2(selRun,catUitslag, _subcat, p);
						_subcat.setGeslacht(TSubCategorie2.VROUW);
						exportSubCat2(selRun,catUitslag, _subcat, p);
					} else {
						_subcat.setGeslacht(TSubCategorie2.TOTAAL);
						exportSubCat2(selRun,catUitslag, _subcat, p);
					}
					// Super Veteranen
					_subcat.setVeteranenIndicator(TSubCategorie.VeteranenIndicator.V50);
					if (catUitslag.getCategory().get_damesheren()) {
						_subcat.setGeslacht(TSubCategorie2.MAN);
						exportSubCat2(selRun,catUitslag, _subcat, p);
						_subcat.setGeslacht(TSubCategorie2.VROUW);
						exportSubCat2(selRun,catUitslag, _subcat, p);
					} else {
						_subcat.setGeslacht(TSubCategorie2.TOTAAL);
						exportSubCat2(selRun,catUitslag, _subcat, p);
					}
				}
			}
			// footnote / sluit af
			p.println("<br><hr>");
			p.println("<p class=footer>Aangemaakt op: " + DateFunctions.now_withdate() + "</p>");
			p.println("<br><br>");
			p.println("</body>");
			p.println("</html>");

			p.close();

		} catch (Exception e) {
			System.err.println("Error writing to file");
		}
	}
   
}
