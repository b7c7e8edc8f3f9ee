/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.fincarubikon;

/**
 * One transaction alert.
 */
public class Sms {

    private long recordID;
    private String accountNo;
    private String custName;
    private String phoneNo;
    private String tranType;
    private String tranAmount;
    private String tranNaration;
    private String tranPoint;
    private String tranTime;
    private String acctBalAfterTran;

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

    public String getTranNaration() {
        return tranNaration;
    }

    public void setTranNaration(String tranNaration) {
        this.tranNaration = tranNaration;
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
}
