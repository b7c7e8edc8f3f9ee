/*
 * Carries one transaction's details as text: the account, its holder's name and contacts, the
 * amount, date and time, the balances before and after, the currency, narration, location, type
 * and a transaction number. Each field is a String with a plain getter and setter, and nothing is
 * parsed, trimmed or validated here. Readers must convert amounts and dates themselves and must
 * expect null for any value that was never set.
 */
package com.rallenex.Moonlight.model;

/**
 * One transaction as read from a core-banking system, every value kept as the text it came as.
 */
public class RealTimeTransactionRawData {

    private String accountNumber;
    private String customerAccountName;
    private String phoneNumber;
    private String emailAddress;
    /**
     * The amount stays as text, so no rounding happens before a caller converts it, and that
     * conversion must cope with the format the source produced.
     */
    private String transactionAmount;
    /**
     * Date and time share one string in the source's own format; no pattern is fixed here, so any
     * parser has to agree with the producer.
     */
    private String transactionDateAndTime;
    /**
     * The before and after balances are set independently, and nothing here ties them to
     * transactionAmount.
     */
    private String balanceBefore;
    private String balanceAfter;
    private String currency;
    private String narration;
    private String transactionLocation;
    private String transactionType;
    /**
     * Like the rest, this is plain text, and this class checks neither its uniqueness nor that it
     * is present.
     */
    private String uniqueTransactionNumber;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getCustomerAccountName() {
        return customerAccountName;
    }

    public void setCustomerAccountName(String customerAccountName) {
        this.customerAccountName = customerAccountName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getTransactionDateAndTime() {
        return transactionDateAndTime;
    }

    public void setTransactionDateAndTime(String transactionDateAndTime) {
        this.transactionDateAndTime = transactionDateAndTime;
    }

    public String getBalanceBefore() {
        return balanceBefore;
    }

    public void setBalanceBefore(String balanceBefore) {
        this.balanceBefore = balanceBefore;
    }

    public String getBalanceAfter() {
        return balanceAfter;
    }

    public void setBalanceAfter(String balanceAfter) {
        this.balanceAfter = balanceAfter;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getNarration() {
        return narration;
    }

    public void setNarration(String narration) {
        this.narration = narration;
    }

    public String getTransactionLocation() {
        return transactionLocation;
    }

    public void setTransactionLocation(String transactionLocation) {
        this.transactionLocation = transactionLocation;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getUniqueTransactionNumber() {
        return uniqueTransactionNumber;
    }

    public void setUniqueTransactionNumber(String uniqueTransactionNumber) {
        this.uniqueTransactionNumber = uniqueTransactionNumber;
    }
}
