/*
 * Runs a real upload from the command line and prints each callback's progress. The test method
 * polls the main looper until an ending callback sets ended or a minute has passed. It then stops
 * the library's workers, lists the stored tasks, and compares the local zip with the server's copy
 * by size and MD5.
 */
package com.garvavia.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garvavia.upload.configs.Configs;
import com.garvavia.upload.main.TaskInfo;
import com.garvavia.upload.main.UploadInfoInterface;
import com.garvavia.upload.stub.UploadServerStub;
import com.garvavia.upload.utils.FileMd5Utils;
import com.garvavia.upload.utils.MainService;
import com.garvavia.upload.utils.UploadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's example: uploads the files named by -Dfiles as one zip.
 * mvn -B test -Dtest=UploadExample -Dfiles=/abs/a.txt,/abs/b.jpg
 * Robolectric plays the Android host and UploadServerStub (stubs/) the upload server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
	/**
	 * Set only by onComplete and read after the wait. It stays null when the run ends in an
	 * exception, in onNoFile or in the timeout.
	 */
	private TaskInfo done;
	/**
	 * Set by any of the three ending callbacks to stop the polling loop.
	 */
	private boolean ended;

	private void print(String event, TaskInfo task) {
		// The task length is held as a string and parsed here, so a non-numeric value would throw
		// NumberFormatException.
		long total = Long.parseLong(task.getTask_length());
		System.out.println(event + " " + task.getTask_name() + " " + UploadUtils.getPrecent(task.getLength(), total) + "% "
				+ UploadUtils.FormetFileSize(task.getLength()) + " / " + UploadUtils.FormetFileSize(total));
	}

	@Test
	public void upload() throws Exception {
		// Without a files property, the default empty string splits into a list holding one empty
		// path.
		ArrayList<String> files = new ArrayList<>(Arrays.asList(System.getProperty("files", "").split(",")));
		UploadServerStub server = new UploadServerStub(new File("target/upload-server"), 0);
		// Every occurrence of Configs.ICONIP in the three request URLs is replaced with the local
		// server's base URL, so all requests go to its free port.
		Configs.firstUploadUrl = Configs.firstUploadUrl.replace(Configs.ICONIP, server.baseUrl());
		Configs.SecondUploadUrl = Configs.SecondUploadUrl.replace(Configs.ICONIP, server.baseUrl());
		Configs.ThirdUploadUrl = Configs.ThirdUploadUrl.replace(Configs.ICONIP, server.baseUrl());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UploadUtils utils = new UploadUtils(activity, new UploadInfoInterface() {
			public void onException(TaskInfo task, List<TaskInfo> allTask) {
				System.out.println("onException " + (task == null ? "" : task.getTask_name()));
				ended = true;
			}
			public void onComplete(TaskInfo task, List<TaskInfo> allTask) {
				print("onComplete", task);
				done = task;
				ended = true;
			}
			public void onUpdatePrograss(TaskInfo task, List<TaskInfo> allTask) {
				print("onUpdatePrograss", task);
			}
			public void onCreateTaskOver(TaskInfo task, List<TaskInfo> allTask) {
				System.out.println("onCreateTaskOver " + task.getTask_name() + " " + task.getTask_path());
			}
			public void allTaskList(List<TaskInfo> allTask) {
				System.out.println("allTaskList " + allTask.size() + " task(s)");
			}
			public void onNoFile() {
				System.out.println("onNoFile: none of the files exists");
				ended = true;
			}
		});
		// The zip folder is the parent of the first path once made absolute. A bare name such as
		// a.txt therefore resolves against the working directory.
		utils.UploadFile(new File(files.get(0)).getAbsoluteFile().getParent(), files, "", "1");
		// Robolectric runs work posted to the main looper only when the looper is idled, so the
		// loop idles it every 50 ms until ended is set or 60 seconds pass.
		for (long end = System.currentTimeMillis() + 60000; !ended && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// UploadJobsTest expects exitApp to finish the activity and end MainService's run loops.
		MainService.exitApp();
		for (TaskInfo task : utils.getAllTaskList()) {
			System.out.println("task " + task.getTask_name() + " " + task.getFileName() + " done=" + task.isTask_isok());
		}
		if (done != null) {
			File zip = new File(done.getTask_path());
			// The server keeps each upload under its UUID and file name, so matching sizes and
			// MD5s show the bytes arrived intact.
			File held = server.held(done.getUUID(), done.getFileName());
			System.out.println("local zip " + zip + " " + zip.length() + " bytes, MD5 " + FileMd5Utils.getFileMD5(zip));
			System.out.println("server    " + held + " " + held.length() + " bytes, MD5 " + FileMd5Utils.getFileMD5(held));
		}
		server.stop();
	}
}
