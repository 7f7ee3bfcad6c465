/*
 * Builds analytics events as nested maps and queues them with the Keen client under a collection
 * name, such as app_loads, story_reads or issue_purchases. Every event carries the app, site and
 * siteaccess ids plus a device map, and some add issue, publication and story maps. sendAppLoad
 * records a start time that sendAppExit turns into seconds spent before it asks the client to
 * upload the queue. Story reads are not sent at once: scheduleStoryRead posts a shared task on a
 * Handler, which fires after five seconds unless another call replaces it.
 */
package com.garrotor.amreader.analytics;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.model.Issue;

import io.keen.client.android.KeenClient;
import io.keen.client.android.UploadFinishedCallback;
import io.keen.client.android.exceptions.KeenException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics events to Keen.
 * Queued events are uploaded on app exit.
 */
public class Analytics {

    /**
     * Wall-clock milliseconds set by sendAppLoad. It stays 0 until then, so time_spent is only
     * meaningful after a load event in the same process.
     */
    private static long startTime = 0;
    /**
     * A single task instance that is reused for every scheduled story read, so scheduling new
     * arguments overwrites the old ones.
     */
    private static StoryReadTask reportTask = new StoryReadTask();
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * that thread must have one or class loading fails.
     */
    private static final Handler handler = new Handler();

    /**
     * Send app load event.
     * Also stores a time value to be used in app exit event.
     * @see #sendAppExit(UploadFinishedCallback)
     */
    public static void sendAppLoad() {
        final Map<String, Object> request = new HashMap<>();
        request.put("app_id", AppConfig.appId);
        request.put("site_id", AppConfig.siteId);
        request.put("siteaccess", AppConfig.siteAccess);
        request.put("device", deviceParams());
        startTime = Calendar.getInstance().getTimeInMillis();
        Log.d("KEEN", "APP_LOAD_TIME=" + startTime);
        try {
            KeenClient.client().addEvent("app_loads", request);
        } catch (KeenException e) {
            e.printStackTrace();
        }
    }


    /**
     * Send app exit event with the time spent since app load,
     * then uploads the queued events.
     * @see #sendAppLoad()
     */
    public static void sendAppExit(UploadFinishedCallback callback) {
        final Map<String, Object> request = new HashMap<>();
        request.put("app_id", AppConfig.appId);
        request.put("site_id", AppConfig.siteId);
        request.put("siteaccess", AppConfig.siteAccess);
        request.put("device", deviceParams());
        // Integer division truncates to whole seconds: a load at 1,000,000 ms and an exit at
        // 1,095,500 ms give 95.
        long spent = (Calendar.getInstance().getTimeInMillis() - startTime)/1000;
        Log.d("KEEN", "spent=" + spent);
        request.put("time_spent", spent);
        try {
            KeenClient.client().addEvent("app_exits", request);
            // Uploading comes after the exit event is queued so that this event goes out in the
            // same batch.
            KeenClient.client().upload(callback);
        } catch (KeenException e) {
            e.printStackTrace();
        }
    }


    public static void sendAppDownload() {
        final Map<String, Object> request = new HashMap<>();
        request.put("app_id", AppConfig.appId);
        request.put("site_id", AppConfig.siteId);
        request.put("siteaccess", AppConfig.siteAccess);
        request.put("device", deviceParams());
        try {
            KeenClient.client().addEvent("app_downloads", request);
        } catch (KeenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private so that StoryReadTask can call it when the delayed post fires.
     */
    static void sendStoryRead(Issue issue, String pageId, String pageNumber, String pageTitle) {
        final Map<String, Object> request = new HashMap<>();
        request.put("app_id", AppConfig.appId);
        request.put("site_id", AppConfig.siteId);
        request.put("siteaccess", AppConfig.siteAccess);
        request.put("device", deviceParams());
        request.put("issue", issueParams(issue));
        request.put("publication", publicationParams());
        request.put("story", pageParams(pageId, pageNumber, pageTitle));
        try {
            KeenClient.client().addEvent("story_reads", request);
        } catch (KeenException e) {
            e.printStackTrace();
        }
    }

    public static void sendIssuePurchase(Issue issue) {
        final Map<String, Object> request = new HashMap<>();
        request.put("app_id", AppConfig.appId);
        request.put("site_id", AppConfig.siteId);
        request.put("siteaccess", AppConfig.siteAccess);
        request.put("device", deviceParams());
        request.put("issue", issueParams(issue));
        request.put("publication", publicationParams());

        try {
            KeenClient.client().addEvent("issue_purchases", request);
        } catch (KeenException e) {
            e.printStackTrace();
        }
    }

    public static void scheduleStoryRead(Issue issue, String pageId, String pageNumber, String pageTitle) {
        // Cancels any read still waiting, so a page counts only if it stays current for five
        // seconds: page A at 0 s and page B at 2 s report only B, at 7 s.
        handler.removeCallbacks(reportTask);
        // A null issue only cancels the pending read and schedules nothing.
        if (issue != null) {
            reportTask.setArguments(issue, pageId, pageNumber, pageTitle);
            handler.postDelayed(reportTask, 5000);
        }

    }

    private static Map pageParams(String id, String number, String title) {
        Map params = new HashMap();
        params.put("id", id);
        params.put("page_no", number);
        params.put("page_title", title);
        return params;
    }

    /**
     * A null issue still yields all three keys, each set to an empty string.
     */
    private static Map issueParams(Issue issue) {
        String id = "";
        String mainId = "";
        String productCode = "";
        if (issue != null) {
            id = issue.getId();
            mainId = issue.getMainId();
            productCode = issue.getProductCode();
        }
        Map params = new HashMap();
        params.put("id", id);
        params.put("main_id", mainId);
        params.put("product_code", productCode);
        return params;
    }

    private static Map publicationParams() {
        Map params = new HashMap();
        params.put("id", ReaderApplication.publicationId);
        params.put("name", ReaderApplication.publicationName);
        Map publisher = new HashMap();
        publisher.put("id", "");
        publisher.put("name", "");
        params.put("publisher", publisher);
        return params;
    }

    private static Map deviceParams() {
        Map params = new HashMap();
        params.put("id", ReaderApplication.deviceId);
        params.put("name", deviceName());
        Map platform = new HashMap();
        platform.put("version", Build.VERSION.RELEASE);
        platform.put("name", "Android");
        params.put("os", platform);
        // Gives a width-by-height string, for example 1080x1920.
        params.put("screen_resolution", ReaderApplication.getInstance().getScreenWidth() + "x" + ReaderApplication.getInstance().getScreenHeight());
        return params;
    }

    private static String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive and avoids repeating the maker: maker "maker" with model
        // "maker X1" gives "Maker X1", while model "X1" gives "Maker X1" too.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives an empty string. Only the first character changes, so "aBC"
     * becomes "ABC" and "xyz" becomes "Xyz".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


}
