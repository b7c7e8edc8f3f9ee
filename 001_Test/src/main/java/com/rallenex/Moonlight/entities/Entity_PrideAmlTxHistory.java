/*
 * Maps pride_aml_tx_history: each row holds one transaction together with customer and account
 * facts such as income, domicile branch and opening date. Camel-case properties map to snake_case
 * columns. Every java.util.Date field is mapped as TIMESTAMP, so times of day are kept. Money
 * values are boxed Doubles, and amlProcessed is a boxed Integer flag, so null columns stay null.
 */
package com.rallenex.Moonlight.entities;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Maps pride_aml_tx_history: one transaction kept for the AML rules.
 */
@Entity
@Table(name = "pride_aml_tx_history", schema = "centealerts", catalog = "")
public class Entity_PrideAmlTxHistory {
    private Long id;
    private String account;
    private String customerName;
    /**
     * customerId is a string, separate from the generated numeric id of the row.
     */
    private String customerId;
    private String customerPhone;
    private String customerEmail;
    private String domicileBranch;
    /**
     * Maps to account_date_open_date, with the name as it stands in both property and column.
     */
    private Date accountDateOpenDate;
    private Date lastActivationDate;
    /**
     * Boxed, so an unknown income stays null rather than becoming 0.0.
     */
    private Double annualIncome;
    /**
     * amount and balanceAfter are Doubles, so values such as 0.1 are not exact; round before
     * comparing.
     */
    private Double amount;
    private Double balanceAfter;
    /**
     * The currency is kept on each row, so amounts in one table may be in different currencies.
     */
    private String currency;
    private String location;
    private String transactionType;
    /**
     * A string transaction id, unrelated to the generated numeric id.
     */
    private String transactionId;
    private String memo;
    /**
     * transactionTime, branchTxnDate and dateAdded are three independent columns; none of them is
     * derived from another here.
     */
    private Date transactionTime;
    private Date branchTxnDate;
    private Date dateAdded;
    /**
     * Boxed Integer, so null is distinct from 0 when the flag is read.
     */
    private Integer amlProcessed;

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
    @Column(name = "customer_name")
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    @Basic
    @Column(name = "customer_id")
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    @Basic
    @Column(name = "customer_phone")
    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    @Basic
    @Column(name = "customer_email")
    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    @Basic
    @Column(name = "domicile_branch")
    public String getDomicileBranch() {
        return domicileBranch;
    }

    public void setDomicileBranch(String domicileBranch) {
        this.domicileBranch = domicileBranch;
    }

    @Basic
    @Column(name = "account_date_open_date")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getAccountDateOpenDate() {
        return accountDateOpenDate;
    }

    public void setAccountDateOpenDate(Date accountDateOpenDate) {
        this.accountDateOpenDate = accountDateOpenDate;
    }

    @Basic
    @Column(name = "last_activation_date")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastActivationDate() {
        return lastActivationDate;
    }

    public void setLastActivationDate(Date lastActivationDate) {
        this.lastActivationDate = lastActivationDate;
    }

    @Basic
    @Column(name = "annual_income")
    public Double getAnnualIncome() {
        return annualIncome;
    }

    public void setAnnualIncome(Double annualIncome) {
        this.annualIncome = annualIncome;
    }

    @Basic
    @Column(name = "amount")
    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    @Basic
    @Column(name = "balance_after")
    public Double getBalanceAfter() {
        return balanceAfter;
    }

    public void setBalanceAfter(Double balanceAfter) {
        this.balanceAfter = balanceAfter;
    }

    @Basic
    @Column(name = "currency")
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Basic
    @Column(name = "location")
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Basic
    @Column(name = "transaction_type")
    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    @Basic
    @Column(name = "transaction_id")
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Basic
    @Column(name = "memo")
    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    @Basic
    @Column(name = "transaction_time")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(Date transactionTime) {
        this.transactionTime = transactionTime;
    }

    @Basic
    @Column(name = "branch_txn_date")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getBranchTxnDate() {
        return branchTxnDate;
    }

    public void setBranchTxnDate(Date branchTxnDate) {
        this.branchTxnDate = branchTxnDate;
    }

    @Basic
    @Column(name = "date_added")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    @Basic
    @Column(name = "aml_processed")
    public Integer getAmlProcessed() {
        return amlProcessed;
    }

    public void setAmlProcessed(Integer amlProcessed) {
        this.amlProcessed = amlProcessed;
    }
}
