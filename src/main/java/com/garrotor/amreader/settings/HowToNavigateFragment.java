/*
 * Builds the how-to-navigate page and sizes it for the current mode and orientation. In slide mode
 * only the reading section's visibility changes. Otherwise the reading section's visibility also
 * depends on orientation, and the table gets a fixed height in dp, converted with
 * ReaderActivity.density. All of this happens once in onCreateView, so a new instance is needed to
 * reflect a new orientation.
 */
package com.garrotor.amreader.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.util.AppUtils;

public class HowToNavigateFragment extends Fragment {

    private LinearLayout readingLayout;

    private TableLayout tableLayout;

    public HowToNavigateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(ReaderApplication.resources.getIdentifier(
                "newui_how_to_navigate", "layout", ReaderApplication.packageName),
                container, false);

        readingLayout = (LinearLayout) view.findViewById(AppUtils
                .getResourceId("reading_layout", "id"));

        if (ReaderApplication.getInstance().isSlideMode()) {
            // Slide mode shows the reading section only in PDF_TEXT_MODE; any other mode removes
            // it from the layout.
            readingLayout.setVisibility((AppConfig.viewMode == ViewMode.PDF_TEXT_MODE) ? View.VISIBLE
                    : View.GONE);
        } else {
            // Outside slide mode, PDF_TEXT_MODE shows the section. Otherwise it is GONE in
            // landscape and INVISIBLE in portrait, where it still takes up its space.
            readingLayout
                    .setVisibility((AppConfig.viewMode == ViewMode.PDF_TEXT_MODE) ? View.VISIBLE
                            : (ReaderApplication.getInstance().isLandscape()) ? View.GONE
                                    : View.INVISIBLE);

            tableLayout = (TableLayout) view.findViewById(AppUtils
                    .getResourceId("tableLayout1", "id"));

            int tableHeightDp = 0;

            // Putting the constant first means a null screenSize counts as not xlarge and does not
            // throw.
            if ("xlarge".equals(ReaderApplication.screenSize)) {

                // Landscape is 650 dp on every screen size; portrait is 550 dp on xlarge screens
                // and 450 dp on the rest.
                tableHeightDp = (ReaderApplication.getInstance().isLandscape()) ? 650
                        : 550;
            } else {

                tableHeightDp = (ReaderApplication.getInstance().isLandscape()) ? 650
                        : 450;
            }

            // In landscape the width is 0 with weight 1, so the weight sets it; in portrait it is
            // screenWidth pixels. The height is dp × density; for example, 450 dp at density 2.0
            // gives 900 px.
            tableLayout
                    .setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                            (ReaderApplication.getInstance().isLandscape()) ? 0
                                    : ReaderApplication.screenWidth,
                            (int) (tableHeightDp * ReaderActivity.density), 1f));
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
