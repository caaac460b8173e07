/*
 * Builds the HTML body of a report mail from a finished job's result by filling one of two
 * line-based table templates. format chooses the template by the initialize flag, drops the error
 * rows for success reports and replaces a $key$ placeholder on each line with a value from the map
 * that createValues builds. Helpers format phase time ranges, the total duration and stack-trace
 * line breaks. formatSuccess and formatFail differ only in their caption and in whether the error
 * section is kept.
 */
package com.seldatix.dbwatcher;

import com.seldatix.dbwatcher.tool.DwException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class MailFormatter {

    /**
     * Each placeholder sits alone on its line because format substitutes only between the first
     * and last '$' of a line, and the two marker lines must match format's comparison exactly,
     * with no leading spaces.
     */
    private static final String template = //
    "<table border cellspacing=0 cellpadding=5 rules=groups>\n" + //
            "  <caption align=bottom>$caption$</caption>\n" + //
            "  <thead>\n" + "    <tr>\n" + "      <th align=center>Category\n" + "      <th align=center>Attributes\n"
            + "      <th align=center>Values\n"
            //
            + "<!-- ERROR START -->\n" + //
            "  <tbody>\n" + //
            "    <tr align=center>\n" + //
            "      <th rowspan=3>Error\n" + //
            "      <th align=right valign=top>Exception\n" + //
            "      <td align=left>$exception$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right valign=top>Message\n" + //
            "      <td align=left>$message$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right valign=top>StackTrace\n" + //
            "      <td align=left>$stacktrace$\n" //
            + "<!-- ERROR END -->\n" //
            + "  <tbody>\n" + //
            "    <tr align=center>\n" + //
            "      <th rowspan=3>Documents\n" + //
            "      <th align=right>Inserted\n" + //
            "      <td align=left>$inserted$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right>Modified\n" + //
            "      <td align=left>$modified$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right>Deleted\n" + //
            "      <td align=left>$deleted$\n" + //
            "  <tbody>\n" + //
            "    <tr align=center>\n" + //
            "      <th rowspan=4>Time Records\n" + //
            "      <th align=right>Building Update Table\n" + //
            "      <td align=left>$building$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right>Processing Collected\n" + //
            "      <td align=left>$collecting$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right>Processing Deleted\n" + //
            "      <td align=left>$deleting$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right>Cleaning Update Table\n" + //
            "      <td align=left>$cleaning$\n" + //
            "  <tbody>\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right colspan=2>Total Ellapsed Time\n" + //
            "      <td align=right>$total$\n" + //
            "  <tfoot>\n" + //
            "    <tr>\n" + //
            "      <td colspan=3 align=center>\n" + //
            "        $note$\n" + //
            "</table>\n";

    /**
     * Used when the runnable ran with initialize set; it only has rows for inserted, collecting,
     * cleaning and total, so the other values createValues computes go unused here.
     */
    private static final String initTemplate = //
    "<table border cellspacing=0 cellpadding=5 rules=groups>\n" + //
            "  <caption align=bottom>$caption$</caption>\n" + //
            "  <thead>\n" + //
            "    <tr>\n" + //
            "      <th align=center>Category\n" + //
            "      <th align=center>Attributes\n" + //
            "      <th align=center>Values\n" + //
            "<!-- ERROR START -->\n" + //
            "  <tbody>\n" + //
            "    <tr align=center>\n" + //
            "      <th rowspan=3>Error\n" + //
            "      <th align=right valign=top>Exception\n" + //
            "      <td align=left>$exception$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right valign=top>Message\n" + //
            "      <td align=left>$message$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right valign=top>StackTrace\n" + //
            "      <td align=left>$stacktrace$\n" // 
            + "<!-- ERROR END -->\n" //
            + "  <tbody>\n" + //
            "    <tr align=center>\n" + //
            "      <th rowspan=1>Documents\n" + //
            "      <th align=right>Inserted\n" + //
            "      <td align=left>$inserted$\n" + //
            "  <tbody>\n" + //
            "    <tr align=center>\n" + //
            "      <th rowspan=2>Time Records\n" + //
            "      <th align=right>Processing Collected\n" + //
            "      <td align=left>$collecting$\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right>Cleaning Update Table\n" + //
            "      <td align=left>$cleaning$\n" + //
            "  <tbody>\n" + //
            "    <tr align=center>\n" + //
            "      <th align=right colspan=2>Total Ellapsed Time\n" + //
            "      <td align=right>$total$\n" + //
            "  <tfoot>\n" + //
            "    <tr>\n" + //
            "      <td colspan=3 align=center>\n" + //
            "        $note$\n" + //
            "</table>\n";

    public static String formatFail(DbWatcherRunnable.DbWatcherRunnableResult result) {
        return format(result, "DbWatcher 3 Fail Report", false);
    }

    public static String formatSuccess(DbWatcherRunnable.DbWatcherRunnableResult result) {
        return format(result, "DbWatcher 3 Success Report", true);
    }

    /**
     * Map keys match the placeholder names in the templates; the three error keys are only present
     * when the bridge result holds an exception.
     */
    private static Map createValues(DbWatcherRunnable.DbWatcherRunnableResult result) {
        DbBridge.DbBridgeResult r = result.result;
        Map ret = new HashMap();

        // note: 
        {
            ret.put("note", new StringBuffer().append("<b>").append(result.property.getName()).append("</b>").append(
                    " by thread <b>").append(result.threadName).append("</b>").toString());

        }

        // error :
        {
            Exception exception = r.getException();
            if (null != exception) {

                // DwException 이 원인 exception 을 갖고 있으면 그 원인의 정보도 함께 보여준다.
                DwException dwException = null;
                // A DwException with no wrapped exception is reported like any other exception.
                if (exception instanceof DwException) {
                    dwException = (DwException) exception;
                    if (dwException.getException() == null) {
                        dwException = null;
                    }
                }
                String message = null;
                if (dwException == null) {
                    // StringBuffer appends a null message as "null", so an exception without a
                    // message shows "null".
                    message = new StringBuffer().append("").append(exception.getMessage()).toString();
                } else {
                    // With an outer message "load failed" and a wrapped message "timeout", this
                    // yields "<b>load failed<br>timeout</b>".
                    message = new StringBuffer().append("<b>").append(dwException.getMessage()).toString();
                    message = new StringBuffer().append(message).append("<br>").append(
                            dwException.getException().getMessage()).append("</b>").toString();
                }

                // For a wrapping DwException the Exception row names the wrapped exception's
                // class, while the stack trace below is printed from the outer exception.
                ret.put("exception", (dwException == null) ? exception.getClass().getName() : dwException
                        .getException().getClass().getName());
                ret.put("message", message);

                StringWriter writer = new StringWriter();
                writer.write("<font color=red>");
                // Closing pwriter flushes the trace into writer before the closing font tag is
                // written after it.
                PrintWriter pwriter = new PrintWriter(writer);
                exception.printStackTrace(pwriter);
                pwriter.close();
                writer.write("</font>");
                // Line breaks become <br> so the trace keeps its lines when the mail is shown as
                // HTML.
                ret.put("stacktrace", replaceAll(writer.toString(), "\n", "<br>"));
            }
        }

        // 문서 반영내역: 
        {
            ret.put("inserted", new StringBuffer().append("<font color=black>").append(r.getNumInserted()).append(
                    "</font>").toString());
            ret.put("modified", new StringBuffer().append("<font color=green>").append(r.getNumModified()).append(
                    "</font>").toString());
            ret.put("deleted", new StringBuffer().append("<font color=red>").append(r.getNumDeleted()).append(
                    "</font>").toString());
        }

        // time: 
        {
            // Each phase comes from a start/end pair in the bridge result, where 0 means that time
            // was not recorded.
            ret.put("building", datePairToString(r.getBuildUpdateTableStart(), r.getBuildUpdateTableEnd()));
            ret.put("collecting", datePairToString(r.getInsertStart(), r.getInsertEnd()));
            ret.put("deleting", datePairToString(r.getDeleteStart(), r.getDeleteEnd()));
            ret.put("cleaning", datePairToString(r.getCleanStart(), r.getCleanEnd()));
            // The total uses the runnable's own start and end times, so it also covers opening and
            // closing the bridge.
            ret.put("total", intervalToString(result.start, result.end));
        }
        return ret;
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * threads; a start of 0 gives "No records", and an end of 0 gives "<start> ~ " for a phase
     * that began but has no recorded end.
     */
    private static String datePairToString(long start, long end) {
        SimpleDateFormat dayfmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (start != 0) {
            if (end != 0) {
                return new StringBuffer().append(dayfmt.format(new Date(start))).append(" ~ ").append(
                        dayfmt.format(new Date(end))).toString();
            } else {
                return new StringBuffer().append(dayfmt.format(new Date(start))).append(" ~ ").toString();
            }
        } else {
            return "No records";
        }
    }

    private static String format(DbWatcherRunnable.DbWatcherRunnableResult result, String caption, boolean success) {

        final com.seldatix.dbwatcher.util.StringBuilder sb = new com.seldatix.dbwatcher.util.StringBuilder(1024);
        try {
            Map values = createValues(result);
            values.put("caption", caption);
            // The template is read line by line, so the marker checks and substitutions below work
            // per line.
            BufferedReader reader = new BufferedReader(new StringReader(result.initialize ? initTemplate : template));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // error 없을 때 error 부분 skip
                if (success && line.equals("<!-- ERROR START -->")) {
                    // This inner loop also consumes the ERROR END line, and continue then resumes
                    // with the line after it, so neither marker appears in a success report.
                    while ((line = reader.readLine()) != null) {
                        if (line.equals("<!-- ERROR END -->"))
                            break;
                    }
                    continue;
                }

                // For "      <td align=left>$inserted$" the key is "inserted"; a line with no '$'
                // or only one has begin equal to end and is copied unchanged.
                int begin = line.indexOf('$');
                int end = line.lastIndexOf('$');
                if (begin != end) {
                    // $key$ 를 해당 값으로 치환한다. 값이 없으면 "-".
                    Object value = values.get(line.substring(begin + 1, end));
                    // A placeholder whose key is missing from the map prints "-".
                    if (value == null)
                        value = "-";

                    sb.append(line.substring(0, begin));
                    sb.append(value);
                    sb.append(line.substring(end + 1, line.length()));
                } else {
                    sb.append(line);
                }
                // readLine strips line terminators, so each output line gets its newline back
                // here.
                sb.append('\n');
            }
        } catch (IOException ioe) {
            /// impossible exception.
        }
        return sb.toString();
    }

    private static String intervalToString(long start, long end) {

        // For 3725000 ms: 3725 seconds gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 =
        // 5, producing "1 hour 2 minutes 5 seconds ".
        long hours = (((end - start) / 1000) / 60) / 60;
        long minutes = (((end - start) / 1000) / 60) % 60;
        long seconds = ((end - start) / 1000) % 60;

        // Hours are left out when zero, and minutes only when hours and minutes are both zero, so
        // 3600000 ms gives "1 hour 0 minute 0 second "; the plural is used only above 1, and a
        // trailing space is always added.
        return ((hours == 0) ? "" : new StringBuffer().append(hours).append(" hour")
                .append((hours > 1) ? "s " : " ").toString())
                + //
                ((hours == 0 && minutes == 0) ? "" : new StringBuffer().append(minutes).append(" minute").append(
                        (minutes > 1) ? "s " : " ").toString()) + //
                seconds + " second" + ((seconds > 1) ? "s " : " ");
    }

    /**
     * Scans left to right and does not rescan inserted text, so "a\nb\n" with "\n" to "<br>"
     * becomes "a<br>b<br>".
     */
    private static String replaceAll(String text, String from, String to) {
        com.seldatix.dbwatcher.util.StringBuilder sb = new com.seldatix.dbwatcher.util.StringBuilder();
        int lastIndex = 0;
        int currentIndex = text.indexOf(from, lastIndex);
        while (currentIndex != -1) {
            sb.append(text.substring(lastIndex, currentIndex));
            sb.append(to);
            lastIndex = currentIndex + from.length();
            currentIndex = text.indexOf(from, lastIndex);
        }
        // Appends the part after the last match, which is the whole text when there is no match.
        sb.append(text.substring(lastIndex));
        return sb.toString();
    }

}
