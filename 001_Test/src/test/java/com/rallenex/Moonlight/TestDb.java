package com.rallenex.Moonlight;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A context on the main database of the sample MC.conf (loaded by run-tests.sh), with console logs.
 */
public class TestDb {

    public static final String CONFIG = "../MC.conf";
    private static MoonlightContext context;

    public static synchronized MoonlightContext context() {
        if (context == null) {
            SystemProperties p = new SystemProperties(CONFIG);
            DatabaseConnectionPoolManager pool = new DatabaseConnectionPoolManager();
            pool.setSystemProperties(p);
            pool.createPool(p.getProperty("DbDriver"), p.getProperty("DbUrl"), p.getProperty("DbUser"), p.getProperty("DbPassword"), System.out);
            context = new MoonlightContext(p, pool, System.out, System.err,
                    new ThreadPoolExecutor(2, 20, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                            new ThreadPoolExecutor.CallerRunsPolicy()));
        }
        return context;
    }

    /**
     * Loads the sample settings and templates; the licence flags stay set.
     */
    public static void loadSettings() throws Exception {
        CoreObject core = new CoreObject(context());
        context().getSystemProperties().refreshSettings(
                core.getDbResult("SELECT 0 smsCount, 0 smsLimit, 0 dateToDate, 0 licenseExpiry"),
                core.getDbResult("SELECT * from systemSettings"), core.getDbResult("SELECT * from lang"));
    }

    /**
     * The first column of the first row of a query, or null.
     */
    public static String value(String query) throws Exception {
        javax.sql.rowset.CachedRowSet r = new CoreObject(context()).getDbResult(query);
        return r.next() ? r.getString(1) : null;
    }

    /**
     * Polls the query for up to 20 seconds until its value is the expected one, and returns the
     * last value.
     */
    public static String await(String query, String expected) throws Exception {
        String v = value(query);
        for (int i = 0; i < 80 && !expected.equals(v); i++) {
            Thread.sleep(250);
            v = value(query);
        }
        return v;
    }

    /**
     * "phone:text" of every SMS queued now or scheduled, in queue order, one per line.
     */
    public static String queuedSms() throws Exception {
        javax.sql.rowset.CachedRowSet r = new CoreObject(context()).getDbResult(
                "SELECT address1, messageText FROM smsQueue UNION ALL SELECT to1, message FROM messageQueue WHERE type=0");
        StringBuilder b = new StringBuilder();
        while (r.next()) {
            b.append(r.getString(1)).append(':').append(r.getString(2)).append('\n');
        }
        return b.toString();
    }

    /**
     * Runs a program's main in its own JVM in the folder, with the given standard input, and
     * returns what it printed. A program still running after the timeout is ended.
     */
    public static String runMain(java.nio.file.Path dir, String input, String mainClass, String... args) throws Exception {
        return runMain(60, dir, input, mainClass, args);
    }

    public static String runMain(int timeoutSeconds, java.nio.file.Path dir, String input, String mainClass, String... args)
            throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "--add-exports", "java.sql.rowset/com.sun.rowset=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(java.util.Arrays.asList(args));
        java.io.File console = java.io.File.createTempFile("console", ".txt");
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(console).start();
        p.getOutputStream().write(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        p.getOutputStream().close();
        if (!p.waitFor(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        return new String(java.nio.file.Files.readAllBytes(console.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * A new folder holding a copy of the sample MC.conf.
     */
    public static java.nio.file.Path installationFolder() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("moonlight");
        java.nio.file.Files.copy(java.nio.file.Paths.get(CONFIG), dir.resolve("MC.conf"));
        return dir;
    }

    /** The status code and body of a GET to the HTTP API on this machine. */
    public static String httpGet(int port, String query) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + port + "/moonlightReceiver?" + query).openConnection();
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void clear(String... tables) {
        CoreObject core = new CoreObject(context());
        for (String table : tables) {
            core.executeDbUpdateNoResults("DELETE FROM " + table);
        }
    }
}
