package com.garvavia.upload.main;

/**
 * 上传请求返回的结果，只用到Success和message
 */
public class UploadedInfo extends ServerMsgInfo {
}
