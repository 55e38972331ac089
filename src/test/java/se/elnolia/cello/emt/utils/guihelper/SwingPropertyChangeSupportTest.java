/*
 * Checks that a SwingPropertyChangeSupport built with true delivers a change fired from another
 * thread on the event dispatch thread, and that firing a null event throws NullPointerException.
 */
package se.elnolia.cello.emt.utils.guihelper;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SwingPropertyChangeSupportTest {

    @Test
    void notifyEdtFiresOnTheEventDispatchThread() throws Exception {
        final CountDownLatch firedOnEdt = new CountDownLatch(1);
        SwingPropertyChangeSupport support = new SwingPropertyChangeSupport(this, true);
        support.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // The latch counts down only when both the thread and the property name match, so
                // delivery on the wrong thread makes the await time out.
                if (SwingUtilities.isEventDispatchThread() && "name".equals(e.getPropertyName())) {
                    firedOnEdt.countDown();
                }
            }
        });

        // The change is fired from the test thread and delivered later on the event dispatch
        // thread, hence the wait on the latch.
        support.firePropertyChange("name", "old", "new");

        assertTrue(firedOnEdt.await(10, TimeUnit.SECONDS));
        assertThrows(NullPointerException.class, () -> support.firePropertyChange((PropertyChangeEvent) null));
    }
}
