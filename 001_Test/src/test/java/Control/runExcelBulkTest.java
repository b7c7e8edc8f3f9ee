/*
 * Drives the Control.runExcelBulk console program end to end. It builds a two-row workbook, pipes
 * scripted answers to the program's prompts into a child JVM, and checks what the program prints,
 * what it saves in excelBulkProcessor.properties and which SMS it queues. A test-only run must
 * queue nothing. A real run must queue one message per data row, with each brace-wrapped header
 * name replaced by that row's cell.
 */
package Control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.TestDb;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class runExcelBulkTest {

    /**
     * The header cells become the placeholder names; the second row has no name cell and no
     * account cell, so its placeholders have no value.
     */
    private static Path workbook(Path dir) throws Exception {
        Path file = dir.resolve("balances.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            XSSFSheet sheet = wb.createSheet();
            XSSFRow header = sheet.createRow(0);
            header.createCell(0).setCellValue("phone");
            header.createCell(1).setCellValue("CustomerName");
            header.createCell(2).setCellValue("balance (UGX)");
            header.createCell(3).setCellValue("account");
            XSSFRow first = sheet.createRow(1);
            first.createCell(0).setCellValue("0772000021");
            first.createCell(1).setCellValue("JANE DOE");
            first.createCell(2).setCellValue(1500000);
            // This is written as a number, so it appears as 1234567.0 in the message.
            first.createCell(3).setCellValue(1234567);
            XSSFRow second = sheet.createRow(2);
            second.createCell(0).setCellValue("0772000022");
            second.createCell(2).setCellValue(2000);
            wb.write(out);
        }
        return file;
    }

    private static String run(Path dir, String testOnly) throws Exception {
        // The answers follow the program's prompt order: the workbook path first, the test-only
        // choice fourth, the template fifth and a confirmation last, each ending with a newline.
        String answers = String.join("\n", workbook(dir).toString(), "0", "n", testOnly,
                "Dear {CustomerName}, balance {balance (UGX)} on {account}", "1", "2 13", "00:00:00", "00:00:00", "y") + "\n";
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.sql.rowset/com.sun.rowset=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "Control.runExcelBulk")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin lets the program reach end of input instead of waiting for more answers.
        p.getOutputStream().write(answers.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // The output is read to end of stream before waitFor, so the child cannot stall on a full
        // output pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    @Test
    void queuesOneScheduledSmsPerRowFromTheHeaderNames() throws Exception {
        TestDb.clear("messageQueue", "smsQueue");
        Path dir = Files.createTempDirectory("excelbulk");
        Files.copy(Paths.get("../MC.conf"), dir.resolve("MC.conf"));

        String printed = run(dir, "y");
        assertTrue(printed.contains("[0772000021] => Dear JANE DOE, balance " + Utils.formatAmount("1500000") + " on 1234567.0"), printed);
        assertEquals("0", TestDb.value("SELECT count(*) FROM messageQueue"));
        assertTrue(Files.readString(dir.resolve("excelBulkProcessor.properties")).contains("TEST_ONLY=y"));

        run(dir, "n");
        assertEquals("0772000021:Dear JANE DOE, balance " + Utils.formatAmount("1500000") + " on 1234567.0\n"
                + "0772000022:Dear {CustomerName}, balance " + Utils.formatAmount("2000") + " on {account}\n", TestDb.queuedSms());
        // The minimum over the comparison is 1 only if no queued row matures later than now.
        assertEquals("1", TestDb.value("SELECT min(maturityTime <= now()) FROM messageQueue"));
    }
}
