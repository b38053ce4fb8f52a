// Stand-in for the Baidu OCR Android SDK's entry point (not served). The token is a sign-in service
// and recognition is Baidu's cloud service, neither of which can be had here: initAccessToken grants
// a fresh token, and recognition reads the text that the photo carries in its JPEG comment (COM
// segment), one "key: value" line each. getLicense answers the licence the app ships (assets
// aip.license); the app ships none.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class OCR {
	private static OCR instance;
	private final Context context;

	private OCR(Context context) {
		this.context = context;
	}

	public static synchronized OCR getInstance(Context context) {
		if (instance == null) {
			instance = new OCR(context.getApplicationContext());
		}
		return instance;
	}

	public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
		listener.onResult(new AccessToken(UUID.randomUUID().toString()));
	}

	public String getLicense() {
		try (InputStream in = context.getAssets().open("aip.license")) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			return null;
		}
	}

	public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
		try {
			listener.onResult(new IDCardResult(readText(params.getImageFile()), params.isDetectDirection() ? 0 : -1));
		} catch (OCRError e) {
			listener.onError(e);
		}
	}

	/** The "key: value" lines of the JPEG's comment; an OCRError when it has none. */
	public static Map<String, String> readText(File file) throws OCRError {
		Map<String, String> lines = new LinkedHashMap<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			if (in.readUnsignedShort() != 0xFFD8) {
				throw new OCRError("图片格式错误");
			}
			int marker;
			while ((marker = in.readUnsignedShort()) != 0xFFDA && marker != 0xFFD9) {
				byte[] segment = new byte[in.readUnsignedShort() - 2];
				in.readFully(segment);
				if (marker == 0xFFFE) {
					for (String line : new String(segment, StandardCharsets.UTF_8).split("\n")) {
						int colon = line.indexOf(':');
						if (colon > 0) {
							lines.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
						}
					}
				}
			}
		} catch (IOException e) {
			throw new OCRError("图片读取失败: " + e.getMessage());
		}
		if (lines.isEmpty()) {
			throw new OCRError("图片中没有识别到文字");
		}
		return lines;
	}
}
