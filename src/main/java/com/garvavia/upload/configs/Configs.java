/*
 * Holds the message codes that MainService's handler switches on, the one callback that receives
 * them, and the String.format templates for the three upload requests: a size query, a chunk
 * upload from an offset, and a finish notice.
 */
package com.garvavia.upload.configs;

import com.garvavia.upload.main.UploadCallbackInterface;

public class Configs {
	// 界面UI变量定义
	public static final int CREATE_OVER=0;
	public static final int UI_REFRESH_STATUS=1;
	public static final int ERROR_CONNECTION=2;
	public static final int NO_FILE=3;
	public static final int FILE_UP_OVER=4;
	public static final int FILE_UP_SIZE=5;
	public static UploadCallbackInterface mCallbackInterface;
	/********************************** 网络配置 *************************************/
	//地址请求缺省地址
	public static String ICONIP ="http://203.0.113.10:9080";
	/**
	 * These templates are built once when the class loads, so assigning ICONIP later leaves them
	 * pointing at the old host.
	 */
	public static String firstUploadUrl = ICONIP+"/bvCaster_direct/phone/phoneResourceUpload.jspx?requestType=getFileSize&uuid=%s&fileName=%s";	//1、请求接口
	public static String SecondUploadUrl = ICONIP+"/bvCaster_direct/phone/phoneResourceUpload.jspx?requestType=uploadFile&uuid=%s&fileName=%s&beginPosition=%s";	//1、请求上传接口
	public static String ThirdUploadUrl = ICONIP+"/bvCaster_direct/phone/phoneResourceUpload.jspx?requestType=finishNotify&uuid=%s&fileName=%s&fileTotalSize=%s&fileMD5=%s&infoType=%s";	//1、请求服务器接口
	
	public static String cr_firstUploadUrl ="";	//1、请求接口
	public static String cr_SecondUploadUrl = "";	//1、请求上传接口
	public static String cr_ThirdUploadUrl = "";	//1、请求服务器接口
}
