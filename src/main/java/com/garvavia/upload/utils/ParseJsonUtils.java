/*
 * Turns the server's JSON replies into ServerMsgInfo or UploadedInfo for MainService. Each reply
 * has an integer status, where 100 means success, and a message; the size and finish replies also
 * carry a data object with destFileSize.
 */
package com.garvavia.upload.utils;

import com.garvavia.upload.main.ServerMsgInfo;
import com.garvavia.upload.main.UploadedInfo;

import org.json.JSONObject;

public class ParseJsonUtils {
	
	/**
	 * 解析第一次请求返回的json数据，获取断点位置
	 */
	public static ServerMsgInfo getFirstUploadedInfo(String result) {
		System.out.println("##############################"+ "第一次请求返回的结果" + result);

		ServerMsgInfo serverMsgInfo =new ServerMsgInfo();
		try {
			JSONObject object = new JSONObject(result);
			// {"status":100,"message":"ok","data":{"destFileSize":2048}} gives Breakpoints "2048"
			// and Success "100"; any other status gives offset "0" and Success "-1".
			int status=object.getInt("status");
			if(status==100){
			String data = object.getString("data");
			JSONObject jsonObject = new JSONObject(data);
			serverMsgInfo.setBreakpoints(jsonObject.getString("destFileSize"));
			serverMsgInfo.setMessage(object.getString("message"));
			serverMsgInfo.setSuccess(object.getString("status"));
			}else{
				serverMsgInfo.setBreakpoints("0");
				serverMsgInfo.setMessage("失败");
				serverMsgInfo.setSuccess("-1");
			}
		} catch (Exception e) {
			System.out.println("##############################"+ "第一次请求异常");
			e.printStackTrace();
		}

		return serverMsgInfo;
	}
	/**
	 * 解析返回的结果，只获取message，判断请求是否成功
	 * @param result
	 * @return
	 */
	public static UploadedInfo getUploadedInfo(String result) {
		UploadedInfo uploadInfo = new UploadedInfo();
		try {
			JSONObject object = new JSONObject(result);
			int status=object.getInt("status");
			// Any other status stores the literal word message, which lacks the success word
			// MainService checks for, while Success keeps the real code.
			if(status==100){
				uploadInfo.setSuccess(status+"");
				uploadInfo.setMessage(object.getString("message"));
			}else{	
				uploadInfo.setMessage("message");
				uploadInfo.setSuccess(status+"");		
			}

		} catch (Exception e) {
		}

		return uploadInfo;
	}


	/**
	 * 解析第三次请求返回的json数据
	 */
	public static ServerMsgInfo getThirdInfo(String result) {
		ServerMsgInfo serverMsgInfo = new ServerMsgInfo();
		try {
			JSONObject object = new JSONObject(result);
			// Same layout and fallbacks as getFirstUploadedInfo, without logging.
			int status=object.getInt("status");
			if(status==100){
			String data = object.getString("data");
			JSONObject jsonObject = new JSONObject(data);
			serverMsgInfo.setBreakpoints(jsonObject.getString("destFileSize"));
			serverMsgInfo.setMessage(object.getString("message"));
			serverMsgInfo.setSuccess(object.getString("status"));
			}else{
				serverMsgInfo.setBreakpoints("0");
				serverMsgInfo.setMessage("失败");
				serverMsgInfo.setSuccess("-1");
			}
		} catch (Exception e) {
		}

		return serverMsgInfo;
	}

}
