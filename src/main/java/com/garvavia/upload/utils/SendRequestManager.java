/*
 * Sends plain GET requests to the upload server and returns the reply either as text or, for the
 * size query, as a ServerMsgInfo parsed by ParseJsonUtils. Every failure comes back as null rather
 * than as an exception.
 */
package com.garvavia.upload.utils;

import com.garvavia.upload.main.ServerMsgInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 第一次和第三次的GET请求
 */
public class SendRequestManager {

	/**
	 * 请求服务器已保存的文件大小，没有回复时返回null
	 */
	public static ServerMsgInfo firstUpRequest(String url) {
		// The size query reuses the generic GET helper and differs only in how the reply is
		// parsed.
		String result = thirdUploadRequest(url);
		if (result == null) {
			return null;
		}
		return ParseJsonUtils.getFirstUploadedInfo(result);
	}

	/**
	 * GET请求，返回回复的文字，没有回复时返回null
	 */
	public static String thirdUploadRequest(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 is treated like a network error and gives null.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return new String(MainService.readStreams(con.getInputStream()), "UTF-8");
			} finally {
				// disconnect is in finally, so it also runs on the early null return and when
				// reading fails.
				con.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
