/*
 * Carries the result of an operation as a code plus a message. SetCodeAndMessage takes an Integer
 * and goes through the setters, while setCodeAndMessage takes an int and assigns the fields
 * directly.
 */
package com.rallenex.Moonlight.Core;

public class OperationReturn {
	private Integer ReturnCode;
	private String ReturnMessage;
	
	public OperationReturn() {
		
	}
	
	public void SetCodeAndMessage(Integer code, String message) {
		setReturnCode(code);
		setReturnMessage(message);
	}
	
	public Integer getReturnCode() {
		return ReturnCode;
	}

	public void setReturnCode(Integer returnCode) {
		ReturnCode = returnCode;
	}

	public String getReturnMessage() {
		return ReturnMessage;
	}

	public void setReturnMessage(String returnMessage) {
		ReturnMessage = returnMessage;
	}
	
	public void setCodeAndMessage(int code, String message){
		this.ReturnCode = code;
		this.ReturnMessage = message;
	}
}
