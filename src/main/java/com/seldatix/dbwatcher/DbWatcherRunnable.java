/*
 * Runs queued jobs one after another: for each job taken from the owner's queue it acquires the
 * job's log and failure log from the owner, runs a DbBridge transfer, mails a report and adds the
 * document counts to the owner's record. run drives the loop, work handles one job, and reportMail
 * decides which mail to send. The per-job fields currentJob, property, log and faillog are
 * reassigned at the top of each iteration and read by work, so they describe one job at a time. An
 * exception that escapes the loop is passed to the error listener.
 */
package com.seldatix.dbwatcher;

import com.seldatix.dbwatcher.tool.DwProp;
import com.seldatix.dbwatcher.tool.JobGetter;
import com.seldatix.dbwatcher.tool.JobQueue;
import com.seldatix.dbwatcher.util.ErrorHandler;
import com.seldatix.dbwatcher.util.ErrorListener;
import com.seldatix.dbwatcher.util.Logger;
import com.seldatix.dbwatcher.util.MailSender;

import java.io.File;
import java.sql.SQLException;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

public class DbWatcherRunnable implements Runnable, JobGetter {

    /**
     * DBWatcher 프로그램이 리포트 메일을 보낼 때 쓰는 Sender 이메일 주소.
     */
    private static final String MAIL_FROM = "noreply@mailer.example";

    /**
     * Set per job from the LOG and FAILLOG properties, and null when that property is empty; both
     * are passed to DbBridge in work.
     */
    private Logger log, faillog;

    private int id;

    private final DbWatcher owner;
    private final File prefix, appFile;
    /**
     * Fixed for the life of this runnable: work passes its negation to sendDocs, and MailFormatter
     * uses it to choose the initialization template.
     */
    private final boolean initialize;
    private JobQueue.Job currentJob = null;
    private DwProp property;
    private final ErrorListener errorListener;

    /**
     * Whitespace-only strings count as non-empty.
     */
    private static boolean isEmpty(String str) {

        return null == str || "".equals(str);
    }

    public DbWatcherRunnable(DbWatcher owner, File prefix, File appFile, boolean initialize,
            ErrorListener errorListener) {
        this.owner = owner;
        this.prefix = prefix;
        this.appFile = appFile;
        this.initialize = initialize;
        this.errorListener = errorListener;
    }

    public DbWatcher getDBWatcher() {
        return owner;
    }

    public int getId() {

        return id;
    }

    /**
     * 프로그램 로그에 출력되는 Header. 가장 앞에 id 가 붙어 있고, 뒤에 Property 의 이름이
     * 붙어 있다. (예)[1:CMS1]
     * 
     * @return 로그에 앞에 붙여주기 위한 String.
     */
    public String getLoggingHeader() {

        // Needs property to be set, so it only works after run has taken a first job; before that
        // property is null and getName throws NullPointerException.
        return new StringBuffer().append("[").append(id).append(":").append(property.getName()).append("]").toString();
    }

    /**
     * After run ends this is the value that ended the loop: null when the queue is drained, or an
     * unprocessed job when the thread was interrupted.
     */
    public JobQueue.Job getWhatYouDid() {
        return currentJob;
    }

