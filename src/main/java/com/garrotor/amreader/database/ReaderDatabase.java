/*
 * Stores and reads the reader's local data in one SQLite database reached through a
 * DatabaseHelper: issues, sections, stories, bookmarks, ads, banners, latest news, and purchase
 * and download records. Every public data method takes the monitor of this object, opens the
 * database if the handle is closed, runs its query or write, and closes the handle in a finally
 * block, so each call stands alone. The database field is the state these methods share. Open,
 * close and isDatabaseOpen lock the same monitor, so calling them from inside a locked method
 * simply reenters the lock the caller already holds. Most save methods first query for a row with
 * the same key and then either insert, update, or return false when the row exists. Exceptions are
 * caught inside each method and reported as false, null, or an empty or partial result instead of
 * being thrown.
 */
package com.garrotor.amreader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Banner;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.LatestNews;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance has one helper and one database handle. The shared instance comes from
 * getInstance, and the public constructor can still build further independent instances with their
 * own helper. Callers do not need to call open or close around the data methods, because each data
 * method manages the handle itself.
 */
public class ReaderDatabase {
	/**
	 * Used to build the helper. For the shared instance this is the context passed by the first
	 * caller of getInstance.
	 */
	private final Context context;
	/**
	 * Volatile so that a thread that sees a non-null value in the unlocked first check of
	 * getInstance also sees a fully constructed object.
	 */
	private static volatile ReaderDatabase instance=null;
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Supplies the writable database. Open asks it for a new handle whenever the current one is
	 * null or closed.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * A new object starts with a null field, so the null check always passes here and every
	 * instance builds its own helper. No database is opened until the first data call.
	 */
	public ReaderDatabase(Context context) {
		this.context = context;
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(this.context);
		}
	}

	/**
	 * Returns the one shared instance and builds it on first use. The context passed on later
	 * calls is ignored, because the object already exists by then.
	 */
	public static ReaderDatabase getInstance(Context ctx) {

		// Double check locking pattern
		if (instance == null) { // Check for the first time

			// Two threads may both pass the first check. The class lock lets only one of them
			// construct the object, and the other then finds it in the inner check.
			synchronized (ReaderDatabase.class) {   // Check for the second time.
				//if there is no instance available... create new one
				if (instance == null) {
					instance = new ReaderDatabase(ctx);
				}
			}
		}

		return instance;
	}

	/**
	 * Writes the values onto the ISSUE_TABLE rows whose ISSUE_ID matches, using the handle as it
	 * stands. The caller must already hold the monitor and have opened the database; saveIssue is
	 * the caller here. The result is true whenever update returns anything other than -1, which
	 * includes matching zero rows. It is false when an exception is swallowed.
	 */
	private boolean updateIssueRow(String issueId, ContentValues initialValues) {
		boolean isUpdate = false;
		try {
			if (database.update("ISSUE_TABLE", initialValues,
					"ISSUE_ID=?", new String[] { issueId }) != -1) {
				isUpdate = true;
			}

		} catch (Exception e) {

		}
		return isUpdate;
	}
	/**
	 * Overwrites the BANNER_TABLE row with the given BANNER_INDEX on the already open handle. It
	 * is used only by saveBanner, after that method has found an existing row. The result follows
	 * the same not -1 rule as updateIssueRow.
	 */
	private boolean updateBannerRow(String bannerId, ContentValues initialValues) {
		boolean isUpdate = false;
		try {
			if (database.update("BANNER_TABLE", initialValues,
					"BANNER_INDEX=?", new String[] { bannerId }) != -1) {
				isUpdate = true;
			}

		} catch (Exception e) {

		}
		return isUpdate;
	}

	/**
	 * Reuses the current handle while it is open and otherwise asks the helper for a writable one,
	 * so repeated calls do no extra work. It returns this so calls can be chained. Java monitors
	 * are reentrant, so the data methods that call it under their own lock are not blocked by its
	 * synchronized modifier.
	 */
	public synchronized ReaderDatabase open(){
		if(database == null){
			database = dbHelper.getWritableDatabase();
		}else if(!database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Builds a map from a story-and-position key to the ads of the given issue that share that
	 * key. The map is empty when the issue has no ads, and null when any step throws.
	 */
	public HashMap<Object, ArrayList<Ad>> getAdvertisesByIssue(
			String issueId, boolean isLandscape) {
		synchronized (this) {
			Cursor cursor = null;
			HashMap<Object, ArrayList<Ad>> list = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}

				Log.d("getAdvertiseIssueId", "issueID=" + issueId);
				String query = "select *  from ADVERTISE_TABLE where "
						+ "ADVERTISE_ISSUE_ID=?";
				Log.d("@getAdvertiseIssueIdAndTocId", query);
				// The issue id is bound as a selection argument, not concatenated into the query
				// text.
				cursor = database.rawQuery(query, new String[] { issueId });
				// Created only after the query succeeds, so a throw before this point leaves the
				// result null.
				list = new HashMap<Object, ArrayList<Ad>>();
				if (cursor.moveToFirst()) {
					do {

						Ad ad = new Ad();
						ad.setId(cursor
								.getString(cursor
										.getColumnIndex("ADVERTISE_ID")));
						ad.setIssueId(issueId);
						ad.setPageNumber(cursor
								.getString(cursor
										.getColumnIndex("ADVERTISE_PAGE_NUMBER")));
						ad.setTocId(cursor
								.getString(cursor
										.getColumnIndex("ADVERTISE_TOC_ID")));
						ad.setStoryId((cursor.getString(cursor
								.getColumnIndex("ADVERTISE_STORY_ID"))));
						ad.setPosition((cursor.getString(cursor
								.getColumnIndex("ADVERTISE_POSITION"))));
						ad.setPriority((cursor.getInt(cursor
								.getColumnIndex("ADVERTISE_PRIORITY"))));
						ad.setFileUrl((cursor.getString(cursor
								.getColumnIndex("ADVERTISE_FILE_URL"))));
						ad.setChecksum((cursor.getString(cursor
								.getColumnIndex("ADVERTISE_CHECKSUM"))));
						ad.setClickUrl(cursor.getString(cursor
								.getColumnIndex("ADVERTISE_CLICK_URL")));
						// The stored flag counts as landscape only when it equals 1.
						boolean isLand = (cursor.getInt(cursor.getColumnIndex("ADVERTISE_IS_LANSCAPE")) == 1);
						ad.setLandscape(isLand);
						// ads are grouped by "<storyId>_<position>"
						ArrayList<Ad> listAdds = list.get(ad.getStoryId() + "_"+ ad.getPosition());
						// For story id 42 and position top the key is 42_top. The first ad with
						// that key creates its list and later ones are appended, so ads that share
						// a story and position keep cursor order. A null story id or position
						// becomes the text null in the key, through string concatenation.
						if(listAdds != null){
							listAdds.add(ad);
						}else{
							listAdds = new ArrayList<Ad>();
							listAdds.add(ad);
							list.put(ad.getStoryId()+ "_"+ ad.getPosition(), listAdds);
						}

					} while (cursor.moveToNext());

				}
				cursor.close();
				Log.d("getAdvertiseIssueId", "Add list: ");
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			} finally {
				// The finally block closes the handle after every call, success or failure, so the
				// next data call reopens it through open.
				if (isDatabaseOpen()) {
					close();
				}
			}
			return list;
		}
	}

	/**
	 * Removes every row of the named table, because a null where clause matches all rows. The
	 * table name is passed through as given. Errors are printed and swallowed, so the caller gets
	 * no report of success or failure.
	 */
	public void deleteFromTable(String table){
		synchronized (this) {

			try {
				if (!isDatabaseOpen()) {
					open();
				}
                database.delete(table,null,null);
			} catch (Exception e) {
                e.printStackTrace();
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
		}
	}
	/**
	 * Inserts the ad only when no row has the same ADVERTISE_ID and ADVERTISE_ISSUE_ID pair, so
	 * one ad id can be stored once per issue. The result is true only when a new row is inserted.
	 * An existing row is left untouched and gives false, as do a failed insert and any exception.
	 */
	public boolean saveAdvertise(Ad ad, boolean isLandscape) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("ADVERTISE_ID", ad.getId());
				initialValues.put("ADVERTISE_ISSUE_ID",
						ad.getIssueId());
				initialValues.put("ADVERTISE_TOC_ID",
						ad.getTocId());
				initialValues.put("ADVERTISE_STORY_ID",
						ad.getStoryId());
				initialValues.put("ADVERTISE_POSITION",
						ad.getPosition());
				initialValues.put("ADVERTISE_PRIORITY",
						ad.getPriority());
				// The orientation comes from the argument, not from the ad object.
				// getAdvertisesByIssue reads this column back as landscape when it holds 1.
				initialValues.put("ADVERTISE_IS_LANSCAPE",
						isLandscape);
				initialValues.put("ADVERTISE_PAGE_NUMBER",
						ad.getPageNumber());
				initialValues.put("ADVERTISE_FILE_URL",
						ad.getFileUrl());
				initialValues.put("ADVERTISE_CHECKSUM",
						ad.getChecksum());
				initialValues.put("ADVERTISE_CLICK_URL",
						ad.getClickUrl());
				String query = "select *\t"
						+ "from ADVERTISE_TABLE where "
						+ "ADVERTISE_ID=?"
						+ " and ADVERTISE_ISSUE_ID"
						+ "=?";
				Cursor cursor = database.rawQuery(query, new String[] {
						String.valueOf(ad.getId()),
						String.valueOf(ad.getIssueId()) });
				// getCount is zero when no row matches. For example, saving ad 7 of issue 3 twice
				// inserts on the first call and returns false on the second without writing
				// anything.
				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("ADVERTISE_TABLE", null,
							initialValues) == -1) {
						isUpdate = false;
					}
				} else {// already stored
					isUpdate = false;
					cursor.close();
				}

			} catch (Exception e) {
				isUpdate = false;

			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Inserts the story together with the issue and table-of-contents fields the caller supplies.
	 * The check is keyed by STORY_ID alone, so a story id already stored under any issue blocks
	 * the insert and returns false. Existing rows are never updated here. To replace stored text,
	 * the old rows have to be removed first, as deleteStoriesByIssue does for a whole issue.
	 */
	public boolean saveStory(Story story, String issueId, String tocId,
			String tocName) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("STORY_ID", story.getStoryId());
				initialValues.put("TOC_ID", tocId);
				initialValues.put("TOC_NAME", tocName);
				initialValues.put("ISSUE_ID", issueId);
				initialValues.put("INTRO", story.getIntro());
				initialValues.put("TITLE", story.getTitle());
				initialValues.put("SUB_TITLE", story.getSubTitle());
				initialValues.put("THUMB", story.getThumb());
				initialValues.put("COLOR", story.getColor());
				initialValues.put("BODY", story.getBody());
				initialValues.put("IS_COVER",
						story.isCover());
				initialValues.put("STORY_TYPE",
						story.getStoryType());
				initialValues.put("URL_ALIAS", story.getUrlAlias());
				initialValues.put("STRAPLINE", story.getStrapline());
				initialValues.put("STORY_PDF_INDEX",
						story.getPdfIndex());
				initialValues.put("STORY_ORDER", story.getOrder());
				String query = "select *\t"
						+ "from STORY where "
						+ "STORY_ID=?";
				Cursor cursor = database.rawQuery(query,
						new String[] { String.valueOf(story.getStoryId()) });

				// A fresh insert needs the count to be zero. One or more stored rows with this id
				// lead straight to false, and the new content is discarded.
				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("STORY", null,
							initialValues) == -1) {
						isUpdate = false;
					}
				} else {// already stored
					isUpdate = false;
					cursor.close();

				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;

		}
	}


	/**
	 * Upserts a banner keyed by BANNER_INDEX. A new index is inserted; an existing one is
	 * overwritten through updateBannerRow, and that method's result becomes the return value. A
	 * repeated save therefore succeeds and refreshes the file, checksum and click-through URL,
	 * unlike most save methods here.
	 */
	public boolean saveBanner(Banner banner){
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("BANNER_INDEX", banner.getIndex());
				initialValues.put("BANNER_FILE", banner.getFile());
				// The column is spelled BANNER_CHECKSUME, and getBanners reads the same spelling,
				// so the two must change together.
				initialValues.put("BANNER_CHECKSUME", banner.getChecksum());
				initialValues.put("BANNER_CLICK_THROUGH_URL", banner.getClickThroughUrl());
				String query = "select *\t"
						+ "from BANNER_TABLE where "
						+ "BANNER_INDEX=?";
				Cursor cursor = database.rawQuery(query,
						new String[] { String.valueOf(banner.getIndex()) });

				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("BANNER_TABLE", null,
							initialValues) == -1) {
						isUpdate = false;
					}
				} else {// update existed data
					cursor.close();
					isUpdate = updateBannerRow(banner.getIndex(),initialValues);

				}

			} catch (Exception e) {
				// Returning from the catch still runs the finally block, so the handle is closed
				// on this path too.
				return false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;

		}
	}
	/**
	 * Inserts or overwrites the issue row keyed by ISSUE_ID. A null issue returns false before the
	 * lock is taken. The result is true on both the update and insert paths, whatever
	 * updateIssueRow or insert report, and false only when an exception is caught.
	 */
	public boolean saveIssue(Issue issue) {
		boolean isUpdate = true;
		if (issue == null) {
			return false;
		}
		synchronized (this) {

			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				// Raw data is not among these values. An overwrite therefore keeps the
				// ISSUE_RAW_DATA written by updateIssueRawData, because SQL UPDATE sets only the
				// listed columns.
				ContentValues initialValues = new ContentValues();
				initialValues.put("ISSUE_ID", issue.getIssueId());
				initialValues
						.put("ISSUE_MAIN_ID", issue.getMainId());
				initialValues.put("ISSUE_NAME", issue.getName());
				initialValues.put("ISSUE_DETAIL",
						issue.getDetail());
				initialValues.put("ISSUE_PUBLISHED_DATE",
						issue.getPublishedDate());
				initialValues.put("ISSUE_COVER_DATE",
						issue.getCoverDate());
				initialValues.put("ISSUE_PRICE",
						issue.getPrice());
				initialValues.put("ISSUE_DISCOUNT",
						issue.getDiscount());
				initialValues.put("ISSUE_IS_SPECIAL",
						issue.isSpecial());
				initialValues.put("ISSUE_PUBLISHED",
						issue.isPublished());
				initialValues.put("ISSUE_IS_PURCHASED",
						issue.isPurchased());
				initialValues.put(
						"ISSUE_CONVER_IMAGE_THUMB",
						issue.getCoverImageThumb());
				initialValues.put(
						"ISSUE_CONVER_IMAGE_PORT",
						issue.getCoverImagePortrait());
				initialValues.put(
						"ISSUE_CONVER_IMAGE_LANSCAPE",
						issue.getCoverImageLandscape());
				initialValues.put("ISSUE_CHANNEL",
						issue.getChannel());
				initialValues.put("ISSUE_PRODUCT_ID",
						issue.getProductId());
				initialValues.put("ISSUE_HAS_PREVIEW",
						issue.hasPreview());
				initialValues.put("ISSUE_DEFAULT_ID",
						issue.getDefaultId());

				String query = "select * from ISSUE_TABLE"
						+ " where ISSUE_ID=?";
				cursor = database.rawQuery(query,
						new String[] { String.valueOf(issue.getIssueId()) });

				// updateIssueRow runs on the handle opened above, which is why it needs no open of
				// its own.
				if (cursor.getCount() > 0) {
					updateIssueRow(issue.getIssueId(), initialValues);
				} else {
					isUpdate = true;
					database.insert("ISSUE_TABLE", null,
							initialValues);
				}

			} catch (Exception e) {

				isUpdate = false;
				e.printStackTrace();
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			return isUpdate;
		}

	}

	/**
	 * Upserts a news item keyed by LATESTNEWS_ITEM_ID, doing the update inline instead of through
	 * a helper method. It returns false only for a failed insert, an update result of -1, or an
	 * exception.
	 */
	public boolean saveLatestNews(LatestNews item) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("LATESTNEWS_ITEM_ID",
						item.getItemId());
				initialValues.put(
						"LATESTNEWS_ITEM_PUBDATE",
						item.getPubDate());
				initialValues.put(
						"LATESTNEWS_ITEM_TITLE",
						item.getTitle());
				// The product id goes into a column named PURCHASED_ITEM_PRODUCT_ID in the news
				// table. getLatestNews reads the same name back, so the two must stay in step.
				initialValues.put(
						"PURCHASED_ITEM_PRODUCT_ID",
						item.getProductId());
				initialValues.put(
						"LATESTNEWS_ITEM_ORDER",
						item.getOrder());
				String query = "select *\t"
						+ "from LATESTNEWS_ITEM_TABLE"
						+ " where "
						+ "LATESTNEWS_ITEM_ID=?";
				Cursor cursor = database.rawQuery(query,
						new String[] { String.valueOf(item.getItemId()) });

				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("LATESTNEWS_ITEM_TABLE",
							null, initialValues) == -1) {
						isUpdate = false;
					}
				} else {// update existed data
					cursor.close();
					String table = "LATESTNEWS_ITEM_TABLE";
					String whereClause = "LATESTNEWS_ITEM_ID"
							+ "=?";
					String[] whereArgs = new String[] { String.valueOf(item.getItemId()) };
					if (database.update(table, initialValues, whereClause, whereArgs) == -1) {
						isUpdate = false;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}

	}

	/**
	 * Records a purchase keyed by PURCHASED_ITEM_ISSUE_ID only. A second purchase for the same
	 * issue id is not stored and returns false, even if its product, user or store differs.
	 */
	public boolean savePurchasedItem(Purchase item) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put(
						"PURCHASED_ITEM_ISSUE_ID",
						item.getIssueId());
				initialValues.put(
						"PURCHASED_ITEM_ISSUE_BILLING",
						item.getBilling());
				initialValues.put(
						"PURCHASED_ITEM_PRODUCT_ID",
						item.getProductId());
				initialValues.put(
						"PURCHASED_ITEM_RECEIPT_TYPE_ID",
						item.getReceiptTypeId());
				initialValues.put(
						"PURCHASED_ITEM_USER_ID",
						item.getUserId());
				initialValues.put(
						"PURCHASED_ITEM_STORE_TYPE",
						item.getStoreType());
				String query = "select *\t"
						+ "from PURCHASED_ITEM_TABLE"
						+ " where "
						+ "PURCHASED_ITEM_ISSUE_ID=?";
				Cursor cursor = database.rawQuery(query,
						new String[] { String.valueOf(item.getIssueId()) });

				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("PURCHASED_ITEM_TABLE",
							null, initialValues) == -1) {
						isUpdate = false;
					}
				} else {// already stored
					cursor.close();
					isUpdate = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}

	}

	/**
	 * Inserts a section of the given issue, keyed by SECTION_ID alone. A section id already stored
	 * under any issue is skipped, and the method returns false.
	 */
	public boolean saveSection(Section section, String issueId, String mainId,
			String productId) {
		synchronized (this) {
			Cursor cursor = null;
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("SECTION_ID",
						section.getId());
				initialValues.put("SECTION_NAME",
						section.getName());
				initialValues.put("SECTION_ISSUE_ID",
						issueId);
				initialValues.put("SECTION_DEFAULT_ISSUE",
						section.getDefaultIssue());
				initialValues.put("SECTION_LANDSCAPE_VIEW",
						section.getLandscapeView());
				initialValues.put("SECTION_PORTRAIT_VIEW",
						section.getPortraitView());
				initialValues.put("SECTION_TITLE_COLOR",
						section.getTitleColor());
				initialValues.put("SECTION_DESCRIPTION",
						section.getDescription());
				initialValues
						.put("SECTION_DEFAULT_LANDCAPE",
								section.getDefaultLandscape());
				initialValues
						.put("SECTION_DEFAULT_PORTRAINT",
								section.getDefaultPortrait());
				initialValues.put("SECTION_PARENT",
						section.getParent());
				initialValues.put("SECTION_ORDER",
						section.getOrder());
				initialValues.put("SECTION_RAW_DATA",
						section.getRawData());
				initialValues.put("SECTION_TYPE",
						section.getType());
				// The cover flag is written as an explicit 1 or 0 instead of a boolean value.
				initialValues.put(
						"SECTION_IS_COVER_SECTION",
						section.isCoverSection() ? 1 : 0);

				String query = "select *\t"
						+ "from SECTION_TABLE where "
						+ "SECTION_ID=?";
				cursor = database.rawQuery(query,
						new String[] { String.valueOf(section.getId()) });
				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("SECTION_TABLE", null,
							initialValues) == -1) {
						isUpdate = false;
					}
				} else {// already stored
					cursor.close();
					isUpdate = false;
				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}

	}

	/**
	 * Stores the raw data text on an issue row that saveIssue has already created. No row is
	 * inserted, so nothing is written for an unknown id. The result is true when update returns
	 * anything other than -1, which includes touching zero rows, and false when an exception is
	 * swallowed.
	 */
	public boolean updateIssueRawData(String id, String data) {
		synchronized (this) {
			boolean isUpdate = false;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("ISSUE_RAW_DATA", data);
				if (database.update("ISSUE_TABLE", initialValues,
						"ISSUE_ID=?", new String[] { id }) != -1) {
					isUpdate = true;
				}

			} catch (Exception e) {

			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Adds a bookmark unless a row with the same STORY_ID already exists in any issue; in that
	 * case it returns false and changes nothing. The order and page index arrive as strings and
	 * are stored as given. getBookmarksByIssue sorts on the order column.
	 */
	public boolean saveBookmark(String issueId, String tocId, String storyId,
			String thumb, String storyName, String tocName, String color,
			String paperIndex, String storyOrder) {
		synchronized (this) {
			Cursor cursor = null;
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("ISSUE_ID", issueId);
				initialValues.put("STORY_ID", storyId);

				initialValues.put("TOC_ID", tocId);

				initialValues.put("THUMB", thumb);
				initialValues.put("STORY_NAME",
						storyName);
				initialValues.put("TOC_NAME", tocName);
				initialValues.put("BOOKMARK_COLOR",
						color);
				initialValues.put(
						"BOOKMARK_STORY_PDF_INDEX",
						paperIndex);
				initialValues
						.put("BOOKMARK_STORY_ORDER",
								storyOrder);
				String query = "select *\t" + "from "
						+ "BOOKMARK" + " where "
						+ "STORY_ID" + "=?";
				cursor = database.rawQuery(query, new String[] { storyId });
				// The cursor stays open through the insert and is closed in the finally block.
				if (cursor.getCount() < 1) {// not existed data
					if (database.insert("BOOKMARK",
							null, initialValues) == -1) {
						isUpdate = false;
					}
				} else {// already bookmarked
					isUpdate = false;
				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Returns the raw data of the first matching issue row. It returns null when the id is
	 * unknown, when the column holds null, or when any step throws.
	 */
	public String getIssueRawData(String issueID) {
		synchronized (this) {
			Cursor cursor = null;
			String rawData = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String query = "select "
						+ "ISSUE_RAW_DATA" + " from "
						+ "ISSUE_TABLE" + " where "
						+ "ISSUE_ID" + "=?";
				cursor = database.rawQuery(query, new String[] { issueID });

				if (cursor.moveToFirst()) {
					rawData = cursor
							.getString(cursor
									.getColumnIndex("ISSUE_RAW_DATA"));
					cursor.close();
				} else {
					cursor.close();
				}
			} catch (Exception e) {
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}

			return rawData;
		}
	}

	/**
	 * Finds the stories of one issue whose body or title contains the search text, and maps each
	 * row to a Story with the listing fields only; body and intro are not selected. The list is
	 * null, not empty, when nothing matches or when an exception escapes the loop. A row that
	 * fails to map is printed and skipped.
	 */
	public ArrayList<Story> searchStories(String issueId, String searchStr) {
		synchronized (this) {
			ArrayList<Story> list = null;
			Cursor cursor = null;
			String query = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}

				query = "select STORY_ID"
						+ " as _id , STORY_ID,"
						+ "THUMB,"
						+ "ISSUE_ID,"
						+ "TOC_ID,"
						+ "TOC_NAME,"
						+ "STORY_ORDER,"
						+ "TITLE,"
						+ "COLOR,"
						+ "STORY_PDF_INDEX from "
						+ "STORY where ("
						+ "BODY LIKE ? OR TITLE LIKE ?) AND "
						+ "ISSUE_ID=?";
				// The text is wrapped for a substring match: searching for war gives %war%, which
				// matches both warfare and Stewart. The text is a bound argument, but a % or _
				// inside it still acts as a LIKE wildcard. By default SQLite's LIKE ignores case
				// only for ASCII letters.
				String pattern = "%" + searchStr + "%";
				cursor = database.rawQuery(query, new String[] { pattern,
						pattern, issueId });

				if (cursor.moveToFirst()) {
					// Created only once a first row exists, which is why an empty result comes
					// back as null.
					list = new ArrayList<Story>();
					do {
						try {
							Story story = new Story();
							story.setIssueId(cursor.getString(cursor
									.getColumnIndex("ISSUE_ID")));
							story.setStoryId((cursor.getString(cursor
									.getColumnIndex("STORY_ID"))));
							story.setTitle((cursor.getString(cursor
									.getColumnIndex("TITLE"))));
							story.setTocName((cursor.getString(cursor
									.getColumnIndex("TOC_NAME"))));
							story.setTocId((cursor.getString(cursor
									.getColumnIndex("TOC_ID"))));
							story.setColor((cursor.getString(cursor
									.getColumnIndex("COLOR"))));
							story.setPdfIndex((cursor
									.getString(cursor
											.getColumnIndex("STORY_PDF_INDEX"))));
							story.setThumb((cursor.getString(cursor
									.getColumnIndex("THUMB"))));
							story.setOrder((cursor.getString(cursor
									.getColumnIndex("STORY_ORDER"))));
							list.add(story);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} while (cursor.moveToNext());

				}
				cursor.close();
			} catch (Exception e) {

				list = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}

			return list;
		}
	}

	/**
	 * Returns false both before the first open and after close. Each data method uses this to
	 * decide whether to call open.
	 */
	public synchronized boolean isDatabaseOpen() {
		if(database != null){
			return database.isOpen();
		}else{
			return false;
		}
	}

	/**
	 * Loads one issue by id into an Issue with a subset of columns. It returns null when no row
	 * matches or any step throws.
	 */
	public Issue getIssueById(String issueID) {
		synchronized (this) {
			Cursor cursor = null;
			Issue cIssue = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}

				cIssue = null;
				Log.d("getIssueByIssueId", "issueID=" + issueID);
				String query = "select ISSUE_ID"
						+ " as _id , ISSUE_ID,"
						+ "ISSUE_NAME,"
						+ "ISSUE_PUBLISHED_DATE,"
						+ "ISSUE_PRICE,"
						+ "ISSUE_DISCOUNT,"
						+ "ISSUE_IS_PURCHASED,"
						+ "ISSUE_CONVER_IMAGE_THUMB,"
						+ "ISSUE_CONVER_IMAGE_PORT,"
						+ "ISSUE_CONVER_IMAGE_LANSCAPE"
						+ ",ISSUE_CHANNEL,"
						+ "ISSUE_RAW_DATA,"
						+ "ISSUE_MAIN_ID,"
						+ "ISSUE_HAS_PREVIEW,"
						+ "ISSUE_DEFAULT_ID from "
						+ "ISSUE_TABLE where "
						+ "ISSUE_ID=?";
				Log.d("@nmh", query);
				cursor = database.rawQuery(query, new String[] { issueID });

				if (cursor.moveToFirst()) {
					// Columns are read by position in the select list. Index 0 is the _id alias of
					// ISSUE_ID and index 1 repeats ISSUE_ID, so reading starts at 0 and skips 1.
					// Adding or reordering columns in the query shifts every later index.
					cIssue = new Issue();
					// 0
					String cIssueID = cursor.getString(0);
					// 2

					String cName = cursor.getString(2);
					// 3

					String cPublishedDate = cursor.getString(3);
					// 4

					String cPrice = cursor.getString(4);
					// 5

					String cDiscount = cursor.getString(5);
					// 6

					int is_purchase = cursor.getInt(6);
					// 7

					String coverThumb = cursor.getString(7);
					// 8

					String coverPortrait = cursor.getString(8);
					// 9

					String coverLandscape = cursor.getString(9);
					// 10

					String channelId = cursor.getString(10);
					// 11

					String rawData = cursor.getString(11);
					// 12

					String mainId = cursor.getString(12);
					// 13

					int hasPreview = cursor.getInt(13);
					// 14

					String defaultId = cursor.getString(14);

					cIssue.setIssueId(cIssueID);
					cIssue.setName(cName);
					cIssue.setPublishedDate(cPublishedDate);
					cIssue.setPrice(cPrice);

					cIssue.setDiscount(cDiscount);

					cIssue.setPublished(is_purchase == 1);
					cIssue.setCoverImageThumb(coverThumb);
					cIssue.setCoverImagePortrait(coverPortrait);
					cIssue.setCoverImageLandscape(coverLandscape);
					cIssue.setChannel(channelId);
					cIssue.setRawData(rawData);
					cIssue.setMainId(mainId);
					// Flags are stored as integers, and only 1 counts as true.
					cIssue.setHasPreview(hasPreview == 1);
					cIssue.setDefaultId(defaultId);
					cursor.close();
				} else {
					cursor.close();
				}
			} catch (Exception e) {
				cIssue = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return cIssue;
		}
	}

	/**
	 * Closes the handle but keeps the reference. isDatabaseOpen then reports false, and the next
	 * open fetches a new handle from the helper.
	 */
	public synchronized void close() {
		if(database != null){
			database.close();
		}
	}

	/**
	 * Removes bookmarks by story id alone. It returns true only when at least one row was deleted,
	 * so removing an absent bookmark gives false.
	 */
	public boolean deleteBookmarkByStory(String issueId, String storyId) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "BOOKMARK";
				String whereClause = "STORY_ID=?";
				String[] whereArgs = new String[] { storyId };
				if (database.delete(table, whereClause, whereArgs) <= 0) {
					isUpdate = false;
				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Reads every issue row into an IssueList. When no user id is set on ReaderApplication, rows
	 * whose ISSUE_PUBLISHED is 0 are left out. If every row is filtered out, setIssues receives an
	 * empty list. If the table has no rows at all, setIssues is never called.
	 */
	public IssueList getIssueList() {
		synchronized (this) {
			Cursor cursor = null;
			IssueList issueList = new IssueList();
			ArrayList<Issue> issues = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				// Read once before the loop, so every row is judged against the same user id.
				String uid = ReaderApplication.userId;

				issues = new ArrayList<Issue>();
				String query = "select * from ISSUE_TABLE";
				cursor = database.rawQuery(query, null);
				if (cursor.moveToFirst()) {
					do {

						// unpublished issues are listed only when a user is set
						if (uid != null ||
								cursor.getInt(
										cursor.getColumnIndex("ISSUE_PUBLISHED")
								) != 0
							) {
							Issue issue = new Issue();
							issue.setIssueId(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_ID")));
							issue.setMainId(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_MAIN_ID")));
							issue.setName(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_NAME")));
							issue.setDetail(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_DETAIL")));
							issue.setPublishedDate(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_PUBLISHED_DATE")));
							issue.setCoverDate(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_COVER_DATE")));
							issue.setPrice(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_PRICE")));
							issue.setDiscount(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_DISCOUNT")));
							issue.setPublished(cursor
									.getInt(cursor
											.getColumnIndex("ISSUE_PUBLISHED")) == 1);
							issue.setPurchased((cursor.getInt(cursor
									.getColumnIndex("ISSUE_IS_PURCHASED")) == 1));
							issue.setCoverImageThumb(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_CONVER_IMAGE_THUMB")));
							issue.setCoverImagePortrait(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_CONVER_IMAGE_PORT")));
							issue.setCoverImageLandscape(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_CONVER_IMAGE_LANSCAPE")));
							issue.setChannel((cursor.getString(cursor
									.getColumnIndex("ISSUE_CHANNEL"))));
							issue.setVideoUrl((cursor.getString(cursor
									.getColumnIndex("ISSUE_VIDEO_URL"))));
							issue.setProductId((cursor.getString(cursor
									.getColumnIndex("ISSUE_PRODUCT_ID"))));
							issue.setHasPreview(cursor.getInt(cursor
									.getColumnIndex("ISSUE_HAS_PREVIEW")) == 1);
							issues.add(issue);
						}
					} while (cursor.moveToNext());
					// Set only after the loop finishes. An exception inside the loop therefore
					// returns the IssueList without the issues read so far.
					issueList.setIssues(issues);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return issueList;
		}
	}

	/**
	 * Removes the PDF_TABLE rows of an issue. It returns false when none existed or when an
	 * exception was caught.
	 */
	public boolean deletePdf(String issueId) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}

				String table = "PDF_TABLE";

				String whereClause = "PDF_ISSUE_ID=?";
				String[] whereArgs = new String[] { issueId };
				if (database.delete(table, whereClause, whereArgs) <= 0) {
					isUpdate = false;
				}
			} catch (Exception e) {
				isUpdate = false;
				e.printStackTrace();
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Returns true when a bookmark matches both the issue and the story. saveBookmark and
	 * deleteBookmarkByStory match by story alone; this check also requires the issue id.
	 */
	public boolean hasBookmark(String issueId, String storyId) {
		Cursor cursor = null;
		synchronized (this) {
			boolean isUpdate = false;
			try {
				if (!isDatabaseOpen()) {
					open();
				}

				String[] colums = null;
				String selection = "ISSUE_ID=? and STORY_ID=?";
				String[] selectionArgs = new String[] { issueId, storyId };
				// Null columns select every column, so the row only needs to exist for the check
				// to pass.
				cursor = database.query(
						"BOOKMARK", colums, selection,
						selectionArgs, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					isUpdate = true;
				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Returns a Story with the listing fields of the first STORY row for the id. It returns null
	 * when there is no such row or a read fails. The TOC id goes through setStoryTocId here, while
	 * searchStories uses setTocId for the same column.
	 */
	public Story getStoryById(String storyID) {
		synchronized (this) {
			Cursor cursor = null;
			Story cStory = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "STORY";

				String[] colums = null;
				String selection = "STORY_ID =? ";
				String[] selectionArgs = new String[] { storyID };
				cursor = database.query(table, colums, selection,
						selectionArgs, null, null, null);

				if (cursor.moveToFirst()) {
					cStory = new Story();
					String cissueID = cursor
							.getString(cursor
									.getColumnIndex("ISSUE_ID"));
					String cTocID = cursor
							.getString(cursor
									.getColumnIndex("TOC_ID"));
					String cStoryID = cursor
							.getString(cursor
									.getColumnIndex("STORY_ID"));
					String cThumb = cursor
							.getString(cursor
									.getColumnIndex("THUMB"));
					String cTitle = cursor
							.getString(cursor
									.getColumnIndex("TITLE"));
					String cTocName = cursor
							.getString(cursor
									.getColumnIndex("TOC_NAME"));
					String cColor = cursor
							.getString(cursor
									.getColumnIndex("COLOR"));
					String cPdfIndex = cursor
							.getString(cursor
									.getColumnIndex("STORY_PDF_INDEX"));
					String cOrder = cursor
							.getString(cursor
									.getColumnIndex("STORY_ORDER"));

					cStory.setIssueId(cissueID);
					cStory.setStoryTocId(cTocID);
					cStory.setStoryId(cStoryID);
					cStory.setThumb(cThumb);
					cStory.setTitle(cTitle);
					cStory.setTocName(cTocName);
					cStory.setColor(cColor);
					cStory.setPdfIndex(cPdfIndex);
					cStory.setOrder(cOrder);
				}
			} catch (Exception e) {
				cStory = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			return cStory;
		}
	}

	/**
	 * Lists every id in DOWNLOADED_TABLE in cursor order. The list is empty when the table is
	 * empty, and null on an exception.
	 */
	public ArrayList<String> getDownloadedIssueIds() {
		synchronized (this) {
			Cursor cursor = null;
			ArrayList<String> ids = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String query = "select "
						+ "DOWNLOADED_ISSUE_ID"
						+ " as _id , "
						+ "DOWNLOADED_ISSUE_ID" + " from "
						+ "DOWNLOADED_TABLE";
				cursor = database.rawQuery(query, null);
				ids = new ArrayList<String>();
				if (cursor.moveToFirst()) {
					do {
						// Column 0 is the _id alias and column 1 is the same id, so reading index
						// 1 gives the stored value.
						String id = cursor.getString(1);
						Log.d("getDownloadedIssueList", "is  = " + id);
						ids.add(id);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				ids = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return ids;
		}
	}

	/**
	 * Searches the bookmarks of one issue by substring of STORY_NAME only, and maps the name into
	 * the Story title. It returns null when no row matches or the query fails. Rows that fail to
	 * map are printed and skipped.
	 */
	public ArrayList<Story> searchBookmarks(String issueId, String searchStr) {
		synchronized (this) {
			ArrayList<Story> list = null;
			Cursor cursor = null;
			String query = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}

				query = "select STORY_ID"
						+ " as _id , ISSUE_ID"
						+ ",STORY_ID,"
						+ "TOC_ID,"
						+ "THUMB,"
						+ "STORY_NAME,"
						+ "TOC_NAME,"
						+ "BOOKMARK_COLOR,"
						+ "BOOKMARK_STORY_PDF_INDEX"
						+ " from BOOKMARK"
						+ " where ISSUE_ID=? AND "
						+ "STORY_NAME LIKE ?";
				// For search text art the pattern is %art%. The issue id comes first, matching the
				// order of the placeholders in the query.
				cursor = database.rawQuery(query, new String[] { issueId,
						"%" + searchStr + "%" });

				if (cursor.moveToFirst()) {
					list = new ArrayList<Story>();
					do {
						try {
							Story story = new Story();
							story.setIssueId(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_ID")));
							story.setStoryId((cursor.getString(cursor
									.getColumnIndex("STORY_ID"))));
							story.setTitle((cursor.getString(cursor
									.getColumnIndex("STORY_NAME"))));
							story.setTocName((cursor.getString(cursor
									.getColumnIndex("TOC_NAME"))));
							story.setTocId((cursor.getString(cursor
									.getColumnIndex("TOC_ID"))));
							story.setColor((cursor.getString(cursor
									.getColumnIndex("BOOKMARK_COLOR"))));
							story.setPdfIndex((cursor.getString(cursor
									.getColumnIndex("BOOKMARK_STORY_PDF_INDEX"))));
							story.setThumb((cursor.getString(cursor
									.getColumnIndex("THUMB"))));
							list.add(story);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} while (cursor.moveToNext());

				}
			} catch (Exception e) {
				list = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}

			return list;
		}
	}

	/**
	 * Follows the same steps as getDownloadedIssueIds, but over DOWNLOADED_PREVIEW_TABLE, which
	 * saveDownloadedPreview fills using the same column name.
	 */
	public ArrayList<String> getDownloadedPreviewIds() {
		synchronized (this) {
			Cursor cursor = null;
			ArrayList<String> ids = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String query = "select "
						+ "DOWNLOADED_ISSUE_ID"
						+ " as _id , "
						+ "DOWNLOADED_ISSUE_ID" + " from "
						+ "DOWNLOADED_PREVIEW_TABLE";
				cursor = database.rawQuery(query, null);
				ids = new ArrayList<String>();
				if (cursor.moveToFirst()) {
					do {
						String id = cursor.getString(1);
						Log.d("getDownloadedIssueList", "is  = " + id);
						ids.add(id);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				ids = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return ids;
		}
	}

	/**
	 * Removes every stored story of the issue, which lets saveStory insert those story ids again.
	 * It returns false when nothing was deleted.
	 */
	public boolean deleteStoriesByIssue(String issueId) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "STORY";
				String whereClause = "ISSUE_ID=?";
				String[] whereArgs = new String[] { issueId };
				if (database.delete(table, whereClause, whereArgs) <= 0) {
					isUpdate = false;
				}
			} catch (Exception e) {
				isUpdate = false;
				e.printStackTrace();
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Lists the ids recorded by savePurchasedIssue. The list is empty when there are none, and
	 * null on an exception. The value is read by column name, which resolves to one of the two
	 * identical columns.
	 */
	public ArrayList<String> getPurchasedIssueIds() {
		synchronized (this) {
			Cursor cursor = null;
			ArrayList<String> ids = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String query = "select "
						+ "PURCHASED_ISSUE_ID"
						+ " as _id , "
						+ "PURCHASED_ISSUE_ID" + " from "
						+ "PURCHASED_TABLE";
				cursor = database.rawQuery(query, null);
				ids = new ArrayList<String>();
				if (cursor.moveToFirst()) {
					do {
						String id = cursor
								.getString(cursor
										.getColumnIndex("PURCHASED_ISSUE_ID"));
						Log.d("getPurchasedIssueList", "is  = " + id);
						ids.add(id);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				ids = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return ids;
		}
	}

	/**
	 * Removes all ads of the issue, so saveAdvertise can store those ad ids again. It returns
	 * false when there were none.
	 */
	public boolean deleteAdvertisesByIssue(String issueId) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "ADVERTISE_TABLE";
				String whereClause = "ADVERTISE_ISSUE_ID"
						+ "=?";
				String[] whereArgs = new String[] { issueId };
				if (database.delete(table, whereClause, whereArgs) <= 0) {
					isUpdate = false;
				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Maps every PURCHASED_ITEM_TABLE row to a Purchase; this is the read side of
	 * savePurchasedItem. An exception gives an empty list, not null, so a failure looks the same
	 * as having no purchases.
	 */
	public ArrayList<Purchase> getPurchasedItems() {
		synchronized (this) {
			Cursor cursor = null;
			ArrayList<Purchase> list = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String query = "select * from "
						+ "PURCHASED_ITEM_TABLE";
				cursor = database.rawQuery(query, null);
				list = new ArrayList<Purchase>();
				if (cursor.moveToFirst()) {
					do {
						Purchase item = new Purchase();
						item.setIssueId(cursor
								.getString(cursor
										.getColumnIndex("PURCHASED_ITEM_ISSUE_ID")));
						item.setBilling(cursor
								.getString(cursor
										.getColumnIndex("PURCHASED_ITEM_ISSUE_BILLING")));
						item.setProductId(cursor
								.getString(cursor
										.getColumnIndex("PURCHASED_ITEM_PRODUCT_ID")));
						item.setUserId(cursor
								.getString(cursor
										.getColumnIndex("PURCHASED_ITEM_USER_ID")));
						item.setReceiptTypeId(cursor
								.getString(cursor
										.getColumnIndex("PURCHASED_ITEM_RECEIPT_TYPE_ID")));
						item.setStoreType(cursor
								.getString(cursor
										.getColumnIndex("PURCHASED_ITEM_STORE_TYPE")));
						list.add(item);

					} while (cursor.moveToNext());

				}
				cursor.close();
			} catch (Exception e) {
				// Returning from the catch still runs the finally block, so the handle is closed
				// before the empty list is returned.
				return new ArrayList<Purchase>();
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return list;
		}
	}

	/**
	 * Marks an issue id as downloaded once. A repeat call returns false and leaves the single row
	 * as it is; deleteDownloadedIssue reverses the mark.
	 */
	public boolean saveDownloadedIssue(String id) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("DOWNLOADED_ISSUE_ID", id);
				String query = "select *\t"
						+ "from DOWNLOADED_TABLE where "
						+ "DOWNLOADED_ISSUE_ID=?";
				Cursor cursor = database.rawQuery(query, new String[] { id });

				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("DOWNLOADED_TABLE", null,
							initialValues) == -1) {
						isUpdate = false;
					}
				} else {// already stored
					cursor.close();
					isUpdate = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Maps every news row in cursor order without sorting; the order field is only copied onto
	 * each item. An exception gives an empty list.
	 */
	public ArrayList<LatestNews> getLatestNews() {
		synchronized (this) {
			Cursor cursor = null;
			ArrayList<LatestNews> list = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String query = "select * from "
						+ "LATESTNEWS_ITEM_TABLE";
				cursor = database.rawQuery(query, null);
				list = new ArrayList<LatestNews>();
				if (cursor.moveToFirst()) {
					do {
						LatestNews item = new LatestNews();
						item.setItemId(cursor
								.getString(cursor
										.getColumnIndex("LATESTNEWS_ITEM_ID")));
						item.setPubDate(cursor
								.getString(cursor
										.getColumnIndex("LATESTNEWS_ITEM_PUBDATE")));
						item.setTitle(cursor
								.getString(cursor
										.getColumnIndex("LATESTNEWS_ITEM_TITLE")));
						item.setProductId(cursor
								.getString(cursor
										.getColumnIndex("PURCHASED_ITEM_PRODUCT_ID")));
						item.setOrder(cursor
								.getInt(cursor
										.getColumnIndex("LATESTNEWS_ITEM_ORDER")));
						list.add(item);

					} while (cursor.moveToNext());

				}
				cursor.close();
			} catch (Exception e) {
				return new ArrayList<LatestNews>();
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return list;
		}
	}

	/**
	 * Unmarks a downloaded issue. It returns false when the id was not marked or the delete
	 * failed.
	 */
	public boolean deleteDownloadedIssue(String issueId) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "DOWNLOADED_TABLE";
				String whereClause = "DOWNLOADED_ISSUE_ID"
						+ "=?";
				String[] whereArgs = new String[] { issueId };
				if (database.delete(table, whereClause, whereArgs) <= 0) {
					isUpdate = false;
				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Loads all banners written by saveBanner. The list is empty when there are none, and null on
	 * an exception. The cursor starts before the first row, so the plain moveToNext loop visits
	 * every row, the first one included.
	 */
	public List<Banner> getBanners(){
		List<Banner> banners = null;
		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					open();
				}

				banners = new ArrayList<Banner>();
				Cursor cursor = database.query("BANNER_TABLE", null, null,
						null, null, null, null);

				while (cursor.moveToNext()) {
					Banner banner = new Banner();
					banner.setIndex(cursor
							.getString(cursor
									.getColumnIndex("BANNER_INDEX")));
					banner.setFile(cursor
							.getString(cursor
									.getColumnIndex("BANNER_FILE")));
					banner.setChecksum(cursor
							.getString(cursor
									.getColumnIndex("BANNER_CHECKSUME")));
					banner.setClickThroughUrl(cursor
							.getString(cursor
									.getColumnIndex("BANNER_CLICK_THROUGH_URL")));
					banners.add(banner);
				}
				cursor.close();

			} catch (Exception e) {
				banners = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
		}

		return banners;
	}

	/**
	 * Marks an issue id as having a downloaded preview, once. A repeat call returns false and
	 * writes nothing.
	 */
	public boolean saveDownloadedPreview(String id) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("DOWNLOADED_ISSUE_ID", id);
				String query = "select *\t"
						+ "from DOWNLOADED_PREVIEW_TABLE where "
						+ "DOWNLOADED_ISSUE_ID=?";
				Cursor cursor = database.rawQuery(query, new String[] { id });

				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("DOWNLOADED_PREVIEW_TABLE", null,
							initialValues) == -1) {
						isUpdate = false;
					}
				} else {// already stored
					cursor.close();
					isUpdate = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Clears BANNER_TABLE. It returns true only when at least one row was removed, so clearing an
	 * empty table returns false, as does a swallowed exception.
	 */
	public boolean deleteBanners(){
		synchronized (this) {
			boolean isUpdate = false;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "BANNER_TABLE";


				if (database.delete(table, null, null) > 0) {
					isUpdate = true;
				}

			} catch (Exception e) {

			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Unmarks a downloaded preview. It returns false when no row for the id existed.
	 */
	public boolean deleteDownloadedPreview(String issueId) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "DOWNLOADED_PREVIEW_TABLE";
				String whereClause = "DOWNLOADED_ISSUE_ID"
						+ "=?";
				String[] whereArgs = new String[] { issueId };
				if (database.delete(table, whereClause, whereArgs) <= 0) {
					isUpdate = false;
				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Records an issue id in PURCHASED_TABLE once. This is separate from savePurchasedItem, which
	 * keeps full purchase details in a different table.
	 */
	public boolean savePurchasedIssue(String id) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				ContentValues initialValues = new ContentValues();
				initialValues.put("PURCHASED_ISSUE_ID", id);
				String query = "select *\t"
						+ "from PURCHASED_TABLE where "
						+ "PURCHASED_ISSUE_ID=?";
				Cursor cursor = database.rawQuery(query, new String[] { id });

				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					if (database.insert("PURCHASED_TABLE", null,
							initialValues) == -1) {
						isUpdate = false;
					}
				} else {// already stored
					cursor.close();
					isUpdate = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Deletes purchase records by product id, not by the issue id they were saved under. Every row
	 * with that product is removed.
	 */
	public boolean deletePurchasedItem(String product_id) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "PURCHASED_ITEM_TABLE";
				String whereClause = "PURCHASED_ITEM_PRODUCT_ID"
						+ "=?";
				String[] whereArgs = new String[] { product_id };
				if (database.delete(table, whereClause, whereArgs) <= 0) {
					isUpdate = false;
				}

			} catch (Exception e) {
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Counts the issue's bookmarks first and returns false at once when there are none; that early
	 * return still passes through finally, which closes the handle. Otherwise the result is true
	 * when the delete removes at least one row.
	 */
	public boolean deleteBookmarksByIssue(String issueId) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String query = "select *\t"
						+ "from BOOKMARK where "
						+ "ISSUE_ID=?";
				Cursor cursor = database.rawQuery(query, new String[] { issueId });

				if (cursor.getCount() < 1) {// not existed data
					cursor.close();
					return false;
				} else {// delete existed data
					cursor.close();
					String table = "BOOKMARK";
					String whereClause = "ISSUE_ID=?";
					String[] whereArgs = new String[] { issueId };
					if (database.delete(table, whereClause, whereArgs) <= 0) {
						isUpdate = false;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				isUpdate = false;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}

	/**
	 * Returns the issue's bookmarks sorted by BOOKMARK_STORY_ORDER in ascending order, with
	 * STORY_NAME used as the title. The list is null, not empty, when the issue has no bookmarks
	 * or the query fails.
	 */
	public ArrayList<Story> getBookmarksByIssue(String issueId) {
		ArrayList<Story> list = null;
		synchronized (this) {
			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				list = new ArrayList<Story>();

				String query = "select "
						+ "STORY_ID"
						+ " as _id , "
						+ "ISSUE_ID"
						+ ","
						+ "STORY_ID"
						+ ","
						+ "TOC_ID"
						+ ","
						+ "THUMB"
						+ ","
						+ "STORY_NAME"
						+ ","
						+ "TOC_NAME"
						+ ","
						+ "BOOKMARK_STORY_ORDER"
						+ ","
						+ "BOOKMARK_COLOR"
						+ ","
						+ "BOOKMARK_STORY_PDF_INDEX"
						+ " from "
						+ "BOOKMARK"
						+ " where "
						+ "ISSUE_ID"
						+ "=?"
						+ " order by "
						+ "BOOKMARK_STORY_ORDER"
						+ " asc";

				cursor = database.rawQuery(query, new String[] { issueId });

				if (cursor.moveToFirst()) {
					do {
						try {
							Story story = new Story();
							story.setIssueId(cursor
									.getString(cursor
											.getColumnIndex("ISSUE_ID")));
							story.setStoryId((cursor.getString(cursor
									.getColumnIndex("STORY_ID"))));
							story.setTitle((cursor.getString(cursor
									.getColumnIndex("STORY_NAME"))));
							story.setTocName((cursor.getString(cursor
									.getColumnIndex("TOC_NAME"))));
							story.setTocId((cursor.getString(cursor
									.getColumnIndex("TOC_ID"))));
							story.setColor((cursor.getString(cursor
									.getColumnIndex("BOOKMARK_COLOR"))));
							story.setPdfIndex((cursor.getString(cursor
									.getColumnIndex("BOOKMARK_STORY_PDF_INDEX"))));
							story.setThumb((cursor.getString(cursor
									.getColumnIndex("THUMB"))));
							story.setOrder((cursor.getString(cursor
									.getColumnIndex("BOOKMARK_STORY_ORDER"))));
							list.add(story);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} while (cursor.moveToNext());

				} else {
					// No matching rows replaces the empty list with null, matching
					// searchBookmarks.
					list = null;
				}

			} catch (Exception e) {
				list = null;
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			return list;
		}
	}
	/**
	 * Removes the DISPLAYDATA rows of an issue. It returns false when none existed or when an
	 * exception was printed and caught.
	 */
	public boolean deleteDisplayData(String issueId) {
		synchronized (this) {
			boolean isUpdate = true;
			try {
				if (!isDatabaseOpen()) {
					open();
				}
				String table = "DISPLAYDATA";
				String whereClause = "ISSUE_ID"
						+ "=?";
				String[] whereArgs = new String[] { issueId };
				if (database.delete(table, whereClause, whereArgs) <= 0) {
					isUpdate = false;
				}

			} catch (Exception e) {
				isUpdate = false;
				e.printStackTrace();
			} finally {
				if (isDatabaseOpen()) {
					close();
				}
			}
			return isUpdate;
		}
	}
}
