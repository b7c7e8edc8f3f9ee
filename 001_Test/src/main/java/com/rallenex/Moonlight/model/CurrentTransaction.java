/*
 * Holds one transaction row as a mutable bean in which every value, including amounts, balances,
 * time and flags, is kept as a String. Getters return exactly what the matching setter stored, or
 * null before any set. The static TABLE_NAME and COL_ constants give a table name and one column
 * string per field, for code that builds queries or maps rows by name instead of through the
 * fields.
 */
package com.rallenex.Moonlight.model;

public class CurrentTransaction {

    /**
     * Row key, kept separate from transactionId below; nothing in this class ties the two
     * together.
     */
    private String id;
    private String transactionSign;
    private String account;
    private String reference;
    private String instruction;
    /**
     * Balance before, balance after and the amount are text, so any arithmetic or comparison needs
     * a parse by the caller, and a malformed value only fails there, not when it is set.
     */
    private String balanceBefore;
    private String balance;
    private String txamount;
    /**
     * Free text rather than a boolean, so whatever marker value callers use is stored unchecked.
     */
    private String processed;
    private String branch;
    private String atm;
    /**
     * Time is text too, so its format is whatever the writer used; nothing here parses or orders
     * it.
     */
    private String txtime;
    /**
     * The SMS and email flags are plain strings as well, with no check on their values.
     */
    private String smsQualified;
    private String emailQualified;
    private String transactionId;
    private String transactionType;
    private String customerName;
    private String customerPhone;

    /**
     * Public static and not final, so these names are shared by every instance and any code can
     * reassign them; each COL_ value is the column string paired with the field of similar name.
     */
    public static String TABLE_NAME = "currentTransactions";
    public static String COL_ID = "id";
    public static String COL_TRANSACTIONSIGN = "transactionSigna";
    public static String COL_ACCOUNT = "account";
    public static String COL_REFERENCE = "reference";
    public static String COL_INSTRUCTION = "instruction";
    public static String COL_BALANCEBEFORE = "balanceBefore";
    public static String COL_BALANCE = "balance";
    public static String COL_TXAMOUNT = "txamount";
    public static String COL_PROCESSED = "processed";
    public static String COL_BRANCH = "branch";
    public static String COL_ATM = "atm";
    public static String COL_TXTIME = "txtime";
    public static String COL_SMSQUALIFIED = "smsQualified";
    public static String COL_EMAILQUALIFIED = "emailQualified";
    public static String COL_TRANSACTIONID = "transactionId";
    public static String COL_TRANSACTIONTYPE = "transactionType";
    public static String COL_CUSTOMERNAME = "customerName";
    public static String COL_CUSTOMERPHONE = "customerPhone";

    /**
     * Each accessor below reads or writes its field directly, with no copy, trim, parse or null
     * check.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTransactionSign() {
        return transactionSign;
    }

    public void setTransactionSign(String transactionSign) {
        this.transactionSign = transactionSign;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getBalanceBefore() {
        return balanceBefore;
    }

    public void setBalanceBefore(String balanceBefore) {
        this.balanceBefore = balanceBefore;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getTxamount() {
        return txamount;
    }

    public void setTxamount(String txamount) {
        this.txamount = txamount;
    }

    public String getProcessed() {
        return processed;
    }

    public void setProcessed(String processed) {
        this.processed = processed;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getAtm() {
        return atm;
    }

    public void setAtm(String atm) {
        this.atm = atm;
    }

    public String getTxtime() {
        return txtime;
    }

    public void setTxtime(String txtime) {
        this.txtime = txtime;
    }

    public String getSmsQualified() {
        return smsQualified;
    }

    public void setSmsQualified(String smsQualified) {
        this.smsQualified = smsQualified;
    }

    public String getEmailQualified() {
        return emailQualified;
    }

    public void setEmailQualified(String emailQualified) {
        this.emailQualified = emailQualified;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

}
