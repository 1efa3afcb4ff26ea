/*
 * Gson target for the version endpoint's JSON: a code plus a nested data object whose publishtime
 * is what the app saves as its version.
 */
package com.obtalin.jsnccqjy.model.response;

/**
 * 版本更新信息, code 0 = ok
 */
public class UpdateVersionRes {
	/**
	 * Stays 0 when the JSON has no code field.
	 */
	private int code;
	private Data data;

	public int getCode() {
		return code;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private String version;
		private String publishtime;
		private String downloadurl;

		public String getVersion() {
			return version;
		}

		public String getPublishtime() {
			return publishtime;
		}

		public String getDownloadurl() {
			return downloadurl;
		}
	}
}
