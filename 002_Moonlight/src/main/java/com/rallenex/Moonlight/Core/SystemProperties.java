/*
 * Holds one installation's settings in two layers. The first is the inherited Properties map,
 * loaded from the config file at construction and again on reloadConfigFile or setConfigFile. The
 * second is a set of typed fields and maps that keep their defaults until refreshSettings and
 * refreshBranchInformation copy in row sets the caller has already queried. The class runs no
 * queries itself, so the caller decides when a refresh happens. Messages about an unreadable
 * config file, the licence or the date go to the error stream, which setErrorStream can redirect.
 */
package com.rallenex.Moonlight.Core;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.sql.rowset.CachedRowSet;

/**
 * The settings of an installation: the config file's properties, plus what refreshSettings reads
 * from the database (the systemSettings row, the language SMS templates and the licence flags).
 * The encryption key, salt and iteration count are the EncKey, Salt and IterationCount properties.
 */
public class SystemProperties extends Properties {

    /**
     * Path read by reloadConfigFile; the constructor and setConfigFile both load it right after
     * storing it.
     */
    private String configFile;
    private PrintStream outputStream = System.out;
    /**
     * Only load failures and licence and date errors are printed here; nothing in this class
     * writes to outputStream, which is only kept for callers to read.
     */
    private PrintStream errorStream = System.err;

    /**
     * Both errors start true, so isLicenseError and isDateError report a fault until a call to
     * refreshSettings runs to its end and clears them.
     */
    private boolean licenseError = true;
    private boolean dateError = true;
    /**
     * SMS sending is on, and e-mail off, until refreshSettings reads the settings row.
     */
    private boolean sendSms = true;
    private boolean sendEmail;
    private String smsRetries;
    private String queueLimit;
    private String systemEmail;
    private String systemSenderName;
    private String bankName;
    private String emailTemplate;
    private String emailSubjectTemplate;
    private String quotaUsedupSmsTemplate;
    private String priorLoanSmsTemplate;
    private String todayLoanSmsTemplate;
    private String arrearsLoanSmsTemplate;
    private final HashMap<String, String> smsTemplates = new HashMap<String, String>();
    private final HashMap<String, String> branches = new HashMap<String, String>();
    private final HashMap<String, String> atms = new HashMap<String, String>();

    public SystemProperties(String configFile) {
        this.configFile = configFile;
        reloadConfigFile();
    }

    /**
     * Loads the config file over the current properties; a file that can't be read is reported
     * and leaves them as they are.
     */
    public void reloadConfigFile() {
        // load adds and overwrites keys without clearing the map first, so a key removed from the
        // file keeps its old value after a reload.
        try (FileInputStream in = new FileInputStream(configFile)) {
            load(in);
        } catch (Exception e) {
            // Until setErrorStream is called this goes to System.err, and that includes the load
            // run by the constructor.
            errorStream.println(Utils.currentDate() + " - Could not load config file " + configFile + ": " + e);
        }
    }

    /**
     * Reads the settings row, the language templates and the decrypted licence row. The licence
     * fails when a value does not decrypt, licenseExpiry has passed or smsCount has reached a
     * non-zero smsLimit; the date check fails when dateToDate is later than today.
     */
    public void refreshSettings(CachedRowSet control, CachedRowSet settings, CachedRowSet languages) throws Exception {
        // Rewinds the cursor, because a row set that was already read, or the same row set passed
        // to a second refresh, would otherwise start past its last row.
        settings.beforeFirst();
        // Only the first settings row is used. With no row, every field keeps its current value,
        // including the sendSms and sendEmail defaults.
        if (settings.next()) {
            // Any value but the string "1", null included, turns the flag off.
            sendSms = "1".equals(settings.getString("sendsms"));
            sendEmail = "1".equals(settings.getString("sendemail"));
            smsRetries = settings.getString("smsRetries");
            queueLimit = settings.getString("queueLimit");
            systemEmail = settings.getString("systemEmail");
            systemSenderName = settings.getString("systemSenderName");
            bankName = settings.getString("bankName");
            emailTemplate = settings.getString("emailTemplate");
            emailSubjectTemplate = settings.getString("emailSubjectTemplate");
            quotaUsedupSmsTemplate = settings.getString("quotaUsedupSmsTemplate");
            priorLoanSmsTemplate = settings.getString("priorLoanSmsTemplate");
            todayLoanSmsTemplate = settings.getString("todayLoanSmsTemplate");
            arrearsLoanSmsTemplate = settings.getString("arrearsLoanSmsTemplate");
        }
        languages.beforeFirst();
        // Templates are added to the existing map, which is never cleared: an id missing from a
        // later refresh keeps its old template, and a repeated id keeps the last row's.
        while (languages.next()) {
            smsTemplates.put(languages.getString("id"), languages.getString("smsTemplate"));
        }

        // The flags are worked out in locals and stored only at the end, so an exception from a
        // row set leaves the previous flags in place, though the settings fields above may already
        // be updated.
        boolean license = false;
        boolean date = false;
        control.beforeFirst();
        if (control.next()) {
            String smsCount = control.getString("smsCount");
            String smsLimit = control.getString("smsLimit");
            String dateToDate = control.getString("dateToDate");
            String licenseExpiry = control.getString("licenseExpiry");
            // The dates are compared as strings, which orders them correctly only because both
            // sides use the fixed-width yyyy-MM-dd form; the columns must hold that same form.
            String today = Utils.currentDate("yyyy-MM-dd");
            // A missing value, or a count or limit that is not an integer, counts as a licence
            // error; the date check is then skipped and stays false.
            if (smsCount == null || smsLimit == null || dateToDate == null || licenseExpiry == null
                    || !Utils.isInteger(smsCount) || !Utils.isInteger(smsLimit)) {
                license = true;
            } else {
                int limit = Integer.parseInt(smsLimit);
                // Example: with smsLimit 500, an smsCount of 500 fails and 499 passes. With
                // smsLimit 0 there is no cap, so any count passes as long as licenseExpiry is not
                // before today.
                license = licenseExpiry.compareTo(today) < 0 || (limit != 0 && Integer.parseInt(smsCount) >= limit);
                date = dateToDate.compareTo(today) > 0;
            }
        } else {
            // A missing licence row is also a licence error.
            license = true;
        }
        if (license) {
            errorStream.println(Utils.currentDate() + " - LICENSE ERROR: the licence is invalid, expired or used up");
        }
        if (date) {
            errorStream.println(Utils.currentDate() + " - DATE ERROR: the system date is earlier than the last date recorded");
        }
        licenseError = license;
        dateError = date;
    }

