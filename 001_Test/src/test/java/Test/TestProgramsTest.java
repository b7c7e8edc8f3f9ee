/*
 * Runs the small programs of the Test package as child JVMs in an installation folder. It checks
 * their printed output, the database, an SMS gateway stub, a local POP3 mailbox, an HTTP server
 * and an SSH tunnel. Settings a test needs are appended to the folder's MC.conf before the run,
 * and tables are cleared first so counts and queued messages are exact. Tests that change shared
 * state, such as systemSettings or the gateway stub, undo it in finally blocks.
 */
package Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.TestDb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.Test;

import smsgateway.SmsGatewayStub;

/**
 * The small programs of the Test package, each run in a folder holding the sample MC.conf.
 */
class TestProgramsTest {

    /**
     * This is used only for direct SQL that seeds and resets tables, outside the programs under
     * test.
     */
    private final CoreObject core = new CoreObject(TestDb.context());

    /**
     * Each setting is appended as its own line to the folder's existing MC.conf, so a call with no
     * arguments appends just a blank line.
     */
    private static Path folder(String... settings) throws Exception {
        Path dir = TestDb.installationFolder();
        Files.writeString(dir.resolve("MC.conf"), String.join("\n", settings) + "\n", java.nio.file.StandardOpenOption.APPEND);
        return dir;
    }

