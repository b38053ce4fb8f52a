package com.zalvara.jsmsnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The start. The uni-app host is not served, so this does its part under Robolectric: it creates the
 * module registered in assets/dcloud_uniplugins.json on a page, calls one JS method and prints every
 * answer, launching each activity the call starts, until a final invoke or a few quiet seconds.
 * mvn -q test -Dtest=UniHostExample -Dmodule=NAME -Dmethod=NAME -Dargs='[JSON arguments]'
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
	/** What a JS callback receives, in order; final once invoke (not invokeAndKeepAlive) came. */
	public static class Answers implements UniJSCallback {
		public final List<Object> list = new CopyOnWriteArrayList<>();
		public volatile boolean done;

		@Override
		public void invoke(Object data) {
			answer("invoke", data);
			done = true;
		}

		@Override
		public void invokeAndKeepAlive(Object data) {
			answer("invokeAndKeepAlive", data);
		}

		private void answer(String how, Object data) {
			System.out.println(how + ": " + data);
			list.add(data instanceof JSONObject ? ((JSONObject) data).clone() : data);
		}
	}

	/** What Android does as the app starts: creates the content providers of the manifest. */
	public static void startApp() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bytes that are no image
		Application app = RuntimeEnvironment.getApplication();
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
		}
	}

	/** Creates the module registered under name, on the page, as the host does. */
	public static WXModule module(String name, Activity page) throws Exception {
		startApp();
		WXEnvironment.sApplication = RuntimeEnvironment.getApplication();
		try (InputStream in = page.getAssets().open("dcloud_uniplugins.json")) {
			for (Object group : JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("nativePlugins")) {
				for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
					JSONObject plugin = (JSONObject) entry;
					if ("module".equals(plugin.getString("type")) && name.equals(plugin.getString("name"))) {
						WXModule module = (WXModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
						module.mWXSDKInstance = new WXSDKInstance(page);
						if (module instanceof UniModule) {
							((UniModule) module).mUniSDKInstance = module.mWXSDKInstance;
						}
						return module;
					}
				}
			}
		}
		throw new IllegalArgumentException("未注册的模块: " + name);
	}

	/** Calls the JS method with the JSON array of arguments; each callback parameter gets answers. */
	public static void call(WXModule module, String method, String args, Answers answers) throws Exception {
		JSONArray values = JSON.parseArray(args);
		for (Method m : module.getClass().getMethods()) {
			if (m.getName().equals(method) && (m.isAnnotationPresent(JSMethod.class) || m.isAnnotationPresent(UniJSMethod.class))) {
				Object[] params = new Object[m.getParameterCount()];
				for (int i = 0, v = 0; i < params.length; i++) {
					params[i] = JSCallback.class.isAssignableFrom(m.getParameterTypes()[i]) ? answers
							: values.getObject(v++, m.getGenericParameterTypes()[i]);
				}
				m.invoke(module, params);
				return;
			}
		}
		throw new IllegalArgumentException("没有 JS 方法: " + method);
	}

	/**
	 * Runs the main looper and launches each started activity, until a final answer, count answers,
	 * or quietMillis with nothing new. Answers the activities it launched.
	 */
	public static List<Activity> drive(Answers answers, int count, long quietMillis) throws Exception {
		List<Activity> launched = new CopyOnWriteArrayList<>();
		long last = System.currentTimeMillis();
		for (int seen = 0; !answers.done && answers.list.size() < count && System.currentTimeMillis() - last < quietMillis; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				System.out.println("launch: " + next.getComponent().getClassName() + " " + next.getExtras());
				launched.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
			}
			if (next != null || answers.list.size() != seen) {
				seen = answers.list.size();
				last = System.currentTimeMillis();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return launched;
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		Answers answers = new Answers();
		call(module(System.getProperty("module"), page), System.getProperty("method"), System.getProperty("args", "[]"), answers);
		drive(answers, Integer.MAX_VALUE, 3000);
	}
}
