package se.elnolia.cello.emt.utils.guihelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * An abstract class to perform lengthy GUI-interacting tasks in a background thread.
 */
public abstract class SwingWorker<T, V> implements Future<T>, Runnable {
    
    private static final int MAX_THREADS = 10;
    
    public enum StateValue{ PENDING, STARTED, DONE }

    /**
     * Current progress value
     */
    private volatile int progression;
    
    /**
     * Current state of the worker
     */
    private volatile StateValue stateValue;
    
    /**
     * Future class that implements Runnable
     */
    private final FutureTask<T> futureTask;
    
    /**
     * PropertyChange support
     */
    private final PropertyChangeSupport propertyChangeSup;
    
    /**
     * Helper object to schedule the doProcession
     * to the GUI-Thread 
     */
    private AccumulativeRunnable<V> doProcession;
    
    /**
     * Helper object to schedule the doNotifyProgreChange
     * to the GUI-Thread
     */
    private AccumulativeRunnable<Integer> doNotifyProgreChange;
    
    /**
     * Submit property will be done in the GUI-Thread
     */
    private static final AccumulativeRunnable<Runnable> doSubmitAccumulate = new DoSubmitActionAccumulativeRunnable();
    
    /**
     * Shared executor running the workers, up to 10 threads
     */
    private static ExecutorService executService = null;
    
    /**
     * Definition of SwingWorker class
     */
    public SwingWorker() { 
        Callable<T> callA = new Callable<T>() {

            @Override
            public T call() throws Exception {
                // This runs on a pool thread. The property support hands the "state" event over to
                // the EDT.
                setStates(StateValue.STARTED);
                return doInBackground();
            }
        };

         futureTask = new FutureTask<T>(callA) {

            @Override
            protected void done() {
                // done() is queued before the DONE state event. Both go through
                // doSubmitAccumulate, so done() runs before listeners see DONE. When the future
                // completes on the EDT, for example by cancel(), done() runs at once.
                doneEventDispatchThread();
                setStates(StateValue.DONE);
             }
        };
        
        stateValue = StateValue.PENDING;
        propertyChangeSup = new SwingWorkerFirePropertyChangeSupport(this);
        doProcession = null;
        doNotifyProgreChange = null;
    }

    /**
     * Computes a result, or throws an exception if unable to do so.
     *
     * @return doInBackground() with computed result from BackgroundTasks it can be null
     * @throws Exception if unable to compute a result
     */
    protected abstract T doInBackground() throws Exception;

    /**
     * Runs BackgroundTasks method execution
     * 
     * @see java.util.concurrent.FutureTask
     */
    final public void run() {
        futureTask.run();
    }

    /**
     * Receives results by the BackgroundTasks doInBackground() method.<br>
     * Method publish() and process() used for intermediate results processing
     * 
     * @param chunk intermediate results
     */
    final protected void publish(V... chunk) {
        // Lazy creation is locked so that concurrent publishers share one accumulator. add() is
        // synchronized itself, so it stays outside the lock.
        synchronized(this) {
            if(doProcession == null) {
                doProcession = new AccumulativeRunnable<V>() {

                    @Override
                    public void run(List<V> arg) {
                        process(arg);
                    }
                    
                    // Batches go through the shared doSubmitAccumulate queue, so process() calls
                    // keep their order with done() and property events.
                    @Override
                    protected void submit() {
                        doSubmitAccumulate.add(this);
                    }            
                };
            }
        }
        
        doProcession.add(chunk);
    }

    /**
     * Receives data form processed, runs this method on GUI thread
     * 
     * @param chunk intermediate results
     * @see #publish
     */
    protected void process(List<V> chunk) { }

    /**
     * Runs GUI tasks when doInBackground() finish processing.
     */    
    protected void done() { }

    /**
     * Sets the progress property of BackgroundTasks.
     * 
     * param progres the value must be from 0 to 100
     */
    protected final void setProgress(int progres) {
        
        // Only 0 to 100 inclusive is accepted. An equal value fires nothing.
        if(progres < 0 || progres > 100) {
            throw new IllegalArgumentException("The value should be from 0 to 100");
        }
        
        if(progression == progres) {
            return;
        }

        // The new value is stored before the listener check, so getProgress() reflects it even
        // when nobody listens.
        Integer oldProgr = progression;
        progression = progres;
        
        // nothing to notify without progress listeners
        if(!getPropertysChangeSupport()
            .hasListeners("progress")) {  
            return ;
        }
        
        synchronized(this) {
            if(doNotifyProgreChange == null) {
                doNotifyProgreChange
                    = new AccumulativeRunnable<Integer>() {
                        @Override
                        public void run(List<Integer> arg) {
                            // Coalesced pairs collapse into one event from the first old value to
                            // the last new value. Adds (0,10), (10,20) and (20,35) give the list
                            // [0,10,10,20,20,35] and fire 0 to 35.
                            firePropertyChange("progress", arg.get(0), arg.get(arg.size() - 1));
                        }

                        @Override
                        protected void submit() {
                            doSubmitAccumulate.add(this);
                        }    
                };
            }
        }
        
        doNotifyProgreChange.add(oldProgr, progres);
    }

