// Stand-in for the Baidu OCR demo's RecognizeService (not served): each recognizer reads the photo's
// text through the OCR stand-in and answers it as a JSON text, or answers the error's message.
package com.baidu.ocr;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.exception.OCRError;

import java.io.File;
import java.util.Map;

public class RecognizeService {
	public interface ServiceListener {
		void onResult(String result);
	}

	/**
	 * Every recognizer below ignores its context and the kind of document, and answers the same
	 * generic words_result JSON, unlike the Baidu demo, where each one sends its own OCR request.
	 */
	private static void recognize(String filePath, ServiceListener listener) {
		try {
			JSONArray words = new JSONArray();
			for (Map.Entry<String, String> line : OCR.readText(new File(filePath)).entrySet()) {
				words.add(new JSONObject().fluentPut("words", line.getKey() + ": " + line.getValue()));
			}
			listener.onResult(new JSONObject().fluentPut("words_result", words).fluentPut("words_result_num", words.size()).toJSONString());
		} catch (OCRError e) {
			listener.onResult(e.getMessage());
		}
	}

	public static void recBankCard(Context ctx, String filePath, ServiceListener listener) {
		recognize(filePath, listener);
	}

	public static void recGeneralBasic(Context ctx, String filePath, ServiceListener listener) {
		recognize(filePath, listener);
	}

	public static void recPassport(Context ctx, String filePath, ServiceListener listener) {
		recognize(filePath, listener);
	}

	public static void recWebimage(Context ctx, String filePath, ServiceListener listener) {
		recognize(filePath, listener);
	}

	public static void recLicensePlate(Context ctx, String filePath, ServiceListener listener) {
		recognize(filePath, listener);
	}

	public static void recDrivingLicense(Context ctx, String filePath, ServiceListener listener) {
		recognize(filePath, listener);
	}

	public static void recVehicleLicense(Context ctx, String filePath, ServiceListener listener) {
		recognize(filePath, listener);
	}

	public static void recBusinessLicense(Context ctx, String filePath, ServiceListener listener) {
		recognize(filePath, listener);
	}
}
