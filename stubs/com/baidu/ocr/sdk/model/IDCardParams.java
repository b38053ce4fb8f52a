// Stand-in for the Baidu OCR SDK's ID card request (not served).
package com.baidu.ocr.sdk.model;

import java.io.File;

public class IDCardParams {
	private File imageFile;
	private String idCardSide;
	private boolean detectDirection;
	private int imageQuality;

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public void setIdCardSide(String idCardSide) {
		this.idCardSide = idCardSide;
	}

	public boolean isDetectDirection() {
		return detectDirection;
	}

	public void setDetectDirection(boolean detectDirection) {
		this.detectDirection = detectDirection;
	}

	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}
}
