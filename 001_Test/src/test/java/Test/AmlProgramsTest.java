/*
 * Runs three AML programs from the Test package in child JVMs against the test database. amltest
 * runs over one seeded history row, testamlrule3 is checked for its printed arithmetic, and
 * InsertAmlRecordsFromExcel reads a generated sheet. Each test checks either the database state
 * afterwards or the program's printed text.
 */
package Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.TestDb;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Date;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class AmlProgramsTest {

    @Test
    void amltestRunsOnePass() throws Exception {
        TestDb.clear("pride_aml_tx_history", "pride_aml_account_info");
        // This seeds one unprocessed row for account 0660001; a single amltest pass must mark it
        // processed and create an account-info row for the same account.
        new CoreObject(TestDb.context()).executeDbUpdateNoResults("INSERT INTO pride_aml_tx_history (account, customer_name, amount, "
                + "balance_after, transaction_time, branch_txn_date) VALUES ('0660001', 'A B', 10, 10, now(), CURDATE())");
        TestDb.runMain(TestDb.installationFolder(), "", "Test.amltest");
        assertEquals("1", TestDb.value("SELECT aml_processed FROM pride_aml_tx_history"));
        assertEquals("0660001", TestDb.value("SELECT account FROM pride_aml_account_info"));
    }

    @Test
    void testamlrule3PrintsTheRuleArithmetic() throws Exception {
        String out = TestDb.runMain(TestDb.installationFolder(), "", "Test.testamlrule3");
        assertTrue(out.contains("Exceeded percentage is 40.0"), out);
    }

    @Test
    void readsAnAmlSheetIntoHistoryRecords() throws Exception {
        Path dir = TestDb.installationFolder();
        try (XSSFWorkbook wb = new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(dir.resolve("D:\\projects\\Client\\AML\\AML 500.xlsx").toFile())) {
            wb.createSheet().createRow(0).createCell(0).setCellValue("header");
            XSSFRow row = wb.getSheetAt(0).createRow(1);
            // Filler goes in the first 20 columns, and then the columns the reader uses are
            // overwritten with real values.
            for (int i = 0; i < 20; i++) {
                row.createCell(i).setCellValue("c" + i);
            }
            row.createCell(4).setCellValue("0660002");
            row.createCell(7).setCellValue("D");
            row.createCell(13).setCellValue("250.5");
            row.createCell(14).setCellValue("9000");
            row.createCell(15).setCellValue(new Date(0));
            row.createCell(16).setCellValue("1200000");
            row.createCell(17).setCellValue(new Date(0));
            wb.write(out);
        }
        String printed = TestDb.runMain(dir, "", "Test.InsertAmlRecordsFromExcel");
        assertTrue(printed.contains("\"account\":\"0660002\""), printed);
        // With type D in column 7, the 250.5 from column 13 is expected back negated, as -250.5.
        assertTrue(printed.contains("\"amount\":-250.5"), printed);
        assertTrue(printed.contains("\"balanceAfter\":9000.0"), printed);
        assertTrue(printed.contains("\"annualIncome\":1200000.0"), printed);
    }
}
