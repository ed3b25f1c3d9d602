/*
 * Mutable state of one upload, shared between callers that queue tasks or set pause flags and the
 * MainService worker, which fills in path, name, size and progress as it goes. The server knows
 * the task by UUID and fileName, which are formatted into every request URL.
 */
package com.garvavia.upload.main;

import android.widget.ProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 系统运行过程中的元数据实体类
 */
@SuppressWarnings("serial")
public class TaskInfo implements Serializable {
	private String task_title;// 任务描述
	private String task_name;// 任务名称
	/**
	 * If this names an existing file it is uploaded as is; otherwise MainService packages
	 * task_filePath and task_filePathList and stores the new file's absolute path here.
	 */
	private String task_path;// 任务路径
	/**
	 * File size in bytes as decimal text, set before the upload starts; the end-of-upload check
	 * parses it with Long.parseLong.
	 */
	private String task_length;// 任务总大小
	private String task_upsize;// 上传百分比
	private String task_filePath; // 打包的内網文件目錄
	private ArrayList<String> task_filePathList; // 打包的文件列表
	private String dataXmlPath; // 打包的xml地址
	private String task_imgPath; // 打包的缩略图地址
	private boolean task_isok;
	private int task_statu; // 执行状态
	private String UUID;
	private String fileName;// 文件名称
	private String dataNum;// 单子编号
	private ProgressBar progressBar; // 记录进度条数据
	/**
	 * Bytes sent so far, including the resume offset: one 1 MiB chunk sent from offset 2048 gives
	 * 2048 + 1048576 = 1050624.
	 */
	private long length;
	private int startClick = 0; // 0:执行改操作 1：暂停改操作
	/**
	 * Set to 1 by callers to pause. The chunk loop checks it after each read and stops, and a
	 * finished upload sends its finish notice only while it is 0.
	 */
	private int taskStatus = 0; // 0:执行改操作 1：暂停改操作
	/**
	 * Set by MainService, not read there: 1 when the loop broke on a pause, and reset to 0 when a
	 * paused upload still reached full length.
	 */
	private int taskstop = 0; // 0:执行改操作 1：暂停改操作

	public int getTaskstop() {
		return taskstop;
	}

	public void setTaskstop(int taskstop) {
		this.taskstop = taskstop;
	}

	public int getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}

	public int getStartClick() {
		return startClick;
	}

	public void setStartClick(int startClick) {
		this.startClick = startClick;
	}

	public String getTask_title() {
		return task_title;
	}

	public void setTask_title(String task_title) {
		this.task_title = task_title;
	}

	public String getDataXmlPath() {
		return dataXmlPath;
	}

	public void setDataXmlPath(String dataXmlPath) {
		this.dataXmlPath = dataXmlPath;
	}

	public String getDataNum() {
		return dataNum;
	}

	public void setDataNum(String dataNum) {
		this.dataNum = dataNum;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public String getTask_name() {
		return task_name;
	}

	public void setTask_name(String task_name) {
		this.task_name = task_name;
	}

	public String getTask_path() {
		return task_path;
	}

	public void setTask_path(String task_path) {
		this.task_path = task_path;
	}

	public String getTask_length() {
		return task_length;
	}

	public void setTask_length(String task_length) {
		this.task_length = task_length;
	}

	public String getTask_upsize() {
		return task_upsize;
	}

	public void setTask_upsize(String task_upsize) {
		this.task_upsize = task_upsize;
	}

	public boolean isTask_isok() {
		return task_isok;
	}

	public void setTask_isok(boolean task_isok) {
		this.task_isok = task_isok;
	}

	public int getTask_statu() {
		return task_statu;
	}

	public void setTask_statu(int task_statu) {
		this.task_statu = task_statu;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		UUID = uUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTask_filePath() {
		return task_filePath;
	}

	public void setTask_filePath(String task_filePath) {
		this.task_filePath = task_filePath;
	}

	public ArrayList<String> getTask_filePathList() {
		return task_filePathList;
	}

	public void setTask_filePathList(ArrayList<String> task_filePathList) {
		this.task_filePathList = task_filePathList;
	}

	public String getTask_imgPath() {
		return task_imgPath;
	}

	public void setTask_imgPath(String task_imgPath) {
		this.task_imgPath = task_imgPath;
	}

}
