/*
 * Turns the rows of a spreadsheet's first sheet into text messages. Each row becomes a map keyed
 * by the header row's cell text, and that map fills the {key} placeholders of a message template.
 * Run settings live in parameterMap: the constructor seeds defaults, the saved properties file
 * overwrites them, then the console answers do, and the result is saved again before any row is
 * read. main builds the context and connection pool, then calls loadPropertiesFromFile and
 * processFile; processFile gathers inputs, asks for confirmation and runs processExcel, which
 * hands each row map to processCurrentMap. In test mode messages are only printed; otherwise each
 * is queued with a time slot drawn from the configured window.
 */
package Control;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Service;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Responsible for processing bulk excel files.
 * It allows different columns to be mapped to message templates.
 * It can also restrict the timings of message dispatch
 */
    
public class runExcelBulk extends Service {
    /**
     * One reader over standard input, shared by every prompt; a second BufferedReader on System.in
     * could swallow lines this one has already buffered.
     */
    private final BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Column settings hold zero-based column numbers as text and are compared with
     * getColumnIndex() as strings, so "1" means the second sheet column.
     */
    HashMap<String, String> parameterMap = new HashMap<String, String>();
    
    public runExcelBulk(MoonlightContext mo) throws Exception {
        super(mo);
        // Only defaults: loadPropertiesFromFile and the prompts may replace any of these values.
        parameterMap.put("EXCEL_FILE", "C:\\Users\\sampleuser\\Downloads\\End Of Month Balances.xlsx");
        parameterMap.put("PHONE_NUMBER_COLUMN", "1");
        parameterMap.put("PROCESS_FIRST_ROW", "y");
        parameterMap.put("TEST_ONLY", "y");
        parameterMap.put("MSG_TEMPLATE", "Dear {CustomerName}, your balance as at 30 June 2014 is {balance}. Join Example Bank for good things");
        // An empty value matches no column index, so no numeric column is formatted; an empty
        // CUSTOMER_NAME_FIELD likewise matches no column.
        parameterMap.put("FORMATTED_NUMERIC_FIELDS", "");
        parameterMap.put("sendSmsFrom", "08:00:00");
        parameterMap.put("sendSmsTo", "18:00:00");
        parameterMap.put("CUSTOMER_NAME_FIELD", "");
    }
    
    /**
     * saves the properties of the bulk process so they can be re-used later
     */
    public void saveProperties() throws Exception{
        // Every parameterMap entry is written as a key=value line, and the file is overwritten on
        // each save.
        Properties p = new Properties();
        p.putAll(parameterMap);
        p.store(new FileOutputStream(new File("excelBulkProcessor.properties")), "properties for excel file processor");
    }
    
