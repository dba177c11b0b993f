/*
 * Base implementation of the page interface for SWT dialog pages. It holds the page's name,
 * controller, parent page, containers, OK/cancel group and shell, and gives empty defaults for the
 * action hooks. openShell sets the dialog state, titles the shell, calls createWidgets_new and
 * update, and then runs the SWT event loop until the shell is disposed. It returns _res, which
 * applyChanges or cancelChanges set. sort rewrites a table's row texts in sorted order and keeps
 * the last column and direction in fields so that a repeated click reverses.
 */
package pelnerix.uvp.gui;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import pelnerix.utils.RowComparatorDecimal;
import pelnerix.utils.RowComparatorNumber;
import pelnerix.utils.RowComparatorString;
import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;

public class AbstractPage implements IPage
	{
		/*-
		 *
		 * CONSTRUCTORS
		 */
		
		public AbstractPage(IPage parentPage){

			// The parent page is fixed here. Dialog state -1 selects the edit ("Wijzig") title in
			// getTitle.
			_parentpage = parentPage;
			_dialogstate = -1;
		}
		
		public int getLastSortColumn(){
			
			return lastSortColumn;
			
		}
		public String getLastSortorder(){
			
			return lastSortorder;
			
		}
		public void setLastSortOrder(String order){
			
			lastSortorder  = order;
			
		}
		/**
		 * Per-column type codes that sort reads: 1 string, 2 integer, 3 decimal.
		 */
		public int[] getColDataTypes(){
			
			return _colDataypes;
			
		}
		public void setColDataTypes(int[]dataTypes){
			
			_colDataypes = dataTypes;
			
		}
		public void setLastSortColumn(int col){
			
			lastSortColumn = col;
			
		}
		/**
		 * openShell calls this and ignores its result; this version builds nothing.
		 */
		public Composite createWidgets_new(){
			return null;
		}
		
		/*-
		 *
		 * Page Name
		 */
		@Override
		public String getName(){
			return _name;
		}

		@Override
		public void setName(String name){
			_name = name;
		}

		
		public Composite getMainContainer(){
			return  mainContainer;
		}
		
		public void setMainContainer(Composite mainContainer) {
			this.mainContainer = mainContainer;
		}
		
		/*-
		 *
		 * Page Parent (Composite)
		 */
		@Override
		public Composite getParent(){
			return _parent;
		}

		@Override
		public void show(){
			LOG.debug("OnShow: " + getName());
			// Refreshes content from the controller; update here does nothing.
			update(getControler());
		}
		
		
		
		
		/**
		 * Copies every cell text into a string matrix, sorts the matrix, and writes the texts back
		 * into the existing TableItems. The item objects stay the same; only their texts and, when
		 * deelnemers is true, their images change.
		 */
		public void sort(int column, Table table, int[] datatypes, boolean deelnemers){
			
			// With zero or one row the order cannot change.
			if (table.getItemCount() <= 1){
				return;
			}
			
			TableItem[] items = table.getItems();
			String[][] data= new String[items.length][table.getColumnCount()];
			for (int i = 0; i < items.length; i++)
			{
				for(int j = 0; j<table.getColumnCount(); j++){
					data[i][j] = items[i].getText(j);
				}
			}
			
			// 1 = string, 2 = integer, 3 = decimal
			switch(datatypes[column] ){
				case 1:
					Arrays.sort(data, new RowComparatorString(column));
					break;
				case 2:
					// A comparator failure, such as text that is not a number, leaves the table
					// and the last-sort fields untouched. Codes other than 1 to 3 sort nothing,
					// but the rows are still rewritten below.
					try{
						Arrays.sort(data, new RowComparatorNumber(column));
					}catch(Exception e){
						LOG.error("oeps, wat nou", e);
						return;
					}
					
					break;
				
				case 3:
					Arrays.sort(data, new RowComparatorDecimal(column));
					break;
			}
			
			// A repeated click on the same column while the order is not UP writes the sorted rows
			// in reverse. Every other case writes them ascending and records DOWN. Clicking column
			// 2 three times gives DOWN, UP, DOWN.
			if ((lastSortColumn == column) && ( !lastSortorder.equals("UP") ))
			{
				table.setSortDirection(SWT.UP);
				int j = data.length-1;
				for (int i = 0; i < data.length; i++)
				{
					items[i].setText(data[j--]);
					if(deelnemers){
						// Rows whose column 2 reads "0" get image 13; all other rows get image 14.
						if ("0".equals(items[i].getText(2))){
							items[i].setImage(TApplication.getInstance().getImage(13));
						}else{
							items[i].setImage(TApplication.getInstance().getImage(14));
						}
						
					}
				}
				lastSortColumn = column;
				lastSortorder  = "UP";
			}
			else
			{
				// Only this branch sets the sort column; the UP branch relies on the column set by
				// the previous click.
				table.setSortColumn(table.getColumn(column));
				table.setSortDirection(SWT.DOWN);
				for (int i = 0; i < data.length; i++)
				{
					items[i].setText(data[i]);
					if(deelnemers){
						if ("0".equals(items[i].getText(2))){
							items[i].setImage(TApplication.getInstance().getImage(13));
						}else{
							items[i].setImage(TApplication.getInstance().getImage(14));
						}
						
					}
				}
				lastSortColumn = column;
				lastSortorder = "DOWN";
			}
		

			
		}
		@Override
		public void hide(){
			LOG.debug("OnHide: " + getName());
		}

		public void update(ISubject controler){
		
			

			
		}

		/*-
		 *
		 * controler getter and setter
		 */
		@Override
		public ISubject getControler(){
			return _controler;
		}

		@Override
		public void setControler(ISubject controler){
			_controler = controler;
		}

		/*-
		 *
		 * parent page getter and setter
		 */
		@Override
		public IPage getParentPage(){
			return _parentpage;
		}
		
		/*-
		 *
		 * rootcontainer
		 */
		public Composite getRootContainer1(){
			return _rootContainer1;
		}

		public Composite getRootContainer2(){
			return _rootContainer2;
		}

		public void setRootContainer1(Composite parent){
			_rootContainer1 = parent;
		}
		
		public void setRootContainer2(Composite parent){
			_rootContainer2 = parent;
		}

		/*-
		 *
		 * enable/disable the buttons of the ok/cancel group
		 */
		public void enableButtons(Boolean enabled){
			getOkCancelGroup().setEnabled(enabled);
		}
		
		/*-
		 *
		 * buttons ok/cancel composite
		 */
		public OkCancelGroup getOkCancelGroup(){
			return _ocg;
		}

		/*-
		 *
		 * Dialog state: wijzigen of toevoegen
		 */
		@Override
		public int getDialogState(){
			return _dialogstate;
		}

		@Override
		public void setDialogState(int dialogState){
			_dialogstate = dialogState;
		}

		/*-
		 *
		 * openShell result; applying changes (true) or exiting (false)
		 */
		@Override
		public boolean getRes(){
			return _res;
		}

		public void setRes(boolean res){
			_res = res;
		}

		/*-
		 *
		 * set changes in page and activate (true) or deactivate (false) buttons
		 */
		@Override
		public void setChanged(boolean changed){
			enableButtons(changed);
		}

		public void createNewShell(Shell parent){
			// Modal dialog shell. openShell later calls pack, which replaces this 800x600 size
			// with the computed size.
			_shell = new Shell(parent,SWT.PRIMARY_MODAL
                    |SWT.DIALOG_TRIM);
			_shell.setSize(800, 600);
			_shell.setLayout(new GridLayout());
		}
		
		public void createNewShellPopup(Shell parent){
			// Resizable modal popup variant. Its close event goes to myClosePageEvent, which only
			// logs here.
			_shell = new Shell(parent,SWT.PRIMARY_MODAL
                                    |SWT.SHELL_TRIM);
			_shell.setLayout(new GridLayout());
			_shell.setImage(TApplication.getInstance().getImage(15));
			_shell.addListener (SWT.Close, new Listener() {
		      public void handleEvent(Event event) {
		        myClosePageEvent();
		      }
		    });
			
			_shell.addListener (SWT.KeyDown, new Listener() {
			      public void handleEvent(Event event) {
			    	  if (event.keyCode == SWT.F11)
			    		  LOG.debug("f11 event");
			      }
			    });
			
			 _shell.addKeyListener(new KeyListener() {
				
				@Override
				public void keyReleased(KeyEvent arg0) {
					
				}
				
				@Override
				public void keyPressed(KeyEvent arg0) {
					LOG.debug("hoera");
				}
			});
		}
		public void myClosePageEvent(){
			LOG.debug("myhandleevent");
		}
		/*-
		 *
		 * open dialog page for getting or saving/changing values
		 */
		@Override
		public boolean openShell(int dialogstate){
			// A shell must already exist, from createNewShell, createNewShellPopup or setShell;
			// otherwise setText below throws NullPointerException.
			setDialogState(dialogstate);
			
			
			getShell().setText(getTitle());
			if (_shell != null)
			setRootContainer1(_shell);
			createWidgets_new();
			update(getControler());
			
			
			getShell().pack();
			getShell().open();
			
			Display display = getShell().getDisplay();
			
			// Local event loop: openShell blocks here until the shell is disposed, for example by
			// close() from cancelChanges.
			while (!getShell().isDisposed())
			{
				if (!display.readAndDispatch())
				{
					display.sleep();
				}
			}
			
			return _res;
		}

		public void setOkCancelGroup(OkCancelGroup ocg){
			_ocg = ocg;
		}
		


		/*-
		 *
		 * only used for setting/getting content from controler
		 */
		@Override
		public void getContent(ISubject controler){
		}

		public void setContent(ISubject controler){
		}

		
		/*-
		 *
		 * apply changes and set _res = true; (returned from openShell)
		 */
		@Override
		public void applyChanges(){
			// Only records the result and leaves the shell open, unlike cancelChanges.
			_res = true;
		}

		/*-
		 *
		 * exit dialog page without applying changes and set _res = false; (returned from openShell)
		 */
		@Override
		public void cancelChanges(){
			_res = false;
			// enableButtons needs setOkCancelGroup to have been called first.
			enableButtons(false);
			close();
		}
		
		@Override
		public void deleteEntries(TableItem[] items) {
			
		}
		@Override
		public void printAll() {
			
		}
		@Override
		public void printStartLijst() {
			
		}
		
		@Override
		public void editEntry(TableItem item) {
			
		}
		@Override
		public Table getTableOverzicht() {
			return null;
		}
		@Override
		public void insertEntry() {
			
		}
		@Override
		public void createChildWidgets(Shell parentShell, Composite container) {
			
		}
		
		@Override
		public void startnummerToekenningActie(TableItem[] selected) {
			
		}
		
		@Override
		public void uitschrijfActie(TableItem[] selected) {
			
		}
		
		@Override
		public void filterDeelnemers(String string) {
			
		}

		/*-
		 *
		 * return dialog page title
		 */
		@Override
		public String getTitle(){

        	String s = "";
			
			// -1, the constructor default, gives the edit title and 16777225 gives the add title;
			// any other state gives an empty title. Both titles need a controller set.
			switch (getDialogState()){
				case -1:
					s = "Wijzig dialoog " + getControler().getTableName();					
					break;
				case 16777225:
					s = "Toevoeg dialoog " + getControler().getTableName();
					break;
				default:
					break;
			}			
			
			return s;
		}

		@Override
		public void close(){
			// The null check lets close be called before any shell exists.
			if (getShell() != null)
				getShell().close();
		}

		@Override
		public Shell getShell(){
			return _shell;
		}

		public void setShell(Shell shell){
			_shell = shell;
		}

		/*-
		 *
		 * MEMBERS
		 */
		private String _name;

		private Composite _parent;
		private ISubject _controler;
		private final IPage _parentpage;
		private Composite _rootContainer1;
		private Composite _rootContainer2;
		private OkCancelGroup _ocg;

		private int _dialogstate;

		private Shell _shell;
		private boolean _res;
		/**
		 * -1 means no column has been sorted yet, so the first click always takes the ascending
		 * branch.
		 */
		private int lastSortColumn = -1;
		private String lastSortorder  = "DOWN"; 

		/**
		 * Twenty entries, all 0 until setColDataTypes replaces them; sorting a column at index 20
		 * or above throws ArrayIndexOutOfBoundsException.
		 */
		private int[] _colDataypes = new int[20];
	
		private static Logger LOG = Logger.getLogger(AbstractPage.class); // log4j logger

		private Composite mainContainer; // top-level container in abstract page
	
		
	}
