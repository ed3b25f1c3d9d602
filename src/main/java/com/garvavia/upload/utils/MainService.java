/*
 * Background uploader: a worker thread checks the shared queue once a second and uploads its head
 * task while holding the queue's lock, then removes it. Each upload packages files if needed, asks
 * the server how many bytes it already has, streams the rest in 1 MiB reads over a chunked POST,
 * then sends a finish notice with size and MD5. Progress and outcome go as Message codes to
 * handler, which passes each one to Configs.mCallbackInterface together with its task.
 */
package com.garvavia.upload.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import com.garvavia.upload.configs.Configs;
import com.garvavia.upload.main.FileUtil;
import com.garvavia.upload.main.ServerMsgInfo;
import com.garvavia.upload.main.TaskInfo;
import com.garvavia.upload.main.UploadedInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainService extends Service implements Runnable {
	/**
	 * exitApp finishes every activity added here.
	 */
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();// 公共组件
	/**
	 * Upload queue. The worker always takes index 0, and removing a task from here also ends that
	 * task's chunk loop.
	 */
	public static List<TaskInfo> allTask = new ArrayList<TaskInfo>(); // 正常执行的任务列表
	/**
	 * exitApp clears this to end the worker loop after its current pass, and onStart sets it
	 * again.
	 */
	public static boolean isrun = true; // 任务执行开关
	/**
	 * Sent as infoType in the finish notice of every task.
	 */
	public static String infoType="1";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Each service creation starts a worker on this instance, so this instance's handler
		// carries its messages.
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Starts a worker outside the service lifecycle, on a new instance whose own handler delivers
	 * the callbacks.
	 */
	public static void startThread() {
		Thread t = new Thread(new MainService());
		t.start();
	}

	public static void exitApp() {
		for (Activity activity : allActivity) {
			activity.finish();
		}
		allActivity.clear();
		isrun = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		isrun = true;
	}

	@Override
	public void run() {
		TaskInfo lastTask = null;
		try {
			System.out.println("#=============== 线程开始 ================#");
			while (isrun) {
				// The lock is held through the whole doTask call, so code that synchronizes on
				// allTask to add or remove tasks waits until the current upload ends.
				synchronized (allTask) {
					if (allTask.size() > 0) {
						TaskInfo task = allTask.get(0);
						lastTask = task;
						try {
							doTask(task.getTask_filePath(),task.getTask_filePathList(),task.getFileName(),task,infoType);
						} catch (Exception e) {
							// A task that throws, such as one whose files cannot be packaged, is
							// reported as ERROR_CONNECTION and removed, and the loop goes on.
							e.printStackTrace();
							allTask.remove(task);
							handler.sendMessage(handler.obtainMessage(Configs.ERROR_CONNECTION, task));
						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// Reached only if something outside the per-task catch throws. The worker loop then
			// ends, and the last task taken is reported as ERROR_CONNECTION.
			Message msgs = handler.obtainMessage();
			msgs.what = Configs.ERROR_CONNECTION;
			msgs.obj = lastTask;
			if (handler != null) {
				handler.sendMessage(msgs);
			}
		}
	}

	/**
	 * Packages the files if needed, then asks for the stored size, POSTs the rest from that offset
	 * and sends the finish notice with size and MD5. A packaging exception escapes to run(), which
	 * reports the task and removes it.
	 */
	public void doTask(String filePath,ArrayList<String> listpath,String zipName, TaskInfo task,String infotype)
			throws Exception {
		if (task != null) {
			File fileZip;
			//压缩文件
			String zipPath=task.getTask_path();
			if(zipPath==null||zipPath==""){
				fileZip = FileUtil.packageFile(filePath, listpath, zipName);}
			else{
				
				File file2 = new File(zipPath);
				if(file2.exists()){
					fileZip=file2;
				}else{
					fileZip = FileUtil.packageFile(filePath, listpath, zipName);
				}
			}
			File file;
			if(fileZip.exists()){
				file=fileZip;
			}else{
				file=new File(task.getTask_path());
			}

			if (file.exists()) {
				// The absolute path and the name taken from it are what the requests and the MD5
				// step below use.
				task.setTask_path(file.getAbsolutePath());
				task.setFileName(FileUtil.getFileName(file
						.getAbsolutePath()));

				// 定义上传路径
				String actionUrl;
				// The size is fixed before the server is asked anything, and the loop's end check
				// compares bytes sent against it.
				task.setTask_length(file.length() + "");
				
				Message fileOver = handler.obtainMessage();
				fileOver.what = Configs.CREATE_OVER;
				fileOver.obj = task;
				if (handler != null) {
					handler.sendMessage(fileOver);
				}
				
				// 第一次请求
				
				actionUrl = String.format(Configs.firstUploadUrl,
						task.getUUID(), task.getFileName());
				System.out.println("###################################第一次请求地址"+ actionUrl);
				ServerMsgInfo smInfo = SendRequestManager
						.firstUpRequest(actionUrl);
				// With no reply info the task leaves the queue without any handler message.
				if (smInfo == null) {
					allTask.remove(task);
					return;
				}
				HttpURLConnection con = null;
				OutputStream ds = null;
				RandomAccessFile fStream = null;
				try {
					String success_1 = smInfo.getSuccess();
					// A status containing 100 means the server reported its stored size. Any other
					// status skips the upload with no message, and the task is then removed.
					if (success_1.contains("100")) {

						// A count beyond int range throws here and is reported as
						// ERROR_CONNECTION; an offset of 0 uploads from the start.
						int backPoints = Integer.parseInt(smInfo
								.getBreakpoints());
						// 第二次请求
						
						String secondactionUrl = String.format(
								Configs.SecondUploadUrl, task.getUUID(),
								task.getFileName(), smInfo.getBreakpoints());
						System.out.println("###################################第二次请求地址"+ secondactionUrl);
						URL url = new URL(secondactionUrl);
						con = (HttpURLConnection) url
								.openConnection();
						con.setDoInput(true);
						con.setDoOutput(true);
						con.setRequestProperty("Content-Type", "text/xml");
						con.setUseCaches(true);
						con.setRequestMethod("POST"); // 设置请求方式

						con.setUseCaches(false);
						con.setInstanceFollowRedirects(true);
						// Chunked mode streams the body in 128 KiB pieces, so no Content-Length or
						// full in-memory copy is needed.
						con.setChunkedStreamingMode(128 * 1024);
						con.connect();
						ds = con.getOutputStream();
						fStream = new RandomAccessFile(
								file, "rw");
						// 移动指针至断点处
						fStream.seek(backPoints);
						byte[] buffer = new byte[1024 * 1024];
						int length = -1;
						int uploadSize = backPoints;
						// The loop ends at end of file, when the task is removed from allTask, or
						// when taskStatus is 1; that last check comes after a read, so the chunk
						// just read is not sent.
						while (allTask.indexOf(task) > -1
								&& (length = fStream.read(buffer)) != -1) {
							if (task.getTaskStatus() == 1) {
								task.setTaskstop(1);
								break;
							}
							// Each chunk is flushed, then reported twice, as UI_REFRESH_STATUS and
							// as FILE_UP_SIZE, both carrying the task.
							ds.write(buffer, 0, length);
							ds.flush();
							uploadSize += length;
							task.setLength(uploadSize);

							Message msg = handler.obtainMessage();
							msg.what = Configs.UI_REFRESH_STATUS;
							msg.obj = task;
							if (handler != null) {
								handler.sendMessage(msg);
							}

							Message mess = handler.obtainMessage();
							mess.what = Configs.FILE_UP_SIZE;
							mess.obj = task;
							if (handler != null) {
								handler.sendMessage(mess);
							}

						}
						// Only a full upload reads the server's reply. For a length of 5000000
						// from offset 0, four reads of 1048576 plus one of 805696 reach exactly
						// 5000000.
						if (uploadSize >= Long.parseLong(task.getTask_length())) {
							System.out.println("##############################"
									+ "上传完成2");
							// Reading the response finishes the POST exchange. Its JSON message
							// must contain the success word before the finish notice is sent.
							InputStream is = con.getInputStream();

							byte[] data = readStreams(is);
							String re = new String(data);
							System.out
									.println("##############################"
											+ "第二次请求返回的结果" + re);
							UploadedInfo uploadedInfo = ParseJsonUtils
									.getUploadedInfo(re);
							//判断上传的结果
							if(uploadedInfo!=null){
							if (uploadedInfo.getMessage().contains("成功")) {
								// A pause set after the last chunk skips the finish notice and
								// clears taskstop instead.
								if (task.getTaskStatus() == 0) {
									
									// 请求服务器------------------------------------------start
									System.out
											.println("##############################"
													+ "第三次请求开始");
									//实例化文件
									File filepath = new File(
											task.getTask_path());
									String MD5 = "";// 定义一个Md5变量
									try {
										System.out
												.println("##############################"
														+ "第三次MD5"
														+ file.getAbsolutePath());
										// If hashing throws an IOException, the notice goes out
										// with an empty MD5.
										MD5 = FileMd5Utils.getFileMD5(filepath);
									
									} catch (IOException e) {
										e.printStackTrace();
									}
									String thirdactionUrl = String.format(
											Configs.ThirdUploadUrl, task.getUUID(),
											task.getFileName(), file.length(), MD5,infotype);
									System.out.println("###################################第三次请求地址"+ thirdactionUrl);
									String thirdResult = SendRequestManager
											.thirdUploadRequest(thirdactionUrl);
									System.out
										.println("##############################"
											+ "第三次请求返回的结果" + thirdResult);
									ServerMsgInfo thirdinfo = ParseJsonUtils
										.getThirdInfo(thirdResult);
									// Only a finish reply with status 100 sends FILE_UP_OVER; any
									// other status ends the task with no message.
									if (thirdinfo.getSuccess().contains(
											"100")) {
										
										Message overMsg = handler
												.obtainMessage();
										overMsg.what = Configs.FILE_UP_OVER;
										overMsg.obj = task;
										if (handler != null) {
											handler.sendMessage(overMsg);
										}

									}
								} else {
									task.setTaskstop(0);
								}
							}
					}
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failure in the request, parsing or file steps is reported as
					// ERROR_CONNECTION, and the task is still removed below.
					Message msgs = handler.obtainMessage();
					msgs.what = Configs.ERROR_CONNECTION;
					msgs.obj = task;
					if (handler != null) {
						handler.sendMessage(msgs);
					}
				} finally {
					// The file, the request stream and the connection are released however the
					// upload ends.
					try {
						if (fStream != null) fStream.close();
						if (ds != null) ds.close();
					} catch (IOException e) {
					}
					if (con != null) con.disconnect();
				}

			} else {
				// When neither the packaged file nor task_path exists, NO_FILE carries an empty
				// string, not the task.
				Message msgs = handler.obtainMessage();
				msgs.what = Configs.NO_FILE;
				msgs.obj = "";
				if (handler != null) {
					handler.sendMessage(msgs);
				}
			}
		} else {
			Message msgs = handler.obtainMessage();
			msgs.what = Configs.NO_FILE;
			msgs.obj = "";
			if (handler != null) {
				handler.sendMessage(msgs);
			}
		}
		// Every normal return ends here, so each finished, failed or skipped task leaves the queue
		// and is not retried by the worker.
		allTask.remove(task);
	}

	/**
	 * 读取Stream，获取接口返回的数据
	 */
	public static byte[] readStreams(InputStream is) {
		// Gathers the whole response in memory 1 KiB at a time; an IOException partway returns the
		// bytes read so far.
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 0;
		try {
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	/**
	 * 通知UI数据变化
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 任务创建完成
			case Configs.CREATE_OVER:
				if (Configs.mCallbackInterface != null) {
					Configs.mCallbackInterface.refresh(Configs.CREATE_OVER,
							msg.obj);
				}
				break;
			// 刷新状态
			case Configs.UI_REFRESH_STATUS:
				if (Configs.mCallbackInterface != null) {
					Configs.mCallbackInterface.refresh(
							Configs.UI_REFRESH_STATUS, msg.obj);
				}
				break;
			case Configs.ERROR_CONNECTION:
				if (Configs.mCallbackInterface != null) {
					Configs.mCallbackInterface.refresh(Configs.ERROR_CONNECTION,
							msg.obj);
				}
				break;
			case Configs.NO_FILE:
				if (Configs.mCallbackInterface != null) {
					Configs.mCallbackInterface.refresh(Configs.NO_FILE,
							msg.obj);
				}
				break;
			case Configs.FILE_UP_OVER:
				if (Configs.mCallbackInterface != null) {
					Configs.mCallbackInterface.refresh(Configs.FILE_UP_OVER,
							msg.obj);
				}
				break;
			case Configs.FILE_UP_SIZE:
				if (Configs.mCallbackInterface != null) {
					Configs.mCallbackInterface.refresh(Configs.FILE_UP_SIZE,
							msg.obj);
				}
				break;
			default:
				break;
			}

		}
	};

}
