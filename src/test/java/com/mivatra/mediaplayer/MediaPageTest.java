/*
 * Exercises the native page and the HTTP helpers against a MockWebServer. setUp writes
 * MainActivity's static fields so every request goes to the server with a known token, device,
 * user and record. Responses arrive off the main thread, so tests either block on a queue fed by a
 * plain OkHttp callback or pump the main looper through await. The page test launches MainActivity
 * through MediaModule and the host; the others call HttpClient directly and inspect the recorded
 * request.
 */
package com.mivatra.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvara.jsmsnew.UniHostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MediaPageTest {
	/**
	 * This is the record parsed by the client. Its group g1 appears both in the history query path
	 * and in the encrypted body.
	 */
	private static final String OTHER_MSG = "{\"coverGroupId\":\"g1\",\"content\":\"巡查\",\"isOffline\":1,\"submissionControl\":true}";
	private final MockWebServer server = new MockWebServer();
	/**
	 * The queue holds either a status code or an IOException. A poll that times out returns null,
	 * and the assertion then fails.
	 */
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
	/**
	 * Any HTTP status, including 500, counts as a response here; only transport errors go to
	 * onFailure.
	 */
	private final Callback callback = new Callback() {
		@Override
		public void onFailure(Call call, java.io.IOException e) {
			answers.add(e);
		}

		@Override
		public void onResponse(Call call, Response response) {
			answers.add(response.code());
		}
	};

	@Before
	public void setUp() throws Exception {
		// Creates the manifest's content providers, as the app does at start.
		UniHostExample.startApp();
		server.start();
		// The /api path becomes the prefix of every endpoint asserted below.
		MainActivity.baseUrl = server.url("/api").toString();
		MainActivity.token = "t0k";
		MainActivity.uuid = "dev1";
		MainActivity.userId = "u1";
		MainActivity.viewer = "张三";
		MainActivity.otherMsg = OTHER_MSG;
		MainActivity.photoIds = Arrays.asList("p1", "p2");
		// No retries happen unless a test raises the count.
		MainActivity.retryCount = 0;
		MainActivity.retryInterval = 1;
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/**
	 * Tries up to 500 times, 10 ms apart, which is about five seconds, idling the main looper each
	 * round so posted callbacks and toasts run. On timeout it returns quietly and leaves the next
	 * assertion to fail.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void gotoNativePageOpensThePageWhichLoadsTheDevice() throws Exception {
		// There is one response each for the view record and the device fetch.
		server.enqueue(new MockResponse().setBody("{\"code\":200}"));
		server.enqueue(new MockResponse().setBody("{\"code\":200}"));
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		JSONObject options = JSONObject.parseObject("{baseUrl:'" + server.url("/api") + "',deviceInfoUrl:'/device/',uuid:'cam9',token:'tk',"
				+ "workId:'w1',userId:'u9',username:'李四',object:'{\"coverGroupId\":\"g2\"}',retryCount:3,retryInterval:5}");
		UniHostExample.Answers jsAnswers = new UniHostExample.Answers();
		UniHostExample.call(UniHostExample.module("MediaModule", page), "gotoNativePage", JSON.toJSONString(new Object[] {options}), jsAnswers);
		// Stops after one answer or 300 ms of quiet, and returns the activity built from the
		// started intent.
		List<Activity> launched = UniHostExample.drive(jsAnswers, 1, 300);
		MainActivity main = (MainActivity) launched.get(0);
		assertEquals("cam9", main.getIntent().getStringExtra("uuid"));
		// The statics now hold the launch options, replacing the values setUp wrote.
		assertEquals("李四", MainActivity.viewer);
		assertEquals(3, MainActivity.retryCount);
		RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS), second = server.takeRequest(5, TimeUnit.SECONDS);
		// The arrival order is not fixed, so the view record is picked out as the POST and the
		// device fetch is the other request.
		RecordedRequest view = first.getMethod().equals("POST") ? first : second, device = view == first ? second : first;
		assertEquals("/api/smartDevice/cap/viewRecord/add", view.getPath());
		JSONObject record = JSON.parseObject(view.getBody().readUtf8());
		assertEquals("cam9", record.getString("deviceId"));
		assertEquals("u9", record.getString("userId"));
		// The device path is baseUrl plus deviceInfoUrl plus uuid: /api + /device/ + cam9.
		assertEquals("/api/device/cam9", device.getPath());
		assertEquals("Bearer tk", device.getHeader("Authorization"));
		// The text changes only after the result is posted to the main thread, so the looper must
		// be pumped.
		await(() -> textOf(main).contains("200"));
		assertEquals("{\"code\":200}", textOf(main));
	}

	private static String textOf(Activity activity) {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void uploadImgSendsTheMultipartFields() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"code\":200}"));
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		photo.write(new byte[] {1, 2, 3});
		HttpClient.uploadImg(callback, photo);
		assertEquals(200, answers.poll(5, TimeUnit.SECONDS));
		RecordedRequest request = server.takeRequest();
		assertEquals("/api/file-server/uploadFileMarkImage", request.getPath());
		assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
		String body = request.getBody().readUtf8();
		// Each marker must appear somewhere in the multipart body: the file part and its file
		// name, the time and writer fields, the viewer's name and the record type.
		for (String field : new String[] {"name=\"file\"; filename=\"photo.jpeg\"", "name=\"time\"", "name=\"writer\"", "张三", "AI_WRONGFUL_RECORD"}) {
			assertTrue(field, body.contains(field));
		}
	}

	@Test
	public void quireUploadHistoryAsksForTodaysInspectionsOfTheGroup() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"code\":200}"));
		HttpClient.quireUploadHistory(callback);
		assertEquals(200, answers.poll(5, TimeUnit.SECONDS));
		RecordedRequest request = server.takeRequest();
		// Today's date in yyyy-MM-dd is used for both bounds, so the query covers a single day.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals("/api/orm-pla/extra/inspections/_query?page=1&size=20&groupId=g1&inspectDateAfter=" + today + "&inspectDateBefore=" + today,
				request.getPath());
		assertEquals("Bearer t0k", request.getHeader("Authorization"));
	}

	@Test
	public void addHistoryPostsTheEncryptedRecord() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"code\":200}"));
		HttpClient.addHistory(callback);
		assertEquals(200, answers.poll(5, TimeUnit.SECONDS));
		RecordedRequest request = server.takeRequest();
		// encodedPath leaves out the query. The params value in it is encrypted with a random IV,
		// so it differs on every call.
		assertEquals("/api/orm-pla/inspections", request.getRequestUrl().encodedPath());
		// Decryption needs the same Authorization value the key was derived from; the plain params
		// object is empty.
		assertEquals("{}", BackendServer.decrypt("Bearer t0k", request.getRequestUrl().queryParameter("params")));
		assertEquals("AES-GCM", request.getHeader("X-Encrypted"));
		assertEquals("ORM/1.0", request.getHeader("App-Agent"));
		JSONObject record = JSON.parseObject(BackendServer.decrypt("Bearer t0k", request.getBody().readUtf8()));
		assertEquals(Arrays.asList("p1", "p2"), record.getJSONArray("attachmentIds"));
		assertEquals("g1", record.getString("coverGroupId"));
		assertEquals("巡查", record.getString("content"));
		assertEquals(1, record.getIntValue("isOffline"));
		// The first entry of inspectors carries userId u1 as personId.
		assertEquals("u1", record.getJSONArray("inspectors").getJSONObject(0).getString("personId"));
	}

	@Test
	public void addHistoryBelowApi26PostsThePlainRecord() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// Faking SDK 25 takes the branch that sends the record unencrypted, with no params query.
		// The finally block restores the real level for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			server.enqueue(new MockResponse().setBody("{\"code\":200}"));
			HttpClient.addHistory(callback);
			assertEquals(200, answers.poll(5, TimeUnit.SECONDS));
			RecordedRequest request = server.takeRequest();
			assertEquals("/api/orm-pla/inspections", request.getPath());
			assertEquals("g1", JSON.parseObject(request.getBody().readUtf8()).getString("coverGroupId"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void retryInterceptorRetriesUntilOk() throws Exception {
		// With two retries allowed, a 500 followed by a 200 means two requests, and the callback
		// sees only the final 200.
		MainActivity.retryCount = 2;
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(new MockResponse().setBody("{}"));
		HttpClient.uploadImg(callback, new ByteArrayOutputStream());
		assertEquals(200, answers.poll(5, TimeUnit.SECONDS));
		assertEquals(2, server.getRequestCount());
		assertEquals(2, MainActivity.retryCount);
	}

	@Test
	public void retryInterceptorGivesTheLastAnswerWhenAllTriesFail() throws Exception {
		// Three 500s are one try plus two retries. The callback gets the last 500, and the static
		// counter ends at 0.
		MainActivity.retryCount = 2;
		for (int i = 0; i < 3; i++) {
			server.enqueue(new MockResponse().setResponseCode(500));
		}
		HttpClient.addHistory(callback);
		assertEquals(500, answers.poll(5, TimeUnit.SECONDS));
		assertEquals(3, server.getRequestCount());
		assertEquals(0, MainActivity.retryCount);
	}

	@Test
	public void okhttpCallBackDeliversOnlyA200OnTheMainThread() throws Exception {
		BlockingQueue<Object> results = new LinkedBlockingQueue<>();
		OkhttpCallBack onMain = new OkhttpCallBack() {
			@Override
			void onSuccess(JSONObject result) {
				// Stores a marker instead of the result when it runs off the main looper, so the
				// equality check fails.
				results.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off the main thread");
			}
		};
		MainActivity.deviceInfoUrl = "/device/";
		server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
		HttpClient.getDeviceInfo(onMain);
		await(() -> !results.isEmpty());
		assertEquals(JSON.parseObject("{\"ok\":1}"), results.poll());
		// A 404 must not reach onSuccess; a toast showing the code appears instead.
		server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"ok\":0}"));
		HttpClient.getDeviceInfo(onMain);
		// The first take returns the earlier 200 request, still untaken in the server log. The
		// second waits for the 404 request.
		server.takeRequest();
		server.takeRequest();
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("404", ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
		assertNull(results.poll());
	}
}
