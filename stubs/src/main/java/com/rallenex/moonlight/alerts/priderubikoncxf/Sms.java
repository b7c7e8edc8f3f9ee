/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.priderubikoncxf;

/**
 * One transaction alert.
 */
public class Sms {

    private long recordID;
    private String accountNo;
    private String custName;
    private String phoneNo;
    private String email;
    private Long tranId;
    private String tranType;
    private String tranAmount;
    private String tranCurrency;
    private String tranNaration;
    private String tranChannel;
    private String tranPoint;
    private String tranTime;
    private String acctBalAfterTran;
    private Long customerId;
    private String domicileBranch;
    private String acctOpenDate;
    private String acctDateOfLastActivationFromDormancy;
    private Double acctHolderIncome;
    private String sysProcDate;

    public long getRecordID() {
        return recordID;
    }

    public void setRecordID(long recordID) {
        this.recordID = recordID;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getTranId() {
        return tranId;
    }

    public void setTranId(Long tranId) {
        this.tranId = tranId;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public String getTranAmount() {
        return tranAmount;
    }

    public void setTranAmount(String tranAmount) {
        this.tranAmount = tranAmount;
    }

    public String getTranCurrency() {
        return tranCurrency;
    }

    public void setTranCurrency(String tranCurrency) {
        this.tranCurrency = tranCurrency;
    }

    public String getTranNaration() {
        return tranNaration;
    }

    public void setTranNaration(String tranNaration) {
        this.tranNaration = tranNaration;
    }

    public String getTranChannel() {
        return tranChannel;
    }

    public void setTranChannel(String tranChannel) {
        this.tranChannel = tranChannel;
    }

    public String getTranPoint() {
        return tranPoint;
    }

    public void setTranPoint(String tranPoint) {
        this.tranPoint = tranPoint;
    }

    public String getTranTime() {
        return tranTime;
    }

    public void setTranTime(String tranTime) {
        this.tranTime = tranTime;
    }

    public String getAcctBalAfterTran() {
        return acctBalAfterTran;
    }

    public void setAcctBalAfterTran(String acctBalAfterTran) {
        this.acctBalAfterTran = acctBalAfterTran;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getDomicileBranch() {
        return domicileBranch;
    }

    public void setDomicileBranch(String domicileBranch) {
        this.domicileBranch = domicileBranch;
    }

    public String getAcctOpenDate() {
        return acctOpenDate;
    }

    public void setAcctOpenDate(String acctOpenDate) {
        this.acctOpenDate = acctOpenDate;
    }

    public String getAcctDateOfLastActivationFromDormancy() {
        return acctDateOfLastActivationFromDormancy;
    }

    public void setAcctDateOfLastActivationFromDormancy(String acctDateOfLastActivationFromDormancy) {
        this.acctDateOfLastActivationFromDormancy = acctDateOfLastActivationFromDormancy;
    }

    public Double getAcctHolderIncome() {
        return acctHolderIncome;
    }

    public void setAcctHolderIncome(Double acctHolderIncome) {
        this.acctHolderIncome = acctHolderIncome;
    }

    public String getSysProcDate() {
        return sysProcDate;
    }

    public void setSysProcDate(String sysProcDate) {
        this.sysProcDate = sysProcDate;
    }
}
