/*
 * Shows the participants of one start group, built on PageDeelnemerBijRun with a TStartGroep as
 * controller. The list is always the model's list for that start group. Adding and editing use
 * PageDeelnemerDetail, deleting uses DeelnemerService and the model map, and start number
 * assignment only shows a not-supported message.
 */
package pelnerix.uvp.gui;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.dto.TCategorie;
import pelnerix.uvp.dto.TDeelnemer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TStartGroep;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.main.UVP4j;
import pelnerix.uvp.service.DeelnemerService;

public class PageDeelnemerBijStartGroep extends PageDeelnemerBijRun {

	public static final String PAGENAME = "Deelnemers";
	
	private final  Logger logger = Logger.getLogger(PageDeelnemerBijStartGroep.class);

	public PageDeelnemerBijStartGroep(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);

	}
	
	/**
	 * A start group carries only a category id, so the category is looked up in the model's
	 * category map to preset run and category. After a positive result all participants are
	 * reloaded before update.
	 */
	public void insertEntry() {
		
		TStartGroep sg=(TStartGroep) getControler();
		TCategorie cat=TModel.getinstance().getCatmap().get(sg.get_cat_id());

		TDeelnemer d=new TDeelnemer();
		d.set_run_id(cat.getsql_run_id());
		d.setCatid(cat.get_cat_id());
		
		
		IPage detailpage=new PageDeelnemerDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(d);
		
		detailpage.openShell(SWT.INSERT);
		
		
		if (detailpage.getRes()) {
			TModel.getinstance().refreshDeelnemers();
			update(cat); //ja, dit zou weer een aanroep naar het model doen voor het ophalen van deelnemers.
		}
		
	}
	
	@Override
	public void deleteEntries(TableItem[] items) {
		deleteSelectedDeelnemers(items);

		_tableOverzicht.setFocus();
		
	}
	
	/**
	 * Asks once for all selected rows; answering No keeps all of them.
	 */
	private void deleteSelectedDeelnemers(TableItem[] selected) {
		 
		if (selected.length == 0) return;
		MessageBox box=new MessageBox(UVP4j.getShell(),  SWT.ICON_WARNING|SWT.YES|SWT.NO);
		box.setText(UVP4j.getShell().getText());
		box.setMessage("Wilt u alle geselecteerde deelnemers verwijderen ?");
		int choice=box.open();
		// One answer covers the whole selection. On Yes, each row's participant is deleted in the
		// service, removed from the model map, and then its row is removed.
		for (TableItem item: selected) {
			TDeelnemer d;
				
			if (choice==SWT.YES) {
			
				d=TModel.getinstance().getDeelnemermap().get(item.getText(COL_DEELNEMERID));	
							
				DeelnemerService.getinstance().saveDelete(d);
					
				TModel.getinstance().getDeelnemermap().remove(d.get_deelnemer_id());
					
				update_na_delete(item);
			}
		}
		
	}

	public void editEntry(TableItem item) {
		
		
		// The hidden id cell keys the model lookup. After a positive result the row is refreshed
		// from the participant and update reloads the page.
		TDeelnemer d=TModel.getinstance().getDeelnemermap().get(item.getText(COL_DEELNEMERID));
		
	
		IPage detailpage=new PageDeelnemerDetail(this);
		detailpage.createNewShell(UVP4j.getShell());
		detailpage.setControler(d);
		detailpage.openShell(-1);
		
		if (detailpage.getRes()) {
			d.getContent(item);
			update(getControler());			
			
		}
	}



	public void startnummerToekenningActie(TableItem[] selected) {
		//niet ondersteund in dit geval.
		TApplication.getInstance().toonMelding("not supported.");
	}
	
	
	
	 /**
	  * The passed list is not used: rows come from the model's list for the controlling start
	  * group, with the filter still applied.
	  */
	 public void ToonDeelnemersOpListView(Table table,List<TDeelnemer> deelnemers, String filter) {

			TStartGroep sg=(TStartGroep) getControler();
			
			List<TDeelnemer> deelnemersBijStartGroep=TModel.getinstance().getDeelnemerListBijStartGroep(sg);
					
			doToonDeelnemersOpListView(table,deelnemersBijStartGroep,filter);
	 }




	 public void refreshPage() {
			logger.debug("update deelnemers bij startgroep");
			TStartGroep sg=(TStartGroep) getControler();
			getHeader().setCaption("SBN: Overzicht deelnemers bij startgroep: "+sg.get_omschrijving());
			
			List<TDeelnemer> deelnemers;
			
			deelnemers=TModel.getinstance().getDeelnemerlist();
			ToonDeelnemersOpListView(_tableOverzicht,deelnemers,"");	
			
			
		}
}
