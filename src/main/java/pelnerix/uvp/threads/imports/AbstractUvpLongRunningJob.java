/*
 * Base for background jobs that report to a page: execute starts the thread, while transferred and
 * setMelding push progress values and messages to the page on the display thread. Both skip the
 * update once the page's progress bar is disposed.
 */
package pelnerix.uvp.threads.imports;

import pelnerix.uvp.gui.interfaces.ILongRunningPage;
import pelnerix.uvp.main.UVP4j;

public class AbstractUvpLongRunningJob extends Thread implements UvpLongRunningJob{

	protected ILongRunningPage parentpage;
	private int maxAantal;
	int curAantal;
	

	public AbstractUvpLongRunningJob(ILongRunningPage parentpage){
		this.parentpage = parentpage;
	}

	public int getMaxAantal() {
		return maxAantal;
	}
	
	public void setMaxAantal(int aantal){
		this.maxAantal = aantal;
	}

	public void setCurAantal(int aantal){
		this.curAantal = aantal;
	}
	
	/**
	 * start runs the subclass's run method on a new thread, so the caller does not wait for the
	 * job.
	 */
	public void execute(){
	  	start();
	}
    
	public void transferred(final int length) {
		 
		// syncExec blocks this job thread until the display thread has applied the value, so
		// updates are shown in call order.
		UVP4j.getDisplay().syncExec(() -> {
			if (parentpage.getProgressBar().isDisposed()) return;
			parentpage.getProgressBar().setSelection(length);
			parentpage.getProgressBar().update();
		});
	}     
	
 
    public void setMelding(final String melding){
        String s = melding;
    	UVP4j.getDisplay().syncExec(() -> {
			if (parentpage.getProgressBar().isDisposed()) return;
			parentpage.setMelding(s);
		});
    }

}
