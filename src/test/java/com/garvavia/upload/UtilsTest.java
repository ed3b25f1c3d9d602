/*
 * Unit tests for the helpers that need no Android host: zip packing, MD5, parsing server JSON,
 * size and percent formatting, and the non-empty string check. Test files go into a
 * TemporaryFolder that JUnit deletes after each test.
 */
package com.garvavia.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvavia.upload.main.FileUtil;
import com.garvavia.upload.main.IsNonEmptyUtils;
import com.garvavia.upload.main.ServerMsgInfo;
import com.garvavia.upload.utils.FileMd5Utils;
import com.garvavia.upload.utils.ParseJsonUtils;
import com.garvavia.upload.utils.UploadUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws IOException {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void packageFileZipsTheExistingListedFilesOnly() throws IOException {
		String dir = tmp.getRoot().getPath();
		File zip = FileUtil.packageFile(dir, new ArrayList<>(Arrays.asList(write("a.txt", "alpha").getPath(),
				write("b.jpg", "beta").getPath(), dir + "/missing.txt")), "t.zip");
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals(Map.of("a.txt", "alpha", "b.jpg", "beta"), entries);
		// Neither an empty list nor a list of only missing paths may create a zip file.
		assertFalse(FileUtil.packageFile(dir, new ArrayList<>(), "empty.zip").exists());
		assertFalse(FileUtil.packageFile(dir, new ArrayList<>(Arrays.asList(dir + "/missing.txt")), "none.zip").exists());
	}

	@Test
	public void md5IsTheLowercaseHexDigest() throws IOException {
		// The MD5 of abc is the widely used test value 900150983cd24fb0d6963f7d28e17f72.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", FileMd5Utils.getFileMD5(write("abc.txt", "abc")));
	}

	@Test
	public void parsesServerReplies() {
		// Status 100 is success, and data.destFileSize comes back as the breakpoint string 42.
		ServerMsgInfo ok = ParseJsonUtils.getFirstUploadedInfo("{\"status\":100,\"message\":\"ok\",\"data\":{\"destFileSize\":42}}");
		assertEquals("100", ok.getSuccess());
		assertEquals("42", ok.getBreakpoints());
		// Any other status, here 7, must give success -1 and breakpoint 0, even when the message
		// text claims success.
		ServerMsgInfo refused = ParseJsonUtils.getThirdInfo("{\"status\":7,\"message\":\"上传成功\"}");
		assertEquals("-1", refused.getSuccess());
		assertEquals("0", refused.getBreakpoints());
		// getUploadedInfo must not pass a success message through unless the status is 100.
		assertFalse(ParseJsonUtils.getUploadedInfo("{\"status\":7,\"message\":\"上传成功\"}").getMessage().contains("成功"));
		assertTrue(ParseJsonUtils.getUploadedInfo("{\"status\":100,\"message\":\"上传成功\"}").getMessage().contains("成功"));
		// Replies that are not JSON must yield objects with null fields instead of throwing.
		assertNull(ParseJsonUtils.getFirstUploadedInfo("<html>").getSuccess());
		assertNull(ParseJsonUtils.getUploadedInfo("<html>").getMessage());
	}

	@Test
	public void formatsSizesAndPercents() {
		// Units step by 1024 and show two decimals. 1023 stays in bytes, and 1572864 / 1024 / 1024
		// gives 1.50MB.
		assertEquals("1023.00B", UploadUtils.FormetFileSize(1023));
		assertEquals("1.00KB", UploadUtils.FormetFileSize(1024));
		assertEquals("1.50MB", UploadUtils.FormetFileSize(1572864));
		assertEquals("1.00GB", UploadUtils.FormetFileSize(1073741824L));
		// 1 of 3 gives 33. 99996 of 100000 is 99.996 and must give 100, so the result is rounded
		// rather than cut off.
		assertEquals(33, UploadUtils.getPrecent(1, 3));
		assertEquals(100, UploadUtils.getPrecent(99996, 100000));
		Locale locale = Locale.getDefault();
		// Under the German locale, which writes decimals with a comma, the result must still be
		// 33. The old default is restored in finally so other tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(33, UploadUtils.getPrecent(1, 3));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void nullBlankAndNullTextAreNotStrings() {
		// Null, blank text and the word null with spaces around it must all count as not a string.
		assertFalse(IsNonEmptyUtils.isString(null));
		assertFalse(IsNonEmptyUtils.isString("  "));
		assertFalse(IsNonEmptyUtils.isString(" null "));
		assertTrue(IsNonEmptyUtils.isString("a"));
	}
}
