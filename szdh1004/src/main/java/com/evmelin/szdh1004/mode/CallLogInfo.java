/*
 * Holds one call-log row for display: name, two numbers, area, call type and time, plus a call
 * count that starts at 1 and a show flag that starts false.
 */
package com.evmelin.szdh1004.mode;

public class CallLogInfo {

	private String name;
	private String phone1;
	private String phone2;
	private String phoneAera;
	private int callLogType;
	private String calltime;
	/**
	 * Defaults to 1, so an entry whose count was never set still stands for one call.
	 */
	private int callCount = 1;
	private boolean isShow = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone1() {
		return phone1;
	}

	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	public String getPhoneAera() {
		return phoneAera;
	}

	public void setPhoneAera(String phoneAera) {
		this.phoneAera = phoneAera;
	}

	public int getCallLogType() {
		return callLogType;
	}

	public void setCallLogType(int callLogType) {
		this.callLogType = callLogType;
	}

	public String getCalltime() {
		return calltime;
	}

	public void setCalltime(String calltime) {
		this.calltime = calltime;
	}

	public int getCallCount() {
		return callCount;
	}
	public void setCallCount(int callCount) {
		this.callCount = callCount;
	}
	
	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
		
}
