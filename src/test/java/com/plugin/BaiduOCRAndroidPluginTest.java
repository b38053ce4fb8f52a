/*
 * Runs the OCR plugin's startRecognize with a camera picture prepared by photo: a small JPEG
 * carrying the text, pointed to by the camera.picture system property. The text is written as key:
 * value lines. For the ID card types these come back as answer fields; for a bank card they come
 * back inside a raw JSON string. tearDown clears the property so a picture does not carry over
 * into the next test.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.taobao.weex.common.WXModule;
import com.zalvara.jsmsnew.UniHostExample;
import com.zalvara.jsmsnew.UniHostExample.Answers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BaiduOCRAndroidPluginTest {
	private Activity page;
	private WXModule module;

	@Before
	public void setUp() throws Exception {
		page = Robolectric.buildActivity(Activity.class).setup().get();
		module = UniHostExample.module("BaiduOCR", page);
	}

	@After
	public void tearDown() {
		System.clearProperty("camera.picture");
	}

	/** The camera's picture: a JPEG whose comment (COM segment) carries the text. */
	private static void photo(String text) throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
		byte[] jpeg = image.toByteArray(), comment = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the two-byte start-of-image marker first, so the comment segment sits right after
		// it.
		out.write(jpeg, 0, 2);
		// Empty text writes no segment at all, which gives a photo with no text.
		if (comment.length > 0) {
			// The marker is followed by a two-byte big-endian length that counts itself. A 10-byte
			// comment gives 12: high byte 0, low byte 12.
			out.write(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) ((comment.length + 2) >> 8), (byte) (comment.length + 2)});
			out.write(comment);
		}
		out.write(jpeg, 2, jpeg.length - 2);
		File file = File.createTempFile("photo", ".jpg");
		Files.write(file.toPath(), out.toByteArray());
		System.setProperty("camera.picture", file.getPath());
	}

	private List<Object> recognize(String type) throws Exception {
		Answers answers = new Answers();
		UniHostExample.call(module, "startRecognize", JSON.toJSONString(new Object[] {type}), answers);
		// Waits for one answer or one second of quiet.
		UniHostExample.drive(answers, 1, 1000);
		return answers.list;
	}

	private JSONObject recognizeOne(String type) throws Exception {
		List<Object> answers = recognize(type);
		assertEquals(1, answers.size());
		return (JSONObject) answers.get(0);
	}

	@Test
	public void idCardFrontAnswersTheFrontFields() throws Exception {
		photo("name: 张三\ngender: 男\nethnic: 汉\nbirthday: 19900101\naddress: 北京市\nidNumber: 110101199001011234");
		JSONObject answer = recognizeOne("IDCardFront");
		assertEquals("张三", answer.getString("name"));
		assertEquals("男", answer.getString("gender"));
		assertEquals("汉", answer.getString("ethnic"));
		assertEquals("19900101", answer.getString("birthday"));
		assertEquals("北京市", answer.getString("address"));
		assertEquals("110101199001011234", answer.getString("idNumber"));
		assertEquals(-1, answer.getIntValue("result"));
		// path is the fixed save file in the app's files dir.
		assertEquals(FileUtil.getSaveFile(page).getPath(), answer.getString("path"));
	}

	@Test
	public void idCardBackAnswersTheBackFields() throws Exception {
		photo("signDate: 20200101\nexpiryDate: 20400101\nissueAuthority: 北京市公安局");
		JSONObject answer = recognizeOne("IDCardBack");
		assertEquals("20200101", answer.getString("signDate"));
		assertEquals("20400101", answer.getString("expiryDate"));
		assertEquals("北京市公安局", answer.getString("issueAuthority"));
		// A back-side answer leaves the front fields out.
		assertNull(answer.get("name"));
	}

	@Test
	public void autoTypeShowsTheLicenceRefusalStillRecognizesAndRetriesAfterDestroy() throws Exception {
		photo("name: 张三");
		assertEquals("张三", recognizeOne("IDCardFrontAuto").getString("name"));
		// The expected toast text is compared literally.
		String refusal = "\u672c\u5730\u8d28\u91cf\u63a7\u5236\u521d\u59cb\u5316\u9519\u8bef\uff0c\u9519\u8bef\u539f\u56e0\uff1a "
				+ "\u6388\u6743\u672c\u5730\u8d28\u91cf\u63a7\u5236token\u83b7\u53d6\u5931\u8d25";
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		// After onActivityDestroy, the auto type tries again and shows a second toast, two in all.
		module.onActivityDestroy();
		assertEquals("张三", recognizeOne("IDCardFrontAuto").getString("name"));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void bankCardAnswersTheRecognizersJson() throws Exception {
		photo("bank_card_number: 6222 0000 1111 2222");
		// The answer is a JSON string rather than an object. The photo's whole line comes back as
		// a single words entry.
		JSONObject answer = JSON.parseObject((String) recognize("bankCard").get(0));
		assertEquals(1, answer.getIntValue("words_result_num"));
		assertEquals("bank_card_number: 6222 0000 1111 2222", answer.getJSONArray("words_result").getJSONObject(0).getString("words"));
	}

	@Test
	public void aPhotoWithoutTextAnswersAnErrorMessage() throws Exception {
		photo("");
		// A photo with no text yields errorMsg instead of fields.
		assertNotNull(recognizeOne("IDCardFront").getString("errorMsg"));
	}

	@Test
	public void aSecondStartRecognizeSkipsTheTokenAndAnUnlistedTypeGetsNoReply() throws Exception {
		photo("words: 你好");
		assertEquals(1, recognize("words").size());
		Answers answers = new Answers();
		UniHostExample.call(module, "startRecognize", "[\"unlisted\"]", answers);
		// An unlisted type still starts the camera activity.
		assertEquals(CameraActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		UniHostExample.drive(answers, 1, 1000);
		// The unlisted type gets no reply within one second of quiet.
		assertTrue(answers.list.isEmpty());
	}
}
