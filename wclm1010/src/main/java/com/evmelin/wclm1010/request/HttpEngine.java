/*
 * Performs one HTTP request over HttpURLConnection, using the URL and body stored at construction.
 * requestPost sends the body form-urlencoded; requestGet fetches the URL with no body. Each reads
 * a 200 response line by line into one string, dropping line breaks and empty lines. On failure or
 * another status, POST returns null and GET returns an empty string. The caller picks the method;
 * requestType is stored but not read here.
 */
package com.evmelin.wclm1010.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpEngine {
	protected static final String ACTIVITY_TAG = "HBServerConn";
	private static String ERROR = "<?xml";
	public static final String POST = "POST";
	public static final String GET = "GET";
	public static final String HTTP = "http://";
	public static final String DOWNLOADFILE = "DOWNLOADFILE";
	public static final String UPLOADFILE = "UPLOADFILE";
	public static final int MAX_TIME_OUT_COUNT = 3;
	public static final int MAX_TIME_OUT_TIME = 5000;

	private String requestType; // 请求类型（POST 或者 GET ）
	private String requestURL; // 请求地址

	private String postContent; // POST的内容

	/**
	 * Shared by both request methods and overwritten by each call, so one instance should run one
	 * request at a time.
	 */
	private HttpURLConnection connect;

	/**
	 * Leaves the URL null, so a later request fails at new URL and returns null or "".
	 */
	public HttpEngine() {

	}

	public HttpEngine(String pRequestType, String pUrl, String pPostContent) {
		super();
		this.init(pRequestType, pUrl, pPostContent);
	}

	private void init(String pRequestType, String pUrl, String pPostContent) {
		this.requestType = pRequestType;
		this.requestURL = pUrl;
		this.postContent = pPostContent;
	}

	/*** Post Mode ***/
	public String requestPost() {
		try {
			URL url = new URL(requestURL);
			connect = (HttpURLConnection) url.openConnection();
			connect.setRequestMethod("POST");
			connect.setConnectTimeout(60000);
			connect.setRequestProperty("connection", "keep-alive");
			connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// postContent must be non-null; the header uses the same default-charset bytes that
			// are written below, so the length matches the body.
			connect.setRequestProperty("Content-Length", String.valueOf(postContent.getBytes().length));
			// Output must be enabled before getOutputStream can be used to send the body.
			connect.setDoOutput(true);
			connect.setDoInput(true);
			connect.setUseCaches(false);
			connect.connect();
			// 得到输出流
			OutputStream outputStream = connect.getOutputStream();
			// 将字符串转换为二进制数据
			outputStream.write(postContent.getBytes());
			outputStream.flush();
			outputStream.close();

			// 得到响应流
			if (HttpURLConnection.HTTP_OK == connect.getResponseCode()) {
				InputStream is = connect.getInputStream();
				BufferedReader rd;
				String currentLine;
				StringBuilder returnContent = new StringBuilder();

				// Decodes with the platform default charset, unlike requestGet, which uses UTF-8.
				rd = new BufferedReader(new InputStreamReader(is));
				// readLine drops line terminators and empty lines are skipped, so a body "a\n\nb"
				// comes back as "ab".
				while ((currentLine = rd.readLine()) != null) {
					if (currentLine.length() > 0) {
						returnContent.append(currentLine);
					}
				}

				rd.close();
				connect.disconnect();

				return returnContent.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (connect != null) {
				connect.disconnect();
			}
		} finally {
			// The finally block also runs after a successful return, so the connection is released
			// on every path.
			if (connect != null) {
				connect.disconnect();
			}
		}
		return null;
	}

	/*** Get Mode ***/
	public String requestGet() {

		try {
			URL url = new URL(requestURL);
			connect = (HttpURLConnection) url.openConnection();
			// 设置get方法
			connect.setRequestMethod("GET");
			// 设置连接超时时间
			connect.setConnectTimeout(60000);
			connect.setRequestProperty("connection", "keep-alive");
			// 基本头部定义
			connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connect.setDoOutput(false); // 有输出时请求会被改成POST
			connect.setDoInput(true);
			connect.setUseCaches(false);
			connect.connect();

			BufferedReader rd;
			String currentLine;
			StringBuilder returnContent;
			InputStream is;

			// 得到响应流
			if (HttpURLConnection.HTTP_OK == connect.getResponseCode()) {
				is = connect.getInputStream();
				returnContent = new StringBuilder();

				// The response is decoded as UTF-8.
				rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((currentLine = rd.readLine()) != null) {
					if (currentLine.length() > 0) {
						returnContent.append(currentLine);
					}
				}

				rd.close();
				connect.disconnect();

				return returnContent.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (connect != null) {
				connect.disconnect();
			}
		} finally {
			if (connect != null) {
				connect.disconnect();
			}
		}
		// A failure or non-200 status returns the same empty string as an empty 200 body.
		return "";
	}
}
