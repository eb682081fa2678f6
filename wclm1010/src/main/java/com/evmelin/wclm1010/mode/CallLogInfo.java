/*
 * Data holder for one call log entry: contact name, up to two numbers, number location, call type
 * and call time, plus a repeat count and a flag for showing that count. It has only getters and
 * setters. The type and time are stored exactly as the caller gives them.
 */
package com.evmelin.wclm1010.mode;

public class CallLogInfo {
	private String name;// 名字
	private String phone1;// 电话1
	private String phone2;// 电话2
	private String phoneAera;// 号码归属地
	private int callLogType;// 来电类型
	private String calltime;// 来电时间
	/**
	 * Starts at 1, so a new record already counts its own call; setCallCount replaces the value
	 * rather than adding to it.
	 */
	private int callCount = 1;// 接过该电话次数
	/**
	 * False by default, so the count is hidden until a caller sets it.
	 */
	private boolean isShow = false;// 是否显示电话次数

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
