package com.rallenex.Moonlight.Core;

import java.util.HashMap;

/**
 * Levels are ordered numbers, and a lower level means more output. A message is written when the
 * configured level is at or below the message's level.
 */
public class Log {
	static public Integer DEBUG = 0;
	static public Integer VERBOSE = 1;
	static public Integer ERROR = 2;
	static public Integer WARNING = 3;
	static public Integer INFO = 4;
	/**
	 * Same value as INFO (4), so both names give the same threshold.
	 */
	static public Integer MINIMAL = 4;
	static public Integer QUIET = 5;
	
	public static HashMap<String, Integer> logLevelTranslator = new LogLevelTranslator();
	/**
	 * Example use:
	 * Integer logLevel = Log.getLogLevel( myWorkerInSelector.getUserContext() );
	 * if (logLevel <= Log.DEBUG) yourPrintStream.write("Something");
	 * @param context
	 * @return the configured log level, or MINIMAL if none is known
	 */
	public static Integer getLogLevel(MoonlightContext context){
		if (context==null) return MINIMAL;
		if (context.getSystemProperties()==null) return MINIMAL;
		
		// Uppercased so names match regardless of case. A missing or unknown name falls back to
		// MINIMAL.
		String logLevel = context.getSystemProperties().getProperty("LOGLEVEL", "MINIMAL").toUpperCase();
		if (logLevelTranslator.containsKey(logLevel))
			return logLevelTranslator.get(logLevel);
		else
			return MINIMAL;
	}
	
	/**
	 * Translates log level names to their numeric values
	 */
	public static @SuppressWarnings("serial") class LogLevelTranslator extends HashMap<String, Integer>{
		public LogLevelTranslator(){
			put("DEBUG", DEBUG);
			put("ERROR", ERROR);
			put("WARNING", WARNING);
			put("INFO", INFO);
			put("MINIMAL", MINIMAL);
			put("QUIET", QUIET);
			put("VERBOSE", VERBOSE);
		}
	}

}
