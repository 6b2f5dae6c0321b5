/*
 * Runs a subclass's execute method repeatedly on one background worker thread, which init starts
 * and destroy stops. Between runs the worker sleeps for the number of milliseconds the last run
 * returned. The volatile flags and the mutex are shared by the caller's thread and the worker:
 * destroy raises shutdown, wakes any sleep and joins the thread.
 */
package com.zenmemex.util;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在一个后台线程中循环执行任务，直到调用destroy
 */
public abstract class AbstractSimpleTask {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private volatile boolean inited = false;
	private volatile boolean shutdown = false;
	private final Thread[] threads = new Thread[1];
	private final Object mutex = new Object();
	
	/**
	 * 任务执行体，返回下次执行前等待的毫秒数。
	 * 返回0时一直等待，直到调用destroy。
	 * 抛出异常时，工作线程直接退出。
	 * @return 下次执行前等待的毫秒数
	 * @throws Exception 任务执行失败
	 */
	public abstract long execute() throws Exception;
	
	public class WorkerThread extends Thread {
		public void run() {
			setName(getClass().getCanonicalName() + " WorkerThread");
			logger.info("WorkerThread running.");
	        while(!shutdown) {
	        	long wait;
	        	try {
	        		wait = execute();
	        	} catch(Exception ex) {
	        		logger.error(ex.getMessage(), ex);
	        		break;
	        	}
	        	
	        	// shutdown is checked again under the same lock that destroy uses to notify, so a
	        	// destroy that lands between execute returning and the wait starting is not
	        	// missed. A return of 0 waits until notified, and a negative return makes
	        	// Object.wait throw IllegalArgumentException.
	        	synchronized (mutex) {
		        	if (!shutdown) {
		        		try {
		        			mutex.wait(wait);
		        		} catch (InterruptedException ex) {
		        			logger.error(ex.getMessage(), ex);
		        		}
		        	}
				}
	        }
	        logger.info("WorkerThread exited.");
		}
		
	}
	
	@PostConstruct	
	public void init() {
		// Stops a second thread from being started when init is called more than once.
		if (!inited) {
			inited = true;
			threads[0] = new WorkerThread();
			
			//启动线程
			for(Thread thread : threads) {
				thread.start();
			}
		}
	}
	
	@PreDestroy
	public void destroy() {
		shutdown = true;
		
		synchronized (mutex) {
			mutex.notifyAll();
		}
		
		for(Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}
}
