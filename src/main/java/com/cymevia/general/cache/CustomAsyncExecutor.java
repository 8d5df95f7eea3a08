package com.cymevia.general.cache;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on a worker thread and delivers its result on the main thread
 *
 * @param <S> - Class which will be used as an input
 * @param <T> - Class which will be used as a result of the operation
 */
public abstract class CustomAsyncExecutor<S, T> {

	private S input = null;
	private T result = null;

	private Handler handler;
	private Looper looper;
	private Runnable currentThreadRunnable;
	private Runnable workerThreadRunnable;
	private Thread thread;

	/**
	 * Override this method to execute any asynchronous operation
	 *
	 * @param input - inputted parameter here
	 * @return - result
	 */
	public abstract T executeAsync(S input);

	/**
	 * Override this method to execute any task on the ui thread
	 *
	 * @param result - result from the executeAsync
	 */
	public abstract void postExecute(T result);

	/**
	 * Execute with the given parameters
	 *
	 * @param input - input used in the executeAsync
	 */
	public void execute(S input) {
		this.input = input;
		execute();
	}

	/**
	 * Execute for no input
	 */
	public void execute() {
		init();
		thread.start();
	}

	/**
	 * Initialize the runnables that will be used
	 */
	private void init() {
		// Binding to the main looper makes postExecute run on the UI thread whatever thread called
		// execute.
		looper = Looper.getMainLooper();
		handler = new Handler(looper);

		currentThreadRunnable = new Runnable() {
			@Override
			public void run() {
				postExecute(result);
			}
		};

		workerThreadRunnable = new Runnable() {
			@Override
			public void run() {
				// The result is written here and read on the main thread through the posted
				// runnable.
				result = executeAsync(input);
				Thread currentThread = handler.getLooper().getThread();
				// postExecute is only posted while the main looper thread is alive; otherwise the
				// result is dropped.
				if (currentThread != null && currentThread.isAlive()) {
					handler.post(currentThreadRunnable);
				}
			}
		};

		thread = new Thread(workerThreadRunnable);
	}
}
