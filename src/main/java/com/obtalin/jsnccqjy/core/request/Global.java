/*
 * Session fields are held as statics, and the parsed backend responses are held on one instance.
 * init must run first: it keeps the application context and callback, applies the saved server
 * address and queues the version request. requestTitle queues the title request behind it. Both
 * run in order on one background thread. Their JSON is then parsed and the callback told on the
 * main thread, so the response fields are written only there.
 */
package com.obtalin.jsnccqjy.core.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obtalin.core.json.HttpJsonAdapter;
import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.model.response.TitleRes;
import com.obtalin.jsnccqjy.model.response.UpdateVersionRes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局数据: the user's token, account and unit id, and the backend's title table and version info.
 * Requests run one at a time in the background; their results are set on the main thread.
 */
public class Global {
	public static String ACCESSTOKEN = "";
	public static String ACCOUNT = "";
	public static String APPUNITID = "";
	/** 已保存的版本发布时间 */
	public static String VERSION = "";

	/**
	 * Ids passed to UICallback.call. Any gid other than GID_TITLE is handled as the version
	 * request.
	 */
	public static final short GID_UPDATEVERSION = 1;
	public static final short GID_TITLE = 2;

	/** Told which request ended. */
	public interface UICallback {
		void call(short gid);
	}

	private static final Global instance = new Global();

	/**
	 * There is a single worker thread, so a title request queued after init's version request is
	 * sent only after that request returns.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private Context context;
	private UICallback callback;
	private TitleRes titleResponse;
	private UpdateVersionRes updateversionResponse;

	public static Global instance() {
		return instance;
	}

	public void init(Context context, UICallback callback) {
		// The application context is kept rather than the caller's, so this static instance does
		// not hold on to an activity.
		this.context = context.getApplicationContext();
		this.callback = callback;
		// The address is applied before the first request, so that request goes to the saved host
		// rather than the default.
		applyIp(LocalData.getIp(context));
		request(GID_UPDATEVERSION);
	}

	/** 服务器地址, e.g. "127.0.0.1:8080"; an empty one keeps the default. */
	public static void applyIp(String ip) {
		if (ip != null && !"".equals(ip.trim())) {
			Configuration.DEFAULT_BASEURL = "http://" + ip.trim() + "/nccqjy/";
		}
	}

	public void requestTitle() {
		request(GID_TITLE);
	}

	private void request(final short gid) {
		// The handler is created on the calling thread but bound to the main looper, so onResponse
		// runs on the main thread whichever thread called request.
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final String json = gid == GID_TITLE ? Request.getInstance().requestTitle()
						: Request.getInstance().requestUpdateversion();
				handler.post(new Runnable() {
					@Override
					public void run() {
						onResponse(gid, json);
					}
				});
			}
		});
	}

	private void onResponse(short gid, String json) {
		// A null body from a failed request leaves the previous response in place, but the
		// callback is still told.
		if (json != null) {
			try {
				if (gid == GID_TITLE) {
					titleResponse = HttpJsonAdapter.getInstance().get(json, TitleRes.class);
					// Only title JSON that parsed is saved for later starts. The version response
					// is kept in memory only.
					LocalData.saveTitle(context, json);
				} else {
					updateversionResponse = HttpJsonAdapter.getInstance().get(json, UpdateVersionRes.class);
				}
			} catch (Exception e) {
				// A parse failure is logged and swallowed, so the field keeps its old value and
				// the callback below still fires.
				e.printStackTrace();
			}
		}
		if (callback != null) {
			callback.call(gid);
		}
	}

	public TitleRes getTitleResponse() {
		return titleResponse;
	}

	public void setTitleResponse(TitleRes titleResponse) {
		this.titleResponse = titleResponse;
	}

	public UpdateVersionRes getUpdateversionResponse() {
		return updateversionResponse;
	}
}
