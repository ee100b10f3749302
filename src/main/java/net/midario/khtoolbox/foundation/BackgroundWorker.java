package net.midario.khtoolbox.foundation;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract BackgroundWorker.
 *
 */
public abstract class BackgroundWorker {
	// This should always be nonzero
	protected static final long BACKGROUND_UPDATE_DELAY = 1000 * 60 * 5; 
	
	private static BackgroundWorker mWorker;
	private static Lock mHandleLock = new ReentrantLock();
	private boolean mIsRunning;
	
	private int mNumberOfHandles = 0;
	
	protected BackgroundWorker() {
		
	}
	
	/**
	 * The first handle starts the loop thread; later handles only raise the count. The check and
	 * the start share the lock, so two callers cannot both start a loop.
	 */
	public void addHandle() {
		mHandleLock.lock();
		try {
			mNumberOfHandles += 1;
			if (mIsRunning == false) {
				mIsRunning = true;
				startThreadControlLoop();
			}
		} finally {
			mHandleLock.unlock();
		}
	}
	
	/**
	 * Never lets the count drop below zero. The loop is not stopped here; it stops at its next
	 * count check.
	 */
	public void removeHandle() {
		mHandleLock.lock();
		try {
			if (mNumberOfHandles>0) {
				mNumberOfHandles -= 1;
			}
		} finally {
			mHandleLock.unlock();
		}
	}
	
	private void startThreadControlLoop() {
		Thread t = new Thread() {
			public void run() {
				// The count is checked before work and again before sleeping. If the last handle
				// goes away during doWork, the thread ends without waiting out the 300000 ms
				// delay. The loop keeps its own copy of the flag: once it clears the flag it ends, even
				// when a new handle sets the flag again and starts the next loop.
				boolean running = true;
				do {
					mHandleLock.lock();
					try {
						if (mNumberOfHandles==0) {
							mIsRunning = running = false;
						}
					} finally {
						mHandleLock.unlock();
					}
					if (running) {
						doWork();
					}
					//Once more, before running again 
					mHandleLock.lock();
					try {
						if (running && mNumberOfHandles==0) {
							mIsRunning = running = false;
						}
					} finally {
						mHandleLock.unlock();
					}
					if (running) {
						try {
							Thread.sleep(BACKGROUND_UPDATE_DELAY);
						} catch (Exception e) {
							
						}
					}
				} while(running);
			}
		};
		t.start();
	}
	
	protected abstract void doWork();
	
	public static void setWorker(BackgroundWorker worker) {
		mWorker = worker;
	}
	
	public static BackgroundWorker getWorker() {
		return mWorker;
	}
	
	public abstract BackgroundWorker getInstance();
}
