/*
 * Dialog that builds its buttons and text widgets, opens to return the chosen subject, and applies
 * or cancels changes.
 */
package pelnerix.uvp.gui.interfaces;

public interface ISelectDialog {

    /**
     * voegt ok,cancel, delete en extra button toe.
     */
    public void createControlButtons();

    public void createTextWidgets();

    public abstract String getTitle();

    public ISubject getControler();

    public void setControler(ISubject controler);

    public ISubject open();

    public void applyChanges();

    public void cancelChanges();
}
