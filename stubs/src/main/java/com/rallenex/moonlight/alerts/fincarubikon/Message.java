/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.fincarubikon;

/**
 * One loan alert, its text ready to send.
 */
public class Message {

    private long recordID;
    private String phoneNo;
    private String tranNaration;

    public long getRecordID() {
        return recordID;
    }

    public void setRecordID(long recordID) {
        this.recordID = recordID;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getTranNaration() {
        return tranNaration;
    }

    public void setTranNaration(String tranNaration) {
        this.tranNaration = tranNaration;
    }
}
