/*
 * A counting semaphore built on one lock: release adds a permit and wakes one waiter, while
 * acquire takes a permit if one exists and otherwise waits.
 */
package unnamed;

/**
 * Semaphore class.
 * 
 * Provides functionality not present in the MIDP libraries.
 */
public final class Semaphore {
    public int count;
    public Object lock;


    public Semaphore() {
        count = 0;
        lock = new Object();
    }


    public final void release() {
        synchronized(lock)
        {
            count++;
            lock.notify();
        }
    }


    public final void acquire()
        throws InterruptedException {
            synchronized(lock)
            {
                if (count > 0) {
                    count--;
                    return;
                }
                
                try {
                    lock.wait();
                    // After waking, acquire calls itself again to recheck count, since another
                    // thread may have taken the permit first.
                    acquire();
                } catch (InterruptedException e) {
                    throw e;
                }
            }
        }
    
}
