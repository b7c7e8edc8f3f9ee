/*
 * Polls an incoming folder: each file not yet marked done is split into records, and each record
 * becomes one currentTransactions row inserted over plain JDBC. Before the insert, a record with a
 * usable phone may also go to the AccountAutoSub procedure. The service loop checks the date and
 * licence errors before each pass and sleeps between passes. An exception from a pass is printed
 * and the loop goes on, so one bad file does not stop the service. Rows are written with insert
 * ignore, and only rows the database accepts are counted.
 */
package com.rallenex.Moonlight.Services;

import com.google.common.io.Files;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.lang3.StringUtils;

/**
 * Imports the transaction files that the bank drops in CAIRO_INCOMING_FOLDER_PATH into
 * currentTransactions, where QueuerService alerts them. Records are separated by '+' or a "\n"
 * sequence (as Test/test reads such a file) or a line break; each record holds, separated by '|':
 * account (dash separated components), amount, balance after, reference, narration, time
 * (yyyy-MM-dd HH:mm:ss), transaction type, customer name and phone. A file is renamed to
 * name.done once imported, so it is read once.
 */
public class CairoBankIntegration extends LocalService {

    /**
     * Widths of the first five account components; any component past the fifth keeps its own
     * length.
     */
    private static final int[] ACCOUNT_WIDTHS = {2, 6, 3, 2, 2};

    public CairoBankIntegration(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        shouldRunService = "YES".equalsIgnoreCase(getProperty("ENABLECAIROBANKMODULE", "NO"));
    }

    /**
     * Zero-pads the dash separated components to 2, 6, 3, 2 and 2 digits: "1-16580-101-1-1" gives
     * "010165801010101".
     */
    public static String buildAccountFromComponents(String components) {
        // leftPad only pads and never truncates, so an overlong component is kept whole: "123-1"
        // gives "12" padded to "123" plus "000001", which is "123000001".
        String[] parts = components.trim().split("-");
        StringBuilder account = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            int width = i < ACCOUNT_WIDTHS.length ? ACCOUNT_WIDTHS[i] : parts[i].length();
            account.append(StringUtils.leftPad(parts[i].trim(), width, '0'));
        }
        return account.toString();
    }

    /**
     * Imports every file not yet done in the incoming folder.
     */
    public void processIncomingFiles() throws Exception {
        // listFiles returns null when the path is not a readable directory, hence the check. The
        // default path is the working directory.
        File[] files = new File(getProperty("CAIRO_INCOMING_FOLDER_PATH", ".")).listFiles();
        if (files == null) {
            logToConsole("Cairo incoming folder not found");
            return;
        }
        for (File file : files) {
            if (!file.isFile() || file.getName().endsWith(".done")) {
                continue;
            }
            // If importFile throws, the rename below is skipped and the file is read again on the
            // next pass. If the rename fails, the count is not logged and the file is also read
            // again.
            int count = importFile(file);
            if (file.renameTo(new File(file.getPath() + ".done"))) {
                logToConsole("Imported " + count + " transactions from " + file.getName());
            }
        }
    }

    private int importFile(File file) throws Exception {
        // The literal two-character sequence backslash-n becomes '+', so a single split pattern
        // handles every separator.
        String text = Files.toString(file, Charset.defaultCharset()).replace("\\n", "+");
        int count = 0;
        try (Connection c = getContext().getPoolManager().getConnection();
             PreparedStatement insert = c.prepareStatement("insert ignore into currentTransactions (account, txamount, balance, "
                     + "reference, instruction, atm, branch, txtime, transactionType, customerName, customerPhone) "
                     + "values (?, ?, ?, ?, ?, '', '', ?, ?, ?, ?)");
             PreparedStatement autoSub = c.prepareStatement("CALL AccountAutoSub(?, ?, ?, ?)")) {
            // A run of '+', CR and LF counts as one separator, so blank lines and trailing
            // separators yield no empty records.
            for (String record : text.split("[+\\r\\n]+")) {
                // The -1 limit keeps trailing empty fields, so a record whose name or phone is
                // blank still has nine fields. Records with fewer fields are skipped silently, and
                // fields past the ninth are ignored.
                String[] f = record.split("\\|", -1);
                if (f.length < 9) {
                    continue;
                }
                String account = buildAccountFromComponents(f[0]);
                // When correctPhone returns null, only the auto-subscription call is skipped; the
                // transaction is still inserted.
                String phone = Utils.correctPhone(f[8].trim());
                if (phone != null && "YES".equalsIgnoreCase(getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                    autoSub.setString(1, account);
                    autoSub.setString(2, f[7].trim());
                    // The third argument is the first space-separated word of the customer name:
                    // "ABC Traders" gives "ABC".
                    autoSub.setString(3, f[7].trim().split(" ")[0]);
                    autoSub.setString(4, phone);
                    autoSub.execute();
                }
                insert.setString(1, account);
                // Fields 1 to 8 fill parameters 2 to 9 in order: amount, balance, reference,
                // instruction, txtime, transactionType, customerName and customerPhone. The phone
                // stored here is the trimmed raw field, not the corrected one.
                for (int i = 1; i <= 8; i++) {
                    insert.setString(i + 1, f[i].trim());
                }
                // executeUpdate returns 0 for a row that insert ignore drops, so count holds only
                // the rows actually inserted.
                count += insert.executeUpdate();
            }
        }
        return count;
    }

    @Override
    public void setServiceRules() {
        setServiceRunnable(() -> {
            logToConsole("### Cairo bank integration service is now starting.");
            while (isServiceEnabled()) {
                try {
                    // A date or licence error only skips the import for this pass; the loop keeps
                    // running and sleeps as usual.
                    if (getContext().getSystemProperties().isDateError()) {
                        logToConsole("Module Error: Check system date!!");
                    } else if (getContext().getSystemProperties().isLicenseError()) {
                        logToConsole("Module Error: Check or update License!!");
                    } else {
                        processIncomingFiles();
                    }
                    Thread.sleep(Integer.parseInt(getProperty("CairoServiceInterval", "60000")));
                } catch (Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                }
            }
            logToConsole("### Cairo bank integration service is now exiting.");
        });
    }
}
