/*
 * Reads the first sheet of a fixed workbook, skips its header row and maps chosen columns of each
 * row into a transaction-history entity, which is printed as JSON.
 */
package Test;

import com.alibaba.fastjson.JSON;
import com.rallenex.Moonlight.entities.Entity_PrideAmlTxHistory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class InsertAmlRecordsFromExcel {
    public static void main(String[] args) throws IOException {
        FileInputStream file = new FileInputStream(new File("D:\\projects\\Client\\AML\\AML 500.xlsx"));
        XSSFWorkbook workbook = new XSSFWorkbook(file);
        XSSFSheet sheet = workbook.getSheetAt(0);
        Iterator<Row> rowIterator = sheet.iterator();
        // Used only to spot the header row; it is incremented once.
        int i = 0;
        while(rowIterator.hasNext()) {
            Row row = rowIterator.next();
            if(i==0){
                i++;
                continue;
            }

            Entity_PrideAmlTxHistory historyRecord = new Entity_PrideAmlTxHistory();
            // Columns are fixed positions; a missing cell makes getCell return null and ends the
            // run with an exception.
            historyRecord.setDomicileBranch(row.getCell(19).getStringCellValue());
            historyRecord.setDateAdded(new Date());
            historyRecord.setAccount(row.getCell(4).getStringCellValue());
            historyRecord.setAccountDateOpenDate(row.getCell(15).getDateCellValue());
            historyRecord.setLastActivationDate(row.getCell(17).getDateCellValue());
            // Numeric fields must be text cells that Double.valueOf can parse; a cell of numeric
            // type makes getStringCellValue throw.
            historyRecord.setBalanceAfter(Double.valueOf(row.getCell(14).getStringCellValue()));
            historyRecord.setLocation(row.getCell(6).getStringCellValue());
            historyRecord.setTransactionType(row.getCell(10).getStringCellValue());
            historyRecord.setAmlProcessed(0);
            // A "D" in column 7 negates the amount by prefixing a minus, so "D" with "250.00"
            // gives -250.0.
            String Amount = "D".equals(row.getCell(7).getStringCellValue())?"-"+row.getCell(13).getStringCellValue():row.getCell(13).getStringCellValue();
            historyRecord.setAmount(Double.valueOf(Amount));
            historyRecord.setAnnualIncome(Double.valueOf(row.getCell(16).getStringCellValue()));
            historyRecord.setMemo(row.getCell(11).getStringCellValue());

            System.out.println("Record is "+ JSON.toJSONString(historyRecord));
        }
        file.close();

    }
}
