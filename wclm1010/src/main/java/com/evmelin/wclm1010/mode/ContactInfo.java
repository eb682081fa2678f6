/*
 * Data holder for one contact row: name, number, number location, pinyin of the name, sort key,
 * and whether the row's call button is shown. It has only getters and setters. Nothing here
 * derives pinYin or sortKey from the name; callers must fill them in.
 */
package com.evmelin.wclm1010.mode;

public class ContactInfo {
	private String name;// 名字
	private String phone1;// 电话
	private String phoneAera;// 号码归属地
	private String pinYin;// 名字拼音，音节之间用空格分隔
	private String sortKey;// 排序关键字
	/**
	 * False by default, so a new contact's call button stays hidden until a caller sets it.
	 */
	private boolean showCallItem = false;// 是否显示拨号按钮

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

	public String getPhoneAera() {
		return phoneAera;
	}

	public void setPhoneAera(String phoneAera) {
		this.phoneAera = phoneAera;
	}

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public boolean isShowCallItem() {
		return showCallItem;
	}

	public void setShowCallItem(boolean showCallItem) {
		this.showCallItem = showCallItem;
	}
}