    /**
     * As with the templates, codes are merged into the existing maps and never removed; a repeated
     * code keeps the last name read.
     */
    public void refreshBranchInformation(CachedRowSet branchRows, CachedRowSet atmRows) throws Exception {
        branchRows.beforeFirst();
        while (branchRows.next()) {
            branches.put(branchRows.getString("branchCode"), branchRows.getString("branchName"));
        }
        atmRows.beforeFirst();
        while (atmRows.next()) {
            atms.put(atmRows.getString("atmCode"), atmRows.getString("atmName"));
        }
    }

    public String getConfigFile() {
        return configFile;
    }

    /**
     * Points at another config file and loads it.
     */
    public void setConfigFile(String configFile) {
        this.configFile = configFile;
        reloadConfigFile();
    }

    public PrintStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(PrintStream outputStream) {
        this.outputStream = outputStream;
    }

    public PrintStream getErrorStream() {
        return errorStream;
    }

    public void setErrorStream(PrintStream errorStream) {
        this.errorStream = errorStream;
    }

    public boolean isLicenseError() {
        return licenseError;
    }

    public boolean isDateError() {
        return dateError;
    }

    public boolean isSendSms() {
        return sendSms;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    public String getSmsRetries() {
        return smsRetries;
    }

    public void setSmsRetries(String smsRetries) {
        this.smsRetries = smsRetries;
    }

    public String getQueueLimit() {
        return queueLimit;
    }

    public void setQueueLimit(String queueLimit) {
        this.queueLimit = queueLimit;
    }

    public String getSystemEmail() {
        return systemEmail;
    }

    public void setSystemEmail(String systemEmail) {
        this.systemEmail = systemEmail;
    }

    public String getSystemSenderName() {
        return systemSenderName;
    }

    public void setSystemSenderName(String systemSenderName) {
        this.systemSenderName = systemSenderName;
    }

    public String getBankName() {
        return bankName;
    }

    public String getEmailTemplate() {
        return emailTemplate;
    }

    public void setEmailTemplate(String emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    public String getEmailSubjectTemplate() {
        return emailSubjectTemplate;
    }

    public void setEmailSubjectTemplate(String emailSubjectTemplate) {
        this.emailSubjectTemplate = emailSubjectTemplate;
    }

    public String getQuotaUsedupSmsTemplate() {
        return quotaUsedupSmsTemplate;
    }

    public void setQuotaUsedupSmsTemplate(String quotaUsedupSmsTemplate) {
        this.quotaUsedupSmsTemplate = quotaUsedupSmsTemplate;
    }

    public String getPriorLoanSmsTemplate() {
        return priorLoanSmsTemplate;
    }

    public String getTodayLoanSmsTemplate() {
        return todayLoanSmsTemplate;
    }

    public String getArrearsLoanSmsTemplate() {
        return arrearsLoanSmsTemplate;
    }

    /**
     * SMS templates keyed by language id.
     */
    public HashMap<String, String> getSmsTemplates() {
        // Returns the live map rather than a copy, so changes made through it change these
        // settings; getBranches and getAtms do the same.
        return smsTemplates;
    }

    /**
     * Branch names keyed by branch code.
     */
    public HashMap<String, String> getBranches() {
        return branches;
    }

    /**
     * ATM names keyed by ATM code.
     */
    public HashMap<String, String> getAtms() {
        return atms;
    }

    /**
     * The lower-cased addresses of the comma separated sniffedEmailAddresses property.
     */
    public List<String> getSniffedEmailAddresses() {
        // An unset or empty property still gives a list with one empty string, because splitting
        // "" yields one element.
        List<String> list = new ArrayList<String>();
        for (String s : getProperty("sniffedEmailAddresses", "").split(",")) {
            list.add(s.trim().toLowerCase());
        }
        return list;
    }

    public String getEncKey() {
        // Read from the Properties map on each call, so a config reload takes effect at once; the
        // result is null when EncKey is unset.
        return getProperty("EncKey");
    }

    public byte[] getSalt() {
        // The Salt property must be set: when it is missing, getProperty gives null and getBytes
        // throws NullPointerException.
        return getProperty("Salt").getBytes(StandardCharsets.UTF_8);
    }

    public int getIterationCount() {
        // Throws NumberFormatException when IterationCount is missing or not a whole number.
        return Integer.parseInt(getProperty("IterationCount"));
    }
}
