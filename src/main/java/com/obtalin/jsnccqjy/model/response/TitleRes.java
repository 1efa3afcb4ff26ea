package com.obtalin.jsnccqjy.model.response;

import java.util.HashMap;

/**
 * 页面标题表: page path (URL less DEFAULT_BASEURL and the query) -> title, followed by "###" flags.
 */
public class TitleRes {
	private HashMap<String, String> data;

	public HashMap<String, String> getData() {
		return data;
	}
}