    /**
     * Returns the progress property of SwingWorker.
     *
     * @return the progress current value in the range [0, 100]
     */
    public final int getProgress() {
        return progression;
    }

    /**
     * Running SwingWorker with ExecutorService
     */
    public final void execute() {
        getWorkersExecutService().execute(this);
    }

    /**
     * Attempts to cancel the task execution.
     * <p> Tasks may be cancelled if they are not yet completed or started
     * 
     *
     * @param mayInterruptIfRunning whether the running thread should be interrupted
     * @return {@link java.util.concurrent.FutureTask#cancel(boolean)}
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // FutureTask runs done() on cancellation too, so done() is still scheduled on the EDT.
        return futureTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Returns macro isCancelled().
     * @return Method macro which returns FutureTask#isCancelled()
     */
    public final boolean isCancelled() {
        return futureTask.isCancelled();
    }

    /**
     * Returns macro isDone().
     * @return Method macro which returns FutureTask#isDone()
     */
    public final boolean isDone() {
        return futureTask.isDone();
    }

    /**
     * Waits until the doInBackground() method has computed its result, if necessary.
     *
     * @return Method macro which returns FutureTask#get()
     */
    public final T get() throws InterruptedException, ExecutionException {
        return futureTask.get();
    }

    /**
     * Waits the doInBackground() method computed its result up to a timeout, if necessary.
     * 
     * @param timeout the maximum time to wait
     * @param timeUnit the time unit of the timeout argument
     * @return Method macro which returns futuretask get(timeout, timeUnit)
     */
    public final T get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException,
        TimeoutException {
        return futureTask.get(timeout, timeUnit);
    }

    /**
     * Add PropertyChangeListeners.
     */
    public final void addPropertyChangeListener(PropertyChangeListener propertyChangelistener) {
        getPropertysChangeSupport().addPropertyChangeListener(propertyChangelistener);
    }

    /**
     * Remove PropertyChangeListeners.
     */
    public final void removePropertyChangeListener(PropertyChangeListener propertyChangelistener) {
        getPropertysChangeSupport().removePropertyChangeListener(propertyChangelistener);
    }

    /**
     * Notifying the PropertyChangeSupport
     * 
     * @param properName property name
     * @param oldValue
     * @param newValue
     */
    public final void firePropertyChange(String properName, Object oldValue, Object newValue) {
        getPropertysChangeSupport().firePropertyChange(properName, oldValue, newValue);
    }

    /**
     * Method return PropertyChangeSupport
     * @return propertyChangeSup
     */
    public final PropertyChangeSupport getPropertysChangeSupport() {
        return propertyChangeSup;
    }

    /**
     * @return stateValue DONE if BackgroundTasks is done
     * 
     * @see #isDone()
     */
    public final StateValue getStates() {
        // Reports DONE as soon as the future completes, even before setStates(DONE) has run.
        StateValue sv = stateValue;
        if(isDone()){ 
            sv = StateValue.DONE;
        }
        return sv;
    }

    /**
     * Sets this {@code SwingWorker} state and fires a "state" property change
     * 
     * @param stateVal the new state
     */
    private void setStates(StateValue stateVal) {
        StateValue oldValue = stateValue;
        stateValue = stateVal;
        firePropertyChange("state", oldValue, stateVal);
    }

    
    private void doneEventDispatchThread() {
        
        Runnable doFinish = new Runnable() {

            @Override
            public void run() {
                done();
            }
        };
        
        if(SwingUtilities.isEventDispatchThread()) {
            doFinish.run();
        } else {
            doSubmitAccumulate.add(doFinish);
        }
    }
    
