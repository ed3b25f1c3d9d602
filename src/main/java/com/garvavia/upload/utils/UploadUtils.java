/*
 * Keeps a persistent list of upload tasks in SharedPreferences and connects them to MainService
 * and to an UploadInfoInterface listener. A master preference file holds a count under "dataNum"
 * and task ids under "data1" to "dataN", and each id names its own preference file holding that
 * task's fields. UploadFile adds a task, then getalltask rebuilds the in-memory list and starts
 * MainService for each unfinished task not yet queued. Progress, completion and error events come
 * back through refresh, which writes them to the task's file and forwards them to the listener.
 * The constructor registers a connectivity receiver that unregierstBroadcastNewWork must later
 * remove.
 */
package com.garvavia.upload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.garvavia.upload.configs.Configs;
import com.garvavia.upload.main.FileUtil;
import com.garvavia.upload.main.TaskInfo;
import com.garvavia.upload.main.UploadCallbackInterface;
import com.garvavia.upload.main.UploadInfoInterface;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Upload file utils class</br>
 * <p>
 * <strong>1.Upload file</strong></br>
 * UploadFile(String filePath,ArrayList<String> filePathList,String imgPath,String infotype)</br>
 * </p>
 * <p>
 * <strong>2.get upload file list</strong></br>
 * getAllTaskList() return list(TaskInfo)</br>
 * </p>
 * 
 */
public class UploadUtils implements UploadCallbackInterface{
	private Context mContext;
	/**
	 * In-memory task list, filled by getalltask and updated by refresh. Entries are matched by
	 * task name and are never removed here, and this same object is handed to every listener
	 * callback.
	 */
	private List<TaskInfo> list = new ArrayList<TaskInfo>();
    private UploadInfoInterface mUploadInfoInterface;
    /**
     * Values from the latest UploadFile call. getalltask copies them onto every TaskInfo it
     * builds, so they are null until UploadFile has been called.
     */
    private String mFilePath;
    private ArrayList<String> mFilePathList;
    /**
     * Handed to MainService.infoType each time getalltask starts the service.
     */
    private String mInfoType;
    private MyNetReceiver myNetReceiver;
    private SharedPreferences MyPreferences;
    private String PREFERENCES_NAME="JWZT_UploadTasks";
	/**
	 * @param context
	 * @param uploadInfoInterface
	 */
	public UploadUtils(Context context,UploadInfoInterface uploadInfoInterface){
		mContext=context;
		mUploadInfoInterface=uploadInfoInterface;
		// Configs.mCallbackInterface is a single static slot, so the most recently constructed
		// UploadUtils receives all refresh callbacks.
		Configs.mCallbackInterface=this;
		initBroadcastNetWork();
	}
	
	/**
	 * 初始化监听网络变化广播
	 */
	public void initBroadcastNetWork(){
		myNetReceiver = new MyNetReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver stays registered on mContext until unregierstBroadcastNewWork is called.
		mContext.registerReceiver(myNetReceiver, mFilter);
	}
	
	/**
	 * 取消监听
	 */
	public void unregierstBroadcastNewWork(){
		if(myNetReceiver!=null&&mContext!=null){
			// Calling this a second time throws IllegalArgumentException, because Android's
			// unregisterReceiver rejects a receiver that is no longer registered.
			mContext.unregisterReceiver(myNetReceiver);
		}
	}
	/**
	 * 上传文件
	 * @param filePath 文件目录
	 * @param filePathList 具体文件路径
	 * @param imgPath 图片存储路径
	 * @param infotype
	 */
	public void UploadFile(String filePath,ArrayList<String> filePathList,String imgPath,String infotype){
		mFilePath=filePath;
		mFilePathList=filePathList;
		mInfoType=infotype;
		initData(filePath, filePathList, imgPath);
	}
	
	/**
	 * 获取全部上传任务
	 * @return
	 */
	public List<TaskInfo> getAllTaskList(){
		// Reading the task list also restarts MainService for every stored task that is not fully
		// uploaded and not already queued.
		getalltask();
		return list;
	}

