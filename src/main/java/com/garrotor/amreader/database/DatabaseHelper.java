/*
 * Builds and rebuilds the app's local SQLite schema, version 7, through Android's
 * SQLiteOpenHelper, which calls onCreate when the database file is first opened and onUpgrade when
 * the stored version is lower. onCreate makes two ordinary tables, for cached page layout rows and
 * PDF page records, and eleven FTS3 full-text tables for bookmarks, banners, stories, sections,
 * issues, adverts, download and purchase records and news items. onUpgrade keeps no data: it drops
 * all thirteen tables and runs onCreate again.
 */
package com.garrotor.amreader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The helper does not touch the file when constructed; the schema methods run lazily on the first
 * getReadableDatabase or getWritableDatabase call.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Name and version are fixed here, and raising 7 is what makes existing installs run
        // onUpgrade and lose every stored row; the null factory selects the default cursor
        // factory.
        super(context, "AMLib_Database", null, 7);
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction on a brand-new file, so if any statement
     * throws, the whole schema is rolled back and the version stays unset, and creation is tried
     * again on the next open. In DISPLAYDATA, an ordinary table, the six-column key keeps one row
     * per page for each issue, story, TOC entry, orientation and font size, so one page at two
     * font sizes is two rows, and inserting all six values again breaks the key.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Database create query
        sqLiteDatabase.execSQL("create table DISPLAYDATA (ISSUE_ID text not null," +
                "TOC_ID text," +
                "STORY_ID text," +
                "STORY_ORDER text," +
                "IS_STORY integer," +
                "IS_CACHED integer," +
                "PAGE integer," +
                "pINDEX text," +
                "IS_LANDSCAPE integer," +
                "IS_COVER integer," +
                "DISPLAY_NAME text," +
                "STORY_THUMB text," +
                "FONT_SIZE integer," +
                "NUM_PAGES integer," +
                "PRIMARY KEY (ISSUE_ID,STORY_ID,TOC_ID,PAGE,IS_LANDSCAPE,FONT_SIZE));");
        // This and every table created USING FTS3 is a full-text virtual table: SQLite parses the
        // declared types and constraints but does not use them, so not null and primary key are
        // not applied, each row has a hidden rowid, and text is searched with MATCH.
        sqLiteDatabase.execSQL("create virtual table BOOKMARK USING FTS3(" +
                "ISSUE_ID text not null," +
                "STORY_ID text not null," +
                "TOC_ID text," +
                "BOOKMARK_STORY_ORDER text," +
                "THUMB text," +
                "STORY_NAME text," +
                "TOC_NAME text," +
                "BOOKMARK_COLOR text," +
                "BOOKMARK_STORY_PDF_INDEX text," +
                "PRIMARY KEY (STORY_ID));");
        // Ordinary table with no key, so the same page index or file can be inserted more than
        // once; PDF_ISSUE_ID links rows to an issue by value only.
        sqLiteDatabase.execSQL("create table PDF_TABLE(" +
                "PDF_PAGE_INDEX INTEGER," +
                "PDF_FOLIO_NUMBER text," +
                "PDF_FILE text," +
                "PDF_CHECKSUM text," +
                "PDF_ISSUE_ID text," +
                "PDF_FILE_PATH text);");
        sqLiteDatabase.execSQL("create virtual table BANNER_TABLE USING FTS3(BANNER_INDEX text not null primary key," +
                "BANNER_FILE text," +
                "BANNER_CHECKSUME text," +
                "BANNER_CLICK_THROUGH_URL text" +
                ");");
        // Story titles, intro, body and layout fields share one full-text index, so a single MATCH
        // can search them together; if STORY_ORDER values are written as strings, ORDER BY
        // compares them as text and '10' sorts before '9'.
        sqLiteDatabase.execSQL("create virtual table STORY USING FTS3(STORY_ID text not null primary key," +
                "TOC_ID text not null," +
                "TOC_NAME text not null," +
                "ISSUE_ID text not null," +
                "INTRO text," +
                "TITLE text," +
                "SUB_TITLE text," +
                "THUMB text," +
                "COLOR text," +
                "BODY text," +
                "IS_COVER text," +
                "STORY_TYPE text," +
                "URL_ALIAS text," +
                "LAYOUT_PORTRAIT text," +
                "LAYOUT_LANDSCAPE text," +
                "STRAPLINE text," +
                "STORY_ORDER text," +
                "STORY_PDF_INDEX text" +
                ");");
        // SECTION_ORDER and SECTION_DEFAULT_ISSUE are declared integer, but in FTS3 the
        // declaration has no effect, so each value keeps whatever type the caller binds.
        sqLiteDatabase.execSQL("create virtual table SECTION_TABLE USING FTS3(SECTION_ID text not null primary key," +
                "SECTION_NAME text not null," +
                "SECTION_DEFAULT_ISSUE integer not null," +
                "SECTION_ISSUE_ID text not null," +
                "SECTION_LANDSCAPE_VIEW text not null," +
                "SECTION_PORTRAIT_VIEW text," +
                "SECTION_TITLE_COLOR text," +
                "SECTION_DESCRIPTION text," +
                "SECTION_DEFAULT_LANDCAPE text," +
                "SECTION_DEFAULT_PORTRAINT text," +
                "SECTION_PARENT text," +
                "SECTION_ORDER integer," +
                "SECTION_RAW_DATA text," +
                "SECTION_IS_COVER_SECTION integer," +
                "SECTION_TYPE text" +
                ");");
        // In FTS3 only MATCH and rowid lookups use an index; a plain equality filter such as
        // ISSUE_ID = ? scans the whole table.
        sqLiteDatabase.execSQL("create virtual table ISSUE_TABLE USING FTS3(" +
                "ISSUE_ID text not null primary key," +
                "ISSUE_MAIN_ID text," +
                "ISSUE_NAME text not null," +
                "ISSUE_DETAIL text," +
                "ISSUE_PUBLISHED_DATE integer," +
                "ISSUE_IS_SPECIAL integer," +
                "ISSUE_PUBLISHED integer," +
                "ISSUE_COVER_DATE integer," +
                "ISSUE_PRICE text," +
                "ISSUE_DISCOUNT text," +
                "ISSUE_IS_PURCHASED integer," +
                "ISSUE_DOWNLOADED integer," +
                "ISSUE_CONVER_IMAGE_THUMB text," +
                "ISSUE_CONVER_IMAGE_PORT text," +
                "ISSUE_CONVER_IMAGE_LANSCAPE text," +
                "ISSUE_VIDEO_URL text," +
                "ISSUE_CHANNEL text," +
                "ISSUE_HAS_PREVIEW text," +
                "ISSUE_DEFAULT_ID text," +
                "ISSUE_RAW_DATA text," +
                "ISSUE_PRODUCT_ID text" +
                ");");
        // Adverts refer to issue, TOC and story by the same identifier values used in STORY and
        // DISPLAYDATA, with no enforced link between tables.
        sqLiteDatabase.execSQL("create virtual table ADVERTISE_TABLE USING FTS3(ADVERTISE_ID text not null primary key," +
                "ADVERTISE_ISSUE_ID text not null," +
                "ADVERTISE_TOC_ID text not null," +
                "ADVERTISE_STORY_ID text not null," +
                "ADVERTISE_POSITION text not null," +
                "ADVERTISE_PRIORITY text not null," +
                "ADVERTISE_IS_LANSCAPE integer," +
                "ADVERTISE_PAGE_NUMBER text," +
                "ADVERTISE_FILE_URL text," +
                "ADVERTISE_CHECKSUM text," +
                "ADVERTISE_CLICK_URL text" +
                ");");
        // Single-column tables hold just an issue ID per row, so membership is tested by whether a
        // matching row exists.
        sqLiteDatabase.execSQL("create virtual table DOWNLOADED_TABLE USING FTS3(DOWNLOADED_ISSUE_ID text not null primary key);");
        sqLiteDatabase.execSQL("create virtual table DOWNLOADED_PREVIEW_TABLE USING FTS3(DOWNLOADED_ISSUE_ID text not null primary key);");
        sqLiteDatabase.execSQL("create virtual table PURCHASED_TABLE USING FTS3(" +
                "PURCHASED_ISSUE_ID text not null primary key);");
        // Unlike PURCHASED_TABLE, which stores only the ID, this keeps billing, product, user,
        // receipt type and store type values per issue.
        sqLiteDatabase.execSQL("create virtual table PURCHASED_ITEM_TABLE USING FTS3(" +
                "PURCHASED_ITEM_ISSUE_ID text not null primary key," +
                "PURCHASED_ITEM_ISSUE_BILLING text not null,"+
                "PURCHASED_ITEM_PRODUCT_ID text not null,"+
                "PURCHASED_ITEM_USER_ID text not null,"+
                "PURCHASED_ITEM_RECEIPT_TYPE_ID text not null,"+
                "PURCHASED_ITEM_STORE_TYPE text not null,);");
        // As with other FTS3 columns, the integer type on LATESTNEWS_ITEM_ORDER is not applied, so
        // stored order values keep the type they were written with.
        sqLiteDatabase.execSQL("create virtual table LATESTNEWS_ITEM_TABLE USING FTS3(" +
                "LATESTNEWS_ITEM_ID text not null primary key," +
                "LATESTNEWS_ITEM_PUBDATE text not null,"+
                "LATESTNEWS_ITEM_TITLE text not null,"+
                "PURCHASED_ITEM_PRODUCT_ID text not null,"+
                "LATESTNEWS_ITEM_ORDER integer not null,);");
    }

    /**
     * oldVersion and newVersion are ignored, so any upgrade discards all issues, stories,
     * bookmarks and purchase records. Downgrades are not handled here, so SQLiteOpenHelper's
     * default downgrade behaviour applies.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drops must come before onCreate because its CREATE statements have no IF NOT EXISTS and
        // would fail on a table still present; IF EXISTS lets this run on a database that lacks
        // some tables.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DISPLAYDATA");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BOOKMARK");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PDF_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BANNER_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS STORY");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SECTION_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ISSUE_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ADVERTISE_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DOWNLOADED_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DOWNLOADED_PREVIEW_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PURCHASED_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PURCHASED_ITEM_TABLE");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LATESTNEWS_ITEM_TABLE");
        onCreate(sqLiteDatabase);
    }
}
