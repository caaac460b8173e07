/*
 * Runs a command-line collector. main parses the options into Arguments and builds a DbWatcher
 * from the resulting ini files. It then calls open, start and close in that order and maps the
 * outcome to a process exit code. The constructor loads one DwProp per ini file and validates all
 * of them, and open starts the optional loopback shutdown listener and sets up loggers and the
 * index status file. start queues one job per DwProp and runs threadFactor worker threads that
 * share this object's JobQueue, DbWatcherRecord and one ErrorListener, while a Watchman thread
 * observes that listener and the worker group.
 */
package com.seldatix.dbwatcher;

import com.seldatix.dbwatcher.db.DbType;
import com.seldatix.dbwatcher.tool.DqIndexStatus;
import com.seldatix.dbwatcher.tool.DwProp;
import com.seldatix.dbwatcher.tool.JobQueue;
import com.seldatix.dbwatcher.tool.LoggerMap;
import com.seldatix.dbwatcher.util.ErrorHandler;
import com.seldatix.dbwatcher.util.ErrorListener;
import com.seldatix.dbwatcher.util.Logger;
import com.seldatix.dbwatcher.util.Watchman;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class DbWatcher {

	/**
	 * Stays null unless some DwProp enables WRITE_INDEX_STATUS; openIndexStatus assigns it and
	 * closeIndexStatus skips closing while it is null.
	 */
	private DqIndexStatus indexStatus = null;

	private final JobQueue jobQueue;
	
	private LoggerMap loggers = null;

	/**
	 * Holds DwProp objects in the order of the ini files given to the constructor; start queues
	 * one job per entry in that order.
	 */
	private List props = null;

	/**
	 * Base directory for relative ini, append-list, record, log and insert/delete file paths; when
	 * null, new File(null, name) treats each name as a plain path.
	 */
	private File prefix = null;

	private File appendListFile = null;

	/**
	 * Set by -i; it switches checkConstraints and the .old file selection to initialization mode,
	 * where delete files, incremental queries and CHANGE_DOC_ID are not required but DOC_ID is.
	 */
	private boolean initialize = false;

	/**
	 * Number of worker threads start creates; parse guarantees at least 1.
	 */
	private int threadFactor = 0;
	
	private DbWatcherRecord record = null;

	/**
	 * Target of record.writeTo after a successful run; null skips writing.
	 */
	private File recordFile = null;
	
	/**
	 * Shared by every worker, the Watchman and the shutdown listener: invokeError carries a
	 * failure or shutdown request, and start calls invokeOkay once the workers are done.
	 */
	private final ErrorListener listener = new ErrorListener();
	
	/**
	 * Shutdown port from --port; the default -1 means open starts no listener.
	 */
	private int port = -1;

	private static final String EXTENSION = ".ini";

	private static final String DEFAULT_INI = "DBWatcher" + EXTENSION;

	private static final String USAGE_STRING =
		"Usage: [-i] [-t <NUMBER>] [--port <NUMBER>] [[-p <DIR>] [-r <FILE>][-a <FILE>]] [<PATH>...]";

	/**
	 * Process exit codes chosen by main; SUCCESS is used only when start returns a positive total.
	 */
	private class DwCode {

		private static final int SUCCESS = 0;

		private static final int ILLEGAL_ARGUMENTS = -1;

		private static final int NOTHING_COLLECTED = -2;

		private static final int OTHERS = -3;
	}

	/**
	 * Option letters that follow a single '-' and option names that follow '--'; parse compares
	 * argument text against them.
	 */
	private static class Options{
		
		public static final char THREAD_FACTOR = 't';

		public static final char PREFIX = 'p';
		
		public static final char APPEND_LIST_FILE = 'a';
		
		public static final char RECORD_FILE = 'r';

		public static final char INITIALIZE = 'i';
		
		public static String SHUTDOWN_PORT = "port";
		
		public static String SINGLE_INDICATOR = "-";
		
		public static String STRING_INDICATOR = "--";
	}
	
	/**
	 * Immutable result of parse; iniFiles already has directories expanded and, outside
	 * initialization, .old substitutions applied.
	 */
	public static class Arguments {

		public final int threadFactor;

		public final boolean initialize;

		public final File prefix;

		public final File appendListFile;
		
		public final List iniFiles;
		
		public final File recordFile;
		
		public final int port;
		
		public Arguments(int threadFactor, boolean initialize, File prefix, File appendListFile, 
				List iniFiles, File recordFile, int port) {
			this.threadFactor = threadFactor;
			this.initialize = initialize;
			this.prefix = prefix;
			this.appendListFile = appendListFile;
			this.iniFiles = iniFiles;
			this.recordFile = recordFile;
			this.port = port;
		}

		public String toString() {
			return "[thread=" + threadFactor 
				+ ", initialize=" + initialize 
				+ ", prefix=" + prefix
				+ ", appendListFile=" + appendListFile 
				+ ", files=" + iniFiles 
				+ ", port=" + port
				+ "]";
		}
	}

	/**
	 * Exits with ILLEGAL_ARGUMENTS if parsing throws and with OTHERS if construction, open or
	 * start throws; close runs even when start fails. Otherwise the start result picks the code:
	 * for example, 12 gives SUCCESS, 0 gives NOTHING_COLLECTED, and -1 gives OTHERS.
	 */
	public static void main(String[] args) {

		boolean error = true;

		Arguments arguments = null;

		try {
			arguments = parse(args);

			error = false;
		} catch (Exception e) {
			ErrorHandler.getInstance().error(e);
		} finally {

			// System.exit inside finally ends the process here, so the code below never runs with
			// a null arguments.
			if (error) {
				System.exit(DwCode.ILLEGAL_ARGUMENTS);
			}
		}
		
		error = true;

		DbWatcher watcher = null;

		int collected = 0;
		
		try {

			watcher = new DbWatcher(arguments.threadFactor, arguments.initialize,
					arguments.prefix, arguments.appendListFile, arguments.iniFiles,
					arguments.recordFile, arguments.port);

			watcher.open();

			try {
				collected = watcher.start();
			} finally {
				watcher.close();
			}

			error = false;
		} catch (Throwable e) {
			ErrorHandler.getInstance().error(e);
		} finally {

			if (error) {
				System.exit(DwCode.OTHERS);
			}
		}

		if(collected > 0){
			System.exit(DwCode.SUCCESS);
		}
		else if(collected == 0){
			System.exit(DwCode.NOTHING_COLLECTED);
		}
		else if(collected < 0){
			System.exit(DwCode.OTHERS);
		}
	}
	
	/**
	 * Reads arguments left to right. Every option must precede the first path, and -p must come
	 * before -a and -r because those are resolved against the prefix known at that moment.
	 * Example: '-t 4 -p /data conf' gives four threads and expands /data/conf.
	 */
	public final static Arguments parse(String[] args) {

		int threadFactor = 0;

		boolean initialize = false;

		File prefix = null;

		File appendListFile = null;
		
		File recordFile = null;
		
		int port = -1;

		// Set once a path is seen; any option after that is rejected with the usage text.
		boolean over = false;

		List iniFiles = new ArrayList();

		for (int i = 0; i < args.length; i++) {

			String argument = args[i];

			if (isOption(argument)) {

				if(over){
					throw new IllegalArgumentException(USAGE_STRING);
				}

				// Single-letter form: exactly '-' plus one character, such as '-t'.
				if (argument.length() == 1 + Options.SINGLE_INDICATOR.length()) {
					switch (getOption(argument)) {
					case Options.THREAD_FACTOR:

						// Zero means -t has not been given yet, since any value given must be
						// positive.
						if (threadFactor != 0) {
							throw new IllegalArgumentException("A duplicated argument: -t");
						}

						ensureNextArgument(args, i, "Specify the number of threads.");

						threadFactor = Integer.parseInt(args[++i]);

						if (threadFactor <= 0) {
							throw new IllegalArgumentException("Thread factor should be larger than 0.");
						}

						break;
					case Options.INITIALIZE:

						if (initialize) {
							throw new IllegalArgumentException("A duplicated argument: -i");
						}

						initialize = true;

						break;
					case Options.PREFIX:

						if (prefix != null) {
							throw new IllegalArgumentException("A duplicated argument: -p");
						}
						
						// Rejects -p after -a or -r, because those files were already resolved
						// without a prefix.
						if(appendListFile != null || recordFile != null){
							throw new IllegalArgumentException(USAGE_STRING);
						}

						ensureNextArgument(args, i, "Specify the prefix directory.");

						prefix = new File(args[++i]);

						if (!prefix.isDirectory()) {
							throw new IllegalArgumentException("The prefix should be a directory.");
						}

						break;
					case Options.APPEND_LIST_FILE:

						if (appendListFile != null) {
							throw new IllegalArgumentException("A duplicated argument: -a");
						}

						ensureNextArgument(args, i, "Specify append list file considering prefix if exist.");

						// Without -p the name is used as given. A missing file is accepted; only
						// an existing but unreadable one is rejected.
						appendListFile = new File(prefix, args[++i]);

						if (appendListFile.exists() && !appendListFile.canRead()) {
							throw new IllegalArgumentException("The append list file is not a readable file.");
						}
						
						break;
					case Options.RECORD_FILE:
						
						if(recordFile != null){
							throw new IllegalArgumentException("A duplicated argument: -r");
						}

						ensureNextArgument(args, i, "Specify append list file considering prefix if exist.");

						// A missing record file is allowed, because writeTo creates it along with
						// its parent directories.
						recordFile = new File(prefix, args[++i]);

						if (recordFile.exists() && !recordFile.canWrite()) {
							throw new IllegalArgumentException("The record file is not a writable file.");
						}
						break;
					default:
						
					}
				}
				else if(argument.length() > Options.STRING_INDICATOR.length()){
					
					// Long form: the text after '--', such as 'port' from '--port'.
					String option = argument.substring(Options.STRING_INDICATOR.length());
					
					ensureNextArgument(args, i, "Specify the shutdown port.");
					
					if(option.equals(Options.SHUTDOWN_PORT)){
						
						// A positive value means --port was already parsed, since the default is
						// -1.
						if(port > 0){
							throw new IllegalArgumentException("A duplicated argument: --port");
						}
						
						ensureNextArgument(args, i, "Specify the shutdown port.");
						
						port = Integer.parseInt(args[++i]);
					
						if (port <= 0) {
							throw new IllegalArgumentException("The port should be larger than 0.");
						}
					}
				}

			} else {
				// Paths are resolved against the prefix given so far, which is why -p must precede
				// them.
				iniFiles.add(new File(prefix, argument));
				over = true;
			}
		}

		if (threadFactor == 0) {
			threadFactor = 1;
		}

		if (iniFiles.isEmpty()) {
			// With no paths given, DBWatcher.ini in the prefix directory, or as a plain relative
			// name, is used.
			iniFiles.add(new File(prefix, DEFAULT_INI));
		}

		iniFiles = expandDirectories(iniFiles, initialize);

		return new Arguments(threadFactor, initialize, prefix, appendListFile, iniFiles, recordFile, port);
	}

	/**
	 * Throws unless an argument follows index i; for example, args {"-t"} with i = 0 fails because
	 * a length of 1 is not greater than 1.
	 */
	private static void ensureNextArgument(String[] args, int i, String message) {

		if (!(args.length > i + 1)) {
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Requires every listed file to exist and replaces each directory with its entries ending in
	 * .ini, case-insensitively, so A.INI matches. Outside initialization, each file is swapped for
	 * its '<name>.old' sibling when that sibling exists. The order of directory entries follows
	 * File.list, which is unspecified.
	 */
	private static List expandDirectories(List files, boolean initialize){
		
		List expanded = new ArrayList(files.size());
		
		Iterator iterator = files.iterator();
		
		while(iterator.hasNext()){
			
			File file = (File)iterator.next();
			
			if(!file.exists()){
				throw new IllegalArgumentException("'"+file.getName()+"' is not exist.");
			}
			
			if (file.isDirectory()) {
				
				String[] names = file.list(new FilenameFilter(){

					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(EXTENSION);
					}
				});
				
				for(int i = 0 ; i < names.length; i++){
					
					if(!initialize){
						
						// For a.ini, a.ini.old is preferred when present; the filter never lists
						// a.ini.old itself because that name does not end with .ini.
						File old = new File(file, names[i]+".old");
					
						if(!old.exists()){
							old = new File(file, names[i]);
						}
						
						if (!old.isFile()) {
							throw new IllegalArgumentException("This '" + old.getName() + "' in '"+file.getName()+"' is not a file.");
						} else {
							expanded.add(old);
						}
					}
					else{
						File ini = new File(file, names[i]);
						
						if (!ini.isFile()) {
							throw new IllegalArgumentException("This '" + ini.getName() + "' in '"+file.getName()+"' is not a file.");
						} else {
							expanded.add(ini);
						}
					}
				}
			}
			else{
					
					if(!initialize){
						String filePath = file.getPath();
					
						File old = new File(filePath+".old");
					
						if(!old.exists()){
							old = file;
						}
					
						if (!old.isFile()) {
							throw new IllegalArgumentException("This '"+old.getName()+" is not a file.");
						} else {
							expanded.add(old);
						}
					}
					else{
						// In initialization mode the given file is used directly; its existence
						// was already checked above.
						expanded.add(file);
					}
			}
		}
		
		return expanded;
	}
	
	/**
	 * Performs the same directory expansion, but without .old substitution and without an isFile
	 * check on plain files.
	 */
	private static List expandDirectories(List files){
		
		List expanded = new ArrayList(files.size());
		
		Iterator iterator = files.iterator();
		
		while(iterator.hasNext()){
			
			File file = (File)iterator.next();
			
			if(!file.exists()){
				throw new IllegalArgumentException("'"+file.getName()+"' is not exist.");
			}
			
			if (file.isDirectory()) {
				
				String[] names = file.list(new FilenameFilter(){

					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(EXTENSION);
					}
				});
				
				for(int i = 0 ; i < names.length; i++){
					
					File ini = new File(file, names[i]);
					
					if (!ini.isFile()) {
						throw new IllegalArgumentException("This '" + ini.getName() + "' in '"+file.getName()+"' is not a file.");
					} else {
						expanded.add(ini);
					}
				}
			}
			else{
				expanded.add(file);
			}
		}
		
		return expanded;
	}
	
	/**
	 * Returns the letter of a two-character option such as '-i'; any other length raises the usage
	 * text.
	 */
	private static char getOption(String argument) {

		if (argument.length() == 2) {
			return argument.charAt(1);
		} else {
			throw new IllegalArgumentException(USAGE_STRING);
		}
	}

	/**
	 * Returns true if the specified string is null or zero-length.
	 */
	private static boolean isEmpty(String string) {

		if (string == null || string.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any argument starting with '-' counts as an option, including a lone '-'.
	 */
	private static boolean isOption(String arg) {

		if (arg.length() >= 1 && arg.charAt(0) == '-') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads every ini file into a DwProp relative to the prefix and validates all of them before
	 * returning, so a bad configuration fails here before open is ever called.
	 */
	public DbWatcher(int threadFactor, boolean initialize, File prefix,
			File appendListFile, List iniFiles, File recordFile, int port) throws FileNotFoundException, IOException {

		this.jobQueue = new JobQueue();
		this.loggers = new LoggerMap();
		this.props = new LinkedList();
		this.indexStatus = null;

		this.threadFactor = threadFactor;
		this.initialize = initialize;
		this.prefix = prefix;
		this.appendListFile = appendListFile;
		this.record = new DbWatcherRecord();
		this.recordFile = recordFile;
		this.port = port;
		
		DwProp prop = null;

		Iterator iterator = iniFiles.iterator();

		while (iterator.hasNext()) {
			prop = new DwProp((File) iterator.next(), this.prefix);
			this.props.add(prop);
		}

		this.checkConstraints();
	}

	/**
	 * Delegates to the LoggerMap that openLoggers fills; returnLogger is the matching call that
	 * hands a logger back to it.
	 */
	public Logger acquireLogger(File prefix) throws IOException {

		return this.loggers.getLogger(prefix);
	}

	/**
	 * Closes the loggers first, then the index status. The inner finally runs the second step even
	 * if closing the loggers throws, and an IOException from that step is reported rather than
	 * thrown.
	 */
	public void close() {

		try {
			closeLoggers();
		} finally {
			try {
				closeIndexStatus();
			} catch (IOException e) {
				ErrorHandler.getInstance().error(e);
			}
		}
	}

	public DqIndexStatus getIndexStatus() {
		return indexStatus;
	}

	public JobQueue getJobQueue() {
		return jobQueue;
	}
	
	public DbWatcherRecord getRecord(){
		return record;
	}

	/**
	 * Must run before start, because it sets up the loggers and index status that the workers can
	 * reach through this object.
	 */
	public void open() throws IOException {
		
		if(this.port > 0){

			// The listener thread is a daemon, so it does not keep the JVM running once the other
			// threads end.
			Thread listener = new Thread(new ShutdownListener(this.port));
			
			listener.setName("DbWatcher Shutdown Listener:"+this.port);
			listener.setDaemon(true);
			
			listener.start();
		}

		openLoggers();

		openIndexStatus();
	}

	public void returnLogger(Logger logger) {
		this.loggers.returnLogger(logger);
	}

	/**
	 * Returns the sum of the done jobs' return codes; for example, jobs returning 3 and 4 give 7.
	 * It returns -1 when the Watchman reports an error or a shutdown request, and DwCode.OTHERS
	 * when an exception escapes setup or the run.
	 */
	public int start() throws InterruptedException {

		ThreadGroup group = new ThreadGroup("DbWatcher Runnables");

		// Stays true until every worker has been joined, so the finally block knows to wait for
		// workers still running after a failure.
		boolean thrownInDuring = true;
		
		Thread[] threads = null;
		
		Thread watchmanThread = null;
		
		DbWatcherRunnable runnable = null;
		
		try {

			Iterator iterator = this.props.iterator();
			
			DwProp property = null;

			while (iterator.hasNext()) {
				property = (DwProp) iterator.next();
				this.jobQueue.addJob(this.jobQueue.new Job(property));
			}

			threads = new Thread[this.threadFactor];
			
			// Watchman is given the shared listener and the ThreadGroup that holds every worker.
			Watchman watchman = new Watchman(listener, group);

			watchmanThread = new Thread(watchman);
			
			watchmanThread.setName("DbWatcher Exception Listener");
			watchmanThread.setDaemon(true);
			
			for (int i = 0; i < threads.length; i++) {
				
				// Every worker receives this DbWatcher, so all of them can reach the same
				// JobQueue, record, loggers and index status.
				runnable = new DbWatcherRunnable(this, this.prefix, this.appendListFile, this.initialize, listener);
				
				runnable.setId((i+1));

				threads[i] = new Thread(group, runnable);
				
				threads[i].setName("DbWatcher Collecting Thread-"+(i+1));
			}
			
			// Watchman starts before the workers, so it is already running when they can first
			// report through the listener.
			watchmanThread.start();

			for (int i = 0; i < threads.length; i++) {
				threads[i].start();
			}

			for (int i = 0; i < threads.length; i++) {
				threads[i].join();
			}

			thrownInDuring = false;
			
			// Signals the shared listener that all workers have ended; the join that follows waits
			// for the Watchman thread to finish.
			this.listener.invokeOkay();
			
			watchmanThread.join();

			if (watchman.isError()) {
				
				Exception exception = watchman.getException();
				
				if(exception != null){
					
					// A shutdown request is logged as a warning and any other failure as an error;
					// in both cases the record is not written and start returns -1.
					if(exception instanceof ShutdownException){
						ErrorHandler.getInstance().warn(exception.getMessage());
					}
					else{
						ErrorHandler.getInstance().error(exception);
					}
				}
			} 
			else{
				
				// Written only on the success path, after every worker has been joined, so the
				// counters are final.
				record.writeTo(this.recordFile);

				int collected = 0;
				
				Iterator doneJobIterator = jobQueue.getDoneJobs().iterator();
				
				while(doneJobIterator.hasNext()){
					collected += ((JobQueue.Job)doneJobIterator.next()).getReturnCode();
				}

				return collected;
			}
		} catch (InterruptedException e) {

			// Reports the interruption to the listener before rethrowing it to main, which then
			// exits with OTHERS.
			this.listener.invokeError(e);

			throw e;
		}
		catch (Exception e) {

			this.listener.invokeError(e);

			ErrorHandler.getInstance().error(e);

			return DwCode.OTHERS;
		} finally {
			
			// Runs on every exit path, so the listener is signalled even after a failure, before
			// the Watchman thread is joined.
			this.listener.invokeOkay();
			
			try{
				if(watchmanThread != null && watchmanThread.isAlive()){
					watchmanThread.join();
				}
			}
			finally{
				// Runs only when a failure came before all joins completed; it waits for any
				// worker still alive so that none outlives start.
				if(thrownInDuring && threads != null){
					for(int i = 0; i < threads.length; i++){
						if(threads[i] != null && threads[i].isAlive()){
							threads[i].join();
						}
					}
				}
			}

		}

		return -1;
	}
	
	/**
	 * Validates each DwProp in turn. Insert and delete paths from all ini files go into one set of
	 * canonical files, so no two of them may name the same file; for example, out/a.txt and
	 * ./out/a.txt clash.
	 */
	private void checkConstraints() throws IOException {
		
		Set files = new HashSet();
		
		Iterator iterator = this.props.iterator();
		
		DwProp property = null;

		while (iterator.hasNext()) {
			
			property = (DwProp) iterator.next();

			String protocol = property.getString("TRANSMIT_PROTOCOL");

			// The comparison is case-sensitive: only FILE, DQIR or an empty value passes.
			if (!protocol.equals("FILE") && !isEmpty(protocol)
					&& !protocol.equals("DQIR")) {
				throw new IllegalArgumentException(
						"Unsupported TRANSMIT_PROTOCOL: " + protocol);
			}

			if ("FILE".equalsIgnoreCase(property.getString("TRANSMIT_PROTOCOL"))) {

				String value = null;

				value = property.getString("TRANSMIT_INSERT_FILENAME", null);
				
				if (value != null) {
					
					File file = new File(prefix, value).getCanonicalFile();

					if(!files.add(file)){
						throw new IllegalArgumentException("Duplicated insert file is not allowed: "+file.getName()); 
					}
				}

				// Either the plain key or its '1' variant satisfies the rule.
				if (property.getString("FULL_SQL_QUERY", null) == null
						&& property.getString("FULL_SQL_QUERY1", null) == null) {
					throw new IllegalArgumentException(
							"An empty query is not allowed: FULL_SQL_QUERY");
				}
				
				if (!initialize) {

					value = property.getString("TRANSMIT_DELETE_FILENAME", null);
					if (value != null) {
						
						File file = new File(prefix, value).getCanonicalFile();

						if(!files.add(file)){
							throw new IllegalArgumentException("Duplicated delete file is not allowed: "+file.getName()); 
						}
					}

					if (property.getString("INCREMENTAL_SQL_QUERY", null) == null
							&& property.getString("INCREMENTAL_SQL_QUERY1", null) == null) {
						throw new IllegalArgumentException("An empty query is not allowed: INCREMENTAL_SQL_QUERY");
					}
				}
			}

			// A missing INSERT_FILE_SIZE defaults to 1 and passes.
			if (property.getInt("INSERT_FILE_SIZE", 1) <= 0) {
				throw new IllegalArgumentException(
						"Insert file size should be larger than 0 ");
			}

			String driverType = property.getString("DRIVER_TYPE", null);

			if (null == driverType) {
				throw new IllegalArgumentException(
						"Driver type should be specified with key: DRIVER_TYPE.");
			}

			boolean useJdbcURL = property.getBoolean("USE_JDBC_URL", false);

			// UNKNOWN means the driver type is not a known one (custom)
			if (DbType.getType(driverType) == DbType.UNKNOWN
					&& !useJdbcURL) {
				// A custom driver needs an explicit JDBC URL, because DbType cannot supply one.
				throw new IllegalArgumentException(
						"USE_JDBC_URL should be specified if DRIVER_TYPE is custom.");
			}

			if (useJdbcURL && property.getString("JDBC_URL", null) == null) {
				throw new IllegalArgumentException(
						"JDBC_URL should be specified if USE_JDBC_URL is true.");
			}
			
			// The required id key depends on the mode: CHANGE_DOC_ID for normal runs and a
			// non-empty DOC_ID for -i.
			if (!initialize) {

				if (property.getString("CHANGE_DOC_ID", null) == null) {
					throw new IllegalArgumentException(
							"Id generation rule should be specified with key: CHANGE_DOC_ID.");
				}
			} else {

				if (DwProp.isEmpty(property.getString("DOC_ID"))) {
					throw new IllegalArgumentException(
							"Id generation rule should be specified with key: DOC_ID.");
				}
			}
		}
	}

	private void closeIndexStatus() throws IOException {

		if (this.indexStatus != null) {
			this.indexStatus.close();
		}
	}
	
	private void closeLoggers() {

		if (loggers != null) {
			loggers.closeAll();
		}
	}

	/**
	 * For each DwProp with WRITE_INDEX_STATUS set, creates <prefix>/conf and opens
	 * conf/indexd.status there. The byte order is big-endian unless SERVER_ENDIAN is LITTLE in any
	 * letter case; for example, 'little' gives little-endian and 'BIG' gives big-endian.
	 */
	private void openIndexStatus() throws IOException {

		String serverEndian = null;
		
		Iterator iterator = props.iterator();
		
		DwProp property = null;

		while (iterator.hasNext()) {

			property = (DwProp) iterator.next();

			if (property.getBoolean("WRITE_INDEX_STATUS")) {

				serverEndian = property.getString("SERVER_ENDIAN");

				boolean isBigEndian = !("LITTLE".equalsIgnoreCase(serverEndian));

				File confDir = new File(this.prefix, "conf");

				confDir.mkdirs();

				this.indexStatus = new DqIndexStatus(new File(confDir,
						"indexd.status").getAbsolutePath(), isBigEndian);
			}
		}
	}

	/**
	 * Registers the LOG and FAILLOG paths of every DwProp with the LoggerMap, relative to the
	 * prefix; empty or null values are skipped.
	 */
	private void openLoggers() throws IOException {

		String path = null;
		
		Iterator iterator = props.iterator();
		
		DwProp property = null;
		
		while (iterator.hasNext()) {

			property = (DwProp) iterator.next();

			path = property.getString("LOG");

			if (!isEmpty(path)) {
				loggers.register(this.prefix, path);
			}

			path = property.getString("FAILLOG");

			if (!isEmpty(path)) {
				loggers.register(this.prefix, path);
			}
		}
	}

	/**
	 * Counts shared by all workers; each add and get locks the record, so concurrent additions are
	 * not lost.
	 */
	public class DbWatcherRecord {
		
		private int inserted;
		
		private int modified;
		
		private int deleted;
		
		public void addDeleted(int deleted){
			synchronized (this) {
				this.deleted += deleted;
			}
		}
		
		public void addInserted(int inserted){
			synchronized (this) {
				this.inserted += inserted;
			}
		}
		
		public void addModified(int modified){
			synchronized (this) {
				this.modified += modified;
			}
		}
		
		public int getDeleted(){
			synchronized (this) {
				return this.deleted;
			}
		}
		
		public int getInserted(){
			synchronized (this) {
				return inserted;
			}
		}
		
		public int getModified(){
			synchronized (this) {
				return modified;
			}
		}
		
		/**
		 * Stores the three counts as a Java properties file, creating missing parent directories;
		 * a null file writes nothing. It reads the fields without locking, and start calls it only
		 * after every worker has been joined.
		 */
		public void writeTo(File file) throws FileNotFoundException, IOException{
			
			if(file == null){
				return;
			}
			
			File parent = file.getParentFile();
			
			if(parent !=null && !parent.exists()){
				parent.mkdirs();
			}
			
			Properties properties = new Properties();
			
			properties.setProperty("inserted", String.valueOf(this.inserted));
			properties.setProperty("modified", String.valueOf(this.modified));
			properties.setProperty("deleted", String.valueOf(this.deleted));
	
			FileOutputStream out = new FileOutputStream(file);
			try {
				properties.store(out, "DbWatcher Collecting Record");
			} finally {
				out.close();
			}
		}
	}
	
	/**
	 * Reports a shutdown request through the shared listener, the same channel workers use for
	 * errors; start then logs it as a warning.
	 */
	private void shutdown(ShutdownException exception){
		this.listener.invokeError(exception);
	}
	
	/**
	 * Accepts connections on the loopback interface only and hands each one to its own daemon
	 * ShutdownRunner, so a slow client does not block later requests.
	 */
	private final class ShutdownListener implements Runnable {

		public static final int DEFAULT_TIME_OUT = 3000;
		
		private final int port;
		
		public ShutdownListener(int port){
			this.port = port;
		}

		public void run()  {
			
			try {
				// A backlog of 0 leaves the queue length to the implementation; binding to the
				// loopback address keeps other hosts from connecting.
				ServerSocket server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
				try {
					// Interruption is checked only after accept returns, that is, once per
					// connection.
					do {
						Socket socket = server.accept();
						
						// Each client gets 3000 ms per read; a timeout surfaces as an IOException
						// in the runner, which then closes the socket.
						socket.setSoTimeout(DEFAULT_TIME_OUT);
						
						Thread handler = new Thread(new ShutdownRunner(socket));
						
						handler.setDaemon(true);
						handler.start();
						
					} while (!Thread.currentThread().isInterrupted());
				} finally {
					server.close();
				}
			} 
			catch (IOException e) {
				ErrorHandler.getInstance().error(e, "Listening for a shutdown request on port " + port + " was failed.");
			}
		}

		/**
		 * Reads one fixed-length message and triggers shutdown only if it matches
		 * SHUTDOWN_PROTOCOL byte for byte.
		 */
		private final class ShutdownRunner implements Runnable {

			private final Socket socket;

			private ShutdownRunner(Socket socket) {
				this.socket = socket;
			}

			public void run() {
				try {

					InputStream stream = socket.getInputStream();

					byte[] buffer = new byte[SHUTDOWN_PROTOCOL.length];
					
					// A short message leaves zero bytes at the end of the buffer, so the
					// comparison below fails and nothing happens; that is why the boolean result
					// is not checked.
					readFully(stream, buffer);
					
					if(Arrays.equals(SHUTDOWN_PROTOCOL, buffer)){
						Date date = new Date(System.currentTimeMillis());
						String address = String.valueOf(socket.getInetAddress());
						String message = "Shutdown is requested at "+date+" from "+address;
						
						DbWatcher.this.shutdown(new ShutdownException(DbWatcher.this, message));
					}
				}
				catch(IOException e){	
				}	
				finally {
					// The socket is closed on every path, including read timeouts and messages
					// that do not match.
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
			
			/**
			 * Reads until the buffer is full or the stream ends; for example, 'shut' and 'down'
			 * arriving as two 4-byte reads fill the 8-byte buffer and return true.
			 */
			private boolean readFully(InputStream stream, byte[] buffer) throws IOException{
				
				int index = 0;
				
				int read = 0;
				
				int toRead = buffer.length;
				
				while((read = stream.read(buffer, index, toRead)) != -1){
					
					index += read;
					
					toRead -= read;
					
					if(toRead == 0){
						break;
					}
				}
				
				return (index == buffer.length);
			}
		}
	}
	
	/**
	 * The eight ASCII bytes a client must send to the --port listener to request shutdown.
	 */
	public static final byte[] SHUTDOWN_PROTOCOL = {'s','h','u','t','d','o','w','n'};
	
	/**
	 * Carries the shutdown message through the listener; start recognizes this type and logs it as
	 * a warning instead of an error.
	 */
	private static final class ShutdownException extends Exception {

		private static final long serialVersionUID = -3535858513668437536L;
		
		private final DbWatcher watcher;

		public ShutdownException(DbWatcher watcher, String message){
			super(message);
			this.watcher = watcher;
		}
	};
}
