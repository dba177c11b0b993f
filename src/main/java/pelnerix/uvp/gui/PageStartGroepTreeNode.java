/*
 * Shows a start group as a tab folder with a "Detail" tab and a "Deelnemer" tab, each holding its
 * own page built into its own container. Tab order must match STARTGROEPDETAIL and DEELNEMER, so
 * makeTabBeheer runs before makeTabDeelnemer. On selection or update, showtab passes this page's
 * controller to the page of the selected tab and shows it. The selected index is kept in
 * TApplication, so update reopens the tab that was last shown.
 */
package pelnerix.uvp.gui;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.gui.interfaces.ISubject;

public class PageStartGroepTreeNode extends AbstractPage {

	public static final String PAGENAME = "PageStartGroepTreeNode";

	public Composite _mainContainer1;
	public Composite _beheerContainer;
	private Composite _deelnemerContainer;
	private static Logger logger = Logger.getLogger(PageStartGroepTreeNode.class);
	private IPage _pageStartGroepDetail;
	private IPage _pageDeelnemer;
	private static final int STARTGROEPDETAIL = 0;
	private static final int DEELNEMER = 1;

	public PageStartGroepTreeNode(IPage parentPage) {
		super(parentPage);
		setName(PAGENAME);
	}

	@Override
	public Composite createWidgets_new() {
		// The page's root control is the tab folder itself.
		_mainContainer1 = new TabFolder(getRootContainer1(), SWT.NONE);
		makeTabBeheer();
		makeTabDeelnemer();

		// Selecting a tab, by mouse or keyboard, runs showtab, loading the newly selected tab's page.
		_mainContainer1.addListener(SWT.Selection, new Listener() {
            @Override
			public void handleEvent(Event event) {
               showtab();
            }
         });
		return _mainContainer1;
	}

	@Override
	public void update(ISubject controler) {
		logger.debug("update pagestartgroeptreenode");
		((TabFolder)_mainContainer1).setSelection(TApplication.getInstance().getCurrentIndexStartGroepTreeNode());
		showtab();
		
	}
	public void makeTabBeheer() {
		TabItem tab = new TabItem((TabFolder)_mainContainer1, SWT.NONE);
		tab.setText("Detail");
		_beheerContainer = new Composite(_mainContainer1, SWT.FILL);

		FillLayout layoutBeheer = new FillLayout();
		layoutBeheer.marginWidth = 10;
		layoutBeheer.marginHeight = 10;
		_beheerContainer.setLayout(layoutBeheer);
		tab.setControl(_beheerContainer);

		_pageStartGroepDetail = new PageStartGroepDetail(this);
		_pageStartGroepDetail.setRootContainer1(_beheerContainer);
		_pageStartGroepDetail.createWidgets_new();
		// The detail page starts without a controller; showtab sets one when its tab is shown.
		_pageStartGroepDetail.setControler(null);

	}

	public void makeTabDeelnemer() {
		TabItem tab = new TabItem((TabFolder)_mainContainer1, SWT.NONE);
		tab.setText("Deelnemer");
		_deelnemerContainer = new Composite(_mainContainer1, SWT.FILL);
		FillLayout layout = new FillLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		_deelnemerContainer.setLayout(layout);

		tab.setControl(_deelnemerContainer);

		_pageDeelnemer = new PageDeelnemerBijStartGroep(this);
		_pageDeelnemer.setRootContainer1(_deelnemerContainer);
		_pageDeelnemer.createWidgets_new();

	}

	public void showtab() {
		TabItem[] tabitems = ((TabFolder)_mainContainer1).getSelection();
		// With no selected tab nothing is loaded and the stored index stays as it was.
		if (tabitems.length > 0) {
			int _currentindex = ((TabFolder)_mainContainer1).getSelectionIndex();
			TApplication.getInstance().setCurrentIndexStartGroepTreeNode(_currentindex);
			switch (_currentindex) {
			case STARTGROEPDETAIL:
				// The child page only gets the current controller when its tab is shown, so a
				// hidden tab is not refreshed.
				_pageStartGroepDetail.setControler(getControler());
				_pageStartGroepDetail.show();
				break;
			case DEELNEMER:
				_pageDeelnemer.setControler(getControler());
				_pageDeelnemer.show();
				break;
			default:
				break;

			}
		}
	}
}
