/*
 * Builds the tablet card for the latest issue: it inflates a layout and finds its views by
 * resource name, sizes the cover and buttons from a given cell size, colors them from the app
 * theme, and switches button groups by a status code. inflateLayout sets the interactive flag
 * last, and both bindViews and setLayout do nothing but log until it is set. setLayout fills
 * buttonHeight and verticalPadding, which updateMargins reads. Until setLayout has run, both are
 * zero and the margins it computes are too small. updateState and setLayout each end by calling
 * updateMargins.
 */
package com.garrotor.amreader.view.issueitem;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ThemeColors;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.issuelist.TabletIssueListView;
import com.garrotor.amreader.view.ViewStyles;

import java.util.ArrayList;

public class TabletLatestIssueItem extends IssueItemView {
    protected Button viewButton;
    protected Button priceButton;
    protected Button buyButton;
    private TextView issueDescription;
    private ScrollView scrollView;
    /**
     * Height in pixels given to every button row. It is written only by setLayout and is zero
     * before that.
     */
    private int buttonHeight;
    /**
     * Space above and below the cover inside its holder. It is written only by setLayout and
     * reused as the base bottom margin by updateMargins.
     */
    private int verticalPadding;
    protected RelativeLayout layoutOperation;
    /**
     * Resolved by name when the instance is created. If the name is not found, getIdentifier
     * returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
     */
    private final int paddingVertical = getResources()
            .getDimensionPixelSize(ReaderApplication.resources
                    .getIdentifier("padding_vertical_buttons_issue_store_front",
                            "dimen", ReaderApplication.packageName));
    protected LinearLayout layoutBuy;

    public TabletLatestIssueItem(Context context) {
        super(context);
    }

