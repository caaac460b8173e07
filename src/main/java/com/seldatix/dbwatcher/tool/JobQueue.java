/*
 * Hands out settings-driven jobs to worker threads, grouped by the database connection each job
 * uses. addJob derives the url, user and password through JdbcManager and files the job under that
 * key in a waiting list. takeJob first takes back the worker's finished job, if there is one, and
 * then gives out the next. The chosen key has the fewest jobs currently out, with ties going to
 * the most jobs waiting, and within one key jobs leave in insertion order. Both calls lock the
 * queue, and takeJob returns null once nothing waits.
 */
package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.db.JdbcManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * db를 통해 일을하는 작업들을 집어넣고 빼는 일등을 한다.
 */
public class JobQueue {

	/**
	 * File,DQIR일 경우 동일한 Database에 접속하므로 현재 접속정보를 갖고 있는다.
	 */
	private class ConnectionKey {
		/**
		 * Jobs whose settings resolve to the same url, username and password share one key, and so
		 * share one waiting list and one in-flight count.
		 */
		private final String url;
		private final String username;
		private final String password;
		
		private ConnectionKey (String url, String username, String password) {
			this.url      = url;
			this.username = username;
			this.password = password;
		}
		
		/**
		 * Equality compares all three fields by value, so keys built separately for each job in
		 * addJob still match in the HashMaps.
		 */
		public boolean equals (Object arg) {
			if ( arg == null )   return false;
			if ( arg == this )   return true;
			if ( arg instanceof ConnectionKey ) {
				ConnectionKey other = (ConnectionKey) arg;
				return url     .equals(other.url) &&
				       username.equals(other.username) &&
				       password.equals(other.password); 
			}
 			return false;
		}
		
		public int hashCode () {
			return url     .hashCode() ^
			       username.hashCode() ^
			       password.hashCode();

		}
		
		public String toString () {
			return new StringBuilder()
			 .append('[')
			 .append("url=").append(url)
			 .append(", username=").append(username)
			 .append(", password=********")
			 .append(']')
			 .toString();
		}
	}

    /**
     * DW작업만이 들어있다.
     */
	public class Job {
		private final DwProp     prop;
		private ConnectionKey key;
		/**
		 * Nothing in this queue sets it, so it stays 0 until a worker stores a result.
		 */
		private int returnCode;
		
		/**
		 * Job is an inner class, so each instance is created through a queue, as queue.new
		 * Job(prop).
		 */
		public Job (DwProp prop) {
			this.prop = prop;
			this.key  = null;
		}
		
		public ConnectionKey getKey() {
			return key;
		}

		public DwProp getProp () {
			return prop;
		}

		public int getReturnCode() {
			return returnCode;
		}
		
		public void setKey(ConnectionKey key) {
			this.key = key;
		}
		
		public void setReturnCode ( int returnCode ) {
			this.returnCode = returnCode;
		}
		
		public String toString() {
			return new StringBuilder()
			 .append('[')
			 .append("properties=").append(prop.toString())
			 .append(", key=").append(key)
			 .append(", return code=").append(returnCode)
			 .append(']')
			 .toString(); 
		}
	}

	/**
	 * 키별로 Job 목록을 관리한다.
	 */
	public class JobMapList {
		/**
		 * Maps each ConnectionKey to a LinkedList of Jobs that is used first-in, first-out.
		 */
		private Map listMap = null;

		private JobMapList () {
			listMap = new HashMap ();
		}

        public String toString() {
			return listMap.toString();
		}
		
		private void deregister (ConnectionKey key) {
			listMap.remove(key);
		}

		private void add (ConnectionKey key, Job job) {
			LinkedList list = (LinkedList) listMap.get(key);
			if ( list == null ) {
				list = new LinkedList();
				listMap.put(key, list);
			}
			list.add(job);
		}

		private Set getJobs() {
			Set    jobSet = new HashSet();
			Iterator it = listMap.values().iterator();
			while ( it.hasNext() ) {
				LinkedList list = (LinkedList) it.next();
				jobSet.addAll( list );
			}
			return jobSet;
		}

		private Set getKeysToDo () {
			Set    keys = new HashSet();
			Iterator it = listMap.entrySet().iterator();
			Map.Entry   entry;
			while ( it.hasNext() ) {
				entry = (Map.Entry) it.next();
				if ( !((List)entry.getValue()).isEmpty() ) {
					keys.add(entry.getKey());
				}
			}
			return keys; 
		}
		
		private void register (ConnectionKey key) {
			LinkedList list = (LinkedList) listMap.get(key);
			if(list == null) {
				listMap.put(key, new LinkedList());
			}
		}
		
		/**
		 * Takes the oldest job and removes the key once its list empties.
		 */
		private Job remove (ConnectionKey key) {
			LinkedList list = (LinkedList) listMap.get(key);
			if(list == null || list.isEmpty()) return null;
			try {
				return (Job) list.removeFirst();
			} finally {
				if ( list.isEmpty() ) deregister(key);
			}
		}

		private int size (ConnectionKey key) {
			List list = (List) listMap.get(key);
			if ( list == null ) return 0;
			return list.size();
		}
	}