	/**
	 * 添加一个任务
	 * @param filePath 文件目录
	 * @param filePathList 具体文件路径
	 * @param imgPath 图片存储路径
	 */
	private void initData(String filePath, ArrayList<String> filePathList,
			String imgPath) {
			System.out.println("##############################开始添加任务");
			// The UUID is used both as the task name and as the name of the task's own preference
			// file. addTasks commits before getalltask runs, so the new task is read back and
			// queued.
			String UUID=FileUtil.getUUID();
			//保存数据到本地
			addTasks(mContext,UUID,imgPath);
			getalltask();
			if(mUploadInfoInterface!=null){
				mUploadInfoInterface.allTaskList(list);
			}
	}
	
	
	/**
	 * 0.如果有sharepreferences 1。取出全部数据 2，存储到TaskInfo
	 */
	private void getalltask(){
		MyPreferences =mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The count is stored as a string. An empty value means no task has been added yet, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		String data=MyPreferences.getString("dataNum", "");
		if(data!=null&&!"".equals(data)){
			int Num=Integer.parseInt(data);
			System.out.println("sssssssNum:"+Num);
			// Indices run from 1 to Num inclusive, matching the data1..dataN keys written by
			// addTasks. An empty entry is skipped.
			for(int i=1;i<Num+1;i++){
				 //全局变量中映射第i个sharepreferences
				String uuidName=MyPreferences.getString("data"+i, "");
				System.out.println("ssssssuuidName:"+uuidName);
				if(uuidName!=null&&!"".equals(uuidName)){
					SharedPreferences preferences=mContext.getSharedPreferences(uuidName, Context.MODE_PRIVATE);
					// 文件标识
					String task_name=preferences.getString("task_name", "");
					// 文件rar路径
					String task_path=preferences.getString("task_path", "");
					// rar文件大小
					String task_length=preferences.getString("task_length", "");
					// 已上传文件长度
					String task_upsize=preferences.getString("task_upsize", "");
					// 是否完成
					boolean task_isok=preferences.getBoolean("task_isok", false);
					// rar文件名称
					String task_fileName=preferences.getString("task_fileName", "");
					// 上传文件对应标识
					String task_uuid=preferences.getString("task_uuid", "");
					// 图片存储路径
					String task_imgPath=preferences.getString("task_imgPath", "");
					TaskInfo taskInfo=new TaskInfo();
					taskInfo.setTask_name(task_name);
					taskInfo.setTask_path(task_path);
					taskInfo.setTask_length(task_length);
					taskInfo.setTask_upsize(task_upsize);
					taskInfo.setTask_isok(task_isok);
					taskInfo.setFileName(task_fileName);
					taskInfo.setUUID(task_uuid);
					taskInfo.setTask_imgPath(task_imgPath);
					taskInfo.setTask_filePath(mFilePath);
					taskInfo.setTask_filePathList(mFilePathList);
					
					System.out.println("setTask_isok==="+task_isok);
					// Completion is decided by string equality of total and uploaded length, not
					// by task_isok. A newly added task has task_length "" and task_upsize "0", so
					// it gets status -1 and is queued. Once CREATE_OVER stores a length such as
					// "5000" and task_upsize reaches "5000", the status becomes 3.
					if(taskInfo.getTask_length().equals(taskInfo.getTask_upsize())){
						taskInfo.setTask_statu(3);
						// Dedupe is by task name, so an entry already in the list is kept as it is
						// and not refreshed from storage.
						if(!isRepeat(taskInfo,list)){list.add(taskInfo);}
					}else{
					taskInfo.setTask_statu(-1);
					if(!isRepeat(taskInfo,list)){list.add(taskInfo);}
					// A task already in MainService's queue is not queued again.
					if(!isRepeat(taskInfo,new ArrayList<TaskInfo>(MainService.allTask))){
					// Only an Activity context is kept for exitApp() to finish.
					if(mContext instanceof Activity){MainService.allActivity.add((Activity)mContext);}
					MainService.infoType=mInfoType;
					Intent it=new Intent(mContext, MainService.class);
					mContext.startService(it);
					MainService.startThread();
					MainService.allTask.add(taskInfo);
					}
					}
				}
			}
		}
	}
	
