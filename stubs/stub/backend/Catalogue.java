// Part of the stand-in for the app's backend server, used by tests and runs: builds the JSON
// answers about issues, sections, stories, pages, ads, banners, search and related apps from the
// data files (issues.json, ads.json, banners.json, relatedapps.json), read afresh on every call.
package stub.backend;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalogue {

    private final Feeds feeds;

    Catalogue(Feeds feeds) {
        this.feeds = feeds;
    }

    private JSONObject findIssue(JSONObject cat, String id) throws JSONException {
        JSONArray issues = cat.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++)
            if (issues.getJSONObject(i).getString("id").equals(id))
                return issues.getJSONObject(i);
        return null;
    }

    private static boolean inChannel(JSONObject issue, String channel) {
        return channel == null || channel.isEmpty() || issue.optString("channel", channel).contains(channel);
    }

    /** {"issues":[summary...], "is_subcriber":subscriber}: the issues of the channel, in catalogue order. */
    JSONObject issueList(String channel, boolean subscriber) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray issues = feeds.load("issues.json").getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++)
            if (inChannel(issues.getJSONObject(i), channel))
                out.put(summary(issues.getJSONObject(i)));
        return new JSONObject().put("issues", out).put("is_subcriber", subscriber);
    }

    private JSONObject summary(JSONObject src) throws JSONException {
        String cover = feeds.fileUrl(src.getString("cover"));
        JSONObject o = new JSONObject()
                .put("id", src.getString("id"))
                .put("default_issue", src.optString("default_issue"))
                .put("issue_name", src.getString("issue_name"))
                .put("published_date", src.getString("published_date"))
                .put("detail", src.optString("detail"))
                .put("channel", src.optString("channel"))
                .put("cover_date", src.optString("cover_date"))
                .put("is_special", src.optBoolean("is_special"))
                .put("published", src.optBoolean("published", true))
                .put("has_previews", hasPreviews(src))
                .put("cover_image", new JSONObject().put("portrait", cover).put("landscape", cover).put("thumbnail", cover));
        if (src.has("product_id"))
            o.put("digital_pricing", new JSONObject().put("product_id", src.getString("product_id")));
        return o;
    }

    private static boolean hasPreviews(JSONObject src) throws JSONException {
        JSONArray pages = src.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++)
            if (pages.getJSONObject(i).optBoolean("preview"))
                return true;
        return false;
    }

    /** The id of the issue sold under this product id, or null when none is. */
    String issueOfProduct(String productId) throws JSONException {
        JSONArray issues = feeds.load("issues.json").getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++)
            if (issues.getJSONObject(i).optString("product_id").equals(productId))
                return issues.getJSONObject(i).getString("id");
        return null;
    }

    /** The full issue (what goes under "issue"), or null for an unknown id. */
    JSONObject issue(String id) throws JSONException {
        JSONObject cat = feeds.load("issues.json");
        JSONObject src = findIssue(cat, id);
        if (src == null)
            return null;
        JSONObject o = summary(src);
        o.put("design_pack", new JSONObject().put("id", cat.getString("design_pack_id")).put("url", feeds.designPackUrl()));
        JSONArray pages = pages(src.getJSONArray("pages"));
        JSONArray sections = new JSONArray();
        JSONArray srcSections = src.getJSONArray("sections");
        // A story's order is its place in the whole issue.
        for (int i = 0, first = 0; i < srcSections.length(); first += srcSections.getJSONObject(i++).getJSONArray("stories").length())
            sections.put(section(cat.getJSONObject("authors"), srcSections.getJSONObject(i), i, first, src, pages));
        return o.put("sections", sections).put("pdf_pages", pages).put("mobile_pdf_pages", pages);
    }

    private JSONArray pages(JSONArray src) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject p = src.getJSONObject(i);
            out.put(new JSONObject()
                    .put("file", feeds.fileUrl(p.getString("file")))
                    .put("page_index", String.valueOf(i + 1))
                    .put("folio_number", p.optString("folio", String.valueOf(i + 1)))
                    .put("checksum", feeds.md5(p.getString("file")))
                    .put("is_preview", p.optBoolean("preview") ? "1" : "0"));
        }
        return out;
    }

    private JSONObject section(JSONObject authors, JSONObject src, int index, int first, JSONObject issue, JSONArray pages) throws JSONException {
        String cover = feeds.fileUrl(issue.getString("cover"));
        JSONArray stories = new JSONArray();
        JSONArray srcStories = src.getJSONArray("stories");
        for (int j = 0; j < srcStories.length(); j++)
            stories.put(story(authors, srcStories.getJSONObject(j), first + j, src, pages));
        JSONObject o = new JSONObject()
                .put("id", src.getString("id"))
                .put("section_name", src.getString("section_name"))
                .put("default_issue_section", index == 0 ? "1" : "0")
                .put("title_color", src.optString("title_color"))
                .put("description", src.optString("description"))
                .put("type", "section")
                .put("order", String.valueOf(index + 1))
                .put("cover_image", new JSONObject().put("portrait", cover).put("landscape", cover))
                .put("stories", stories)
                .put("ads", sectionAds(issue.getString("id"), src.getString("id")))
                .put("children_count", 0)
                .put("children", new JSONArray());
        for (String empty : new String[] { "landscape_view", "portrait_view", "default_landscape", "default_portrait", "parent", "cover_video" })
            o.put(empty, "");
        return o;
    }

    private JSONObject story(JSONObject authors, JSONObject src, int index, JSONObject section, JSONArray pages) throws JSONException {
        int page = src.optInt("page", 1);
        JSONObject pageObj = pages.optJSONObject(page - 1);
        String authorId = src.getString("author");
        JSONObject a = authors.getJSONObject(authorId);
        JSONArray images = new JSONArray();
        String thumbnail = "";
        if (src.has("image")) {
            String rel = src.getString("image");
            thumbnail = feeds.fileUrl(rel);
            int[] size = feeds.pngSize(rel);
            images.put(new JSONObject()
                    .put("id", src.getString("id") + "-1")
                    .put("name", rel.substring(rel.lastIndexOf('/') + 1))
                    .put("caption", src.getString("title"))
                    .put("image_url", thumbnail)
                    .put("portrait", size[1] >= size[0])
                    .put("width", String.valueOf(size[0]))
                    .put("height", String.valueOf(size[1]))
                    .put("is_default", true));
        }
        return new JSONObject()
                .put("id", src.getString("id"))
                .put("title", src.getString("title"))
                .put("strap_line", src.optString("strap_line"))
                .put("intro", src.optString("intro"))
                .put("sub_title", src.optString("sub_title"))
                .put("body", "<p>" + Feeds.escape(src.getString("body")) + "</p>")
                .put("type", "story")
                .put("order", String.valueOf(index + 1))
                .put("pdf_page_index", String.valueOf(page))
                .put("color", section.optString("title_color"))
                .put("main_section_id", section.getString("id"))
                .put("thumbnail", thumbnail)
                .put("folio_numbers", pageObj == null ? "" : pageObj.getString("folio_number"))
                .put("author", new JSONArray().put(new JSONObject()
                        .put("id", authorId).put("name", a.getString("name"))
                        .put("email", a.optString("email")).put("is_default", true)))
                .put("image", images);
    }

    /** {"stories":[...]} of the stories whose title or body holds the keyword, ignoring case. */
    JSONObject search(String keyword, String channel) throws JSONException {
        JSONArray out = new JSONArray();
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        JSONArray issues = feeds.load("issues.json").getJSONArray("issues");
        for (int i = 0; i < issues.length() && !key.isEmpty(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            if (!inChannel(issue, channel))
                continue;
            JSONArray sections = issue.getJSONArray("sections");
            for (int j = 0; j < sections.length(); j++) {
                JSONObject section = sections.getJSONObject(j);
                JSONArray stories = section.getJSONArray("stories");
                for (int k = 0; k < stories.length(); k++) {
                    JSONObject s = stories.getJSONObject(k);
                    String text = (s.getString("title") + "\n" + s.getString("body")).toLowerCase(Locale.ROOT);
                    if (text.contains(key))
                        out.put(searchHit(issue, section, s));
                }
            }
        }
        return new JSONObject().put("stories", out);
    }

    private JSONObject searchHit(JSONObject issue, JSONObject section, JSONObject s) throws JSONException {
        JSONObject dataMap = new JSONObject()
                .put("title", new JSONObject().put("content", s.getString("title")))
                .put("intro", new JSONObject().put("content", s.optString("intro")));
        JSONArray attributes = new JSONArray();
        if (s.has("image")) {
            attributes.put(new JSONObject().put("name", "image").put("type", "image"));
            // A path relative to the server root: the app puts its API base (without "/api") in front.
            dataMap.put("image", new JSONObject().put("content",
                    new JSONObject().put("small", new JSONObject().put("url", "files/" + s.getString("image")))));
        }
        return new JSONObject()
                .put("id", s.getString("id"))
                .put("issue_id", issue.getString("id"))
                .put("issue_title", issue.getString("issue_name"))
                .put("issuesection_title", section.getString("section_name"))
                .put("issuesection_color", section.optString("title_color"))
                .put("image_attributes", attributes)
                .put("data_map", dataMap);
    }

    /** {"issue_ads":[...]} for a known issue (maybe empty), null for an unknown one. */
    JSONObject ads(String issueId) throws JSONException {
        if (findIssue(feeds.load("issues.json"), issueId) == null)
            return null;
        JSONArray src = feeds.load("ads.json").optJSONArray(issueId);
        JSONArray out = new JSONArray();
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            JSONObject o = new JSONObject()
                    .put("id", a.getString("id"))
                    .put("relative_remote_id", a.getString("relative_remote_id"))
                    .put("relative_object_id", a.getString("relative_object_id"))
                    .put("position", a.getString("position"))
                    .put("priority", String.valueOf(a.getInt("priority")))
                    .put("page_number", a.optString("page_number"))
                    .put("ads_type", a.getString("type"));
            if (a.getString("type").equals("inhouse"))
                o.put("issue_pdf_image_ads", new JSONObject()
                        .put("local_file_url", feeds.fileUrl(a.getString("file")))
                        .put("clickthrough_url", a.optString("clickthrough_url"))
                        .put("checksum", feeds.md5(a.getString("file"))));
            else
                o.put("google_dfp", new JSONObject().put("unit_ad_code", a.getString("unit_ad_code")));
            out.put(o);
        }
        return new JSONObject().put("issue_ads", out);
    }

    /** The issue's ads (ads.json) whose relative_object_id is this section, in a section's "ads" form. */
    private JSONArray sectionAds(String issueId, String sectionId) throws JSONException {
        JSONArray src = feeds.load("ads.json").optJSONArray(issueId);
        JSONArray out = new JSONArray();
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            if (!a.getString("relative_object_id").equals(sectionId))
                continue;
            boolean file = a.has("file");
            out.put(new JSONObject()
                    .put("id", a.getString("id"))
                    .put("relative_remote_id", a.getString("relative_remote_id"))
                    .put("relative_object_id", sectionId)
                    .put("position", a.getString("position"))
                    .put("priority", String.valueOf(a.getInt("priority")))
                    .put("file_url", file ? feeds.fileUrl(a.getString("file")) : a.getString("unit_ad_code"))
                    .put("checksum", file ? feeds.md5(a.getString("file")) : "")
                    .put("clickthrough_url", a.optString("clickthrough_url")));
        }
        return out;
    }

    /** {"banners":[...]} of the banners listed for the channel ("mobile" or "tablet"). */
    JSONObject banners(String channel) throws JSONException {
        JSONArray src = feeds.load("banners.json").getJSONArray("banners");
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject b = src.getJSONObject(i);
            JSONArray channels = b.optJSONArray("channels");
            if (channels != null && !channels.toString().contains("\"" + channel + "\""))
                continue;
            out.put(new JSONObject()
                    .put("index", b.getString("index"))
                    .put("file", feeds.fileUrl(b.getString("file")))
                    .put("checksum", feeds.md5(b.getString("file")))
                    .put("clickthrough_url", b.optString("clickthrough_url")));
        }
        return new JSONObject().put("banners", out);
    }

    /** {"relatedapp":[{app_name, app_description, googleplay_url, default_icon_url}]}. */
    JSONObject relatedApps() throws JSONException {
        JSONArray src = feeds.load("relatedapps.json").getJSONArray("relatedapp");
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            out.put(new JSONObject()
                    .put("app_name", a.getString("app_name"))
                    .put("app_description", a.getString("app_description"))
                    .put("googleplay_url", a.getString("googleplay_url"))
                    .put("default_icon_url", feeds.fileUrl(a.getString("icon"))));
        }
        return new JSONObject().put("relatedapp", out);
    }
}
