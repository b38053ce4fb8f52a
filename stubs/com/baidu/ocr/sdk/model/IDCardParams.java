// Stand-in for the Baidu OCR SDK's ID card request (not served).
package com.baidu.ocr.sdk.model;

import java.io.File;

public class IDCardParams {
	private File imageFile;
	private boolean detectDirection;

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	/** The stand-in reads every field the photo carries, whichever side. */
	public void setIdCardSide(String idCardSide) {
	}

	public boolean isDetectDirection() {
		return detectDirection;
	}

	public void setDetectDirection(boolean detectDirection) {
		this.detectDirection = detectDirection;
	}

	/** The stand-in sends no image, so there is nothing to compress. */
	public void setImageQuality(int imageQuality) {
	}
}
