/*
 * Holds one contact as the app lists it: name, one number, area, pinyin and sort key. It also has
 * a flag, false by default, for whether the contact's call item is shown.
 */
package com.evmelin.szdh1004.mode;

public class ContactInfo {

	private String name;
	private String phone1;
	private String phoneAera;
	private String pinYin;
	private String sortKey;
	/**
	 * Starts false, so a newly built contact shows no call item until this is set.
	 */
	private boolean showCallItem = false;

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