    public TabletLatestIssueItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletLatestIssueItem(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Lays out three layers from the current visibility: the subscribe button at the bottom, the
     * view button or button bar stacked above it, and the scrolling description filling the space
     * between the top and bottom button rows.
     */
    private void updateMargins() {
        // Column spacing plus half the edge margin, rounded by the +0.5 cast. This matches leftM
        // in setLayout, so the right margins here agree with the ones set there.
        int g = TabletIssueListView.columnSpacing
                + (int) (TabletIssueListView.edgeMargin / 2 + 0.5);
        // When the subscribe button is shown, the view button and button bar are lifted by one
        // button height plus padding so they sit above it instead of overlapping it.
        if (subscribeButton.getVisibility() == View.VISIBLE) {
            ((RelativeLayout.LayoutParams) viewButton.getLayoutParams())
                    .setMargins(
                            0,
                            0,
                            g / 2,
                            verticalPadding + buttonHeight + paddingVertical);
            ((RelativeLayout.LayoutParams) buttonBar.getLayoutParams())
                    .setMargins(
                            0,
                            0,
                            g / 2,
                            verticalPadding + buttonHeight + paddingVertical);
        } else {
            ((RelativeLayout.LayoutParams) viewButton.getLayoutParams())
                    .setMargins(0, 0, g / 2, verticalPadding);
            ((RelativeLayout.LayoutParams) buttonBar.getLayoutParams())
                    .setMargins(0, 0, g / 2, verticalPadding);
        }
        int leftM = 0;
        // The right and top margins start at 10dp, converted to pixels for the current density.
        int rightM = (int) AppUtils.dpToPx(10.0f, getContext());
        int topM = (int) AppUtils.dpToPx(10.0f, getContext());
        int bottomM = verticalPadding;

        // Any visible top-row group reserves one button height above the description. With none
        // visible, topM becomes 0, which also drops the 10dp gap.
        if (layoutBuy.getVisibility() == View.VISIBLE
                || actionButton.getVisibility() == View.VISIBLE
                || downloadContainer.getVisibility() == View.VISIBLE
                || viewPanel.getVisibility() == View.VISIBLE) {
            topM = topM + buttonHeight;
        } else {
            topM = 0;
        }
        if (subscribeButton.getVisibility() == View.VISIBLE) {
            // Each visible bottom row adds its height plus padding. For example, with buttonHeight
            // 71, verticalPadding 33 and both rows shown, bottomM = 33 + 2 × (paddingVertical +
            // 71).
            bottomM = paddingVertical + buttonHeight + bottomM;
        }
        if (viewButton.getVisibility() == View.VISIBLE
                || buttonBar.getVisibility() == View.VISIBLE) {
            bottomM = bottomM + paddingVertical + buttonHeight;
        }
        ((RelativeLayout.LayoutParams) scrollView.getLayoutParams())
                .setMargins(leftM, topM, rightM, bottomM);
        // setMargins changes the existing params object in place and does not trigger a layout
        // pass itself, so a new pass is requested here.
        scrollView.requestLayout();
    }

    @Override
    protected void bindViews() {
        // Before inflateLayout runs, the view fields are unassigned, so styling is skipped and
        // only logged.
        if (!interactive) {
            Log.e("TabletIssueItem",
                    "setColorBackground failed. initialized=" + interactive);
            return;
        } else {

            ThemeColors themeColor = ReaderApplication.getInstance()
                    .getThemeColors();

            // Filled buttons take the primary and accent colors. View and price get the two colors
            // in the opposite order, and with the fourth flag false.
            ViewStyles.applyButtonStyle(themeColor.primaryColor, themeColor.accentColor, true,
                    true, new Button[]{subscribeButton, actionButton, primaryButton,
                    buyButton});

            ViewStyles.applyButtonStyle(themeColor.accentColor, themeColor.primaryColor, true,
                    false, new Button[]{viewButton, priceButton});

            // The delete button uses fixed values here rather than theme colors.
            ViewStyles.applyButtonStyle(0, -1, true, true, new Button[]{deleteButton});

            ViewStyles.applyProgressStyle(themeColor.primaryColor, 0, unpackProgress);
            ViewStyles.applyProgressStyle(themeColor.accentColor, 0, downloadProgress);

            ViewStyles.applyTextColor(themeColor.accentColor, new TextView[]{issueDescription,
                    titleText, downloadPercent});
            ViewStyles.applyTextColor(themeColor.primaryColor, new TextView[]{unpackPercent});
            // deleteContainer is also passed to the call at the end of this method. That later
            // call's settings are the ones it keeps.
            ViewStyles.applyGroupBackground(themeColor.primaryColor, 0, false, false,
                    deleteContainer, viewPanel, downloadContainer);
            ViewStyles.applyGroupBackground(themeColor.accentColor, 0, true, false,
                    downloadingPanel);
            ViewStyles.applyGroupBackground(themeColor.primaryColor, 0, true, false,
                    coverContainer, deleteContainer);

        }
    }

    @Override
    protected void inflateLayout(Context context) {
        // Every layout and id is looked up by name at run time. Each cast assumes the named view
        // has that type, and a mismatch throws ClassCastException.
        LayoutInflater.from(context).inflate(ReaderApplication.resources
                .getIdentifier("zinio_issue_item_latest", "layout",
                        ReaderApplication.packageName), this);
        coverContainer = (ViewGroup) findViewById(ReaderApplication.resources
                .getIdentifier("ln_zinio_issue_latest", "id",
                        ReaderApplication.packageName));
        backView = (RelativeLayout) findViewById(ReaderApplication.resources
                .getIdentifier("rlRight", "id", ReaderApplication.packageName));
        layoutOperation = (RelativeLayout) findViewById(ReaderApplication.resources
                .getIdentifier("layout_operation_latest_issue", "id",
                        ReaderApplication.packageName));
        coverImage = (ImageView) findViewById(ReaderApplication.resources
                .getIdentifier("img_front_issue_latest", "id",
                        ReaderApplication.packageName));
        titleText = (TextView) findViewById(ReaderApplication.resources
                .getIdentifier("tvMonth", "id", ReaderApplication.packageName));
        issueDescription = (TextView) findViewById(ReaderApplication.resources
                .getIdentifier("tvIssueDes", "id",
                        ReaderApplication.packageName));
        scrollView = (ScrollView) findViewById(ReaderApplication.resources
                .getIdentifier("child_srollView", "id",
                        ReaderApplication.packageName));
        actionButton = (Button) findViewById(ReaderApplication.resources
                .getIdentifier("issue_item_download_button", "id",
                        ReaderApplication.packageName));
        primaryButton = (Button) findViewById(ReaderApplication.resources
                .getIdentifier("issue_item_preview_button", "id",
                        ReaderApplication.packageName));
        subscribeButton = (Button) findViewById(ReaderApplication.resources
                .getIdentifier("issue_item_subcribe_button", "id",
                        ReaderApplication.packageName));
        viewPanel = (ViewGroup) findViewById(ReaderApplication.resources
                .getIdentifier("layout_download_prepare_item_home", "id",
                        ReaderApplication.packageName));
        downloadContainer = (ViewGroup) findViewById(ReaderApplication.resources
                .getIdentifier("layout_download_info_container_item_latest_home",
                        "id", ReaderApplication.packageName));
        downloadProgress = (ProgressBar) findViewById(ReaderApplication.resources
                .getIdentifier("pgb_download_progress_item_latest_home", "id",
                        ReaderApplication.packageName));
        downloadPercent = (TextView) findViewById(ReaderApplication.resources
                .getIdentifier("tv_download_percent_item_latest_home", "id",
                        ReaderApplication.packageName));
        buttonBar = (RelativeLayout) findViewById(ReaderApplication.resources
                .getIdentifier("rl_preview", "id", ReaderApplication.packageName));
        downloadingPanel = (RelativeLayout) findViewById(ReaderApplication.resources
                .getIdentifier("layout_download_info_container_item_preview",
                        "id", ReaderApplication.packageName));
        unpackProgress = (ProgressBar) findViewById(ReaderApplication.resources
                .getIdentifier("pgb_download_progress_item_preview_home_tablet",
                        "id", ReaderApplication.packageName));
        unpackPercent = (TextView) findViewById(ReaderApplication.resources
                .getIdentifier("tv_download_percent_item_preview_home_tablet",
                        "id", ReaderApplication.packageName));
        deleteContainer = (ViewGroup) findViewById(ReaderApplication.resources
                .getIdentifier("layout_containner_delete_item_home", "id",
                        ReaderApplication.packageName));
        deleteProgress = (ProgressBar) findViewById(ReaderApplication.resources
                .getIdentifier("pb_delete_item_home", "id",
                        ReaderApplication.packageName));
        deleteButton = (Button) findViewById(ReaderApplication.resources
                .getIdentifier("btn_delete_item_home", "id",
                        ReaderApplication.packageName));
        cancelButton = (ImageButton) findViewById(ReaderApplication.resources
                .getIdentifier("btn_cancel_item_home", "id",
                        ReaderApplication.packageName));
        layoutBuy = (LinearLayout) findViewById(ReaderApplication.resources
                .getIdentifier("layout_buy_issue_latest_home_tablet", "id",
                        ReaderApplication.packageName));
        viewButton = (Button) findViewById(ReaderApplication.resources
                .getIdentifier("issue_item_view_button", "id",
                        ReaderApplication.packageName));
        priceButton = (Button) findViewById(ReaderApplication.resources
                .getIdentifier("issue_item_price_button", "id",
                        ReaderApplication.packageName));
        buyButton = (Button) findViewById(ReaderApplication.resources
                .getIdentifier("issue_item_buy_button", "id",
                        ReaderApplication.packageName));
        // The flags are set only after every field is assigned, so bindViews and setLayout never
        // see a half-bound card.
        isTablet = true;
        interactive = true;
    }

    /**
     * Only the buy and view buttons get the listener. The price button is left unwired.
     */
    protected void setButtonClickListener(OnClickListener clickListener) {
        buyButton.setOnClickListener(clickListener);
        viewButton.setOnClickListener(clickListener);
    }

    /**
     * Visibility may change in the superclass call, so the margins are recomputed after it
     * returns.
     */
    @Override
    public void updateState(ArrayList<String> viewableTypes,
            ArrayList<String> issueTypes) {
        super.updateState(viewableTypes, issueTypes);
        updateMargins();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setData(Issue data) {
        super.setData(data);
        // A null issue leaves the previous description text in place.
        if (issue != null) {
            issueDescription.setText(issue.getDescription());
        }
    }

    @Override
    public void setLayout(Point size) {

        if (!interactive) {
            Log.e("TabletIssueItem",
                    "setColorBackground failed. initialized=" + interactive);
            return;
        } else {

            float scaleFactor = 1f;
            int realWidth = size.x;
            // Cover height is derived from the cell height. Worked example: size.y 700 gives
            // realHeight (int)(700 / 1.1827586) = 591, and buttonHeight (int)(591 × 0.12068965) =
            // 71.
            int realHeight = (int) (size.y / 1.1827586F);

            buttonHeight = (int) (realHeight * 0.12068965F);

            int leftM = TabletIssueListView.columnSpacing
                    + (int) (TabletIssueListView.edgeMargin / 2 + 0.5);
            int topM = TabletIssueListView.columnSpacing / 2;
            int holderWidth;
            // On "large" screens the holder spans three cover widths and two column spacings, and
            // the cover and holder are scaled up by 1.1. Otherwise it spans two cover widths plus
            // the left margin.
            if (ReaderApplication.screenSize.equals("large")) {
                holderWidth = 2 * TabletIssueListView.columnSpacing + 3 * size.x;
                scaleFactor = 1.1f;
            } else {
                holderWidth = leftM + size.x * 2;
            }

            // size.y * 16 / 17 is integer arithmetic, done before the float scale. With size.y 700
            // that is 11200 / 17 = 658, so holderHeight is 658 at scale 1.
            int holderHeight = (int) (size.y * 16 / 17 * scaleFactor);
            // coverContainer
            RelativeLayout.LayoutParams coverContLayout = new RelativeLayout.LayoutParams(
                    holderWidth, holderHeight);
            coverContLayout.setMargins(leftM, topM, 0, 0);

            coverContainer.setLayoutParams(coverContLayout);
            // coverImage
            int coverW = (int) (scaleFactor * realWidth);
            int coverH = (int) (scaleFactor * realHeight);
            RelativeLayout.LayoutParams coverImageLayout = new RelativeLayout.LayoutParams(
                    coverW, coverH);
            coverImageLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            // Half the left margin on each side keeps the cover centered horizontally in its
            // holder slot.
            coverImageLayout.setMargins(leftM / 2, 0, leftM / 2, 0);

            coverImage.setLayoutParams(coverImageLayout);
            // Size allocation for views.
            actionButton.getLayoutParams().height = buttonHeight;
            // All button rows share one height, which lets updateMargins stack rows by adding
            // whole buttonHeight units.
            deleteButton.getLayoutParams().height = buttonHeight;
            primaryButton.getLayoutParams().height = buttonHeight;
            downloadingPanel.getLayoutParams().height = buttonHeight;
            subscribeButton.getLayoutParams().height = buttonHeight;
            viewButton.getLayoutParams().height = buttonHeight;
            priceButton.getLayoutParams().height = buttonHeight;
            buyButton.getLayoutParams().height = buttonHeight;
            layoutOperation.getLayoutParams().height = buttonHeight;

            // The leftover holder height is split above and below the cover. For the example:
            // (int)(658 − 591) / 2 = 33. The cast applies before the integer halving.
            verticalPadding = (int) (holderHeight - scaleFactor * realHeight) / 2;
            ((RelativeLayout.LayoutParams) titleText.getLayoutParams())
                    .setMargins(0, verticalPadding, leftM / 2, paddingVertical);

            ((RelativeLayout.LayoutParams) layoutOperation.getLayoutParams())
                    .setMargins(0, 0, leftM / 2, 0);
            ((RelativeLayout.LayoutParams) subscribeButton.getLayoutParams())
                    .setMargins(0, 0, leftM / 2, verticalPadding);
            // Runs last so the margins use the buttonHeight and verticalPadding just computed.
            updateMargins();
        }
    }

    /**
     * Only visibility is changed here, and margins are not recomputed. Statuses 1 and 2 produce
     * the same result. Status 0 touches only viewPanel and actionButton, leaving the other groups
     * as they were.
     */
    protected void setSpecialViewsState(int status) {
        if (status == 0) {
            viewPanel.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
        } else if (status == 1) {
            buttonBar.setVisibility(View.GONE);
            viewButton.setVisibility(View.VISIBLE);
            layoutBuy.setVisibility(View.GONE);

            actionButton.setVisibility(View.GONE);
        } else if (status == 2) {
            buttonBar.setVisibility(View.GONE);
            viewButton.setVisibility(View.VISIBLE);
            layoutBuy.setVisibility(View.GONE);

            actionButton.setVisibility(View.GONE);
        } else if (status == 3) {
            layoutBuy.setVisibility(View.GONE);
            // INVISIBLE keeps the view button's space in the layout, and updateMargins still
            // counts it as not visible.
            viewButton.setVisibility(View.INVISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
            viewButton.setVisibility(View.INVISIBLE);
            // Any status other than 0 to 3 shows the buy group and reads issue, so setData must
            // have supplied a non-null issue first.
            layoutBuy.setVisibility(View.VISIBLE);
            // A null or empty price keeps whatever text the price button already had.
            if (issue.getPrice() != null && !issue.getPrice().isEmpty()) {
                priceButton.setText(issue.getPrice());
            }
        }
    }
}