    /**
     * 
     * @return the shared executor, created on first use
     */
    private static synchronized ExecutorService getWorkersExecutService() {
        // Created lazily once. The method is synchronized so that concurrent first calls share one
        // pool.
        if(executService == null) {
            ThreadFactory threadFac = new ThreadFactory() {
                final AtomicInteger threadNum = new AtomicInteger(1);
                public Thread newThread(Runnable run) {
                    StringBuilder builderName = new StringBuilder("SwingWorker-pool-");
                    builderName.append(System.identityHashCode(this));
                    builderName.append("-thread-");
                    builderName.append(threadNum.getAndIncrement());
                    Thread th = new Thread(run, builderName.toString());
                    // Pool threads are non-daemon with normal priority. A running worker keeps the
                    // JVM alive until it ends.
                    if (th.isDaemon()) {
                        th.setDaemon(false);
                    }
                    if (th.getPriority() != Thread.NORM_PRIORITY) {
                        th.setPriority(Thread.NORM_PRIORITY);
                    }
                    return th;
                }
            };
            
            // With a core size of 0 and an unbounded queue, the pool would start at most one
            // thread. execute() raises the core size around each submit so that up to MAX_THREADS
            // threads start. Idle threads die after 5 seconds once the core size is 0 again.
            executService = new ThreadPoolExecutor(
                    0,                                            // size thread when there are no jobs                    
                    MAX_THREADS,                                  // max size threads
                    5L,                                           // 5 seconds for free threads
                    TimeUnit.SECONDS, 
                    new LinkedBlockingQueue<Runnable>(), 
                    threadFac) {
                
                private final ReentrantLock pausesLock = new ReentrantLock();
                private final Condition unpauses = pausesLock.newCondition();
                private boolean isPauses = false;
                private final ReentrantLock executLock = new ReentrantLock();
                
                @Override
                public void execute(Runnable cmd) {
                    // Serializes execute() calls so that the raise and lower of the core size
                    // never interleave.
                    executLock.lock();
                    try {
                        pausesLock.lock();
                        try {
                            // While the core size is raised, threads that finish a task wait in
                            // afterExecute until it is back to 0.
                            isPauses = true;
                        } finally {
                            pausesLock.unlock();
                        }
                        
                        setCorePoolSize(MAX_THREADS);
                        super.execute(cmd);                        
                        setCorePoolSize(0);                                              
                        
                        pausesLock.lock();
                        try {
                            isPauses = false;
                            unpauses.signalAll();
                        } finally {
                            pausesLock.unlock();
                        }
                    } finally {
                        executLock.unlock();
                    }
                }
                
                @Override
                protected void afterExecute(final Runnable run, final Throwable th) {
                    super.afterExecute(run, th);
                    
                    pausesLock.lock();
                    try {
                        // An interrupt ends the wait early, and catching InterruptedException
                        // clears the thread's interrupt flag.
                        while(isPauses) {
                            unpauses.await();
                        }
                    } catch(InterruptedException ignore) {
                        return ;
                    } finally {
                        pausesLock.unlock();
                    }                    
                }                
            };
        }
        
        return executService;
    }

    
    /**
     * The actions will be done in the GUI-Thread
     * 
     */
    private static class DoSubmitActionAccumulativeRunnable
        extends AccumulativeRunnable<Runnable>
        implements ActionListener {
        
        /**
         * About 33 ms, so queued GUI actions run in batches at about 30 per second.
         */
        private static final int DELAYTIME = 1000 / 30;
        
        @Override
        protected void run(final List<Runnable> arg) {
            // k counts runnables already started. If one throws, the finally block puts the rest
            // back at the front in their order, and the exception still propagates. With 5 queued
            // and the 3rd throwing, k is 3 and items 4 and 5 are re-queued. The throwing item is
            // not retried.
            int k = 0;
            try {
                for(Runnable runnable: arg) {
                    k++;
                    runnable.run();
                }
            } finally {
                if(k < arg.size()) {
                    
                    Runnable[] argsTails = new Runnable[arg.size() - k];
                    for(int j=0; j<argsTails.length; j++) {
                        argsTails[j] = arg.get(k + j);
                    }
                    add(true, argsTails);
                }
            }
        }

        /**
         * Sets the delay between actions 
         */
        @Override
        protected void submit() {
            // A one-shot Swing timer fires on the EDT. submit() runs only on the first add after a
            // flush, so one timer covers everything added within the delay.
            Timer timers = new Timer(DELAYTIME, this);
            timers.setRepeats(false);
            timers.start();
        }
        
        /**
         * Executing the actions of the accumulate pool
         */
        public void actionPerformed(ActionEvent events) {
            run();
        }
    }
    
    /**
     * SwingWorkerFirePropertyChangeSupport class handles property-change
     * events on the Event Dispatch Thread
     * 
     */
    private class SwingWorkerFirePropertyChangeSupport extends PropertyChangeSupport {

        private static final long serialVersionUID = 6271548921352874756L;
               
        /**
         * SwingWorkerFirePropertyChangeSupport 
         *
         * @param  sources the event source
         */
        SwingWorkerFirePropertyChangeSupport(Object sources) {
            super(sources);
        }

        @Override
        public void firePropertyChange(final PropertyChangeEvent evts) {    
            // Off the EDT, the event is queued and fired again from the EDT, where the first
            // branch delivers it.
            if(SwingUtilities.isEventDispatchThread()) {
                super.firePropertyChange(evts);
            } else {
                doSubmitAccumulate.add(
                    new Runnable() {
                        public void run() {
                            firePropertyChange(evts);        
                        }
                    }
                );
            }
        }
    }
}
