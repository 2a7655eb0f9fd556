/*
 * Supplies executors: new pools sized from the CPU count, a single-thread executor, and one shared
 * executor that posts tasks to the main looper. Pools from newThreadPool let core threads time out
 * after KEEP_ALIVE_SECONDS, so an idle pool releases its threads without an explicit shutdown.
 */
package com.garvevio.opensdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolUtils {

	static final long KEEP_ALIVE_SECONDS = 1;

	private static final ThreadPoolUtils INSTANCE = new ThreadPoolUtils();
	/**
	 * CPU核心数
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	/**
	 * 核心线程数
	 */
	static final int CORE_POOL_SIZE = CPU_COUNT + 1;

	/**
	 * 最大线程数
	 */
	static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;


	private ThreadPoolUtils() {
	}

	public static ExecutorService newThreadPool() {
		// The queue is unbounded, and ThreadPoolExecutor adds threads beyond the core size only
		// when the queue is full. With 4 CPUs this gives a core of 5 and a maximum of 9, but the
		// pool runs at most 5 threads.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
				KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		allowCoreTimeout(executor, true);
		return executor;
	}

	public static ExecutorService newThreadPool(ThreadFactory factory) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
				KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), factory);
		allowCoreTimeout(executor, true);
		return executor;
	}

	/**
	 * 控制核心线程是否允许超时。
	 */
	@SuppressLint("NewApi")
	public static void allowCoreTimeout(ThreadPoolExecutor executor, boolean value) {
		// allowCoreThreadTimeOut exists only from API level 9, hence the version check and the
		// lint suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			executor.allowCoreThreadTimeOut(value);
		}
	}

	public static ExecutorService newSingleThreadPool() {
		return Executors.newSingleThreadExecutor();
	}

	public static Executor getMainThreadExecutor() {
		return INSTANCE.mainThreadExecutor;
	}

	private final Executor mainThreadExecutor = new MainThreadExecutor();

	private static class MainThreadExecutor implements Executor {

		@Override
		public void execute(Runnable command) {
			// Creates a new Handler for each task; posted tasks run later on the main thread in
			// the order they were posted.
			new Handler(Looper.getMainLooper()).post(command);
		}
	}
}
