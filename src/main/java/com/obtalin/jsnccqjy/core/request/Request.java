/*
 * Builds both backend URLs from Configuration.DEFAULT_BASEURL at call time, so a newly applied
 * address takes effect on the next call. Both fetch through the inherited requesturl with false,
 * which BackendTest shows fetching fresh rather than from its cache.
 */
package com.obtalin.jsnccqjy.core.request;

import com.obtalin.core.http.HttpConnection;
import com.obtalin.jsnccqjy.common.Configuration;

/**
 * 应用的请求: the backend's title table and version info.
 */
public class Request extends HttpConnection {
	private static final Request instance = new Request();

	public static Request getInstance() {
		return instance;
	}

	public String requestTitle() {
		return requesturl(Configuration.DEFAULT_BASEURL + "app/title.do", false);
	}

	public String requestUpdateversion() {
		return requesturl(Configuration.DEFAULT_BASEURL + "app/updateversion.do", false);
	}
}
