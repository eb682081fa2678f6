/*
 * Holds app-wide static state shared by the screens and services: the server base URL and the
 * endpoint paths built on it, the logged-in user, the current call's details, screen size, the
 * storage root and cache file names. getQueryXML builds the POST body for text and picture queries
 * from the current mInfoId and myPhone. Those fields must therefore be set before such queries can
 * identify the user.
 */
package com.evmelin.szdh1004.tools;

public class Common {

	// 服务器地址, 只在这里设置一次 (系统属性 server.url 可以修改)
	public static String mServerUrl = System.getProperty("server.url", "http://127.0.0.1:8080");
	/**
	 * Computed once from mServerUrl when the class loads, so later changes to mServerUrl don't
	 * reach it, whereas the submit*Path methods read mServerUrl on every call.
	 */
	public static String mWapUrl = mServerUrl + "/wap?";

	// 版本号, 与AndroidManifest.xml中的versionName一致
	public static final String VERSION_NAME = "1.0";

	public static String myPhone = "";
	public static String myPassword = "";
	public static String mInfoId = "";

	// 正在呼叫的号码、名字、归属地
	public static String mCallPhone = "";
	public static String mCallName = "";
	public static String mCallAera = "";

	public static boolean mIsAutoAnswer = false;   // 设置了自动接听
	public static boolean mShowAutoAnswer = false; // 回拨成功, 等待来电

	public static int mHeightPixels;
	public static int mWidthPixels;

	public static String mRootDirPath = "";
	public static String mApkName = "szdh1004.apk";

	// 广告信息的本地缓存文件
	public static String mTxtFileName = "dial_pic.txt";
	public static String mCommendTxtFileName = "commentation_pic.txt";
	public static String mProductTxtFileName = "product_list_pic.txt";
	public static String mCallWaitTxtFileName = "call_wait_pic.txt";

	public static String getDialImageDirPath() {
		return mRootDirPath + "/images";
	}

	public static String submitSignPath() {
		return mServerUrl + "/sign?";
	}

	public static String submitLoginPath() {
		return mServerUrl + "/login?";
	}

	public static String submitUpdatePath() {
		return mServerUrl + "/update?version=" + VERSION_NAME;
	}

	public static String submitFreeRegisterPath() {
		return mServerUrl + "/register?";
	}

	public static String submitChangePasswordPath() {
		return mServerUrl + "/changepwd?";
	}

	public static String submitRechargPath() {
		return mServerUrl + "/recharge?";
	}

	public static String submitQueryBalancePath() {
		return mWapUrl;
	}

	public static String submitQueryTextPath() {
		return mServerUrl + "/querytext";
	}

	public static String submitQueryPicPath() {
		return mServerUrl + "/querypic";
	}

	/**
	 * 文字和图片查询时POST的XML
	 * @param type : 查询类型, 如 invite, sys_msg, call_wait_pic
	 */
	public static String getQueryXML(String type) {
		// For example, type "help" with mInfoId 5 and myPhone 138 yields
		// ...<data><type>help</type><uid>5</uid><phone>138</phone></data>.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>" + type
				+ "</type><uid>" + mInfoId + "</uid><phone>" + myPhone
				+ "</phone></data>";
	}
}
