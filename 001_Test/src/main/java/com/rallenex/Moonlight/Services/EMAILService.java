/*
 * Sends queued e-mails from the messageQueue table and forwards scheduled SMS rows whose time has
 * come. The e-mail runnable from setServiceRules first resets rows left at status 3 back to 0,
 * then starts the scheduled-SMS runnable. After that it calls processEmails every ten seconds.
 * processEmails marks stale rows expired and hands each remaining row to ProcessEmail, which sends
 * it on a pooled job. The shared emailThreadsRunning counter, changed only through synchronized
 * methods, lets processEmails hold back new jobs while too many are running. Row status moves from
 * 0 (pending) to 3 (sending), then to 1 (sent), 0 (retry) or 2 (expired).
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.EMAIL;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.StringUtils;

public class EMAILService extends LocalService {

    /**
     * This counts e-mail jobs that have started and not yet finished. Jobs change it from pool
     * threads, so it is only touched inside synchronized methods.
     */
    private Integer emailThreadsRunning;
    /**
     * This is true while a scheduled-SMS pass is in progress. A second copy of that runnable that
     * sees it set exits at once.
     */
    private boolean scheduledProcessorRunning;

    public EMAILService(final MoonlightContext context, HLB bridge) {

        super(context, bridge);
        emailThreadsRunning = 0;
        scheduledProcessorRunning = false;
        // The service turns itself off when there is no context or no system properties, and is
        // enabled otherwise.
        if (context == null) {
            setServiceEnabled(false);
            return;
        }
        if (context.getSystemProperties() == null) {
            setServiceEnabled(false);
            return;
        }
        setServiceEnabled(true);
    }

    /**
     * The counter is an Integer, so += boxes a new object. Keeping the update synchronized stops
     * concurrent jobs from losing counts.
     */
    synchronized void IncreaseEmailThreads() {
        emailThreadsRunning += 1;
    }

    /**
     * Reduce number of running EMail threads
     */
    synchronized void DecreaseEmailThreads() {
        emailThreadsRunning -= 1;
    }

    /**
     * Email a message
     */
    public void ProcessEmail(final EMAIL email) {
        Runnable emailRunnable = new Runnable() {

            @Override
            public void run() {
                // The count rises only when the job actually starts on a pool thread, not when it
                // is submitted.
                IncreaseEmailThreads();
                try {
                    // Status 3 marks the row as in flight so later queries for status 0 skip it. A
                    // row left at 3 by a crash is reset when the e-mail runnable starts.
                    executeDbUpdateNoResults("UPDATE messageQueue set status=3 where id=" + email.getId() + " limit 1");

                    logToConsole("Sending Email to " + email.getAddress());

                    if (sendEmail(email)) {
                        executeDbUpdateNoResults("UPDATE messageQueue set status=1, dispatchTime=now() where id=" + email.getId() + " limit 1");
                        logToConsole("Sent Email [" + email.getAddress() + "] :" + email.getText());
                    } else {

                        if (!email.isConnectionFailure()) {
                            // A non-connection failure sets dispatchTime, and that makes the row
                            // eligible for EXPIRED in processEmails once maturityTime is older
                            // than the expiry window.
                            executeDbUpdateNoResults("UPDATE messageQueue set status=0, dispatchTime=now() where id=" + email.getId() + " limit 1");

                        } else {
                            logToConsole("Connect error while sending email to " + email.getAddress() + "- this will surely be retried");
                            // After a connection failure dispatchTime is left as it was, so the
                            // failure alone does not start the expiry clock.
                            executeDbUpdateNoResults("UPDATE messageQueue set status=0 where id=" + email.getId() + " limit 1");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                }
                // The decrement sits after the catch, so a job that throws still frees its slot.
                DecreaseEmailThreads();
            }
        };
        spawnJob(emailRunnable);

    }

    public void processEmails() throws Exception {
        if (!getContext().getSystemProperties().isSendEmail()) {
            logToConsole("EMAIL service is not enabled");
            return;
        }

        String EmailExpiry = getContext().getSystemProperties().getProperty("EmailExpiryDuration", "00:30:00");
        // A row is EXPIRED only when it has a dispatchTime and timediff(now(), maturityTime) is at
        // least the expiry string, which is 00:30:00 by default. At most 1000 pending e-mail rows
        // are read, oldest id first.
        String Query = "SELECT *, case when timediff(now(),maturityTime)>='" + EmailExpiry + "' "
                + "and dispatchTime is not null then 'EXPIRED' else 'VALID' end as validity FROM messageQueue WHERE type=1 and status=0  ORDER BY id LIMIT 1000";
        CachedRowSet executeQuery = getDbResult(Query);
        if (executeQuery.size() == 0) {
            if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                logToConsole("No EMAILSs pending sending");
            }
            return;
        }
        logToConsole("Processing " + executeQuery.size() + " EMAIL" + ((executeQuery.size() > 1) ? "s" : ""));
        final Integer emailThrottle = new Integer(getContext().getSystemProperties().getProperty("EMAILThrottleThreshold", "60"));
        double percentageRunningEmailThreads = 0;
        // The cursor starts before the first row and the empty case has already returned, so the
        // isLast/next pair visits every row exactly once.
        while (!executeQuery.isLast()) {

            // The running jobs are taken as a whole-number percentage of the pool's maximum size.
            // With 6 jobs and a pool of 10 this gives 60, which meets the default threshold of 60,
            // so the loop waits one second without moving the cursor.
            percentageRunningEmailThreads = Math.floor((getEmailThreadsRunning() * 100) / getContext().getThreadPool().getMaximumPoolSize());
            if (percentageRunningEmailThreads >= emailThrottle) {

                logToConsole("EMAIL Service Throttling (" + getEmailThreadsRunning() + "; " + percentageRunningEmailThreads + "% running now).. " + "Waiting for some running jobs to complete");
                Thread.sleep(1000);
                continue;
            }
            executeQuery.next();
            if ("EXPIRED".equals(executeQuery.getString("validity"))) {

                logToConsole("Email  to [" + executeQuery.getString("to1") + "] has not been sent after " + EmailExpiry + " and has expired");
                // An expired row is set to status 2 and is not sent.
                executeDbUpdateNoResults("UPDATE messageQueue set status=2 where id=" + executeQuery.getString("id") + " limit 1");

                continue;
            }
            String email1 = executeQuery.getString("to1");
            String email2 = executeQuery.getString("to2");
            // A non-blank to2 is added after to1 with a comma, so one EMAIL carries both
            // recipients.
            if (!StringUtils.isBlank(email2)) {
                email1 += "," + email2;
            }
            ProcessEmail(new EMAIL(executeQuery.getString("id"), executeQuery.getString("message"), email1, executeQuery.getString("subject"), ""));

        }
        logToConsole("Email Processing finished");
    }

    public void processScheduledSmss() throws Exception {
        // This picks up pending SMS rows (type 0) whose maturityTime has passed, at most 1000 per
        // pass.
        CachedRowSet executeQuery = getDbResult("SELECT * FROM messageQueue WHERE status=0 and type=0 AND maturityTime < now() ORDER BY `type`, `id` asc LIMIT 1000");
        if (executeQuery.size() == 0) {
            if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                logToConsole("No Scheduled SMSs pending sending");
            }
            return;
        }
        logToConsole("Processing " + executeQuery.size() + " Scheduled SMSs");
        while (executeQuery.next()) {
            queueImmediateMessage(0, executeQuery.getString("to1"), executeQuery.getString("to2"), executeQuery.getString("subscriptionId"), executeQuery.getString("message"), executeQuery.getString("transactionId"), "");
            // The row is marked status 1 whatever queueImmediateMessage returns.
            executeDbUpdateNoResults("update messageQueue set status=1 where id=" + executeQuery.getString("id") + " limit 1");
        }
        logToConsole("Scheduled SMS Processing finished");
    }

    public synchronized Integer getEmailThreadsRunning() {
        return emailThreadsRunning;
    }

    public synchronized void setEmailThreadsRunning(Integer emailThreadsRunning) {
        this.emailThreadsRunning = emailThreadsRunning;
    }

    /**
     * @return the scheduledProcessorRunning
     */
    public synchronized boolean isScheduledProcessorRunning() {
        return scheduledProcessorRunning;
    }

    /**
     * @param scheduledProcessorRunning the scheduledProcessorRunning to set
     */
    public synchronized void setScheduledProcessorRunning(boolean scheduledProcessorRunning) {
        this.scheduledProcessorRunning = scheduledProcessorRunning;
    }

    @Override
    public void setServiceRules() {
        Runnable scheduledSMSRunnable = new Runnable() {

            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " Scheduled sms processor is starting");
                while (isServiceEnabled()) {
                    // If another copy of this runnable is in a pass, this one returns at once
                    // instead of looping.
                    if (isScheduledProcessorRunning()) {
                        return;
                    }
                    setScheduledProcessorRunning(true);
                    try {
                        processScheduledSmss();
                        Thread.sleep(10000);
                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {
                        }
                    }
                    // The flag is cleared after both the normal sleep and the error sleep, so the
                    // next loop of this copy can run again.
                    setScheduledProcessorRunning(false);

                }
                getContext().getOutputStream().println(Utils.currentDate() + "Scheduled sms processor is stopping");

            }
        };


        Runnable Email_Runnable = new Runnable() {
            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " ### Email service is now Starting.");

                // This runs once at start-up and returns rows stuck at status 3 from an earlier
                // run to pending.
                executeDbUpdateNoResults("update messageQueue set status=0 where status=3");
                // The scheduled-SMS loop depends only on isServiceEnabled, so it keeps running
                // even when e-mail sending is off.
                spawnJob(scheduledSMSRunnable);
                // The e-mail loop stops when either sending is switched off or the service is
                // disabled.
                while (getContext().getSystemProperties().isSendEmail() && isServiceEnabled()) {
                    try {

                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        processEmails();
                        Thread.sleep(10000);

                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {
                        }
                    }

                }
                getContext().getOutputStream().println(Utils.currentDate() + " ### Email service is now exiting.");
            }
        };

        // Only the e-mail runnable is registered. The scheduled-SMS runnable is started from
        // inside it.
        setServiceRunnable(Email_Runnable);

    }

}
