/*
 * Each worker checks the pause flag in beforeExecute before starting a task and blocks on the
 * condition until resume signals it; pause only sets the flag, so a task already running finishes.
 */
package com.garrotor.amreader.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool that can be paused: while paused, queued tasks wait before they start.
 */
public class DownloadExecutor extends ThreadPoolExecutor {

	private boolean paused;
	private final ReentrantLock pauseLock = new ReentrantLock();
	private final Condition unpaused = pauseLock.newCondition();

	public DownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		pauseLock.lock();
		try {
			// The loop rechecks after spurious wakeups; once the pool is shut down, workers stop
			// waiting.
			while (paused && !isShutdown()) {
				unpaused.await();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status; the task then runs despite the pause.
			t.interrupt();
		} finally {
			pauseLock.unlock();
		}
	}

	public void pause() {
		pauseLock.lock();
		try {
			paused = true;
		} finally {
			pauseLock.unlock();
		}
	}

	public void resume() {
		pauseLock.lock();
		try {
			paused = false;
			unpaused.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Wakes blocked workers so queued tasks drain and the pool can terminate even while
		// paused.
		resume();
	}
}
