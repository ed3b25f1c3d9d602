/*
 * Drives UploadUtils end to end against an UploadServerStub on loopback, with Robolectric hosting
 * an Activity. The tests check callback order, the bytes the server holds, stored task
 * preferences, toasts and shutdown. setUp points the static Configs URLs at each test's fresh
 * server and resets MainService's static state, since statics outlive a single test. Recorder
 * captures the callbacks, and await idles the main looper until a condition holds.
 */
package com.garvavia.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garvavia.upload.configs.Configs;
import com.garvavia.upload.main.TaskInfo;
import com.garvavia.upload.main.UploadInfoInterface;
import com.garvavia.upload.stub.UploadServerStub;
import com.garvavia.upload.utils.MainService;
import com.garvavia.upload.utils.UploadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The upload jobs end to end: UploadUtils and MainService as the library joins them, against the
 * upload server stand-in, with Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private UploadServerStub server;
	private Activity activity;
	private File dir;

	/** Records each event by name, with the last task and task list it came with. */
	static class Recorder implements UploadInfoInterface {
		final List<String> events = new ArrayList<>();
		TaskInfo task;
		List<TaskInfo> allTask;
		/**
		 * When set, allTaskList gives every listed task status 1 instead of 0. The pause test
		 * relies on this and then waits for getTaskstop() to become 1.
		 */
		boolean pause;

		private void on(String event, TaskInfo task, List<TaskInfo> allTask) {
			events.add(event);
			// Null arguments keep the earlier values, so onNoFile does not wipe an earlier task.
			// The list is copied, so later changes the library makes to its own list do not appear
			// here.
			this.task = task == null ? this.task : task;
			this.allTask = allTask == null ? this.allTask : new ArrayList<>(allTask);
		}
		public void onException(TaskInfo task, List<TaskInfo> allTask) { on("exception", task, allTask); }
		public void onComplete(TaskInfo task, List<TaskInfo> allTask) { on("complete", task, allTask); }
		public void onUpdatePrograss(TaskInfo task, List<TaskInfo> allTask) { on("progress", task, allTask); }
		public void onCreateTaskOver(TaskInfo task, List<TaskInfo> allTask) { on("create", task, allTask); }
		public void onNoFile() { on("nofile", null, null); }
		public void allTaskList(List<TaskInfo> allTask) {
			for (TaskInfo t : allTask) {
				// Runs on every list callback, so the recorder always overrides each listed task's
				// status.
				t.setTaskStatus(pause ? 1 : 0);
			}
			on("list", null, allTask);
		}
	}

	private static String at(String url, String base) {
		return url.replaceFirst("^http://[^/]+", base);
	}

	@Before
	public void setUp() throws Exception {
		server = new UploadServerStub(tmp.newFolder("server"), 0);
		// The Configs fields are static, so each test rewrites them. The regex works even when an
		// earlier test already replaced the host with its own port.
		Configs.firstUploadUrl = at(Configs.firstUploadUrl, server.baseUrl());
		Configs.SecondUploadUrl = at(Configs.SecondUploadUrl, server.baseUrl());
		Configs.ThirdUploadUrl = at(Configs.ThirdUploadUrl, server.baseUrl());
		// MainService's fields are static, so a previous test may have left isrun changed or tasks
		// queued.
		MainService.isrun = true;
		MainService.allTask.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dir = tmp.newFolder("files");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ArrayList<String> files(String... names) throws Exception {
		ArrayList<String> paths = new ArrayList<>();
		for (String name : names) {
			File f = new File(dir, name);
			// Each file is its name plus a Chinese suffix, repeated 500 times in multi-byte UTF-8.
			// For a.txt that is (6 + 9) bytes × 500 = 7500 bytes, enough for the pause test to cut
			// the zip in half.
			Files.write(f.toPath(), (name + " 的内容").repeat(500).getBytes("UTF-8"));
			paths.add(f.getPath());
		}
		return paths;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 20 seconds, idling the main looper before each check so
		// posted callbacks run, and fails the test on timeout.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	private File held(TaskInfo task) {
		return server.held(task.getUUID(), task.getFileName());
	}

	@Test
	public void uploadsTheFilesAsOneZip() throws Exception {
		Recorder rec = new Recorder();
		new UploadUtils(activity, rec).UploadFile(dir.getPath(), files("a.txt", "b.jpg"), "", "1");
		await(() -> rec.events.contains("complete"));
		// Expects the list callback first, then task creation, one progress event for these small
		// files, and completion.
		assertEquals(Arrays.asList("list", "create", "progress", "complete"), rec.events);
		byte[] zip = Files.readAllBytes(new File(rec.task.getTask_path()).toPath());
		assertArrayEquals(zip, Files.readAllBytes(held(rec.task).toPath()));
		// Completion must also be persisted as task_isok in SharedPreferences named after the
		// task.
		assertTrue(activity.getSharedPreferences(rec.task.getTask_name(), Context.MODE_PRIVATE).getBoolean("task_isok", false));
		// The finished task must leave the shared queue before the open handles are checked.
		await(MainService.allTask::isEmpty);
		// On Linux each /proc/self/fd entry links to an open file, and none may still point at the
		// zip. Without /proc, listFiles gives null and the check is skipped.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (File fd : fds == null ? new File[0] : fds) {
			assertFalse(fd.getCanonicalPath().equals(rec.task.getTask_path()));
		}
	}

	@Test
	public void aTaskThatCannotBePackagedIsReportedAndTheNextUploads() throws Exception {
		Recorder rec = new Recorder();
		UploadUtils utils = new UploadUtils(activity, rec);
		synchronized (MainService.allTask) {
			// The folder dir/gone does not exist, so no zip can be created there and the first
			// task cannot be packaged.
			utils.UploadFile(dir + "/gone", files("a.txt"), "", "1");
			utils.UploadFile(dir.getPath(), files("b.jpg"), "", "1");
		}
		// rec.allTask is read without waiting, so the list callback must already have run inside
		// UploadFile. Index 1 is the second queued task.
		String second = rec.allTask.get(1).getTask_name();
		await(() -> rec.events.contains("complete"));
		// The failed first task must be reported before anything completes, and the task that
		// completes must be the second.
		assertTrue(rec.events.indexOf("exception") < rec.events.indexOf("complete"));
		assertEquals(second, rec.task.getTask_name());
	}

	@Test
	public void pausedTaskResumesFromTheServersByteCount() throws Exception {
		Recorder rec = new Recorder();
		rec.pause = true;
		UploadUtils utils = new UploadUtils(activity, rec);
		synchronized (MainService.allTask) {
			utils.UploadFile(dir.getPath(), files("a.txt", "b.jpg"), "", "1");
		}
		TaskInfo task = rec.allTask.get(0);
		// Waits until the task is marked stopped, the worker has emptied the queue, and the zip
		// has been created.
		await(() -> task.getTaskstop() == 1 && MainService.allTask.isEmpty() && rec.events.contains("create"));
		assertFalse(rec.events.contains("complete"));
		byte[] zip = Files.readAllBytes(new File(task.getTask_path()).toPath());
		// Leaves the first half of the zip as the server's copy, as if an upload had been cut off.
		// For example, a 7001-byte zip leaves 3500 bytes held.
		Files.write(held(task).toPath(), Arrays.copyOf(zip, zip.length / 2));

		Recorder resumed = new Recorder();
		// A fresh UploadUtils reloads the stored task and queues it again with status 0.
		new UploadUtils(activity, resumed).getAllTaskList();
		await(() -> resumed.events.contains("complete"));
		assertArrayEquals(zip, Files.readAllBytes(held(task).toPath()));
		// Only the tail must cross the wire. With 7001 bytes and 3500 held, the server receives
		// 3501, so the upload resumed at the server's size, not at zero.
		assertEquals(zip.length - zip.length / 2, server.received());
	}

	@Test
	public void missingFilesEndInNoFile() throws Exception {
		Recorder rec = new Recorder();
		// The only path does not exist, so the run must end in onNoFile rather than in an
		// exception.
		new UploadUtils(activity, rec).UploadFile(dir.getPath(), new ArrayList<>(Arrays.asList(dir + "/gone.txt")), "", "1");
		await(() -> rec.events.contains("nofile"));
	}

	@Test
	public void networkErrorStoresTheSentBytesAndShowsAToast() throws Exception {
		int closed;
		// Port 0 picks a free port, and closing the socket frees it again, so connections to that
		// port are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		// Only the upload URL is redirected, while the size query still reaches the server.
		Configs.SecondUploadUrl = at(Configs.SecondUploadUrl, "http://127.0.0.1:" + closed);
		Recorder rec = new Recorder();
		new UploadUtils(activity, rec).UploadFile(dir.getPath(), files("a.txt"), "", "1");
		await(() -> rec.events.contains("exception"));
		// After the failed upload, the bytes sent (here 0) must be stored under task_upsize.
		assertEquals("0", activity.getSharedPreferences(rec.task.getTask_name(), Context.MODE_PRIVATE).getString("task_upsize", null));
		assertTrue(ShadowToast.showedToast("网络连接异常，请稍后再试..."));
		synchronized (MainService.allTask) {
			// Requeues the task and calls the registered callback's refresh with ERROR_CONNECTION
			// directly. The last recorded event must again be an exception.
			MainService.allTask.add(rec.task);
			Configs.mCallbackInterface.refresh(Configs.ERROR_CONNECTION, null);
			MainService.allTask.clear();
		}
		assertEquals("exception", rec.events.get(rec.events.size() - 1));
	}

	@Test
	public void networkChangesAreToastedUntilUnregistered() {
		UploadUtils utils = new UploadUtils(activity, new Recorder());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The ConnectivityManager shadow returns this network, so a connected Wi-Fi network must
		// produce the switch-to-wireless toast.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, so it is idled before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已切换到无线网络", ShadowToast.getTextOfLatestToast());
		// No active network must produce the disconnected toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络已断开，请检查网络", ShadowToast.getTextOfLatestToast());
		utils.unregierstBroadcastNewWork();
		// After unregistering, a further broadcast must not raise the toast count.
		int shown = ShadowToast.shownToastCount();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void storedTasksAreListedAndQueuedOnce() throws Exception {
		Recorder rec = new Recorder();
		UploadUtils utils = new UploadUtils(activity, rec);
		ArrayList<String> gone = new ArrayList<>(Arrays.asList(dir + "/gone.txt"));
		synchronized (MainService.allTask) {
			// The missing file still leaves a stored task, and getAllTaskList runs between the two
			// uploads.
			utils.UploadFile(dir.getPath(), gone, "", "1");
			utils.getAllTaskList();
			utils.UploadFile(dir.getPath(), gone, "", "1");
			// Two uploads give exactly two queued tasks, so the getAllTaskList in between did not
			// queue the first task a second time.
			assertEquals(2, MainService.allTask.size());
			MainService.allTask.clear();
			// With the queue emptied, a fresh UploadUtils on the application context must return
			// both stored tasks and queue each once.
			assertEquals(2, new UploadUtils(activity.getApplicationContext(), new Recorder()).getAllTaskList().size());
			assertEquals(2, MainService.allTask.size());
		}
		assertEquals(2, rec.allTask.size());
		// Two uploads of the same list still get distinct task names.
		assertFalse(rec.allTask.get(0).getTask_name().equals(rec.allTask.get(1).getTask_name()));
	}

	@Test
	public void exitAppFinishesTheActivityAndEndsTheWorkerLoops() throws Exception {
		new UploadUtils(activity, new Recorder()).UploadFile(dir.getPath(), files("a.txt"), "", "1");
		MainService.exitApp();
		assertTrue(activity.isFinishing());
		// Passes once no live thread has MainService.run on its stack, meaning every worker loop
		// has returned.
		await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
				f -> f.getClassName().equals(MainService.class.getName()) && f.getMethodName().equals("run")));
	}
}
