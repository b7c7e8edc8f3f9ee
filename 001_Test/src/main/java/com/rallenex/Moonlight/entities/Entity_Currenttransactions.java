/*
 * Maps currentTransactions, the table CairoBankIntegration fills with plain JDBC inserts. Column
 * names match the camel-case property names. Amounts and balances are boxed Doubles and the flags
 * are boxed Integers, so a NULL column reads as null, not zero. txtime is kept as text, not as a
 * date type.
 */
package com.rallenex.Moonlight.entities;


import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps currentTransactions: one imported transaction waiting for or done by the queuer.
 */
@Entity
@Table(name = "currentTransactions", schema = "centealerts", catalog = "")
public class Entity_Currenttransactions {
    private Long id;
    private String account;
    private String reference;
    private String instruction;
    /**
     * The Cairo import writes no balanceBefore; it fills only balance.
     */
    private Double balanceBefore;
    private Double balance;
    /**
     * Double is binary floating point, so an amount such as 0.1 is not held exactly; round before
     * comparing or showing it.
     */
    private Double txamount;
    /**
     * An Integer rather than a boolean, so null, 0, 1 or any other value in the column reads back
     * unchanged.
     */
    private Integer processed;
    private String branch;
    /**
     * The Cairo import always writes an empty string to atm and to branch.
     */
    private String atm;
    /**
     * Stored as a string: the Cairo import copies the file's text unparsed, so nothing here checks
     * the date format.
     */
    private String txtime;
    private Integer smsQualified;
    private Integer emailQualified;
    /**
     * The Cairo import does not write this column.
     */
    private String transactionId;
    private String transactionType;
    /**
     * The Cairo import does not write this column; only transactionType comes from the file.
     */
    private String transactionSign;
    private String customerName;
    /**
     * From the Cairo import this holds the trimmed raw phone field, not the corrected form passed
     * to AccountAutoSub.
     */
    private String customerPhone;

    /**
     * Generated by the database identity column on insert; it is null before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Basic
    @Column(name = "account")
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Basic
    @Column(name = "reference")
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Basic
    @Column(name = "instruction")
    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    @Basic
    @Column(name = "balanceBefore")
    public Double getBalanceBefore() {
        return balanceBefore;
    }

    public void setBalanceBefore(Double balanceBefore) {
        this.balanceBefore = balanceBefore;
    }

    @Basic
    @Column(name = "balance")
    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    @Basic
    @Column(name = "txamount")
    public Double getTxamount() {
        return txamount;
    }

    public void setTxamount(Double txamount) {
        this.txamount = txamount;
    }

    @Basic
    @Column(name = "processed")
    public Integer getProcessed() {
        return processed;
    }

    public void setProcessed(Integer processed) {
        this.processed = processed;
    }

    @Basic
    @Column(name = "branch")
    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    @Basic
    @Column(name = "atm")
    public String getAtm() {
        return atm;
    }

    public void setAtm(String atm) {
        this.atm = atm;
    }

    @Basic
    @Column(name = "txtime")
    public String getTxtime() {
        return txtime;
    }

    public void setTxtime(String txtime) {
        this.txtime = txtime;
    }

    @Basic
    @Column(name = "smsQualified")
    public Integer getSmsQualified() {
        return smsQualified;
    }

    public void setSmsQualified(Integer smsQualified) {
        this.smsQualified = smsQualified;
    }

    @Basic
    @Column(name = "emailQualified")
    public Integer getEmailQualified() {
        return emailQualified;
    }

    public void setEmailQualified(Integer emailQualified) {
        this.emailQualified = emailQualified;
    }

    @Basic
    @Column(name = "transactionId")
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Basic
    @Column(name = "transactionType")
    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    @Basic
    @Column(name = "transactionSign")
    public String getTransactionSign() {
        return transactionSign;
    }

    public void setTransactionSign(String transactionSign) {
        this.transactionSign = transactionSign;
    }

    @Basic
    @Column(name = "customerName")
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    @Basic
    @Column(name = "customerPhone")
    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }
}
