// Replacement for EasyCompressor's compressor strategy (outside code, not served): decodes the image,
// scales it down to fit max width x height keeping its aspect ratio, and writes it as a JPEG.
package me.shouheng.compress.strategy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.shouheng.compress.Compress;

public class Compressor {
	public Compress compress;
	private float maxWidth;
	private float maxHeight;

	public Compressor setMaxHeight(float maxHeight) {
		this.maxHeight = maxHeight;
		return this;
	}

	public Compressor setMaxWidth(float maxWidth) {
		this.maxWidth = maxWidth;
		return this;
	}

	/** Only mode 0 is called: fit inside the box. */
	public Compressor setScaleMode(int scaleMode) {
		return this;
	}

	public void launch() {
		compress.compressListener.onStart();
		Bitmap bitmap = BitmapFactory.decodeFile(compress.source.getAbsolutePath());
		if (bitmap == null) {
			compress.compressListener.onError(new IOException("not an image: " + compress.source));
			return;
		}
		float ratio = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * ratio)),
				Math.max(1, (int) (bitmap.getHeight() * ratio)), true);
		File result = new File(compress.targetDir, compress.cacheNameFactory.getFileName());
		try (FileOutputStream out = new FileOutputStream(result)) {
			scaled.compress(Bitmap.CompressFormat.JPEG, compress.quality, out);
		} catch (IOException e) {
			compress.compressListener.onError(e);
			return;
		}
		compress.compressListener.onSuccess(result);
	}
}
