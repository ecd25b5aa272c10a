package com.belrodor.api.shared;

/**
 * Holds one signature's title, content and empty flag; only content has a setter, so the other two
 * keep whatever value the object was built with.
 */
public class Signature {

	private String title;
	private String content;
	private boolean empty;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean getEmpty() {
		return empty;
	}

}
