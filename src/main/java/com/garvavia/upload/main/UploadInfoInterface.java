package com.garvavia.upload.main;

import java.util.List;

/**
 * Listener for upload task events. Each per-task method receives the affected task together with
 * the whole task list. onNoFile takes no arguments.
 */
public interface UploadInfoInterface {
	
	/**
	 * 异常、失败通知处理
	 * @param task　异常的任务信息
	 * @param allTask　所有任务列表
	 */
	public abstract void onException(TaskInfo task, List<TaskInfo> allTask);
	/**
	 * 文件上传成功
	 * @param task
	 * @param allTask
	 */
	public abstract void onComplete(TaskInfo task, List<TaskInfo> allTask);
	/**
	 * 文件上传进度
	 * @param task
	 * @param allTask
	 */
	public abstract void onUpdatePrograss(TaskInfo task, List<TaskInfo> allTask);
	/**
	 * 建立一个新任务
	 * @param task
	 * @param allTask
	 */
	public abstract void onCreateTaskOver(TaskInfo task, List<TaskInfo> allTask);
	/**
	 * 返回所有的任务列表
	 * @param allTask
	 */
	public abstract void allTaskList(List<TaskInfo> allTask);
	/**
	 * 告诉外围系统无需上传的信息
	 */
	public abstract void onNoFile();
}
