/*
 * Builds a page with a scrollable column of five titled groups, each holding one button, and a
 * progress bar group below them. Four buttons each open a separate popup window for one passing
 * location (START, FINISH, SPEAKER, CHECKPOINT). Each click creates a new page, subscribes it to
 * this page's TCP server object, starts that server when its host availability check passes, hands
 * the page the run held in `selRun`, and opens its shell. The fifth button starts an export thread
 * for raw measurement data in "xls" format and passes this page to it as the long-running job. The
 * fields `port`, `tcpServer` and `selRun` are set once when the page object is built, so every
 * popup opened from one page shares the same server object and the same run.
 */
package pelnerix.uvp.gui;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ProgressBar;

import pelnerix.uvp.data.TApplication;
import pelnerix.uvp.database.TCPServer;
import pelnerix.uvp.dto.TModel;
import pelnerix.uvp.dto.TRun;
import pelnerix.uvp.gui.interfaces.AbstractLongRunningPage;
import pelnerix.uvp.gui.interfaces.IPage;
import pelnerix.uvp.service.InstellingService;
import pelnerix.uvp.threads.exports.ExportRawMylapsDataThread;
import pelnerix.uvp.threads.imports.UvpLongRunningJob;

public class PagePassings extends AbstractLongRunningPage implements UvpLongRunningJob {
	public static final String PAGENAME="Passings";

	private static final int COLUMN1=210;
	private static final int SCREEN_WIDTH=1000;
	private static final int GROUP_WIDTH=700;
	private Group _progressBarGroup;

	private static final Logger log=Logger.getLogger(PagePassings.class);
	
	/**
	 * The port setting is read as text and parsed. A value that is not a whole number makes
	 * `Integer.parseInt` throw `NumberFormatException` while the page is being constructed.
	 */
	private int port = Integer.parseInt(InstellingService.getinstance().readTCPPort());
	
	/**
	 * One server object per page instance. All four location buttons subscribe their popups to
	 * this same object.
	 */
	private TCPServer tcpServer = new TCPServer(port);
	/**
	 * The run is read from `TModel` once, when the field is initialised. A run selected later is
	 * not seen by popups opened from this page.
	 */
	private TRun selRun = TModel.getinstance().getSelRun();

	public PagePassings(IPage parentPage) {
		super(parentPage);
		this.setName(PAGENAME);
	}

	
	/**
	 * Lays out a single column: first the scrollable action groups, then the "Voortgang" group.
	 * The bar is handed to the base class through `setProgressBar`, which makes it the bar for
	 * this long-running page.
	 */
	@Override
	public Composite createWidgets_new() {
		Composite compbase=new Composite(this.getRootContainer1(),  SWT.BORDER);

	    compbase.setLayout(new GridLayout(1, true));

	    this.createActionGroup(compbase);

		this._progressBarGroup = new Group(compbase,SWT.NONE);
		this._progressBarGroup.setLayout(new GridLayout(1,true));
		this._progressBarGroup.setLayoutData(new GridData(SWT.FILL,SWT.NONE,true,true));
		this._progressBarGroup.setText("Voortgang");
		this._progressBarGroup.setVisible(true);
		ProgressBar progressBar=new ProgressBar (this._progressBarGroup, 4);
		GridData gridData=new GridData();
		gridData.widthHint=GROUP_WIDTH;
		progressBar.setLayoutData(gridData);
		// With maximum 1 and selection 0, the bar starts out empty until the job changes its
		// values.
		progressBar.setMaximum(1);
		progressBar.setSelection(0);
		this.setProgressBar(progressBar);
		return compbase;
	}