    /**
     * loads the last set of properties for the bulk process
     */
    public void loadPropertiesFromFile(){
        // A missing or unreadable file is only printed and leaves the constructor defaults in
        // place; keys in the file replace matching defaults, and extra keys are added.
        try {
            Properties p = new Properties();
            try (FileInputStream configStream = new FileInputStream(new File("excelBulkProcessor.properties"))) {
                p.load(configStream);
            }
            for (Map.Entry<Object, Object> objectObjectEntry : p.entrySet()) {
                parameterMap.put((String) objectObjectEntry.getKey(), (String) objectObjectEntry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Any answer other than y calls this method again, so the user walks through the prompts once
     * more, with current values shown as defaults, until they confirm.
     */
    public void processFile() throws Exception{
        getInputs();
        System.out.println("Summary...");
        for (String s : parameterMap.keySet()) {
            System.out.println(s+" => "+parameterMap.get(s));
        }
        System.out.println("Continue with processing? y/n");
        String p= bufferRead.readLine();
        if(!p.trim().equalsIgnoreCase("y")){
            processFile();
            return;
        }
        processExcel();
    }
    public void processExcel() throws Exception{

        //Get the workbook instance for XLSX file
        FileInputStream file = new FileInputStream(parameterMap.get("EXCEL_FILE"));
        // Only sheet 0 is read.
        XSSFWorkbook workbook = new XSSFWorkbook (file);
        XSSFSheet sheet = workbook.getSheetAt(0);
        // Row 0 supplies the key for every cell: a value is stored under the text of the header
        // cell in the same column, even when row 0 is itself processed. A missing or non-text
        // header cell makes that lookup throw, and the per-cell catch logs the cell.
        XSSFRow firstXssfRow = sheet.getRow(0);
        Iterator<Row> rowIterator = sheet.iterator();
        boolean isFirstRow=true;
        // Counts every row taken from the iterator, including a skipped header, so "Processing
        // record 1000" marks the thousandth sheet row read.
        Integer rowsProcessed=0;
        logToConsole("Procesing file, please wait...");
        //iterate over all rows
        while(rowIterator.hasNext()){
            rowsProcessed++;
            Row row = rowIterator.next();

            /* if the first row should not be processed, skip it;
                it still serves as the column header row for key lookups */

            if(isFirstRow && !"y".equalsIgnoreCase(parameterMap.get("PROCESS_FIRST_ROW"))){
                isFirstRow = false;
                continue;
            }
            if (rowsProcessed % 1000 == 0 ) {
                logToConsole("Processing record "+rowsProcessed);
            }
            // A fresh map per row, so a blank cell never keeps the previous row's value.
            HashMap TransactionMap=new HashMap();
            // The window and sid are copied into each row so processCurrentMap reads everything
            // from one map; a header named sendSmsFrom, sendSmsTo or sid would overwrite them as
            // the cells are read.
            TransactionMap.put("sendSmsFrom", parameterMap.get("sendSmsFrom"));
            TransactionMap.put("sendSmsTo", parameterMap.get("sendSmsTo"));
            TransactionMap.put("sid","0");
            // The cell iterator only visits cells that exist in the row, so a blank column adds no
            // key and its placeholder stays unreplaced in the message.
            Iterator<Cell> cellIterator = row.cellIterator();
            // The sheet column of the current cell, which also picks its header.
            Integer columnIndex=0;
            while(cellIterator.hasNext()) {

                //For each row, iterate through all the columns
                try{
                    Cell cell = cellIterator.next();
                    columnIndex = cell.getColumnIndex();
                    // Only text and numeric cells are stored under their header key; other types
                    // fall to default, though the phone and name checks below still run.
                    switch (cell.getCellType()){
                        case Cell.CELL_TYPE_STRING:
                            TransactionMap.put(firstXssfRow.getCell(columnIndex).getStringCellValue(), cell.getStringCellValue());
                            break;
                        case Cell.CELL_TYPE_NUMERIC:
                            // Converting the cell to text lets the same getStringCellValue call
                            // serve the stored value and the phone and name checks below; only the
                            // in-memory workbook changes.
                            cell.setCellType(Cell.CELL_TYPE_STRING);
                            TransactionMap.put(firstXssfRow.getCell(columnIndex).getStringCellValue(), cell.getStringCellValue());
                            // FORMATTED_NUMERIC_FIELDS lists column numbers separated by spaces,
                            // e.g. "10 2" formats columns 10 and 2.
                            if(Arrays.asList(StringUtils.split(parameterMap.get("FORMATTED_NUMERIC_FIELDS"))).contains(columnIndex+""))
                                TransactionMap.put(firstXssfRow.getCell(columnIndex).getStringCellValue(),Utils.formatAmount(cell.getStringCellValue()));
                            break;
                        default:
                            break;
                    }

                    /*
                     map the configured phone number and customer name columns to the standard
                     keys of the transaction map, while header-named keys remain available for
                     matching in the message template
                     */
                    if(columnIndex.toString().equals(parameterMap.get("PHONE_NUMBER_COLUMN"))){
                        // The phone is stored as read; processCurrentMap normalises it.
                        TransactionMap.put("phone1", cell.getStringCellValue());
                    }else if(columnIndex.toString().equals(parameterMap.get("CUSTOMER_NAME_FIELD"))){
                        TransactionMap.put("name", cell.getStringCellValue());
                        // The alias is the first space-separated word of the name, fully
                        // capitalised, so "MARY ANN SMITH" gives "Mary". It is stored under both
                        // spellings because template matching is case sensitive.
                        TransactionMap.put("alias",WordUtils.capitalizeFully(cell.getStringCellValue().split(" ")[0]));
                        TransactionMap.put("ALIAS",WordUtils.capitalizeFully(cell.getStringCellValue().split(" ")[0]));
                    }
                }catch (Exception e){
                    // A failure in one cell leaves the rest of the row to be read; if next()
                    // itself failed, columnIndex still names the previous cell's column.
                    logToConsole("Row " + rowsProcessed + ", column " + columnIndex + " not read: " + e);
                }

            }
            // Every row reaches processCurrentMap, including rows with no phone cell.
            processCurrentMap(TransactionMap);
            // When the first row is processed, the flag is cleared here instead of at the skip
            // above.
            if(isFirstRow)
                isFirstRow=false;
        }

    }
    public void processCurrentMap(HashMap<String, String> TransactionMap) throws Exception{
        // Utils.correctPhone decides which rows go out: a null result drops the row without any
        // log line.
        String phone1 = Utils.correctPhone(TransactionMap.get("phone1"));
        if(phone1==null)
            return;
        TransactionMap.put("phone1", phone1);
        // No second number is read from the sheet, so phone2 is always empty, even if a header is
        // named phone2.
        TransactionMap.put("phone2","");
        String Msg=applyMessageTemplate(parameterMap.get("MSG_TEMPLATE"), TransactionMap);
        if(Msg == null)
            return;
        // Any TEST_ONLY value other than y or Y queues real messages.
        if(!"y".equalsIgnoreCase(parameterMap.get("TEST_ONLY")))
        queueScheduledMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2") , TransactionMap.get("sid"), Msg,
                "",Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")),"");
        else{
            // In test mode only the normalised phone and the final text are printed.
            logToConsole(" ["+TransactionMap.get("phone1")+"] => " +Msg);
        }
    }
    
    /**
     * Replaces {BANKNAME} with the bank name from the system properties when one is set, then
     * replaces {key} for every map key. Pattern.quote lets a header such as "Balance (USD)" match
     * literally, and quoteReplacement stops a $ or \ in a value from being read as a group
     * reference. Keys are visited in hash order, so a value that itself contains {key} may or may
     * not be replaced again.
     */
    @Override
    public String applyMessageTemplate(String Template, HashMap<String, String> map){
        String Return = Template;
        Return = getContext().getSystemProperties().getBankName()!=null?Return.replaceAll("\\{BANKNAME\\}", Matcher.quoteReplacement(getContext().getSystemProperties().getBankName())):Return;
        for(String key:map.keySet()){
            Return = Return.replaceAll("\\{".concat(Pattern.quote(key)).concat("\\}"), Matcher.quoteReplacement(map.get(key)));
        }
        return (Return);
    }
    
    /**
     * Prompts in a fixed order, each showing the current value; a blank answer keeps it.
     */
    public void getInputs() throws IOException{
        promptForVariable("EXCEL_FILE", "Enter the input Excel file name : ");
        promptForVariable("PHONE_NUMBER_COLUMN", "Specify the phone number field : ");
        promptForVariable("PROCESS_FIRST_ROW", "Should the first row be processed? : ");
        promptForVariable("TEST_ONLY", "Run in test mode? (No messages writtedn to db) : ");
        promptForVariable("MSG_TEMPLATE", "SMS Template : ");
        promptForVariable("CUSTOMER_NAME_FIELD", "Field with customer names : ");
        promptForVariable("FORMATTED_NUMERIC_FIELDS", "Enter fields to be formatted as numerics (Space separated) : ");
        promptForVariable("sendSmsFrom", "Send SMS From : ");
        // A value that fails Utils.TIME_FORMAT falls back to the default bound instead of
        // prompting again; sendSmsTo below is handled the same way.
        if(!Utils.checkMatch(parameterMap.get("sendSmsFrom"), Utils.TIME_FORMAT))parameterMap.put("sendSmsFrom", "08:00:00");
        promptForVariable("sendSmsTo", "Send SMS To : ");
        if(!Utils.checkMatch(parameterMap.get("sendSmsTo"), Utils.TIME_FORMAT))parameterMap.put("sendSmsTo", "18:00:00");
        // Save failures are ignored, so the run goes on even if the file can't be written.
        try {
            saveProperties();
        } catch (Exception e) {
        }
    }
    
    /**
     * sets properties for variables
     * @param variableName - name of variable
     * @param prompt - prompt for variable
     */
    public void promptForVariable(String variableName, String prompt) throws IOException{
        System.out.println(prompt+"["+parameterMap.get(variableName)+"]");
        // The answer is trimmed only for the emptiness check; the stored value keeps its
        // surrounding spaces.
        String p = bufferRead.readLine();
        if(!p.trim().equals("")){
            parameterMap.put(variableName, p);
        }
    }
    /**
     * The order matters here: the properties must be set on the context and on the pool manager
     * before createPool reads the Db keys. loadPropertiesFromFile runs before processFile so that
     * the prompts show the last run's answers.
     */
    public static void main(String[] args) throws Exception {
        SystemProperties properties = new SystemProperties("MC.conf");
        properties.put("LOGTOSYSTEM", "YES");
        MoonlightContext moonlightContext = new MoonlightContext();
        moonlightContext.setSystemProperties(properties);
        moonlightContext.setPoolManager(new DatabaseConnectionPoolManager());
        moonlightContext.getPoolManager().setSystemProperties(properties);
        moonlightContext.getPoolManager().createPool(moonlightContext.getSystemProperties().getProperty("DbDriver"), moonlightContext.getSystemProperties().getProperty("DbUrl"), moonlightContext.getSystemProperties().getProperty("DbUser"), moonlightContext.getSystemProperties().getProperty("DbPassword"), moonlightContext.getOutputStream());
        runExcelBulk r = new runExcelBulk(moonlightContext);
        r.loadPropertiesFromFile();
        r.processFile();
    }

    @Override
    public void setServiceRules() {
        
    }
}
