// Stand-in for the Baidu OCR SDK's ID card result (not served): a field absent from the text is null.
package com.baidu.ocr.sdk.model;

import java.util.Map;

public class IDCardResult {
	private final Map<String, String> fields;
	private final int direction;

	public IDCardResult(Map<String, String> fields, int direction) {
		this.fields = fields;
		this.direction = direction;
	}

	private Word word(String key) {
		return fields.containsKey(key) ? new Word(fields.get(key)) : null;
	}

	public int getDirection() {
		return direction;
	}

	public Word getName() {
		return word("name");
	}

	public Word getGender() {
		return word("gender");
	}

	public Word getEthnic() {
		return word("ethnic");
	}

	public Word getBirthday() {
		return word("birthday");
	}

	public Word getAddress() {
		return word("address");
	}

	public Word getIdNumber() {
		return word("idNumber");
	}

	public Word getSignDate() {
		return word("signDate");
	}

	public Word getExpiryDate() {
		return word("expiryDate");
	}

	public Word getIssueAuthority() {
		return word("issueAuthority");
	}
}
