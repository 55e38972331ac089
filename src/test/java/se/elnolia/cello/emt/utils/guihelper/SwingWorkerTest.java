/*
 * Drives a SwingWorker subclass that publishes two chunks, sets a chosen progress and returns
 * "result". It records each callback and property change, marking calls made off the event
 * dispatch thread. It checks the callback order in a normal run, that an out-of-range progress
 * comes out of get as an ExecutionException, and that a worker cancelled before run skips the
 * background work but still runs done.
 */
package se.elnolia.cello.emt.utils.guihelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SwingWorkerTest {

    /** Records what reaches the event dispatch thread; "off EDT" marks a call made elsewhere */
    private final List<String> events = new ArrayList<String>();
    /**
     * The listener releases this on the DONE state, which arrives after done(), so a test can wait
     * until every callback has been recorded.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    /**
     * synchronized because callbacks on the event dispatch thread and calls on other threads can
     * all add to the same list.
     */
    private synchronized void record(String event) {
        events.add(SwingUtilities.isEventDispatchThread() ? event : event + " off EDT");
    }

    private class Worker extends SwingWorker<String, String> {
        private final int progress;

        Worker(int progress) {
            this.progress = progress;
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    record(e.getPropertyName() + "=" + e.getNewValue());
                    // StateValue is an enum, so == is enough to compare it.
                    if (e.getNewValue() == StateValue.DONE) {
                        finished.countDown();
                    }
                }
            });
        }

        @Override
        protected String doInBackground() {
            // Both values come from one publish call and reach process together as the single
            // chunk [a, b].
            publish("a", "b");
            // Progress must lie between 0 and 100; 101 makes setProgress throw
            // IllegalArgumentException inside doInBackground.
            setProgress(progress);
            return "result";
        }

        @Override
        protected void process(List<String> chunk) {
            record("process" + chunk);
        }

        @Override
        protected void done() {
            record("done");
        }
    }

    @Test
    void backgroundWorkReportsOnTheEventDispatchThread() throws Exception {
        Worker worker = new Worker(50);

        worker.execute();

        assertEquals("result", worker.get(10, TimeUnit.SECONDS));
        // get can return before the event dispatch thread has run done and the DONE event, so the
        // latch is awaited before events is read.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertTrue(worker.isDone());
        // STARTED comes first, then the chunk, the progress and done, with DONE last, and every
        // entry is free of the off EDT mark.
        assertEquals("[state=STARTED, process[a, b], progress=50, done, state=DONE]", events.toString());
    }

    @Test
    void progressOutOfRangeComesOutOfGetAsExecutionException() throws Exception {
        Worker worker = new Worker(101);

        worker.execute();

        ExecutionException e = assertThrows(ExecutionException.class, () -> worker.get(10, TimeUnit.SECONDS));
        // The cause is the exception thrown inside doInBackground.
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    @Test
    void cancelBeforeItRunsSkipsTheBackgroundWork() throws Exception {
        Worker worker = new Worker(50);

        // Cancelling before execution succeeds, so the following run() skips doInBackground.
        assertTrue(worker.cancel(false));
        worker.run();

        assertTrue(worker.isCancelled());
        assertThrows(CancellationException.class, worker::get);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // No STARTED state appears because the background work never began, yet done still runs
        // and the DONE event still releases the latch.
        assertFalse(events.contains("state=STARTED"));
        assertTrue(events.contains("done"));
    }
}
