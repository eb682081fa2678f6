/*
 * Holds one grid entry: a title, the URL of the image to display and the URL the entry links to,
 * all null until set.
 */
package com.evmelin.szdh1004.mode;

public class GridItemInfo {

	private String title;
	private String imageUrl;
	private String imageToUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageToUrl() {
		return imageToUrl;
	}

	public void setImageToUrl(String imageToUrl) {
		this.imageToUrl = imageToUrl;
	}

}
