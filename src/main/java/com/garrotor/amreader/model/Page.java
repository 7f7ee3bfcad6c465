package com.garrotor.amreader.model;

import com.garrotor.amreader.ReaderApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One PDF page of an issue: where to fetch it, where it is kept and its printed folio.
 *
 * Its page index identifies it: it is the page's id (stories are grouped under it), its index
 * and its number. Its label is the folio.
 */
public class Page {

	private int pageIndex;
	private String folio;
	private String checksum;
	private String remoteUrl;
	private String localPath;
	private String issueId;
	private boolean preview;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getId() {
		return String.valueOf(pageIndex);
	}

	public int getIndex() {
		return pageIndex;
	}

	public int getNumber() {
		return pageIndex;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolioNumber(String folioNumber) {
		this.folio = folioNumber;
	}

	public String getLabel() {
		return folio;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getPdfUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/** The page file's name: the last segment of its local path, or else of its URL. */
	public String getFileName() {
		String path = localPath != null ? localPath : remoteUrl;
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/** The expected size of the PDF; no response gives one, so 0. */
	public long getPdfSize() {
		return 0;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	/** Sorts the pages in place by page index. */
	public static void sortPages(ArrayList<Page> pages) {
		Collections.sort(pages, new Comparator<Page>() {
			@Override
			public int compare(Page left, Page right) {
				return Integer.compare(left.pageIndex, right.pageIndex);
			}
		});
	}

	/** The issue's folder, ending with "/". */
	public static String getIssueFolder(String issueId) {
		return ReaderApplication.getInstance().getIssuesDirectory() + "/" + issueId + "/";
	}

	/**
	 * Whether a file of the issue is on disk: a page file, kept in the issue's pdfs/ folder, or,
	 * with inIssueFolder, a file directly in the issue's folder.
	 */
	public static boolean fileExists(String issueId, String fileName, boolean inIssueFolder) {
		if (fileName == null) {
			return false;
		}
		return new File(getIssueFolder(issueId) + (inIssueFolder ? "" : "pdfs/") + fileName).exists();
	}
}