	/**
	 * 한 key값에 대한 증가감소 control.
	 */
	private class Condition {
		/**
		 * Counts, per key, the jobs handed out by takeJob and not yet handed back.
		 */
		private final Map  cond = new HashMap();
		
		private Condition () {
		}
		
		public String toString() {
			return cond.toString();
		}
		
		private int decrement (ConnectionKey key) {
			int old = get(key);
			cond.put(key, new Integer(old-1));
			return old-1;
		}

		private int get (ConnectionKey key) {
			Integer i = (Integer) cond.get(key);
			return i == null ? 0 : i.intValue();
		}

		/**
		 * Runs two passes: the first finds the smallest count, the second collects every key with
		 * that count; counts A=1, B=0, C=0 give {B, C}.
		 */
		private Set getMinimum (Set keys) {
			if ( keys.isEmpty() ) return new HashSet();

			if ( keys.size() == 1 ) {
				return new HashSet(keys);
			}
			
			Iterator it = keys.iterator();
			ConnectionKey key;
			int          value;
			int          min = Integer.MAX_VALUE;

			while( it.hasNext() ) {
				key = (ConnectionKey) it.next();
				value = get(key);
				if ( value < min ) {
					min = value;
				}
			}
			
			Set    minKeys = new HashSet();
			it = keys.iterator();
			while( it.hasNext() ) {
				key = (ConnectionKey) it.next();
				value = get(key);
				if ( value == min ) {
					minKeys.add(key);
				}
			}
			return minKeys;
		}

		private int increment (ConnectionKey key) {
			int old = get(key);
			cond.put(key, new Integer(old+1));
			return old+1;
		}

		private void register (ConnectionKey key) {
			Integer i = (Integer) cond.get(key);
			if ( i == null ) {
				cond.put(key, new Integer(0));
			}
		}
	}

	/**
	 * Counts waiting jobs; it rises and falls exactly as jobs enter and leave repositories, so a
	 * positive value means some list is non-empty.
	 */
	private int             totalJobs;
	private final JobMapList  repositories;
	private final Condition   condition;
	/**
	 * Finished jobs grouped by key; entries are only ever added, so getDoneJobs returns every job
	 * handed back so far.
	 */
	private final JobMapList  jobDone;
	
	public JobQueue () {
		this.repositories = new JobMapList();
		this.condition    = new Condition();
		this.jobDone      = new JobMapList();
		totalJobs  = 0;
	}
	
	/**
	 * 일을 추가한다.
	 * @param job 일에 대한 정보들이 들어있고 일을 결과를 받기 위해 register를 한다.
	 */
	public void addJob (Job job) throws SQLException { 
		synchronized(this) {
	        // JdbcManager can throw SQLException here, before anything is registered or counted.
	        JdbcManager jdbcManager = new JdbcManager(job.getProp());
			ConnectionKey key = new ConnectionKey(
				jdbcManager.getUrl(),
				jdbcManager.getUsername(),
				jdbcManager.getPassword()
				);

			job.setKey(key);
			repositories.register(key);
			jobDone     .register(key);
			condition   .register(key);

			repositories.add(key, job);
			totalJobs++;
		}
	}
	
	public Set getDoneJobs() {
		synchronized(this) {
			return jobDone.getJobs();
		}
	}
	
	/**
	 * 일을 가져간다.
	 * @param jg 집어넣어준 process는 데이터를 만들어 넣고 새로운 요청을 해야한다.
	 * @return 새로운 요청에 대한 일.
	 */
	public Job takeJob (JobGetter jg) {
		synchronized(this) {
			// The worker reports the job it just finished, or null on its first call; counting it
			// back before the pick lowers that connection's load for this choice.
			Job doneJob = jg.getWhatYouDid();
			ConnectionKey key;  
			if ( doneJob != null ) {
				key = doneJob.getKey();
				condition.decrement(key);
				jobDone.add(key, doneJob);
			}
			
			Job toDoJob = null;
			if ( totalJobs > 0 ) {
				key = takeJobKey();
				toDoJob = repositories.remove(key);
				condition.increment(key);
				totalJobs--;
			}
			return toDoJob;
		}
	}
	
	public String toString() {
		return new StringBuilder()
		 .append('[')
		 .append("total=").append(totalJobs)
		 .append(", repository=").append(repositories)
		 .append(", done=").append(jobDone)
		 .append(", condition=").append(condition)
		 .append(']')
		 .toString();
	}
	
	/**
	 * 현재 주어져있는 조건대로 가장 가져갈 일이 많은 것을 고른다.
	 */
	private ConnectionKey takeJobKey () {
		ConnectionKey key;
		// A has 1 job out and 3 waiting, B has 0 out and 1 waiting, C has 0 out and 2 waiting:
		// getMinimum gives {B, C}, and the loop below picks C.
		Set    minKeys = condition.getMinimum(repositories.getKeysToDo());
		if ( minKeys == null || minKeys.size() == 0 ) return null;

		Iterator it = minKeys.iterator();
		key = null;
		int          size = Integer.MIN_VALUE;
		int          keySize;
		while ( it.hasNext() ) {
			ConnectionKey thisKey = (ConnectionKey) it.next();
			keySize = repositories.size(thisKey);
			if ( keySize > size ) {
				key  = thisKey;
				size = keySize;
			}
		}
		return key;
	}
}
