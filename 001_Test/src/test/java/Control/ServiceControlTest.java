/*
 * Launches Control.ServiceControl as a separate JVM in a temporary folder and judges it only by
 * the log files it writes there. The first test waits for the licence refusal to reach the service
 * logs and then creates the stop file. The second test adds hang-detector settings and checks that
 * the program outlives the licence wait. Each test kills the child in a finally block, so a failed
 * assertion cannot leave it running.
 */
package Control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs the main program in a folder holding the sample MC.conf, as an installation does.
 */
class ServiceControlTest {

    /**
     * A missing file reads as empty text, so polling can begin before the program has created its
     * logs.
     */
    private static String read(Path p) throws Exception {
        return p.toFile().exists() ? new String(Files.readAllBytes(p)) : "";
    }

    /**
     * The child reuses this JVM's java binary and class path and runs in the folder so it finds
     * MC.conf there; its stdout and stderr go together into console.txt.
     */
    private static Process start(Path dir) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.sql.rowset/com.sun.rowset=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "Control.ServiceControl")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
    }

    @Test
    void startsRefusesTheSampleLicenceAndStopsOnTheStopFile() throws Exception {
        Path dir = Files.createTempDirectory("servicecontrol");
        Files.copy(Paths.get("../MC.conf"), dir.resolve("MC.conf"));
        Process p = start(dir);
        try {
            // Polls every 500 ms for up to 60 s; on timeout the loop simply ends and the
            // assertions below report the failure.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end
                    && !read(dir.resolve("QueuerService.out.log")).contains("Check or update License")) {
                Thread.sleep(500);
            }
            assertTrue(read(dir.resolve("ServiceControl.errors.log")).contains("LICENSE ERROR"));
            assertTrue(read(dir.resolve("QueuerService.out.log")).contains("Check or update License"));
            assertTrue(read(dir.resolve("SMSService.out.log")).contains("Check or update License"));
            assertTrue(read(dir.resolve("SettingsReloaderService.out.log")).contains("starting"));

            // Creating this file is the shutdown signal the program watches for.
            new File(dir.toFile(), ".integration.stop").createNewFile();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "ServiceControl did not stop");
            assertTrue(read(dir.resolve("ServiceControl.out.log")).contains("Stop indicator found"));
            assertTrue(read(dir.resolve("QueuerService.out.log")).contains("exiting"));
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    void prideHangDetectorDoesNotCountTheWaitAtTheLicenceCheck() throws Exception {
        Path dir = Files.createTempDirectory("servicecontrol");
        Files.writeString(dir.resolve("MC.conf"), Files.readString(Paths.get("../MC.conf"))
                + "\nENABLEPRIDERUBIKONTXALERTSMODULE=YES\nRubikonRestartThreshhold=2000\nPrideRubikonInactivityDetectorInterval=500\n");
        Process p = start(dir);
        try {
            // A false result means the process is still alive after 12 s, which is six times the
            // 2000 ms threshold, while the detector checks every 500 ms.
            assertFalse(p.waitFor(12, TimeUnit.SECONDS), "the hang detector ended the program while no call was due");
            assertTrue(read(dir.resolve("PrideRubikonTransactionAlertService.out.log")).contains("Rubikon last responded"));
            new File(dir.toFile(), ".integration.stop").createNewFile();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "ServiceControl did not stop");
            assertEquals(0, p.exitValue());
        } finally {
            p.destroyForcibly();
        }
    }
}
