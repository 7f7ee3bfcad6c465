package com.garrotor.amreader.model;

/**
 * Two facing pages as the preview strip shows them; a cover pair has one side empty.
 */
public class PagePair {

	private Page left;
	private Page right;
	private boolean cover;

	public Page getLeft() {
		return left;
	}

	public void setLeft(Page left) {
		this.left = left;
	}

	public Page getRight() {
		return right;
	}

	public void setRight(Page right) {
		this.right = right;
	}

	public void setCover(boolean cover) {
		this.cover = cover;
	}
}
