package com.rallenex.Moonlight.Core;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.sql.ResultSetMetaData;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("Duplicates")
public class Utils {

    public static final String EMAIL_FORMAT = "[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$";  //Regular expression of a valid email
    public static final String TIME_FORMAT = "^([01][0-9]|[2][0-3]):[0-5][0-9]:[0-5][0-9]$"; //Regular expression of a valid HH:mm:ss time
    public static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
    public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat DB_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat WEB_DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    public static SimpleDateFormat DB_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");


    /**
     * Helps to mask an Account by replacing the first part of its characters with X (70% unless another percentage is given)
     *
     * @param Account        The Account To Mask
     * @param MaskPercentage The Percentage Of Characters To Mask
     * @return The Masked Account
     */
    public static String maskAccount(String Account, String MaskPercentage) {
        Integer MP = Utils.isInteger(MaskPercentage) ? Integer.valueOf(MaskPercentage) : 70;

        String AccountEnd = Account.substring((MP * Account.length()) / 100);
        System.out.println((MP * Account.length()) / 100);

        return StringUtils.leftPad(AccountEnd, Account.length(), "X");
    }

    /**
     * Determines if a String is a valid String Version of An EMail
     *
     * @param s
     * @return true if the string is an eMail else return false
     */
    public static boolean isValidEmailFormat(String s) {
        return checkMatch(s, EMAIL_FORMAT);
    }

    /**
     * Formats A Money String Into a String That Is Easy To Read And Understand
     * Eg 5000000 into 5,000,000
     *
     * @param Amount The Amount To Format
     * @return The Formated Amount String
     */
    public static String formatAmount(String Amount) {
        try {
            return NUMBER_FORMAT.format(new Double(Amount));

        } catch (Exception e) {
            e.printStackTrace(System.err);
            return Amount;
        }
    }

    /**
     * Formats A Money String Into a String That Is Easy To Read And Understand
     * Eg 5000000 into 5,000,000
     *
     * @param Amount The Amount To Format
     * @return The Formated Amount String
     */
    public static String formatAmount(Double Amount) {
        try {
            return NUMBER_FORMAT.format(Amount);

        } catch (Exception e) {
            e.printStackTrace(System.err);
            return Amount.toString();
        }
    }

