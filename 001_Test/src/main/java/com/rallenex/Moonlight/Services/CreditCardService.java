/*
 * Polls two outside databases for card transactions and bounced-check notices that still need a
 * text message, and queues one SMS per valid row. The runnable built in setServiceRules calls
 * processCreditCardTransactions about every five seconds, and that method first runs
 * processBouncedChecks when its property is enabled. Card rows are read through an Oracle
 * connection into a CachedRowSet, and bounced-check rows come through getMSSQLResult. A row is
 * marked as handled on the source side only after its SMS is queued with return code 0, or when
 * its phone number fails Utils.correctPhone. Rows that fail to queue stay pending and are tried
 * again on the next pass.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.OperationReturn;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;
import com.sun.rowset.CachedRowSetImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;

public class CreditCardService extends LocalService {

    public CreditCardService(MoonlightContext context, HLB bridge) {


        super(context, bridge);
        // The module runs only when ENABLECREDITCARDMODULE is "YES" in any letter case; a missing
        // property counts as "NO".
        shouldRunService="YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLECREDITCARDMODULE","NO"));

    }

    /**
     * Get a connection to a Oracle Database
     */
    public Connection getOracleConnection(String url,String username,String password) {
        // Any failure, whether the driver class is missing or the connection is refused, is
        // printed and gives back null instead of throwing. Auto-commit is on, so each update
        // commits by itself without an explicit commit.
        Connection c = null;
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            c = DriverManager.getConnection(url,username,password);
            c.setAutoCommit(true);
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            getContext().getOutputStream().println(" ######### Failed to connect to oracle.." + e.toString());
        }
        return c;

    }

    public Connection getCraneBankCreditCardOracleConnection() {
        // The URL is built as "jdbc:oracle:thin:@" + oracle_server + ":" + oracle_db, so oracle_db
        // must carry whatever follows the host, such as port and service.
        String url="jdbc:oracle:thin:@"+getContext().getSystemProperties().getProperty("oracle_server")+":"+getContext().getSystemProperties().getProperty("oracle_db");
        return getOracleConnection(url,getContext().getSystemProperties().getProperty("oracle_user"),getContext().getSystemProperties().getProperty("oracle_password"));
    }


    public Connection getCraneBouncedChecksOracleConnection() {
        // This works like the card connection but reads the bounced_check_oracle_* properties.
        String url="jdbc:oracle:thin:@"+getContext().getSystemProperties().getProperty("bounced_check_oracle_server")+":"+getContext().getSystemProperties().getProperty("bounced_check_oracle_db");
        return getOracleConnection(url,getContext().getSystemProperties().getProperty("bounced_check_oracle_user"),getContext().getSystemProperties().getProperty("bounced_check_oracle_password"));
    }
    /**
     * Get a cachedRowSet with results from the supplied query
     */
    public CachedRowSet craneCreditCardOracleResult(String query) throws SQLException {
        Connection c = null;
        Statement s = null;
        // The rows are copied into a CachedRowSet so they can still be read after the finally
        // block closes the statement and connection. On an SQLException the error is printed and
        // the row set comes back unpopulated, with size 0.
        CachedRowSet r = new CachedRowSetImpl();
        try {
            c = getCraneBankCreditCardOracleConnection();
            s = c.createStatement();
            r.populate(s.executeQuery(query));
        } catch (SQLException ex) {
            ex.printStackTrace(getContext().getErrorStream());
            getContext().getOutputStream().println(" ######### ORA ERROR.." + ex.toString());
        } finally {
            // Each close has its own empty catch, so a failure closing the statement does not stop
            // the connection from being closed.
            try {
                s.close();
            } catch (Exception e) {
            }
            try {
                c.close();
            } catch (Exception e) {
            }

        }
        return r;
    }

    public boolean craneCreditCardOracleUpdate(String query) throws SQLException {
        Connection c = getCraneBankCreditCardOracleConnection();
        Statement s = c.createStatement();
        // The method returns true when executeUpdate does not throw, even if no row matched. An
        // SQL error gives false rather than an exception.
        boolean result = false;
        try {
            s.executeUpdate(query);
            result = true;
        } catch (SQLException ex) {
            ex.printStackTrace(getContext().getErrorStream());
            getContext().getOutputStream().println(" ######### ORA ERROR.." + ex.toString());
            result = false;
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    private boolean flagCreditCardTransaction(String cardNumber, String amount) throws SQLException {
        Connection c = getCraneBankCreditCardOracleConnection();
        // The update matches on card number, amount and sms_flag=0, so every unflagged row with
        // the same card and amount is flagged in this one call. Already-flagged rows are left
        // alone.
        PreparedStatement s = c.prepareStatement("Update cblprod.account_sam set sms_flag = 1 where card_number = ? and transaction_amount = ? and sms_flag=0");
        boolean result = false;
        try {
            s.setString(1, cardNumber);
            s.setString(2, amount);
            // The update count is ignored, so the result is true even when no row matched.
            s.executeUpdate();
            result = true;
        } catch (SQLException ex) {
            ex.printStackTrace(getContext().getErrorStream());
            getContext().getOutputStream().println(" ######### ORA ERROR.." + ex.toString());
            result = false;
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static String sqlLiteral(String value) {
        // The value is quoted and each single quote is doubled, so O'Neil becomes 'O''Neil'.
        // String.valueOf turns null into the text null, giving 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public boolean processCreditCardTransactions() throws SQLException {
        // Bounced checks are handled first, and any exception they throw is printed and swallowed
        // so card processing still runs.
        if("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEBOUNCEDCHECKMODULE","NO"))){
            try {processBouncedChecks();}
            catch(Exception e){
                e.printStackTrace(getContext().getErrorStream());
            }
        }
        String result_query = "select A.card_number as card_number, A.transaction_amount as transaction_amount, Trim(A.transaction_type) as transaction_type, A.currency_code_alpha as currency,  A.transaction_date as transaction_date, B.mobile_number as mobile_number from cblprod.account_sam A inner join cblprod.application B on A.card_number=B.card_number where sms_flag = 0";
        CachedRowSet r = craneCreditCardOracleResult(result_query);

        // The method returns false only when the result is empty and LogLevel is ALL. An empty
        // result under any other level skips the loop and returns true.
        if (r.size() == 0 && "ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
            getContext().getOutputStream().println(" ######### No transactions CC transactions to process");
            return false;
        }
        while (r.next()) {
            try {
                String mobile_number = (r.getString("mobile_number") == null)?"":r.getString("mobile_number");
                // A leading 256 or +256 is replaced by 0, so "256712345678" and "+256712345678"
                // both become "0712345678". A null number is tested as "".
                mobile_number =mobile_number.startsWith("256")?"0"+mobile_number.substring(3):mobile_number;
                mobile_number =mobile_number.startsWith("+256")?"0"+mobile_number.substring(4):mobile_number;
                String cardNumber = r.getString("card_number");
                String amount = r.getString("transaction_amount");

                // A null transaction_date throws here. The catch below logs that row and moves on
                // to the next one.
                String transactionDate = r.getDate("transaction_date").toString();


                // A number that correctPhone rejects is flagged without sending, so the row is not
                // picked up again on later passes.
                if(Utils.correctPhone(mobile_number)==null) {
                    logToConsole("SMS not Queued due to incorrect phone " + mobile_number);
                    flagCreditCardTransaction(cardNumber, amount);
                    logToConsole("Remote update :: cblprod.account_sam");
                    continue;
                }
                if (!"".equals(mobile_number)) {
                    String smsText = "A "+r.getString("transaction_type")+" was done for "+ r.getString("currency") + " " +r.getString("transaction_amount") + " on your Credit Card on "+transactionDate+", if not yours kindly contact 00256700000000.";
                    // The id is the MD5 of number, text and date, so the same transaction always
                    // gives the same id.
                    String messageId = Utils.md5(mobile_number + smsText + transactionDate);
                    logToConsole(" - Local insert :: smsQueue");
                    // The row is flagged only when queuing returns code 0. A failed queue leaves
                    // sms_flag at 0, so the next pass retries it.
                    if (queueImmediateMessage(0, mobile_number, "", "0", smsText, messageId, "").getReturnCode() == 0) {
                        flagCreditCardTransaction(cardNumber, amount);
                        logToConsole(" - Remote update :: cblprod.account_sam");
                    }

                }

            } catch (Exception e) {
                e.printStackTrace(getContext().getErrorStream());
                if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                    logToConsole(" - An error occured while processing this record. :" + e.getMessage());
                }
            }
        }
        return true;
    }

	
	public boolean processBouncedChecks() throws Exception {
        String result_query = "SELECT SNO, ACCNO, TELEPHONE as mobile_number, FULLMESSAGE FROM SMS_DETAILS WHERE SMSID =0";
        // The rows are read through getMSSQLResult, using the connection URL in
        // CraneBankBouncedChecksDbUrl. SMSID=0 marks a row that is still pending.
        CachedRowSet r=getMSSQLResult(getContext().getSystemProperties().getProperty("CraneBankBouncedChecksDbUrl"),result_query);

        if (r.size() == 0 && "ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
            getContext().getOutputStream().println(" ######### No BouncedCheck transactions to process");
            return false;
        }
        while (r.next()) {
            try {
                String mobile_number = (r.getString("mobile_number") == null)?"":r.getString("mobile_number");
                mobile_number =mobile_number.startsWith("256")?"0"+mobile_number.substring(3):mobile_number;
                mobile_number =mobile_number.startsWith("+256")?"0"+mobile_number.substring(4):mobile_number;

                if(Utils.correctPhone(mobile_number)==null) {
                    logToConsole(" - SMS not Queued due to incorrect phone " + mobile_number);
                    // The update matches on the raw TELEPHONE value, not the normalised number, so
                    // it hits the stored row, a null one too. The SMSID=0 condition leaves already
                    // handled rows untouched.
                    doMssqlUpdate(getContext().getSystemProperties().getProperty("CraneBankBouncedChecksDbUrl"),"UPDATE SMS_DETAILS SET SMSID=1 WHERE "+(r.getString("mobile_number")==null?"TELEPHONE IS NULL":"TELEPHONE="+sqlLiteral(r.getString("mobile_number")))+" AND ACCNO="+sqlLiteral(r.getString("ACCNO"))+" AND SNO="+sqlLiteral(r.getString("SNO"))+" AND SMSID=0");
                    logToConsole(" - Remote update :: SMS_DETAILS");
                    continue;
                }

                if (!"".equals(mobile_number)) {
                	// From here on the number correctPhone returns is used for both the message
                	// and its id. The credit-card path instead sends the normalised number
                	// unchanged.
                	mobile_number=Utils.correctPhone(mobile_number);
                	String smsText = (r.getString("FULLMESSAGE"));
                    // The id covers only number and text, so two pending rows with the same number
                    // and message get the same id.
                    String messageId = Utils.md5(mobile_number + smsText);
                    OperationReturn queueResult=queueImmediateMessage(0, mobile_number, "", "0", smsText, messageId, "");
                    // The queue result is printed for every attempt, success or failure, whatever
                    // the LogLevel.
                    getContext().getOutputStream().println("Queue result is "+queueResult.getReturnCode()+": "+queueResult.getReturnMessage());
                    if (queueResult.getReturnCode() == 0) {
                    	// The row is matched on its raw TELEPHONE, ACCNO and SNO values, and it is
                    	// set to SMSID=1 only after a successful queue.
                    	doMssqlUpdate(getContext().getSystemProperties().getProperty("CraneBankBouncedChecksDbUrl"),"UPDATE SMS_DETAILS SET SMSID=1 WHERE TELEPHONE="+sqlLiteral(r.getString("mobile_number"))+" AND ACCNO="+sqlLiteral(r.getString("ACCNO"))+" AND SNO="+sqlLiteral(r.getString("SNO"))+" AND SMSID=0");
                        logToConsole(" - Remote update :: SMS_DETAILS");
                        logToConsole(" - Bounced Check sms queued for "+mobile_number);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace(getContext().getErrorStream());
                if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                    logToConsole(" - An error occured while processing this record. :" + e.getMessage());
                }
            }
        }
        return true;
    }


    @Override
    public void setServiceRules() {
        // The loop checks isServiceEnabled before each pass, so turning the service off ends the
        // thread after its current sleep.
        Runnable CreditCard_Runnable = new Runnable() {

            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate()+" ### creditCardService is now starting.");

                while (isServiceEnabled()) {
                    try {

                        // A date or licence error skips processing and waits seven seconds before
                        // checking again.
                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate()+"Module Error: Check system date!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate()+"Module Error: Check or update License!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        processCreditCardTransactions();
                        Thread.sleep(5000);

                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {
                        }
                    }


                }
                getContext().getOutputStream().println(Utils.currentDate()+" ### CREDITCARD Service is now exiting.");
            }
        };


        // The runnable is only registered here. Starting it is left to LocalService.
        setServiceRunnable(CreditCard_Runnable);

    }

}
