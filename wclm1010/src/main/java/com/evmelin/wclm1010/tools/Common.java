package com.evmelin.wclm1010.tools;

/**
 * 功能描述：全局参数和服务器接口地址
 */
public class Common {

	// 服务器地址（唯一的设置项，可用系统属性 server.url 修改）
	public static String mServerUrl = System.getProperty("server.url", "http://127.0.0.1:8080");
	// WAP接口地址，调用者追加 action=...&acctname=...
	public static String mWapUrl = mServerUrl + "/wap?";

	// 当前版本号（与AndroidManifest的versionName相同）
	public static String mVersion = "1.0";

	// 用户信息
	public static String myPhone = "";
	public static String myPassword = "";
	public static String mInfoId = ""; // 渠道uid

	// 当前呼叫信息
	public static String mCallPhone = "";
	public static String mCallName = "";
	public static String mCallAera = "";

	// 自动接听
	public static boolean mIsAutoAnswer = false; // 设置中是否开启自动接听
	public static boolean mShowAutoAnswer = false; // 回拨请求成功后等待来电

	// 屏幕宽高
	public static int mHeightPixels = 0;
	public static int mWidthPixels = 0;

	// 程序根目录（由MyApplication设置）
	public static String mRootDirPath = "";

	// 升级包文件名
	public static String mApkName = "wclm1010.apk";

	// 本地缓存的广告数据文件名
	public static String mTxtFileName = "dial_ads.txt"; // 拨号界面广告
	public static String mCommendTxtFileName = "commend_ads.txt"; // 发现界面轮播广告
	public static String mProductTxtFileName = "product_list.txt"; // 发现界面产品列表
	public static String mCallWaitTxtFileName = "call_wait_ads.txt"; // 呼叫等待界面广告

	/**
	 * 广告图片及缓存文件目录
	 */
	public static String getDialImageDirPath() {
		return mRootDirPath + "/image";
	}

	/** 每日签到，追加 regnum=..&regpwd=.. */
	public static String submitSignPath() {
		return mServerUrl + "/sign?";
	}

	/** 登录，追加 regnum=..&regpwd=.. */
	public static String submitLoginPath() {
		return mServerUrl + "/login?";
	}

	/** 检查升级 */
	public static String submitUpdatePath() {
		return mServerUrl + "/update?version=" + mVersion;
	}

	/** 免费注册，追加 regnum, regpwd, acct, airpwd */
	public static String submitFreeRegisterPath() {
		return mServerUrl + "/register?";
	}

	/** 修改密码，追加 regnum, oldpwd, newpwd */
	public static String submitChangePasswordPath() {
		return mServerUrl + "/changepwd?";
	}

	/** 充值卡充值，追加 regnum, cardno, addpwd, cardtype, money */
	public static String submitRechargPath() {
		return mServerUrl + "/recharge?";
	}

	/** 查询余额，追加 action=wap_getbalance&acctname=..&password=.. */
	public static String submitQueryBalancePath() {
		return mWapUrl;
	}

	/** 查询文字信息（POST XML） */
	public static String submitQueryTextPath() {
		return mServerUrl + "/querytext";
	}

	/** 查询图片广告（POST XML） */
	public static String submitQueryPicPath() {
		return mServerUrl + "/querypic";
	}
}
