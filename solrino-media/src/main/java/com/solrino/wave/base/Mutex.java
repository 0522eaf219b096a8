package com.solrino.wave.base;

/**
 * A non-reentrant lock with an owner; unlock by a thread that does not hold it does nothing.
 */
public final class Mutex {

    private Thread owner;

    public synchronized void lock() throws InterruptedException {
        while (owner != null) {
            wait();
        }
        owner = Thread.currentThread();
    }

    public synchronized boolean tryLock() {
        if (owner != null) {
            return false;
        }
        owner = Thread.currentThread();
        return true;
    }

    public synchronized void unlock() {
        if (owner == Thread.currentThread()) {
            owner = null;
            notifyAll();
        }
    }

    public synchronized boolean isLocked() {
        return owner != null;
    }
}
