/*
 * Data holder for one grid entry: a title, the address of the image to show, and the address to
 * open when the image is tapped. It has no logic beyond getters and setters.
 */
package com.evmelin.wclm1010.mode;

public class GridItemInfo {
	private String title;// 标题
	private String imageUrl;// 图片地址
	private String imageToUrl;// 点击图片打开的地址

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