    /**
     * Determines if A String Is An Integer Or Not
     *
     * @param s The String To Test
     * @return true if Integer else return false
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (Exception nfe) {
            return false;
        }
    }

    /**
     * Checks if a date falls in the current month (only the month is compared)
     */
    public static boolean isCurrentMonth(Date date) {
        if (date == null)
            return false;

        Calendar currentCalendar = Calendar.getInstance();
        int month = currentCalendar.get(Calendar.MONTH);
        currentCalendar.setTime(date);

        return (currentCalendar.get(Calendar.MONTH) == month);
    }

    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception nfe) {
            return false;
        }
    }

    /**
     * Locks A File To Ensure No Multiple Running of the same instance
     *
     * @param File1 The File You Want To Lock
     * @return true if the current instance gets the lock else return false
     */
    public static boolean lockFile(String File1) {

        try {
            @SuppressWarnings("resource")
            RandomAccessFile file = new RandomAccessFile(File1, "rw");
            FileChannel fileChannel = file.getChannel();
            FileLock fileLock = fileChannel.tryLock();
            if (fileLock == null) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }

    /**
     * Converts A String To Upper Case On The First Character
     *
     * @param s The Input String
     * @return The Input String With First Character To Uppercase
     */
    public static String ucFirst(String s) {
        if (s == null) {
            return null;
        }

        if (s.length() == 0) {
            return s;
        }

        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Escapes Line and removes any incorrect escaping that may have been entered this ensures that no more escaping is added to
     * escaped characters
     *
     * @param s The String To Escape
     * @return The Escaped String
     */
    public static String escapeLine(String s) {
        if (s == null) {
            s = "";
        }
        String retvalue = s.replace("\\", "");
        if (s.contains("'"))
        {
            StringBuilder hold = new StringBuilder();
            char c;
            for (int i = 0; i < retvalue.length(); i++) {
                c = retvalue.charAt(i);
                if (c == '\'') {
                    hold.append("\\'");
                } else {
                    hold.append(c);
                }
            }
            retvalue = hold.toString(); //Now Readily Escaped
        }
        return retvalue;
    }

    /**
     * Helps in easing the process of generating a correct phone number 0 700 000000 or 0 790 000000 *
     *
     * @param Phone The Phone Number To Check and Correct
     * @return Returns the Corrected Phone No
     */
    public static String correctPhone(String Phone) {
        String correctedPhone;

        try {
            correctedPhone = Phone.trim();
        } catch (Exception e) {
            return null;
        }

        //Return A Corrected Phone With Space And Comma Separation Removed
        correctedPhone = correctedPhone.replaceAll(" ", "");
        correctedPhone = correctedPhone.replaceAll("/", "");
        correctedPhone = correctedPhone.replaceAll(",", "");
        correctedPhone = correctedPhone.replaceAll("-", "");
        correctedPhone = correctedPhone.replaceAll("\\(", "");
        correctedPhone = correctedPhone.replaceAll("\\)", "");
        correctedPhone = correctedPhone.replaceAll("\\.", "");
        correctedPhone = correctedPhone.replaceAll("[a-zA-Z]", ""); //Remove Any Text within that Could Be Introduced By User
        if (checkMatch(correctedPhone, "^(7[1780952346]|39)\\d\\d\\d\\d\\d\\d\\d$")) { //Phone Without Leading 0 eg. 700000000 or 390000000
            correctedPhone = "0" + correctedPhone;
            return correctedPhone;
        }

        if (checkMatch(correctedPhone, "^(07[1780952346]|039)\\d\\d\\d\\d\\d\\d$")) { //Phone Missing A Digit eg. 071000000 Assume Phones Start With 2
            correctedPhone = correctedPhone.substring(0, 3) + "2" + correctedPhone.substring(3);
            return correctedPhone;
        }
        if (checkMatch(correctedPhone, "^(7[1780952346]|39)\\d\\d\\d\\d\\d\\d$")) { //Phone Without Leading 0 And Missing A Digit eg. 71000000
            correctedPhone = "0" + correctedPhone.substring(0, 2) + "2" + correctedPhone.substring(2);
            return correctedPhone;
        }

        //Now Removing UG 256 From Phone Number
        if (checkMatch(correctedPhone, "^256(7[1780952346]|39)\\d\\d\\d\\d\\d\\d\\d$")) { //Phone Starts With 256 eg. 256700000000 or 256390000000
            correctedPhone = "0" + correctedPhone.substring(3);
            return correctedPhone;
        }

        if (checkMatch(correctedPhone, "^(07[1780952346]|039)\\d\\d\\d\\d\\d\\d\\d$")) { //Phone Starts With 07 eg. 0700000000 or 0390000000
            return correctedPhone; //Already the correct phone number
        }

        //The Phone May Be Mixed With Other Text, This Problem Can Be Corrected By Pattern Matching
        OperationReturn ExtractPhone = extractPhone(Phone); //First try to extract a phone

        if (ExtractPhone.getReturnCode() == 0) {
            return ExtractPhone.getReturnMessage(); //The Phone Extracted And Corrected
        } else {
            return null;
        }
    }

    /**
     * Function to Generate SHA 256 String
     *
     * @param sha256
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String sha256(String sha256) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(sha256.getBytes());

        byte[] byteData = md.digest();

        //convert the byte to hex format
        StringBuilder sb = new StringBuilder();
        for (byte aByteData : byteData) {
            sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();


    }

    /**
     * Escapes Valid DB string And Wraps In 'string'
     *
     * @param s The String To Escape
     * @return The Escaped String
     */
    public static String escapeAndQuoteDbLine(String s) {
        if (s == null) {
            return "null";
        }
        String retvalue = escapeLine(s);
        return "'" + retvalue + "'";
    }

    /**
     * Returns A Hex Values Hashed string By MD5
     *
     * @param md5 The String To Hash
     * @return The Hashed String
     */
    public static String md5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] array = md.digest(md5.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Will Extract A Valid Phone From A String If No phone Is Found Will Return code 70 On The Operation Return A feature That Can Be Used To Validate Phones
     *
     * @param PhoneData The String That Contains A Hopefully Phone
     * @return The OperationReturn Class Containing the Extracted Phone
     */
    public static OperationReturn extractPhone(String PhoneData) {
        OperationReturn o = new OperationReturn();
        String CorrectedPhone;

        Pattern p = Pattern.compile("256(7[178095]|39)\\d\\d\\d\\d\\d\\d\\d");
        Matcher m = p.matcher(PhoneData);

        if (m.find()) {
            CorrectedPhone = "0" + m.group().substring(3);
            o.SetCodeAndMessage(0, CorrectedPhone);
            return o;
        } else {
            //Test If Phone Passes With No Country Code
            p = Pattern.compile("0(7[178095]|39)\\d\\d\\d\\d\\d\\d\\d");
            m = p.matcher(PhoneData);
            if (m.find()) {
                CorrectedPhone = m.group();
                o.SetCodeAndMessage(0, CorrectedPhone);
                return o;
            } else {
                //Phone Missing A Digit, Add 2 After The Prefix
                p = Pattern.compile("(07[178095]|039)\\d\\d\\d\\d\\d\\d");
                m = p.matcher(PhoneData);
                if (m.find()) {
                    CorrectedPhone = m.group().substring(0, 3) + "2" + m.group().substring(3);
                    o.SetCodeAndMessage(0, CorrectedPhone);
                    return o;
                } else {
                    o.SetCodeAndMessage(70, "NO VALID PHONE FOUND");
                    return o;
                }
            }
        }
    }

    /**
     * Generates A PIN Using Given Parameters
     *
     * @param PinLength The Number Of PIN Characters
     * @return A Random PIN Having 0-9 Characters
     */
    public static String generateRandomPin(Integer PinLength) {
        StringBuilder sb;
        Random RND = new SecureRandom();
        sb = new StringBuilder(PinLength);
        for (int i = 0; i < PinLength; i++) {
            sb.append((char) ('0' + RND.nextInt(10)));
        }

        return sb.toString();
    }

    /**
     * Loads A Map Using A Given Database Row
     *
     * @param r   The Row To Be Passed To Map
     * @param map The Map To Load With The Row
     * @throws Exception
     */
    public static void rowToMap(CachedRowSet r, HashMap<String, String> map) throws Exception {
        map.clear();
        ResultSetMetaData meta = r.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            map.put(meta.getColumnLabel(i), r.getString(i));
        }
    }

    public static String encodeSafeSqlStrForPostgresSQL(String str) {
        String safeStr = str.replaceAll("'", "''");
        safeStr = safeStr.replace("\\", "\\\\");

        return safeStr;
    }

    /**
     * Help in return current date time according to the default format yyyy-MM-dd HH:mm:ss
     *
     * @return
     */
    public static String currentDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }

    /**
     * Gets Current Date According To the Supplied Format
     *
     * @param format The Format eg "yyyy-MM-dd"
     * @return
     */
    public static String currentDate(String format) {
        Date date = new Date();

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    /**
     * Will Decrypt A File Using PBE (PBEWithMD5AndDES) And a Given Decryption Key.
     * The same salt and iteration count used for encryption must be supplied.
     *
     * @param fileToDecrypt  The File To Decrypt
     * @param outputFile     The file in which the decrypted content is to be saved
     * @param encKey         The Secret Encryption Key
     * @param salt           The salt used for the key derivation
     * @param iterationcount The iteration count used for the key derivation
     * @throws Exception If reading, decrypting or writing fails
     */
    public static void decryptFile(String fileToDecrypt, String outputFile, String encKey, byte[] salt, int iterationcount) throws Exception {
        KeySpec keySpec = new PBEKeySpec(encKey.toCharArray(), salt, iterationcount);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationcount);
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        FileInputStream in = null;
        byte[] plainData;
        File f = new File(fileToDecrypt);
        try {
            in = new FileInputStream(f);
            plainData = new byte[(int) f.length()];
            in.read(plainData);
            plainData = cipher.doFinal(plainData);
        } finally {
            if (in != null)
                in.close();
        }

        //WRITE THE DECRYPTED FILE
        FileOutputStream target = new FileOutputStream(new File(outputFile));
        target.write(plainData);
        target.close();
    }

    /**
     * Will Encrypt File Using PBE (PBEWithMD5AndDES) And a Given Encryption Key
     * <p>
     * The input is any file you want to encrypt. The output is the file in which the encrypted content is to be saved.
     * The same salt and iteration count must be used for decryption.
     *
     * @param fileToEncrypt  Input is the file to encrypt
     * @param outputFile     The output is the file in which the encrypted contents will be saved
     * @param encKey         The password to use for encrypting the file
     * @param salt           The salt used for the key derivation
     * @param iterationcount is an integer for iteration during encryption or decryption
     * @throws Exception If reading, encrypting or writing fails
     */
    public static void encryptFile(String fileToEncrypt, String outputFile, String encKey, byte[] salt, int iterationcount) throws Exception {
        KeySpec keySpec = new PBEKeySpec(encKey.toCharArray(), salt, iterationcount);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationcount);
        cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

        FileInputStream in = null;
        File f = new File(fileToEncrypt);
        byte[] plainData;
        byte[] encodedData;
        try {
            in = new FileInputStream(f);
            plainData = new byte[(int) f.length()];
            in.read(plainData);
            encodedData = cipher.doFinal(plainData);
        } finally {
            if (in != null)
                in.close();
        }

        //WRITE THE GENERATED ENCODED DATA TO THE OUTPUT FILE
        FileOutputStream target = new FileOutputStream(new File(outputFile));
        target.write(encodedData);
        target.close();
    }

    /**
     * Encrypts the UTF-8 bytes of a string and writes them to a file
     *
     * @param string         The String To Encrypt
     * @param outputFile     The File where the encrypted content will be located
     * @param encKey         The Encryption Key
     * @param salt           The salt used for the key derivation
     * @param iterationcount The Iteration Count For Encryption
     * @throws Exception If encrypting or writing fails
     */
    public static void encryptFileFromString(String string, String outputFile, String encKey, byte[] salt, int iterationcount) throws Exception {
        KeySpec keySpec = new PBEKeySpec(encKey.toCharArray(), salt, iterationcount);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationcount);
        cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

        byte[] encodedData = cipher.doFinal(string.getBytes("UTF-8"));

        //WRITE THE GENERATED ENCODED DATA TO THE OUTPUT FILE
        FileOutputStream target = new FileOutputStream(new File(outputFile));
        target.write(encodedData);
        target.close();
    }

    /**
     * Decrypts an encrypted file and returns its content as a string. The same salt and iteration count used for
     * encryption must be supplied.
     *
     * @param fileToDecrypt  The file to decrypt
     * @param encKey         The secret key
     * @param salt           The salt used for the key derivation
     * @param iterationcount The Iteration Count For Decryption
     * @return the decrypted File Content
     * @throws Exception
     */
    public static String decryptFileToString(String fileToDecrypt, String encKey, byte[] salt, int iterationcount) throws Exception {
        KeySpec keySpec = new PBEKeySpec(encKey.toCharArray(), salt, iterationcount);
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationcount);
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        FileInputStream in = null;
        byte[] plainData;
        File f = new File(fileToDecrypt);

        try {
            in = new FileInputStream(f);
            plainData = new byte[(int) f.length()];
            in.read(plainData);
            plainData = cipher.doFinal(plainData);

            // encryptFileFromString writes UTF-8, so the bytes are decoded together as UTF-8.
            return new String(plainData, "UTF-8"); //RETURN THE DECRYPTED READ STRING

        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Helps To Ensure RegEx Validation Of The Entire String
     *
     * @param string The String To Verified
     * @param regex  The Regular Expression To Match
     * @return true if match was found else return false
     */
    public static boolean checkMatch(String string, String regex) {
        if (string == null || regex == null)
            return false;

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }

    /**
     * Will Send a GET Request To the Given URL
     *
     * @param context The MoonlightContext
     * @param url     The URL To Send Get Request To
     * @return The Operation Return Containing the Response Text Or the Error Of the Operation
     */
    public static OperationReturn sendHttpGetRequest(MoonlightContext context, String url) {
        OperationReturn Return = new OperationReturn();
        try {
            URL address = new URL(url);

            HTTPConnection con = new HTTPConnection(address.getHost(), address.getPort());

            con.setAllowUserInteraction(false);

            @SuppressWarnings("deprecation")
            HTTPResponse rsp = con.Get(address.getFile());

            if (rsp.getStatusCode() >= 300) {
                Return.SetCodeAndMessage(5, "AN ERROR OCCURED: - " + rsp.getReasonLine());
            } else {
                System.out.println("Got " + rsp.getText());
                Return.SetCodeAndMessage(0, rsp.getText().replaceAll("&", "and"));
            }

            con.stop();
            return Return;

        } catch (Exception e) { //CATCH ALL EXCEPTIONS
            e.printStackTrace(context.getErrorStream());
            Return.SetCodeAndMessage(5, e.getMessage());
            return Return;
        }
    }

    /**
     * Will Return the Date from a Formated date String
     *
     * @param date   The Date String eg "2013.10.23 15:30:10"
     * @param format The Format String eg "yyyy.MM.dd hh:mm:ss"
     * @return The Converted Date
     */
    public static Date getDateFromString(String date, String format) {
        try {
            SimpleDateFormat ft = new SimpleDateFormat(format);
            return ft.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Will Return First Date Of The Week
     */
    public static Date firstDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        return cal.getTime();
    }

    /**
     * Will Return First Date Of The Month
     */
    public static Date firstDayOfMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        return cal.getTime();
    }

    /**
     * Will Send a POST Request To the Given URL *
     *
     * @param context The MoonlightContext
     * @param url     The URL To Post Data To
     * @param Data    The DATA To Post Using the Post Protocol
     * @return The Operation Return Containing the Response Text Or the Error Of the Operation
     */
    public static OperationReturn sendHttpPostRequest(MoonlightContext context, String url, String Data) {
        OperationReturn Return = new OperationReturn();
        try {
            URL address = new URL(url);

            HTTPConnection con = new HTTPConnection(address.getHost(), address.getPort());

            con.setAllowUserInteraction(false);

            HTTPResponse rsp = con.Post(address.getFile(), Data);

            if (rsp.getStatusCode() >= 300) {

                Return.SetCodeAndMessage(5, "AN ERROR OCCURED: - " + rsp.getReasonLine());
            } else {
                System.out.println("Got " + rsp.getText());
                Return.SetCodeAndMessage(0, rsp.getText().replaceAll("&", "and"));
            }

            con.stop();
            return Return;

        } catch (Exception e) { //CATCH ALL EXCEPTIONS
            e.printStackTrace(context.getErrorStream());
            Return.SetCodeAndMessage(5, e.getMessage());
            return Return;
        }
    }

    /**
     * Will check if the current time is between two given times (HH:mm:ss), a range passing midnight ends on the next day
     *
     * @param From
     * @param To
     * @return @throws Exception
     */
    public static boolean isTimeBetween(String From, String To) throws Exception {
        if (!Utils.checkMatch(From, TIME_FORMAT)) {
            From = "00:00:00";
        }

        if (!Utils.checkMatch(To, TIME_FORMAT)) {
            To = "00:00:00";
        }

        Date d = new Date();
        String CurrentDate = DB_DATE_FORMAT.format(d);
        Date FromDate = DB_DATE_TIME_FORMAT.parse(CurrentDate + " " + From);
        Date ToDate = DB_DATE_TIME_FORMAT.parse(CurrentDate + " " + To);

        if (FromDate.equals(ToDate)) {
            return true;

        } else if (FromDate.after(ToDate)) {
            Calendar cal = Calendar.getInstance();
            if (d.before(ToDate)) {
                //Before the end this morning: the range began yesterday
                cal.setTime(FromDate);
                cal.add(Calendar.DATE, -1);
                FromDate = cal.getTime();
            } else {
                //Make Today Date To Be Tomorrow
                cal.setTime(ToDate);
                cal.add(Calendar.DATE, 1);
                ToDate = cal.getTime();
            }
        }
        //WITH THE TIME DIFFERENCE CORRECTED CHECK NOW
        if (d.after(FromDate) && ToDate.after(d)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Will Return the Next Time Slot to used
     *
     * @param From
     * @param To
     * @return
     * @throws Exception
     */
    public static Date getNextTimeSlot(String From, String To) throws Exception {
        Date d = new Date();

        if (isTimeBetween(From, To)) {
            return d; //Current time is within the slot
        }

        String CurrentDate = DB_DATE_FORMAT.format(d);
        Date FromDate = DB_DATE_TIME_FORMAT.parse(CurrentDate + " " + From);
        DB_DATE_TIME_FORMAT.parse(CurrentDate + " " + To);

        if (d.before(FromDate)) {
            return FromDate; //The slot starts later today
        }

        //The slot start has passed today -- Add 1 day To The Current Date
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.DATE, 1);
        d = cal.getTime();

        String FinalDateString = DB_DATE_FORMAT.format(d) + " " + From;

        //CONVERT TO A REAL DATE AND RETURN THIS
        return DB_DATE_TIME_FORMAT.parse(FinalDateString);
    }

    /**
     * Will return string format of a date using a given format
     *
     * @param date
     * @param dbDateTimeFormat
     * @return
     */
    public static String formatDate(Date date, SimpleDateFormat dbDateTimeFormat) {
        return dbDateTimeFormat.format(date);
    }

    /**
     * Helpers in Date Difference
     *
     * @param date1
     * @param date2
     * @param timeUnit The TimeUnit To Use
     * @return
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Verifies a digital signature (SHA1withRSA, Base64) of the signed data against the given certificate
     *
     * @param CertData          The Certificate String Data
     * @param DataSigned        The Signed Data
     * @param SignatureToVerify The Signature To Verify
     * @return
     */
    public OperationReturn verifySignature(String CertData, String DataSigned, String SignatureToVerify) {
        OperationReturn r = new OperationReturn();
        try {
            DigitalSignatureHelper signatureHelper = new DigitalSignatureHelper();
            signatureHelper.setEncryptionAlgorithm("SHA1withRSA");
            signatureHelper.setSignAsBase64(true);

            if (signatureHelper.VerifySignature(CertData, DataSigned, SignatureToVerify)) {
                r.setCodeAndMessage(0, "SIGNATURE VERIFICATION SUCCEEDED");
                return r;

            } else {
                r.setCodeAndMessage(10, "SORRY, THE SECURITY SIGNATURE COULD NOT BE VERIFIED");
                return r;
            }

        } catch (Exception e) {
            r.setCodeAndMessage(5, e.getMessage());
            e.printStackTrace(System.err);
            return r;
        }

    }

    /**
     * Returns the platform's default HostnameVerifier
     *
     * @return
     */
    public HostnameVerifier defaultHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Returns an SSLSocketFactory that validates server certificates with the platform's default trust managers
     *
     * @return
     * @throws Exception
     */
    public SSLSocketFactory defaultSSLFactory() throws Exception {
        // Use the platform's default trust managers
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, null, new SecureRandom());
        return sc.getSocketFactory();
    }
}