    /**
     * Job Queue 에서 Job 을 꺼내 처리한다. Queue 가 비거나 thread 가 interrupt 될 때까지 반복한다.
     */
    public void run() {

        // Cleared only when the loop finishes normally, so an Exception produces invokeError(e)
        // followed by invokeError(), while an Error produces only invokeError() before it
        // propagates.
        boolean errored = true;
        try {
            JobQueue jobQueue = owner.getJobQueue();
            // takeJob runs before the interrupt check, so an interrupted thread still takes one
            // job, leaves it unprocessed and stops.
            while ((currentJob = jobQueue.takeJob(this)) != null && !Thread.currentThread().isInterrupted()) {
                // -1 stays as the job's return code when work throws instead of returning.
                currentJob.setReturnCode(-1);

                property = currentJob.getProp();

                log = null;
                faillog = null;
                String str = property.getString("LOG");
                if (!isEmpty(str)) {
                    // The log path is resolved against prefix, and every acquired logger must be
                    // handed back through returnLogger.
                    log = owner.acquireLogger(new File(prefix, str)); 
                }
                // The nested try/finally blocks return each acquired logger even if acquiring
                // faillog or running work throws, with faillog returned before log.
                try {
                    // 실패 로그 사용할 경우.. 
                    str = property.getString("FAILLOG");
                    if (!isEmpty(str)) {
                        faillog = owner.acquireLogger(new File(prefix, str));
                    }
                    try {

                        // An exception from work leaves the while loop, so this runnable takes no
                        // further jobs.
                        currentJob.setReturnCode(work());
                    } finally {
                        if (faillog != null)
                            owner.returnLogger(faillog);
                    }
                } finally {
                    if (log != null)
                        owner.returnLogger(log);
                }
            }
            errored = false;
        } catch (Exception e) {
            errorListener.invokeError(e);
        } finally {
            if (errored) {
                errorListener.invokeError();
            }
        }

    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Report Mail 을 REPORT_TO 설정에 명시된 구독자들에게 발송한다. <br>
     * <br>
     * 오류 보고서가 있으면 오류 보고서를 보내고, 그렇지 않으면 MAILREPORT 설정이 켜져 있을 때만 성공 보고서를
     * 보낸다. REPORT_TO 나 SMTPNAME 이 비어 있으면 보내지 않는다.
     * 
     * @param prop 메일 설정과 제목에 붙일 파일을 가져오기 위한 property.
     * @param success 성공 보고서.
     * @param error 오류 보고서. 오류가 없으면 null.
     * @see MailSender
     */
    private void reportMail(final DwProp prop, final String success, final String error) throws AddressException,
            MessagingException {
        // MAILREPORT only controls success reports; failure reports are sent whenever recipients
        // and an SMTP host are configured.
        final boolean reportSuccess = prop.getBoolean("MAILREPORT");
        final String mailTo = prop.getString("REPORT_TO");
        final String smtpName = prop.getString("SMTPNAME");

        if (isEmpty(mailTo) || isEmpty(smtpName)) {
            return;
        }

        // A failure report takes precedence: with a non-empty error and MAILREPORT on, only the
        // failure mail is sent.
        if (!isEmpty(error)) {
            MailSender.send(MAIL_FROM, mailTo, smtpName, new StringBuffer().append("DbWatcher Fail Report - ").append(
                    prop.getFile()).toString(), error);
        } else if (reportSuccess && !isEmpty(success)) {
            MailSender.send(MAIL_FROM, mailTo, smtpName, new StringBuffer().append("DbWatcher Success Report - ").append(
                    prop.getFile()).toString(), success);
        }
    }

    /**
     * The finally block closes the bridge, mails a report and updates the record whether open or
     * sendDocs returns or throws; endTime is taken after close, so the total includes closing.
     */
    private int work() throws ClassNotFoundException, SQLException, Exception {

        long startTime = System.currentTimeMillis();
        final DbBridge bridge = new DbBridge(this, property, prefix, log, faillog);
        try {
            bridge.open();

            // run the action
            return bridge.sendDocs(!initialize, appFile);
        } finally {
            bridge.close();
            long endTime = System.currentTimeMillis();
            DbBridge.DbBridgeResult result = bridge.getDbBridgeResult();
            DbWatcherRunnableResult dwResult = new DbWatcherRunnableResult(initialize, currentJob, property, result,
                    startTime, endTime, Thread.currentThread().getName());
            try {
                // The success text is always built, but it is only used when the result carries no
                // exception, because only then is formatFail skipped and error left null.
                reportMail(property, MailFormatter.formatSuccess(dwResult), result.getException() == null ? null
                        : MailFormatter.formatFail(dwResult));
            } catch (AddressException ae) {
                // Mail failures are caught and only warned here, so they do not replace sendDocs'
                // return value or its exception.
                ErrorHandler.getInstance().warn(ae, "Sending mail is failed.");
            } catch (MessagingException me) {
                ErrorHandler.getInstance().warn(me, "Sending mail is failed.");
            }

            // Counts are added to the owner's record even when the job failed.
            DbWatcher.DbWatcherRecord r = owner.getRecord();
            r.addInserted(result.getNumInserted());
            r.addModified(result.getNumModified());
            r.addDeleted(result.getNumDeleted());
        }

    }

    /**
     * Snapshot of one finished job, handed to MailFormatter to fill the report template.
     */
    public class DbWatcherRunnableResult {

        public final boolean initialize;
        public final JobQueue.Job job;
        public final DwProp property;
        public final DbBridge.DbBridgeResult result;
        public final long start;
        public final long end;
        public final String threadName;

        public DbWatcherRunnableResult(boolean initialize, JobQueue.Job job, DwProp property,
                DbBridge.DbBridgeResult result, long start, long end, String threadName) {
            this.initialize = initialize;
            this.job = job;
            this.property = property;
            this.result = result;
            this.start = start;
            this.end = end;
            this.threadName = threadName;
        }
    }

}
