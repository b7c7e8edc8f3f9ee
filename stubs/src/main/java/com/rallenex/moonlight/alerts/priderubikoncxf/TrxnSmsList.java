/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.priderubikoncxf;

/**
 * The answer to getTrxnAlerts: the alerts past the id asked for.
 */
public class TrxnSmsList {

    private String responseCode;
    private String responseMsg;
    private Sms[] smsList;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public Sms[] getSmsList() {
        return smsList;
    }

    public void setSmsList(Sms[] smsList) {
        this.smsList = smsList;
    }
}
