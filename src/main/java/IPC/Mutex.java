package IPC;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A plain lock that one thread holds from Lock() until its Release().
 */
public class Mutex {

    private final ReentrantLock lock = new ReentrantLock();

    public void Lock() {
        lock.lock();
    }

    public void Release() {
        lock.unlock();
    }
}
