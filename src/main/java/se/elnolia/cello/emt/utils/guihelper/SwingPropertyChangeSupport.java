package se.elnolia.cello.emt.utils.guihelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * This class manages a list of listeners and fires PropertyChangeEvents to those listeners.   
 *
 */
public final class SwingPropertyChangeSupport extends PropertyChangeSupport {
    private static final long serialVersionUID = -5251248636884614217L;
static final long serialVersionID = 7162625831330845068L;
    
    /**
     * Listeners that will be notifed on the Event Dispatch Thread
     */
    private final boolean notifyEDT;
    
    /**
     * Definition of SwingPropertyChangeSupport class
     * @param source the source bean
     */
    public SwingPropertyChangeSupport(Object source) {
        // Without notifyEDT, listeners run on the firing thread.
        this(source, false);
    }
    
    /**
     * Definition of SwingPropertyChangeSupport class
     * @param source the source bean
     * @param notifyEDT Notification of listeners on the Event Dispatch Thread
     */
    public SwingPropertyChangeSupport(Object source, boolean notifyEDT) {        
        super(source);
        this.notifyEDT = notifyEDT;
    }
    
    /**
     * Fires an existing PropertyChangeEvent to any registered listeners. 
     * No event is fired if the given event's old and new values are equal and non-null. 
     * <p> Additionally, depends on a notifyEDT variable, all listeners will be wrapped with the invokeLater() method.</p>
     * 
     */
    @Override
    public void firePropertyChange(final PropertyChangeEvent evts) {
        // A null event is rejected here, on the caller's thread, rather than failing later inside
        // the posted task.
        if(evts == null) {
            throw new NullPointerException();
        }
        
        // Off the EDT, the event is posted and fired again from the EDT, where the else branch
        // delivers it. The caller returns before any listener has run.
        if(isNotify() && !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    firePropertyChange(evts);
                }                    
            });
        } else {
            super.firePropertyChange(evts);
        }
    }
    
    /**
     * Checks the notifyEDT variable
     * 
     * @return true when notifyEDT is true
     */
    public final boolean isNotify() {
        return notifyEDT;
    }
}
