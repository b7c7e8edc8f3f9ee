/*
 * Stand-in (stubs/): client of a bank's alert web service, written from the calls the Moonlight
 * services make. It posts each operation as JSON through StubTransport to the endpoint it is given.
 */
package com.rallenex.moonlight.alerts.fincarubikon;

/**
 * The answer to an update: errorCode "0" on success.
 */
public class Update {

    private String errorCode;
    private String errorDesc;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }
}
