/*
 * Carries one parsed server reply: ParseJsonUtils fills it, and MainService reads the status text
 * and the byte count the server already holds.
 */
package com.garvavia.upload.main;

public class ServerMsgInfo {

	private String Success;
	private String FileID;
	/**
	 * Decimal text of the bytes already stored on the server; MainService parses it with
	 * Integer.parseInt as the resume offset.
	 */
	private String Breakpoints;
	private String message;
	public String getSuccess() {
		return Success;
	}
	public void setSuccess(String success) {
		Success = success;
	}
	public String getFileID() {
		return FileID;
	}
	public void setFileID(String fileID) {
		FileID = fileID;
	}
	public String getBreakpoints() {
		return Breakpoints;
	}
	public void setBreakpoints(String breakpoints) {
		Breakpoints = breakpoints;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	@Override
	public String toString() {
		return "ServerMsgInfo [Success=" + Success + ", FileID=" + FileID
				+ ", Breakpoints=" + Breakpoints + ", message=" + message + "]";
	}
	
	
}
