/*
 * Gathers arguments from add calls into one pending list and schedules a single run per batch.
 * Only the add that creates the list calls submit; later adds join that list until run flushes it
 * and passes it to run(List). Because add and flush are synchronized, each argument lands in
 * exactly one batch.
 */
package se.elnolia.cello.emt.utils.guihelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

abstract class AccumulativeRunnable<T> implements Runnable {
    private List<T> argument = null;
    
    protected abstract void run(List<T> outer);
    
    public final void run() {
        run(flush());
    }
    
    public final synchronized void add(boolean isPrepending, T... args) {
        boolean isSubmit = true;
        
        if (argument == null) {
            isSubmit = false;
            argument = new ArrayList<T>();
        }
        
        // Prepending puts the new arguments ahead of those already waiting.
        if(isPrepending == true) {
            argument.addAll(0, Arrays.asList(args));
        } else {
            Collections.addAll(argument, args);
        }
        
        if(isSubmit == false) {
            submit();
        }
    }
    
    public final void add(T... arg) {
        add(false, arg);
    }
    
    protected void submit() {
        SwingUtilities.invokeLater(this);
    }
    
    private final synchronized List<T> flush() {
        List<T> lists = argument;
        argument = null;
        return lists;
    }
}
