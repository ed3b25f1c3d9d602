/*
 * Serves one path on loopback, reading uuid, fileName and requestType from the query and keeping
 * each upload at folder/uuid/fileName. getFileSize reports that file's length, while uploadFile
 * cuts the file to beginPosition and writes the request body from there, adding the bytes to
 * received. finishNotify checks the file's length and hex MD5 against fileTotalSize and fileMD5.
 * Replies are JSON holding a status of 100 or -1 and destFileSize, and stop shuts the server down.
 */
package com.garvavia.upload.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the upload server, which cannot be had here: written from the library's requests
 * (getFileSize, uploadFile, finishNotify) and used by the tests and the README example. It keeps
 * each upload as the file folder/uuid/fileName and computes every reply from what it holds.
 */
public class UploadServerStub {
	public static final String PATH = "/bvCaster_direct/phone/phoneResourceUpload.jspx";

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final AtomicLong received = new AtomicLong();

	/** Binds to loopback on port (0 = a free port) and starts serving. */
	public UploadServerStub(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The file held for one upload; it may not exist. */
	public File held(String uuid, String fileName) {
		return new File(new File(folder, uuid), fileName);
	}

	/** Body bytes written by all uploadFile requests so far. */
	public long received() {
		return received.get();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String reply;
		try {
			File file = held(q.get("uuid"), q.get("fileName"));
			String type = q.get("requestType");
			if ("getFileSize".equals(type)) {
				reply = json(100, "查询成功", file.length());
			} else if ("uploadFile".equals(type)) {
				file.getParentFile().mkdirs();
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); InputStream body = ex.getRequestBody()) {
					long begin = Long.parseLong(q.get("beginPosition"));
					raf.setLength(begin);
					raf.seek(begin);
					byte[] buffer = new byte[64 * 1024];
					int len;
					while ((len = body.read(buffer)) != -1) {
						raf.write(buffer, 0, len);
						received.addAndGet(len);
					}
				}
				reply = json(100, "上传成功", file.length());
			} else if ("finishNotify".equals(type)) {
				boolean ok = file.isFile() && file.length() == Long.parseLong(q.get("fileTotalSize"))
						&& md5(file).equals(q.get("fileMD5"));
				reply = ok ? json(100, "上传完成成功", file.length()) : json(-1, "校验失败", file.length());
			} else {
				reply = json(-1, "未知请求", 0);
			}
		} catch (RuntimeException e) {
			reply = json(-1, "请求错误", 0);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String json(int status, String message, long size) {
		return "{\"status\":" + status + ",\"message\":\"" + message + "\",\"data\":{\"destFileSize\":" + size + "}}";
	}

	private static String md5(File file) throws IOException {
		try (DigestInputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("MD5"))) {
			in.transferTo(OutputStream.nullOutputStream());
			return HexFormat.of().formatHex(in.getMessageDigest().digest());
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