    /** Subjects of the mails in the mailbox, which is emptied. */
    private static List<String> takeMail(String user) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        // The user name doubles as the password.
        store.connect("localhost", 3110, user, user);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        List<String> subjects = new ArrayList<String>();
        for (Message m : inbox.getMessages()) {
            subjects.add(m.getSubject());
            m.setFlag(Flags.Flag.DELETED, true);
        }
        // close(true) expunges the messages flagged as deleted, so each call returns only mail
        // received since the previous call.
        inbox.close(true);
        store.close();
        return subjects;
    }

    @Test
    void snippetsOnUtilsAndCoreObjectRun() throws Exception {
        Path dir = folder();
        // This is the input file under the name the program opens, resolved into the folder.
        Files.writeString(dir.resolve("D:\\projects\\Cairo\\Test"), "a\\nb+c");
        assertEquals("a\\nb+c\n3\na+b+c\n", TestDb.runMain(dir, "", "Test.test"));
        assertEquals("0700123456\n", TestDb.runMain(dir, "", "Test.pcorrtest"));
        assertTrue(TestDb.runMain(dir, "", "Test.shatest").startsWith(Utils.sha256("123456") + "\n"));
        assertTrue(TestDb.runMain(dir, "", "Test.contest").startsWith("XXXXXXX000001\n"));
        // These programs are checked only for not printing the word Exception.
        for (String program : new String[]{"StringTest", "comptest", "dttest2", "dttsest", "throttletest", "urltest", "datetest",
                "md5test", "sigver"}) {
            String out = TestDb.runMain(dir, "", "Test." + program);
            assertTrue(!out.contains("Exception"), program + ": " + out);
        }
    }

    @Test
    void logsFollowTheLogLevelAndOpenTheirFiles() throws Exception {
        Path dir = folder();
        // The first 12 characters are the digit 5, a newline and the ten-character date prefix
        // from Utils.currentDate.
        assertEquals("5\n" + Utils.currentDate().substring(0, 10), TestDb.runMain(dir, "", "Test.logtest").substring(0, 12));
        String out = TestDb.runMain(dir, "", "Test.logtest");
        assertTrue(out.contains("Run in quiet mode") && !out.contains("Run in info mode"), out);
        TestDb.runMain(dir, "", "Test.johnmarktest");
        assertTrue(Files.exists(dir.resolve("johnmarktest.out.log")) && Files.exists(dir.resolve("johnmarktest.errors.log")));
    }

    @Test
    void databaseProgramsRun() throws Exception {
        TestDb.clear("smsQueue", "messageQueue", "loanTransactions", "subscriptions");
        Path dir = folder("DELIVERYREPORTSERVICE=http://localhost/dlr?x=1");
        String console = TestDb.runMain(dir, "select 6*7 as answer\nexit\n", "Test.MTest");
        // MTest's console format is a header of 'name | ' cells, a blank line, then the data rows
        // in the same form.
        assertTrue(console.contains("answer | \n\n42 | "), console);
        TestDb.runMain(dir, "out.tsv\nselect 'a' as x\n", "Test.MTest", "E");
        // With the argument E, the first input line names the output file and the second is the
        // query, and the file uses tabs in place of the pipe separator.
        assertTrue(Files.readString(dir.resolve("out.tsv")).startsWith("x\t\n\na\t"));
        assertTrue(TestDb.runMain(dir, "", "Test.dlrtest").contains("http://localhost/dlr?x=1"));
        assertTrue(TestDb.runMain(dir, "", "Test.dttest").contains(" 23:59:59 "));

        TestDb.runMain(20, dir, "", "Test.bdtest");
        // queuedSms lists phone:text pairs, and bdtest must have queued a birthday greeting to
        // 0700000000.
        assertTrue(TestDb.queuedSms().startsWith("0700000000:HAPPY BIRTHDAY!\nDear Jane Doe"), TestDb.queuedSms());

        core.executeDbUpdateNoResults("INSERT INTO loanTransactions (account, alertType, amount, phone, name, alias, entryDate, dueDate) "
                + "VALUES ('L9', 'TODAY', '5000', '0772000071', 'A B', 'a', now(), CURDATE())");
        // The seeded loan row is due today with alert type TODAY, and ltest must turn it into a
        // due-today reminder that uses the first name A.
        TestDb.runMain(20, dir, "", "Test.ltest");
        assertTrue(TestDb.queuedSms().contains("0772000071:Dear A, your loan repayment of 5000 is due today."), TestDb.queuedSms());

        core.executeDbUpdateNoResults("CALL AccountAutoSub('0880001', 'MARY JANE', 'mary', '0772000072')");
        // AccountAutoSub is given an upper-case name, and test3 is expected to print that name in
        // title case.
        assertTrue(TestDb.runMain(20, dir, "", "Test.test3").contains("Dear Mary, 5 on your account 0880001 Mary Jane"));
    }

    @Test
    void qtestUpdatesSettingsInOneTransaction() throws Exception {
        try {
            String out = TestDb.runMain(20, folder(), "", "Test.qtest");
            assertTrue(out.contains("0: "), out);
            // concat_ws joins the three settings with '|', so qtest must have left them at 10, 20
            // and 0 together.
            assertEquals("10|20|0", TestDb.value("SELECT concat_ws('|', debugmode, sendemail, sendsms) FROM systemSettings"));
        } finally {
            // This restores the settings even when an assertion fails, so the change does not
            // outlast this test.
            core.executeDbUpdateNoResults("UPDATE systemSettings SET debugmode=0, sendemail=1, sendsms=1");
        }
    }

    @Test
    void test2SendsQueuedSmsToTheGateway() throws Exception {
        TestDb.clear("smsQueue");
        SmsGatewayStub gateway = new SmsGatewayStub(0, null);
        try {
            core.executeDbUpdateNoResults("INSERT INTO smsQueue (messageId, address1, messageText, status, creationTime) "
                    + "VALUES ('t2', '0772000073', 'from test2', 'PENDING', now())");
            TestDb.runMain(15, folder("smsServerurl=http://localhost:" + gateway.getPort() + "/send?u=1"), "", "Test.test2");
            assertEquals("SENT", TestDb.value("SELECT status FROM smsQueue"));
            // The leading 0 of 0772000073 must reach the gateway replaced by 256.
            assertEquals("256772000073", gateway.getMessages().get(0)[0]);
        } finally {
            gateway.stop();
        }
    }

    @Test
    void emailProgramsSendThroughTheMailServer() throws Exception {
        // The mailbox is emptied first so that only this run's mail is counted.
        takeMail("user@mail.example");
        Path dir = folder();
        // This is a copy of the settings under the Windows-style path that the e-mail programs
        // open.
        Files.copy(dir.resolve("MC.conf"), dir.resolve("D:\\projects\\Client\\MC\\MC.conf"));
        TestDb.runMain(30, dir, "", "Test.emailTest");
        assertEquals(List.of("Trans Alert - 01000000001 -Salary"), takeMail("user@mail.example"));
        TestDb.runMain(30, dir, "", "Test.TestMultiSessionEmail");
        assertEquals(List.of("Email 1", "Email 2"), takeMail("user@mail.example"));
    }

    @Test
    void threadtestSendsConcurrentRequestsToTheHttpServer() throws Exception {
        TestDb.clear("apiUsers");
        core.executeDbUpdateNoResults("INSERT INTO apiUsers (username, password) VALUES ('api', '" + Utils.sha256("s3cret") + "')");
        Path dir = folder();
        java.util.concurrent.atomic.AtomicReference<String> serverLog = new java.util.concurrent.atomic.AtomicReference<String>("");
        // runMain blocks until its program ends, so the server runs on its own thread, and the 5 s
        // sleep gives it time to start listening on port 8000.
        Thread server = new Thread(() -> {
            try {
                serverLog.set(TestDb.runMain(25, dir, "", "Test.httpservertest"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        Thread.sleep(5000);
        TestDb.runMain(15, folder(), "", "Test.threadtest");
        assertEquals("200 Response to getsubscription", TestDb.httpGet(8000, "username=api&password=s3cret&request=getsubscription"));
        assertEquals("500 Invalid username or password", TestDb.httpGet(8000, "username=api&password=wrong&request=getsubscription"));
        // Waiting for the server program to finish puts its full log in serverLog. The split below
        // uses limit -1 to keep a trailing empty piece, so the number of pieces minus one equals
        // the number of occurrences.
        server.join();
        // threadtest's 200 requests and the two above
        assertEquals(202, serverLog.get().split("Received request...getsubscription", -1).length - 1, serverLog.get());
    }

    @Test
    void sshtestForwardsAPortThroughTheSshServer() throws Exception {
        // The key and known_hosts files come from ../target/ssh, and the tunnel logs in as the
        // current operating-system user.
        Path keys = Paths.get("../target/ssh").toAbsolutePath();
        String out = TestDb.runMain(30, folder("SSHTunnelRemoteHost=localhost", "SSHTunnelRemoteUser=" + System.getProperty("user.name"),
                "SSHTunnelKnownHostsFile=" + keys.resolve("known_hosts"), "SSHTunnelPrivateKeyFile=" + keys.resolve("id_ecdsa")),
                "", "Test.sshtest");
        assertTrue(out.contains("Tunnel has been setup 8887"), out);
    }

    @Test
    void sqlServerConsolesQueryTheSqlServerStandIn() throws Exception {
        // Seeds the SQL Server tables with one company row and two sms_notification_sc rows, and
        // mssqltest must load those two rows as a map of 2 items.
        com.rallenex.Moonlight.StandInDb.execute(com.rallenex.Moonlight.StandInDb.SQLSERVER, "DELETE FROM company",
                "INSERT INTO company VALUES ('101', 'KAMPALA')", "DELETE FROM sms_notification_sc",
                "INSERT INTO sms_notification_sc VALUES (1, 'A1', '10'), (2, 'A2', '20')");
        Path dir = folder();
        String console = TestDb.runMain(dir, "select branch, br_name from company\nexit\n", "Test.STest");
        assertTrue(console.contains("101 | KAMPALA | "), console);
        TestDb.runMain(dir, "company.tsv\nselect br_name from company\n", "Test.STest", "E");
        assertTrue(Files.readString(dir.resolve("company.tsv")).contains("KAMPALA\t"));
        assertTrue(TestDb.runMain(dir, "", "Test.mssqltest").contains("Map filled - 2 items"));
    }
}
