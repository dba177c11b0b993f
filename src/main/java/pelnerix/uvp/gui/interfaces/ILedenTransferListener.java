/*
 * Callback for a transfer: start, progress count, then completion, abort or failure.
 */
package pelnerix.uvp.gui.interfaces;

public interface ILedenTransferListener {

    public void started();

    public void transferred(int value);

    public void completed();

    public void aborted();

    public void failed();
}
