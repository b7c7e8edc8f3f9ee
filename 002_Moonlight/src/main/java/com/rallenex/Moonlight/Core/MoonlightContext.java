/*
 * Holds the shared runtime services (properties, pool manager, output and error streams, thread
 * pool) in one object that can be passed around. The no-argument constructor points the streams at
 * the console and leaves everything else null until set. initLogs can later redirect both streams
 * to files.
 */
package com.rallenex.Moonlight.Core;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ThreadPoolExecutor;

public class MoonlightContext {
	private SystemProperties systemProperties;
	private DatabaseConnectionPoolManager PoolManager;
	private PrintStream ErrorStream;
	private PrintStream OutputStream;
	private ThreadPoolExecutor threadPool;
	
	public MoonlightContext(){
		ErrorStream = System.err;
		OutputStream = System.out;
	}

	public MoonlightContext(SystemProperties p, 
			DatabaseConnectionPoolManager d,
			PrintStream o,
			PrintStream e,
			ThreadPoolExecutor t){
		systemProperties = p;
		PoolManager = d;
		OutputStream = o;
		ErrorStream = e;
		threadPool = t;
	}
	
	/**
	 * Needs systemProperties to be set. If LOGTOSYSTEM is "YES" in any case, console output is
	 * kept. Otherwise log files are named from properties keyed by the owner class's simple name:
	 * for a class Worker, "WorkerOutput" defaults to Worker.out.log and "WorkerErrorOutput" to
	 * Worker.errors.log.
	 */
	public void initLogs(Class ownerClass) throws Exception {
		if ("YES".equalsIgnoreCase(getSystemProperties().getProperty("LOGTOSYSTEM", "NO"))){
			setOutputStream(System.out);
			setErrorStream(System.err);
		} else {
			// The true argument opens the file in append mode, so earlier log content is kept.
			setOutputStream(new PrintStream(new FileOutputStream(
					getSystemProperties().getProperty(ownerClass.getSimpleName() + "Output", ownerClass.getSimpleName() + ".out.log"), true)));
			setErrorStream(new PrintStream(new FileOutputStream(
					getSystemProperties().getProperty(ownerClass.getSimpleName() + "ErrorOutput",
							ownerClass.getSimpleName() + ".errors.log"), true)));
		}
	}

	public SystemProperties getSystemProperties() {
		return systemProperties;
	}

	public void setSystemProperties(SystemProperties systemProperties) {
		this.systemProperties = systemProperties;
	}

	public DatabaseConnectionPoolManager getPoolManager() {
		return PoolManager;
	}

	public void setPoolManager(DatabaseConnectionPoolManager poolManager) {
		PoolManager = poolManager;
	}

	public PrintStream getErrorStream() {
		return ErrorStream;
	}

	public void setErrorStream(PrintStream errorStream) {
		ErrorStream = errorStream;
	}

	public PrintStream getOutputStream() {
		return OutputStream;
	}

	public void setOutputStream(PrintStream outputStream) {
		OutputStream = outputStream;
	}

	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}
	
	
}
