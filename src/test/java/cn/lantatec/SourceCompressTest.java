/*
 * Drives the SourceCompress module through the reflection host, as the JS side would, and checks
 * unzip, zip, the Base64 round trip, image and video compression and cache cleanup. Each call
 * gathers every callback answer, and most checks read the final one, where status 1 marks success
 * and 0 failure. Earlier keep-alive answers with status 2 or 3 come before it. Inputs are written
 * to fresh temp files, outside any directory the module owns, so cleanup can be shown to spare
 * them.
 */
package cn.lantatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.common.WXModule;
import com.zalvara.jsmsnew.UniHostExample;
import com.zalvara.jsmsnew.UniHostExample.Answers;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SourceCompressTest {
	/**
	 * These are the page's directories. The module writes its outputs into them.
	 */
	private File cache;
	private File externalCache;
	private WXModule module;

	@Before
	public void setUp() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		cache = page.getCacheDir();
		externalCache = page.getExternalCacheDir();
		// The module is found by its registered name, so if the plugin list renames it, every test
		// here fails with IllegalArgumentException.
		module = UniHostExample.module("SourceCompress", page);
	}

	/**
	 * The varargs become a JSON array that the host maps, in order, onto the method's parameters
	 * that are not callbacks. Because the count is Integer.MAX_VALUE, drive stops only on a final
	 * invoke or after 20 seconds with nothing new.
	 */
	private List<Object> call(String method, Object... args) throws Exception {
		Answers answers = new Answers();
		UniHostExample.call(module, method, JSON.toJSONString(args), answers);
		UniHostExample.drive(answers, Integer.MAX_VALUE, 20000);
		return answers.list;
	}

	/**
	 * Throws if no answer came or if the last one is not a JSON object.
	 */
	private static JSONObject last(List<Object> answers) {
		return (JSONObject) answers.get(answers.size() - 1);
	}

	/**
	 * Each file gets its own temp directory, so two inputs can share a name like a.txt without
	 * clashing.
	 */
	private File file(String name, String text) throws Exception {
		File file = new File(Files.createTempDirectory("input").toFile(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Each entry's content is its own name, so extracted files can be checked against their paths.
	 * A name ending in / becomes a directory entry with no data.
	 */
	private File zip(String... names) throws Exception {
		File zip = File.createTempFile("input", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					out.write(name.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return zip;
	}

	@Test
	public void unzipFileExtractsIntoTheCacheDir() throws Exception {
		// Only the three file entries come back, in entry order. The directory entry is not
		// listed, and the # in a name survives extraction.
		JSONObject answer = last(call("unzipFile", zip("a.txt", "b.txt", "sub/", "sub/c#1.txt").getPath()));
		assertEquals(1, answer.getIntValue("status"));
		List<String> paths = answer.getJSONArray("data").toJavaList(String.class);
		assertEquals(Arrays.asList(new File(cache, "a.txt").getPath(), new File(cache, "b.txt").getPath(), new File(cache, "sub/c#1.txt").getPath()), paths);
		assertEquals("b.txt", new String(Files.readAllBytes(new File(paths.get(1)).toPath()), StandardCharsets.UTF_8));
		assertEquals("sub/c#1.txt", new String(Files.readAllBytes(new File(paths.get(2)).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void unzipFileRefusesAMissingOrEmptyPath() throws Exception {
		assertEquals(0, last(call("unzipFile", "/no/such.zip")).getIntValue("status"));
		// A blank path is refused the same way as a missing file.
		assertEquals(0, last(call("unzipFile", " ")).getIntValue("status"));
	}

	@Test
	public void zipFilesKeepsAliveThenAnswersTheZip() throws Exception {
		List<Object> answers = call("zipFiles", Arrays.asList(file("a.txt", "A").getPath(), file("b.txt", "B").getPath()));
		// A keep-alive answer with status 2 comes before the final result.
		assertEquals(2, ((JSONObject) answers.get(0)).getIntValue("status"));
		JSONObject done = last(answers);
		assertEquals(1, done.getIntValue("status"));
		assertEquals(Arrays.asList("a.txt", "b.txt"), FileZipUtil.printFileList(done.getString("data")));
		// size is the byte length of the zip on disk.
		assertEquals(new File(done.getString("data")).length(), done.getLongValue("size"));
		assertEquals(0, last(call("zipFiles", Arrays.asList())).getIntValue("status"));
		// The external cache is counted before a zip that names a missing file, to show the failed
		// call leaves no partial zip behind.
		int zips = externalCache.list().length;
		assertEquals("压缩失败", last(call("zipFiles", Arrays.asList(file("a.txt", "A").getPath(), "/no/such.txt"))).getString("msg"));
		assertEquals(zips, externalCache.list().length);
	}

	@Test
	public void base64RoundTripGivesTheSameBytes() throws Exception {
		// The array includes a zero byte and a 0xFF byte, which a round trip through text must
		// keep exactly.
		byte[] bytes = {0, 1, 2, (byte) 0xFF, 'x'};
		JSONObject written = last(call("base64ToFile", java.util.Base64.getEncoder().encodeToString(bytes), "data.bin"));
		assertEquals(new File(cache, "data.bin").getPath(), written.getString("data"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(written.getString("data")).toPath()));
		JSONObject read = last(call("fileToBase64", written.getString("data")));
		// The MIME decoder skips line breaks, so the answer may be wrapped across lines.
		assertArrayEquals(bytes, java.util.Base64.getMimeDecoder().decode(read.getString("data")));
	}

	@Test
	public void base64ToFileRefusesEmptyDataAndNamesOutsideTheCache() throws Exception {
		assertEquals(0, last(call("base64ToFile", "", "x")).getIntValue("status"));
		// A name containing .. must be refused, and nothing may be written beside the cache dir.
		assertEquals(0, last(call("base64ToFile", "AAAA", "../escape.bin")).getIntValue("status"));
		assertFalse(new File(cache.getParentFile(), "escape.bin").exists());
		assertEquals(0, last(call("fileToBase64", "/no/such")).getIntValue("status"));
	}

	@Test
	public void compressImageFitsTheBoxAsJpeg() throws Exception {
		File image = File.createTempFile("input", ".jpg");
		// A 400x300 image fitted into a 100x100 box is scaled by 0.25 on both sides, giving
		// 100x75. The aspect ratio is kept rather than stretched to fill the box.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", image);
		List<Object> answers = call("compressImage", image.getPath(), JSONObject.parseObject("{width:100,height:100,quality:50,outFileName:'small'}"));
		assertEquals(3, ((JSONObject) answers.get(0)).getIntValue("status"));
		JSONObject done = last(answers);
		assertEquals(1, done.getIntValue("status"));
		// The output name gets .jpg appended and lands in the cache dir.
		assertEquals(new File(cache, "small.jpg").getPath(), done.getString("path"));
		BufferedImage small = ImageIO.read(new File(done.getString("path")));
		assertEquals(100, small.getWidth());
		assertEquals(75, small.getHeight());
	}

	@Test
	public void compressImageRefusesMissingFilesAndNonImages() throws Exception {
		assertEquals(0, last(call("compressImage", "/no/such.jpg", new JSONObject())).getIntValue("status"));
		// A .jpg file that holds only text still gets the status-3 first answer before the call
		// fails.
		List<Object> answers = call("compressImage", file("x.jpg", "no image").getPath(), new JSONObject());
		assertEquals(3, ((JSONObject) answers.get(0)).getIntValue("status"));
		assertEquals("压缩失败", last(answers).getString("msg"));
	}

	@Test
	public void compressVideoScalesDown() throws Exception {
		File video = File.createTempFile("input", ".mp4");
		SequenceEncoder encoder = SequenceEncoder.create25Fps(video);
		// Five 64x48 frames each have one sample set at a different offset, so no two frames are
		// identical.
		for (int i = 0; i < 5; i++) {
			Picture picture = Picture.create(64, 48, ColorSpace.RGB);
			picture.getPlaneData(0)[i * 100] = 100;
			encoder.encodeNativeFrame(picture);
		}
		encoder.finish();
		// The target is half of each side, 32x24.
		List<Object> answers = call("compressVideo", video.getPath(), "mp4", JSONObject.parseObject("{width:32,height:24,bitRate:100000}"));
		assertEquals(3, ((JSONObject) answers.get(0)).getIntValue("status"));
		// Two answers come before the final one: status 3, then status 2.
		assertEquals(2, ((JSONObject) answers.get(1)).getIntValue("status"));
		JSONObject done = last(answers);
		assertEquals(1, done.getIntValue("status"));
		// Frame index 4 is the fifth frame, so the output kept at least five frames at the new
		// size.
		Picture frame = FrameGrab.getFrameFromFile(new File(done.getString("data")), 4);
		assertEquals(32, frame.getCroppedWidth());
		assertEquals(24, frame.getCroppedHeight());
		assertEquals(0, last(call("compressVideo", "/no/such.mp4", "mp4", new JSONObject())).getIntValue("status"));
	}

	@Test
	public void cleanCacheDeletesTheRecordedFilesButNotTheUsers() throws Exception {
		// These are the user's inputs; cleanup must delete only files the module produced.
		File userZip = zip("a.txt"), userFile = file("a.txt", "A");
		List<String> extracted = last(call("unzipFile", userZip.getPath())).getJSONArray("data").toJavaList(String.class);
		call("zipFiles", Arrays.asList(userFile.getPath()));
		JSONObject answer = last(call("cleanCache"));
		assertEquals(1, answer.getIntValue("status"));
		List<String> deleted = answer.getJSONArray("data").toJavaList(String.class);
		assertTrue(deleted.containsAll(extracted));
		// The message embeds the number of deleted paths.
		assertEquals("删除成功" + deleted.size() + "个文件", answer.getString("msg"));
		assertFalse(new File(extracted.get(0)).exists());
		assertTrue(userZip.exists() && userFile.exists());
	}
}
