/*
 * Holds app-wide network settings as static fields, plus a singleton that restores saved login
 * data into Global, decides whether requests go through a fixed HTTP proxy, and builds
 * HttpURLConnections. init copies each non-empty saved value from LocalData into Global's static
 * fields, parses the saved title JSON, and then calls setAPN and initMetrics. isNeedProxy starts
 * false, so getHttpURLConnection connects directly until init has run setAPN.
 */
package com.obtalin.jsnccqjy.common;

import android.content.Context;

import com.obtalin.core.json.HttpJsonAdapter;
import com.obtalin.jsnccqjy.core.request.Global;
import com.obtalin.jsnccqjy.model.response.TitleRes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Configuration {
	private static final Configuration instance = new Configuration();
	
	public static final short NO_REFRESH = 102;
	public static final short BACK_REFRESH = 101;
	public static final short LOGIN_ERROR = 9996;
	public static final short LOGIN_SUCCEED = 9997;
	public static final short SELECT_USERFLAG = 9995;

	public static final String DEFAULT_PROXY = "http://10.0.0.172";
	public static final String DEFAULT_PROXYPORT = "80";
	public static final int BUILD_ASSIGNTYPE = 2;

	
	public static String TIME_OUT_ALEART = "连接网络超时";

	/**
	 * Only read by setNeedProxy: BUILD_EMULATOR means direct connections, and any other value
	 * means the proxy.
	 */
	public static int build_type = 0; // 0:device 1:emulator
	/**
	 * Timeouts in milliseconds, applied to every connection built by getHttpURLConnection.
	 */
	public static int READ_TIME_OUT = 30 * 1000; // 30s 延迟读取
	public static int CONN_TIME_OUT = 15 * 1000; // 15s 延迟
	public static final int BUILD_DEVICE = 0;
	public static final int BUILD_EMULATOR = 1;
	public static String SDCARDPATH = "/sdcard";
	public static String DEFAULT_BASIC_URL = "http://app.service.example:8080/nccqjy/";
	/**
	 * Base address from which WelcomeActivity loads the agreement page.
	 */
	public static String DEFAULT_BASEURL = "http://app.service.example:8080/nccqjy/";

	public static String NETWORKERROR = "请求数据失败！";
	public static String REQUESTERROR = "请求数据错误！";

	/**
	 * False until setAPN runs, so connections are direct before init.
	 */
	private boolean isNeedProxy = false;

	public static Configuration getInstance() {
		return instance;
	}
	
	/** 初始化数据 */
	public void init(Context context){
		String accesstoken = LocalData.getAccesstoken(context);
		// Values are copied only when non-empty, so an empty saved entry leaves Global's current
		// value in place.
		if(accesstoken != null && !"".equals(accesstoken)){
			Global.ACCESSTOKEN = accesstoken;
		}
		String account = LocalData.getAccount(context);
		if(account != null && !"".equals(account)){
			Global.ACCOUNT = account;
		}
		String appUnitId = LocalData.getAppUnitId(context);
		if(appUnitId != null && !"".equals(appUnitId)){
			Global.APPUNITID = appUnitId;
		}

		String version= LocalData.getVersion(context);
		if(version!=null&&!version.equals("")){
			Global.VERSION=version;
		}
		String title  = LocalData.getTitle(context);
		if(title != null && !title.equals("")){
			try {
				// The title is stored as JSON text; a parse failure is printed and Global keeps
				// its previous title response.
				TitleRes tRes = HttpJsonAdapter.getInstance().get(title, TitleRes.class);
				Global.instance().setTitleResponse(tRes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setAPN(context);
		initMetrics(context);
	}

	private void setNeedProxy() {
		if(build_type == BUILD_EMULATOR) isNeedProxy = false; else isNeedProxy = true;
	}

	public boolean isNeedProxy() {
		return isNeedProxy;
	}

	/**
	 * Only APN names containing "cmwap" or "3gwap" set BUILD_DEVICE and so turn the proxy on;
	 * "uninet" and every other name connect directly.
	 */
	public void setAPN(Context context) {
		String proxyUrl = PhoneInfoTools.getAPN(context);
		
		if(proxyUrl.contains("cmwap")) {
			build_type = BUILD_DEVICE;
			setNeedProxy();
		}else if(proxyUrl.contains("3gwap")) {
			build_type = BUILD_DEVICE;
			setNeedProxy();
		}else if(proxyUrl.contains("uninet")) {
			build_type = BUILD_EMULATOR;
			setNeedProxy();
		}else {
			build_type = BUILD_EMULATOR;
			setNeedProxy();
		}
		
	}
	
	private void initMetrics(Context context){
		Initialization.SCREEN_WIDTH = PhoneInfoTools.getWidth(context);
		Initialization.SCREEN_HEIGHT = PhoneInfoTools.getHeight(context);
	}
	/** 设定连接 */
	public HttpURLConnection getHttpURLConnection(String url, String method, String contentType, String contentLength){
		HttpURLConnection conn = null;

		try {
			if (!getInstance().isNeedProxy()) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoInput(true);
				if(method.toLowerCase().equals("post"))
				conn.setDoOutput(true);
				conn.setConnectTimeout(Configuration.CONN_TIME_OUT);
				conn.setReadTimeout(Configuration.READ_TIME_OUT);
			} else {
				
				String proxyAddr = Configuration.DEFAULT_PROXY;
				String proxyPort = Configuration.DEFAULT_PROXYPORT;
				String proxyUrl = proxyAddr + ":" +proxyPort;
				
				String newUrl = url.substring(url.indexOf("/", url.indexOf("http://")+7+1), url.length());
				proxyUrl += newUrl;
				String header = url.substring(url.indexOf("http://")+7, url.indexOf("/", url.indexOf("http://")+7));
				conn = (HttpURLConnection) new URL(proxyUrl).openConnection();

				conn.setDoInput(true);

				if(method.toLowerCase().equals("post"))
				conn.setDoOutput(true);

				conn.setConnectTimeout(Configuration.CONN_TIME_OUT);
				conn.setReadTimeout(Configuration.READ_TIME_OUT);
				conn.setRequestProperty("X-Online-Host", header);
			}

			// The method is passed on as given; only the doOutput check lowercases it.
			conn.setRequestMethod(method);
			conn.setRequestProperty("Content-Type",contentType);
			// contentLength must be non-null; an empty string means no Content-Length header is
			// set.
			if (contentLength.length() != 0){
				conn.setRequestProperty("Content-Length", contentLength);
			}

		} catch (IOException e) {
		}
		// An IOException is swallowed. The caller gets null if opening failed, or a connection set
		// up only to the step that failed.
		return conn;
	}

}