	/**
	 * 添加一条上传信息
	 * @param context
	 */
	private void addTasks(Context context, String uuid ,String task_imgPath) {
		SharedPreferences MyPreferences =context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		String data=MyPreferences.getString("dataNum", "");
		// With dataNum "2", the new id goes under data3 and dataNum becomes "3". With no count
		// yet, it is stored as data1 with dataNum "1". Both branches then write the same initial
		// fields.
		if(data!=null&&!"".equals(data)){
			int Num=Integer.parseInt(data);
			
			editor.remove("dataNum");
			editor.putString("dataNum", (Num+1)+"");
			editor.putString("data"+(Num+1), uuid);
			editor.commit();
			// task_path and task_length are not written here; they arrive later through the
			// CREATE_OVER case of refresh.
			SharedPreferences preferences=context.getSharedPreferences(uuid, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString("task_name", uuid);
			ed.putString("task_upsize", 0+"");
			ed.putBoolean("task_isok", false);
			ed.putString("task_uuid", uuid);
			ed.putString("task_imgPath", task_imgPath);
			String fileName=System.currentTimeMillis()+".zip";
			ed.putString("task_fileName", fileName);
			ed.commit();
		}else{
			editor.putString("dataNum", "1");
			editor.putString("data1", uuid);
			editor.commit();
			SharedPreferences preferences=context.getSharedPreferences(uuid, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString("task_name", uuid);
			ed.putString("task_upsize", 0+"");
			ed.putBoolean("task_isok", false);
			ed.putString("task_uuid", uuid);
			ed.putString("task_imgPath", task_imgPath);
			String fileName=System.currentTimeMillis()+".zip";
			ed.putString("task_fileName", fileName);
			ed.commit();
		}
	}
	
	 /**
     * 将文件大小转换成带单位的字符串
     * @param size
     * @return
     */
	public static String FormetFileSize(long size){
		// Sizes below 1024 stay in bytes, and each larger unit divides by the next power of 1024.
		// For example, 1536 gives 1.5, formatted as "1.50KB". The "#.00" pattern drops a zero
		// integer part, so 0 prints ".00B". The decimal separator follows the default locale.
		DecimalFormat df=new DecimalFormat("#.00");
		String fileSizeString="";
		if(size<1024){
			fileSizeString=df.format(size)+"B";
		}else if(size<1048576){
			fileSizeString=df.format((double)size/1024)+"KB";
		}else if(size<1073741824){
			fileSizeString=df.format((double)size/1048576)+"MB";
		}else{
			fileSizeString=df.format((double)size/1073741824)+"GB";
		}
		return fileSizeString;
	}
	
	/**
	 * 传入已上传长度和文件总长度获取上传百分比
	 * @param filesize
	 * @param totalSize
	 * @return
	 */
	 public static int getPrecent(long filesize,long totalSize){
	    	// Locale.US fixes the separator to '.', which Double.valueOf needs to parse the
	    	// formatted string. Rounding to two places happens before truncation: 3 of 8 gives
	    	// "37.50" and returns 37, while 99.996 percent formats as "100.00" and returns 100.
	    	DecimalFormat df=new DecimalFormat("0.00",DecimalFormatSymbols.getInstance(Locale.US));
			String precentString=df.format((double)filesize/totalSize*100.0);
			double precent=Double.valueOf(precentString);
	    return (int)precent;
	    }
	
	 /**
	  * 判断list中是否已经存在这条消息
	  * @param task
	  * @param tasks 要查找的列表
	  * @return
	  */
	 private boolean isRepeat(TaskInfo task,List<TaskInfo> tasks){
			// Linear scan comparing task names only; addTasks sets the task name to the UUID.
			for(int i=0;i<tasks.size();i++){
				if(task.getTask_name().equals(tasks.get(i).getTask_name())){
					return true;
				}
			}
			return false;
		}
	 
	 @Override
	public void refresh(Object... param) {
		// param[0] is an Integer event code, and every case except NO_FILE reads param[1] as a
		// TaskInfo.
		switch ((Integer)param[0]) {
		case Configs.CREATE_OVER://rar包创建完毕
			TaskInfo tinfo=(TaskInfo) param[1];
			String uuid=tinfo.getTask_name();
            System.out.println("rar包文件创建完毕后返回的值：");
            System.out.println("UUID = "+uuid);
            System.out.println("rar-path = "+tinfo.getTask_path());
            System.out.println("rar-length = "+tinfo.getTask_length());
            //存储rar文件，文件大小总大小
            SharedPreferences preferences1=mContext.getSharedPreferences(uuid, Context.MODE_PRIVATE);
	        SharedPreferences.Editor ed = preferences1.edit();
	        ed.putString("task_path", tinfo.getTask_path());
	        ed.putString("task_length", tinfo.getTask_length());
	        ed.commit();
	        if(mUploadInfoInterface!=null){
	        	mUploadInfoInterface.onCreateTaskOver(tinfo,list);
	        }
		break;
		case Configs.UI_REFRESH_STATUS://更新进度
			TaskInfo taskInfo=(TaskInfo) param[1];
			//保存文件已上传长度
			for(int i=0;i<list.size();i++){
				TaskInfo infos=list.get(i);
				// The matching entry is replaced by the incoming TaskInfo, whose getLength() is
				// the value other cases store as task_upsize. This progress stays in memory only;
				// it reaches storage through FILE_UP_SIZE or ERROR_CONNECTION.
				if(taskInfo.getTask_name().equals(infos.getTask_name())){
					infos.setTask_length(taskInfo.getTask_length());
					infos.setTask_upsize(taskInfo.getLength()+"");
					list.set(i, taskInfo);
				}
			}
			if(mUploadInfoInterface!=null){
				mUploadInfoInterface.onUpdatePrograss(taskInfo,list);
			}
			break;
		case Configs.ERROR_CONNECTION://网络异常
			TaskInfo errorTask=(TaskInfo) param[1];
			// Saving the uploaded length lets a later getalltask read the partial progress.
			// errorTask may be null, and the listener still receives it.
			if(errorTask!=null){
				SharedPreferences preferences=mContext.getSharedPreferences(errorTask.getTask_name(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("task_upsize");
				editor.putString("task_upsize", errorTask.getLength()+"");
				editor.commit();
			}
			Toast.makeText(mContext,
					"网络连接异常，请稍后再试...", Toast.LENGTH_LONG).show();
			for(int i=0;i<MainService.allTask.size();i++){
				TaskInfo taskInList = MainService.allTask.get(i);
				if(errorTask!=null&&taskInList.getTask_name().equals(errorTask.getTask_name())){
				}
			}
			if(mUploadInfoInterface!=null){
				mUploadInfoInterface.onException(errorTask,list);
			}
			break;
		case Configs.NO_FILE://无待上传文件
			if(mUploadInfoInterface!=null){
				mUploadInfoInterface.onNoFile();
			}
			break;
		case Configs.FILE_UP_OVER://完成
			TaskInfo overTask=(TaskInfo) param[1];
			// task_isok is only stored and copied back into a TaskInfo; the status set in
			// getalltask still comes from the length comparison.
			SharedPreferences preferences=mContext.getSharedPreferences(overTask.getTask_name(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("task_isok", true);
			editor.commit();
			overTask.setTask_isok(true);
			if(mUploadInfoInterface!=null){
				mUploadInfoInterface.onComplete(overTask,list);
			}
			break;
		case Configs.FILE_UP_SIZE://已上传文件长度
			TaskInfo taskInfo5=(TaskInfo) param[1];
			// Persists progress under the task's own file, so a restart resumes with the last
			// stored uploaded length.
			SharedPreferences reSizePre=mContext.getSharedPreferences(taskInfo5.getTask_name(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor1 = reSizePre.edit();
			editor1.remove("task_upsize");
			editor1.putString("task_upsize", taskInfo5.getLength()+"");
			editor1.commit();
			break;
		default:
			break;
		}
	}
}
