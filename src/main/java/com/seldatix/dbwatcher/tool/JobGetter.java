package com.seldatix.dbwatcher.tool;

/**
 * 일을 뺏아가모 무엇을 했는지를 알려줘야 한다.
 * 이를 위해 만들어진 interface.
 */
public interface JobGetter {
	/**
	 * Returns the job finished since the last takeJob call, or null if there is none.
	 */
	JobQueue.Job getWhatYouDid ();
}