	/**
	 * The `ScrolledComposite` shows only the composite passed to `setContent`, so every group must
	 * be created inside `child` first. Because both expand flags are set, `child` is stretched to
	 * fill the viewport but kept at least 400x700. A vertical scrollbar appears once the viewport
	 * is shorter than 700 pixels.
	 */
	public void createActionGroup(Composite parent) {

		// scrollable composite
		ScrolledComposite sc=new ScrolledComposite(parent, SWT.V_SCROLL);
		sc.setLayout(new GridLayout(1,true));

		Composite child = new Composite(sc, SWT.NONE);
		child.setLayout(new GridLayout(1,true));
		
		this.createGroepPassingsStart(child);
		this.createGroepPassingsFinish(child);
		this.createGroepPassingsSpeaker(child);
		this.createGroepPassingsCheckpoint(child);
		this.createGroepPassingsReports(child);

		sc.setContent(child);
		sc.setMinSize(400, 700);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);		
		
	}

	/**
	 * Each group method builds the same nesting: an outer composite with a width hint of
	 * `SCREEN_WIDTH` (1000), a titled `Group` with a width hint of `GROUP_WIDTH` (700) and
	 * 10-pixel margins, and a three-column grid that holds the button row.
	 */
	public void createGroepPassingsStart(Composite parent) {
		// Links Base composite
		Composite basecomp=new Composite(parent,SWT.NONE);
		GridLayout layoutLeft=new GridLayout(1,true);
		basecomp.setLayout(layoutLeft);
		GridData gridData=new GridData();
		gridData.widthHint=SCREEN_WIDTH;
		basecomp.setLayoutData(gridData);

		// Linker Base Groep
		Group basegroup=new Group(basecomp,SWT.NONE);
		GridLayout layoutA=new GridLayout(1,true);
		layoutA.marginWidth=10;
		layoutA.marginHeight=10;
		layoutA.verticalSpacing=5;
		basegroup.setLayout(layoutA);
		basegroup.setText("Passings START");
		GridData gridA=new GridData();
		gridA.widthHint=GROUP_WIDTH;
		basegroup.setLayoutData(gridA);

		Composite comp2=new Composite(basegroup,SWT.NONE);
		GridLayout layoutComp2=new GridLayout(3,false);
		comp2.setLayout(layoutComp2);

		// A - regel 2 : knop startpassing
		this.createRegelPassingStart(comp2);
	
	}

	/**
	 * Same nesting as the START group, titled "Passings FINISH", with the finish button row.
	 */
	public void createGroepPassingsFinish(Composite parent) {
		// Links Base composite
		Composite basecomp=new Composite(parent,SWT.NONE);
		GridLayout layoutLeft=new GridLayout(1,true);
		basecomp.setLayout(layoutLeft);
		GridData gridData=new GridData();
		gridData.widthHint=SCREEN_WIDTH;
		basecomp.setLayoutData(gridData);

		// Linker Base Groep
		Group basegroup=new Group(basecomp,SWT.NONE);
		GridLayout layoutA=new GridLayout(1,true);
		layoutA.marginWidth=10;
		layoutA.marginHeight=10;
		layoutA.verticalSpacing=5;
		basegroup.setLayout(layoutA);
		basegroup.setText("Passings FINISH");
		GridData gridA=new GridData();
		gridA.widthHint=GROUP_WIDTH;
		basegroup.setLayoutData(gridA);

		Composite comp2=new Composite(basegroup,SWT.NONE);
		GridLayout layoutComp2=new GridLayout(3,false);
		comp2.setLayout(layoutComp2);

		// A - regel 2 : knop passingFinish
		this.createRegelPassingFinish(comp2);
	
	}

	/**
	 * Same nesting as the START group, titled "Passings SPEAKER", with the speaker button row.
	 */
	public void createGroepPassingsSpeaker(Composite parent) {
		// Links Base composite
		Composite basecomp=new Composite(parent,SWT.NONE);
		GridLayout layoutLeft=new GridLayout(1,true);
		basecomp.setLayout(layoutLeft);
		GridData gridData=new GridData();
		gridData.widthHint=SCREEN_WIDTH;
		basecomp.setLayoutData(gridData);

		// Linker Base Groep
		Group basegroup=new Group(basecomp,SWT.NONE);
		GridLayout layoutA=new GridLayout(1,true);
		layoutA.marginWidth=10;
		layoutA.marginHeight=10;
		layoutA.verticalSpacing=5;
		basegroup.setLayout(layoutA);
		basegroup.setText("Passings SPEAKER");
		GridData gridA=new GridData();
		gridA.widthHint=GROUP_WIDTH;
		basegroup.setLayoutData(gridA);

		Composite comp2=new Composite(basegroup,SWT.NONE);
		GridLayout layoutComp2=new GridLayout(3,false);
		comp2.setLayout(layoutComp2);

		// A - regel 2 : knop passingSpeaker
		this.createRegelPassingSpeaker(comp2);
	
	}

	/**
	 * Same nesting as the START group, titled "Passings CHECKPOINT", with the checkpoint button
	 * row.
	 */
	public void createGroepPassingsCheckpoint(Composite parent) {
		// Links Base composite
		Composite basecomp=new Composite(parent,SWT.NONE);
		GridLayout layoutLeft=new GridLayout(1,true);
		basecomp.setLayout(layoutLeft);
		GridData gridData=new GridData();
		gridData.widthHint=SCREEN_WIDTH;
		basecomp.setLayoutData(gridData);

		// Linker Base Groep
		Group basegroup=new Group(basecomp,SWT.NONE);
		GridLayout layoutA=new GridLayout(1,true);
		layoutA.marginWidth=10;
		layoutA.marginHeight=10;
		layoutA.verticalSpacing=5;
		basegroup.setLayout(layoutA);
		basegroup.setText("Passings CHECKPOINT");
		GridData gridA=new GridData();
		gridA.widthHint=GROUP_WIDTH;
		basegroup.setLayoutData(gridA);

		Composite comp2=new Composite(basegroup,SWT.NONE);
		GridLayout layoutComp2=new GridLayout(3,false);
		comp2.setLayout(layoutComp2);

		// A - regel 2 : knop passingCheckpoint
		this.createRegelPassingCheckpoint(comp2);
	
	}

	/**
	 * Same nesting as the START group, titled "Reports", holding only the export button.
	 */
	public void createGroepPassingsReports(Composite parent) {
		// Links Base composite
		Composite basecomp=new Composite(parent,SWT.NONE);
		GridLayout layoutLeft=new GridLayout(1,true);
		basecomp.setLayout(layoutLeft);
		GridData gridData=new GridData();
		gridData.widthHint=SCREEN_WIDTH;
		basecomp.setLayoutData(gridData);

		// Linker Base Groep
		Group basegroup=new Group(basecomp,SWT.NONE);
		GridLayout layoutA=new GridLayout(1,true);
		layoutA.marginWidth=10;
		layoutA.marginHeight=10;
		layoutA.verticalSpacing=5;
		basegroup.setLayout(layoutA);
		basegroup.setText("Reports");
		GridData gridA=new GridData();
		gridA.widthHint=GROUP_WIDTH;
		basegroup.setLayoutData(gridA);

		Composite comp2=new Composite(basegroup,SWT.NONE);
		GridLayout layoutComp2=new GridLayout(3,false);
		comp2.setLayout(layoutComp2);

		// A - regel 2 : knop reports
		this.createRegelPassingReports(comp2);
	
	}

	/**
	 * Adds a push button `COLUMN1` (210) pixels wide. Each click builds a fresh
	 * `PagePassingsStart`, so repeated clicks give several subscribed windows. Any exception in
	 * the sequence is caught and logged, and the popup stays unopened from the failing step
	 * onward.
	 */
	public void createRegelPassingStart(Composite regel) {
		Button b1=new Button(regel,SWT.PUSH);
		b1.setText("Toon passings START");
		b1.setToolTipText("Toon de passings van START locatie in apart venster");
		GridData gridData1=new GridData();
		gridData1.widthHint=COLUMN1;
		b1.setLayoutData(gridData1);
		Image buttonImage=TApplication.getInstance().getImage(17);
		b1.setImage(buttonImage);
		b1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {	
					log.debug("start passings Start");
					PagePassingsStart pagePassStart = new PagePassingsStart(null);	
					tcpServer.subscribe(pagePassStart);
					log.info("subscribe PagePassingsStart observer");
					// The server is started only when `hostAvailabilityCheck` returns true.
					// Otherwise the popup still opens, subscribed, without a start from this
					// click.
					if (tcpServer.hostAvailabilityCheck()) tcpServer.startServer();	
					pagePassStart.setControler(selRun);					
					pagePassStart.createNewShellPopup(null);
					pagePassStart.openShell(SWT.NONE);
				} catch (Exception e1) {
					log.error("fout tijdens starten passings Start",e1);
				}
			}
		});
	}

	/**
	 * Same click sequence as the START button, using a new `PagePassingsFinish` each time.
	 */
	public void createRegelPassingFinish(Composite regel) {
		Button b1=new Button(regel,SWT.PUSH);
		b1.setText("Toon passings FINISH");
		b1.setToolTipText("Toon de passings van FINISH locatie in apart venster");
		GridData gridData1=new GridData();
		gridData1.widthHint=COLUMN1;
		b1.setLayoutData(gridData1);
		Image buttonImage=TApplication.getInstance().getImage(17);
		b1.setImage(buttonImage);
		b1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {	
					log.debug("start passings Finish");
					PagePassingsFinish pagePassFin = new PagePassingsFinish(null);	
					tcpServer.subscribe(pagePassFin);
					log.info("subscribe PagePassingsFinish observer");
					if (tcpServer.hostAvailabilityCheck()) tcpServer.startServer();	
					pagePassFin.setControler(selRun);					
					pagePassFin.createNewShellPopup(null);
					pagePassFin.openShell(SWT.NONE);
				} catch (Exception e1) {
					log.error("fout tijdens starten passings Finish",e1);
				}
			}
		});
	}

	/**
	 * Same click sequence as the START button, using a new `PagePassingsSpeaker` each time.
	 */
	public void createRegelPassingSpeaker(Composite regel) {
		Button b1=new Button(regel,SWT.PUSH);
		b1.setText("Toon passings SPEAKER");
		b1.setToolTipText("Toon de passings van SPEAKER locatie in apart venster");
		GridData gridData1=new GridData();
		gridData1.widthHint=COLUMN1;
		b1.setLayoutData(gridData1);
		Image buttonImage=TApplication.getInstance().getImage(17);
		b1.setImage(buttonImage);
		b1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {	
					log.debug("start passings Speaker");
					PagePassingsSpeaker pagePassSpeaker = new PagePassingsSpeaker(null);	
					tcpServer.subscribe(pagePassSpeaker);
					log.info("subscribe PagePassingsSpeaker observer");
					if (tcpServer.hostAvailabilityCheck()) tcpServer.startServer();	
					pagePassSpeaker.setControler(selRun);					
					pagePassSpeaker.createNewShellPopup(null);
					pagePassSpeaker.openShell(SWT.NONE);
				} catch (Exception e1) {
					log.error("fout tijdens starten passings Speaker",e1);
				}
			}
		});
	}

	/**
	 * Same click sequence as the START button, using a new `PagePassingsCheckpoint` each time.
	 */
	public void createRegelPassingCheckpoint(Composite regel) {
		Button b1=new Button(regel,SWT.PUSH);
		b1.setText("Toon passings CHECKPOINT");
		b1.setToolTipText("Toon de passings van CHECKPOINT locatie in apart venster");
		GridData gridData1=new GridData();
		gridData1.widthHint=COLUMN1;
		b1.setLayoutData(gridData1);
		Image buttonImage=TApplication.getInstance().getImage(17);
		b1.setImage(buttonImage);
		b1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {	
					log.debug("start passings Checkpoint");
					PagePassingsCheckpoint pagePassChkPnt = new PagePassingsCheckpoint(null);	
					tcpServer.subscribe(pagePassChkPnt);
					log.info("subscribe PagePassingsCheckpoint observer");
					if (tcpServer.hostAvailabilityCheck()) tcpServer.startServer();	
					pagePassChkPnt.setControler(selRun);					
					pagePassChkPnt.createNewShellPopup(null);
					pagePassChkPnt.openShell(SWT.NONE);
				} catch (Exception e1) {
					log.error("fout tijdens starten passings Checkpoint",e1);
				}
			}
		});
	}

	/**
	 * The report button has no image. Its click only delegates to
	 * `exportHandlerReportRawMylapsData`.
	 */
	public void createRegelPassingReports(Composite regel) {
		Button exp=new Button(regel,SWT.PUSH);
		exp.setText("Report ruwe meetdata");
		exp.setToolTipText("Maak excel bestand van ruwe meetdata");
		GridData gridData=new GridData();
		gridData.widthHint=COLUMN1;
		exp.setLayoutData(gridData);
		exp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exportHandlerReportRawMylapsData();
			}
		});
	}
	

    /**
     * A new export thread object is created on each call, with this page as its
     * `UvpLongRunningJob` and "xls" as the format. The thread is started and the handler returns
     * without waiting for it.
     */
    public void exportHandlerReportRawMylapsData() {
		ExportRawMylapsDataThread exportThread = new ExportRawMylapsDataThread(this,"xls");
		exportThread.start();
	}
	
	/**
	 * Reports a maximum count of 0 to the job.
	 */
	@Override
	public int getMaxAantal() {
		return 0;
	}


	/**
	 * Does nothing with the transferred length it receives.
	 */
	@Override
	public void transferred(int length) {
		
	}


	/**
	 * Does nothing with the message text it receives.
	 */
	@Override
	public void setMelding(String melding) {
		
	}


	/**
	 * Does nothing when called.
	 */
	@Override
	public void execute() {
		
	}
}
