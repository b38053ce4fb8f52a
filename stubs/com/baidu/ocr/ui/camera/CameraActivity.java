// Stand-in for the Baidu OCR camera UI (not served) in place of the device's camera: it copies the
// picture that the setting camera.picture (a system property) names to the intent's outputFilePath,
// hands it to the registered TakePhotoCallBack with the intent's contentType, and finishes. With no
// picture set it finishes with no photo.
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CameraActivity extends Activity {
	public interface TakePhotoCallBack {
		void takenPhotoOK(android.content.Context context, String contentType);
	}

	private static TakePhotoCallBack takePhotoCallBack;

	public static void setTakePhotoCallBack(TakePhotoCallBack callBack) {
		takePhotoCallBack = callBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String picture = System.getProperty("camera.picture");
		try {
			if (picture != null && takePhotoCallBack != null) {
				Files.copy(new File(picture).toPath(), new File(getIntent().getStringExtra("outputFilePath")).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				takePhotoCallBack.takenPhotoOK(this, getIntent().getStringExtra("contentType"));
			}
		} catch (IOException e) {
			Log.e("CameraActivity", "拍照失败: " + e);
		}
		finish();
	}
}
