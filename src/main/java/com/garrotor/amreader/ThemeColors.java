package com.garrotor.amreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Snapshot of this theme's colours and icon resource ids, read once in the constructor. Fields do
 * not follow later theme changes; a new instance is needed for that.
 */
public class ThemeColors {
    public int accentColor;
    public int dividerColor;
    public int backgroundColor;
    public int blueDefaultColor;
    public int headerBackgroundColor;
    public int bottombarBackgroundColor;
    public int headerTitleColor;
    // Buttons and cards: primary background with secondary text; plain ones base background with
    // accent text.
    public int primaryColor;
    public int secondaryColor;
    public int baseColor;
    public int mainColor;
    public int textColor;

    // Res
    public int icIssueListRes;
    public int icMenuContentRes;
    public int icLastReadArticleRes;
    public int icMenuBookmarkRes;
    public int icLastestNewRes;
    public int icMoreMagazineRes;
    public int icAboutRes;
    public int icSettingRes;
    public int icSignInRes;
    public int icContentRes;
    public int icToggleRes;
    public int icBookmarkRes;
    public int icSearchRes;

    public int toolbarMoonIconRes;
    public int toolbarSunIconRes;
    public int toolbarFontIconRes;
    public int toolbarShareIconRes;

    public int icInfoRes;
    public int fontSmallIconRes;
    public int fontMediumIconRes;
    public int fontLargeIconRes;
    public int defaultThumbnailRes;
    public int placeholderImageId;

    /**
     * Attributes are resolved against context.getTheme(), so the context must carry the reader
     * theme. ReaderApplication.resources and packageName must be set before this runs.
     */
    public ThemeColors(Context context){
        // AppConfig hex values have no leading '#', which Color.parseColor needs. For example,
        // "ff0000" becomes "#ff0000". A malformed value throws IllegalArgumentException.
        accentColor = Color.parseColor("#" + AppConfig.accentColorHex);
        dividerColor = Color.parseColor("#" + AppConfig.dividerColorHex);
        // Only the grey background style gets #e9e9e9; every other style falls back to white.
        backgroundColor = Color.parseColor("#" + (AppConfig.backgroundStyle == AppConfig.greyBackgroundStyle ? "e9e9e9" : "ffffff"));

        // Default Blue
        blueDefaultColor = context.getResources().getColor(ReaderApplication.resources.getIdentifier("color_blue_deafult", "color", ReaderApplication.packageName));

        // Get color from styles
        TypedValue typedColor = new TypedValue();
        // One TypedValue is reused for every lookup, so each field reads it straight after its own
        // resolveAttribute call.
        Resources.Theme theme = context.getTheme();

        // resolveRefs=true follows references, so a colour given as @color/... arrives as a
        // literal colour int. Any other value type fails the range check and leaves the field at
        // 0, which is fully transparent.
        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("headerBackground", "attr", ReaderApplication.packageName), typedColor, true);
        if (typedColor.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedColor.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            headerBackgroundColor = typedColor.data;
        }

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("bottombarBackground", "attr", ReaderApplication.packageName), typedColor, true);
        if (typedColor.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedColor.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            bottombarBackgroundColor = typedColor.data;
        }

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("headerTitle", "attr", ReaderApplication.packageName), typedColor, true);
        if (typedColor.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedColor.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            headerTitleColor = typedColor.data;
        }

        // Icon attributes keep only resourceId. With references followed, this is the id of the
        // drawable the theme points at.
        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icIssueList", "attr", ReaderApplication.packageName), typedColor, true);
        icIssueListRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icMenuContent", "attr", ReaderApplication.packageName), typedColor, true);
        icMenuContentRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icLastReadArticle", "attr", ReaderApplication.packageName), typedColor, true);
        icLastReadArticleRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icMenuBookmark", "attr", ReaderApplication.packageName), typedColor, true);
        icMenuBookmarkRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icLastestNew", "attr", ReaderApplication.packageName), typedColor, true);
        icLastestNewRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icMoreMagazine", "attr", ReaderApplication.packageName), typedColor, true);
        icMoreMagazineRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icAbout", "attr", ReaderApplication.packageName), typedColor, true);
        icAboutRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icSetting", "attr", ReaderApplication.packageName), typedColor, true);
        icSettingRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icSignIn", "attr", ReaderApplication.packageName), typedColor, true);
        icSignInRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icContent", "attr", ReaderApplication.packageName), typedColor, true);
        icContentRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icToggle", "attr", ReaderApplication.packageName), typedColor, true);
        icToggleRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icBookmark", "attr", ReaderApplication.packageName), typedColor, true);
        icBookmarkRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icSearch", "attr", ReaderApplication.packageName), typedColor, true);
        icSearchRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("toolbarMoonIcon", "attr", ReaderApplication.packageName), typedColor, true);
        toolbarMoonIconRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("toolbarSunIcon", "attr", ReaderApplication.packageName), typedColor, true);
        toolbarSunIconRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("toolbarFontIcon", "attr", ReaderApplication.packageName), typedColor, true);
        toolbarFontIconRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("toolbarShareIcon", "attr", ReaderApplication.packageName), typedColor, true);
        toolbarShareIconRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("icInfo", "attr", ReaderApplication.packageName), typedColor, true);
        icInfoRes = typedColor.resourceId;

        // These attribute names are snake_case, unlike the others. They must match the declared
        // attr names exactly, since getIdentifier matches the exact name.
        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("font_small_ic_attr", "attr", ReaderApplication.packageName), typedColor, true);
        fontSmallIconRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("font_medium_ic_attr", "attr", ReaderApplication.packageName), typedColor, true);
        fontMediumIconRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("font_large_ic_attr", "attr", ReaderApplication.packageName), typedColor, true);
        fontLargeIconRes = typedColor.resourceId;

        theme.resolveAttribute(ReaderApplication.resources.getIdentifier("defaulte_thumbnail_2x", "attr", ReaderApplication.packageName), typedColor, true);
        defaultThumbnailRes = typedColor.resourceId;
        placeholderImageId = defaultThumbnailRes;

        primaryColor = Color.parseColor("#" + AppConfig.primaryColor);
        secondaryColor = accentColor;
        baseColor = backgroundColor;
        mainColor = headerBackgroundColor;
        textColor = Color.parseColor("#" + AppConfig.textColor);

    }
}
