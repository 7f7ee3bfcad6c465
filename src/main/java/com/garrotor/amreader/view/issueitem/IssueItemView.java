/*
 * Abstract card for one issue that maps the issue's status to a numeric currentState and to which
 * buttons, progress panels and delete controls show, forwarding taps to an IssueOperationListener.
 * Subclasses inflate and bind views during construction; bindIssue sets the image loader, issue
 * and listener, in that order, then updateState picks the state from ReaderApplication's id sets
 * and the given downloaded and purchased lists, leaving buttons to refreshActions. updateProgress
 * shows progress and, once current reaches max, updates the database, clears the issue's app-wide
 * state and calls onDownloadFinished. flipCard animates between cover and backView; click handlers
 * read currentState and animating at tap time.
 */
package com.garrotor.amreader.view.issueitem;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.analytics.Analytics;
import com.garrotor.amreader.billing.BillingManager;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.download.DownloadTaskManager;
import com.garrotor.amreader.issuecleanup.DeleteIssueNameTask;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.settings.SettingsStore;
import com.garrotor.amreader.util.DialogHelper;
import com.garrotor.amreader.view.ViewStyles;
import com.garrotor.amreader.view.issuelist.IssueListCallback;

import java.util.ArrayList;

public abstract class IssueItemView extends RelativeLayout {

    /**
     * Issue types that updateState checks before isDownloadable: any of them puts the card in
     * state 3 with the free label on actionButton.
     */
    public static final String[] SPECIAL_TYPES = {
            "always_free", "sponsored", "promotional"
    };

    /**
     * Codes stored in currentState and read by the click handlers and dispatchAction; 3 has no
     * constant and is the plain download state, in which a tap calls onDownload.
     */
    protected final int STATE_DELETING = 0;
    protected final int STATE_READING = 1;
    protected final int STATE_DOWNLOADED = 2;
    protected final int STATE_BUY = 4;
    protected final int STATE_PURCHASE = 5;

    /**
     * Starts in download state 3 until updateState picks another.
     */
    protected int currentState = 3;
    private final String TAG = "IssueItem";

    /**
     * updateProgress and updateState return early while this is null.
     */
    protected Issue issue = null;
    /**
     * Gates updateProgress, the part of updateState after the subscribe button, and
     * setupListeners; false unless a subclass changes it.
     */
    protected boolean interactive = false;
    /**
     * Selects the tablet paths, which hand work to the subclass.
     */
    protected boolean isTablet = false;
    /**
     * True from flip start until its end or cancel; the phone flip handler ignores taps while it
     * is set, so a tap cannot start a second flip mid-animation.
     */
    protected boolean animating = false;

    /**
     * Scale the card shrinks to during the flip; init sets 0.7 on tablets and 0.8 otherwise, and
     * maxScale restores full size.
     */
    private float flipScale = 0.8f;
    private final float maxScale = 1f;
    /**
     * Fade range of the flip: alpha goes from 1 to 0.6 on the way out and back to 1 on the way in.
     */
    private final float minAlpha = 0.6f;
    private final float maxAlpha = 1f;

    /**
     * Created by each constructor; only updateProgress's completion path outside a download uses
     * it, to remove the issue and its stored state.
     */
    SettingsStore settings;



    /**
     * Each constructor builds settings and then runs init to inflate, bind and wire the views.
     */
    public IssueItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        settings = new SettingsStore(context);
        init(context);
    }

    public IssueItemView(Context context) {
        super(context);
        settings = new SettingsStore(context);
        init(context);
    }

    public IssueItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        settings = new SettingsStore(context);
        init(context);
    }



    /**
     * This method will inflate the layout and bind views before you start working with them
     *
     * @param context
     */
    private void init(Context context) {
        // Order matters: bindViews fills the fields that setupListeners attaches handlers to, so
        // it must follow inflation and precede wiring.
        inflateLayout(context);
        bindViews();
        setupListeners();

        // app is assigned only after the three calls above, so those calls must not use it; the
        // click handlers read it later, at tap time.
        app = ReaderApplication.getInstance();

        // Tablets flip to a smaller scale (0.7 versus 0.8).
        if (app.isTablet()) {
            flipScale = 0.7F;
        } else {
            flipScale = 0.8F;
        }
    }



    /**
     * Set by bindIssue before setData, because setData's loadCover dereferences it whenever
     * coverImage exists.
     */
    protected ContentLoader imageLoader;
    protected ReaderApplication app;

    /**
     * Update the progress layout for download/unpacking
     *
     * @param max
     * @param current
     */
    public void updateProgress(int max, int current) {
        // not in interactive mode or no issue, do nothing
        if (!interactive || issue == null) {
            return;
        }

        Log.d("updateProgress of " + issue.getId(), "max=" + max + ", current=" + current);

        // max 0: the download's item count is not known yet, so nothing is finished.
        if (max <= 0) {
            return;
        }

        // The app's downloading set picks the views: an active download updates the unpack bar and
        // percent, anything else (such as a reading issue) updates downloadProgress and
        // downloadPercent.
        if (ReaderApplication.getInstance().getDownloadingIds().contains(issue.getId())) {
            // A current of max or more counts as finished. Integer percent: 45 of 200 gives 22%.
            // current must stay below 21,474,837 for current * 100 to fit an int.
            if (current < max) {
                // download not finished
                int percent = current * 100 / max;
                unpackPercent.setText(percent + "%");
                unpackProgress.setMax(max);
                unpackProgress.setProgress(current);
            } else {
                // download is finished
                unpackProgress.setProgress(0);
                // The finished bar is reset to empty with a 0.0% label, the same reset used when
                // unpacking starts.
                unpackPercent.setText("0.0%");

                // Marking the issue downloaded comes before the listener call, so
                // onDownloadFinished gets id lists that already include this issue. A partial
                // issue's download is its preview; the mark ends with it, so a later download
                // fetches the whole issue.
                if (app.getPartialIssues().remove(issue.getId())) {
                    ReaderApplication.database.saveDownloadedPreview(issue.getId());
                } else {
                    ReaderApplication.database.saveDownloadedIssue(issue.getId());
                }

                // These clears come before setDownloading(false), whose refreshActions checks the
                // app's unpacking and downloading id sets to choose between the progress panel and
                // the primary button.
                app.clearUnpackingState(issue.getId());
                app.clearDownloadState(issue.getId());
                app.clearPendingState(issue.getId());
                app.clearPurchaseState(issue.getId());

                DownloadTaskManager.removeRunningTask();
                Analytics.sendIssuePurchase(issue);


                // Lets refreshActions rebuild the button area from the app's purchased ids.
                setDownloading(false);


                if (operationListener != null) {
                    Log.w(TAG, "onFinishDownloading");
                    operationListener.onDownloadFinished(
                            issue, ReaderApplication.database.getDownloadedIssueIds(), ReaderApplication.database.getPurchasedIssueIds());
                }
            }
        } else {
            if (current < max) {
                int percent = current * 100 / max;
                downloadPercent.setText(percent + "%");
                downloadProgress.setMax(max);
                downloadProgress.setProgress(current);
            } else {

                // Completion outside a download takes a different path: the issue is dropped from
                // settings and from the database's downloaded list, its delete state is cleared
                // instead of its download state, and setDownloading is not called.
                settings.removeIssue(issue.getId());
                Log.i(TAG, "remove issue :"+issue.getId().toString());
                settings.clearIssueState(issue.getId());
                ReaderApplication.database.deleteDownloadedIssue(issue.getId());

                app.clearUnpackingState(issue.getId());
                app.clearDeleteState(issue.getId());
                app.clearPendingState(issue.getId());
                app.clearPurchaseState(issue.getId());

                DownloadTaskManager.removeRunningTask();
                Analytics.sendIssuePurchase(issue);

                // The listener gets id lists read after the deletion above.
                if (operationListener != null) {
                    Log.w(TAG, "onFinishDownloading");
                    operationListener.onDownloadFinished(
                            issue, ReaderApplication.database.getDownloadedIssueIds(), ReaderApplication.database.getPurchasedIssueIds());
                }
            }
        }
    }

    /**
     * Set by setOnIssueOperation and read at event time, so replacing it redirects later taps and
     * progress callbacks.
     */
    IssueOperationListener operationListener;

    /**
     * Load the inflater layout for the control
     *
     * @param context
     */
    protected abstract void inflateLayout(Context context);


    /**
     * Subclasses assign these in bindViews; only some uses check for null (titleText, subtitleText
     * and coverImage in setData and loadCover, downloadContainer in the flip), the rest
     * dereference them directly.
     */
    protected ViewGroup coverContainer;
    protected ImageView coverImage;
    protected TextView titleText;
    protected TextView subtitleText;
    protected Button actionButton;

    protected ViewGroup viewPanel;

    protected ViewGroup downloadContainer;
    protected TextView downloadPercent;
    protected ProgressBar downloadProgress;

    protected ViewGroup deleteContainer;
    protected ProgressBar deleteProgress;

    protected ViewGroup frontContainer;
    protected ViewGroup frontView;

    /**
     * The flip's back face; the flip listener reports !backView.isShown() as frontSide.
     */
    public ViewGroup backView;

    protected RelativeLayout buttonBar;
    protected Button subscribeButton;
    protected Button primaryButton;

    protected ProgressBar unpackProgress;
    protected TextView unpackPercent;
    protected RelativeLayout downloadingPanel;

    protected Button deleteButton;

    protected ImageButton cancelButton;



    /**
     * Bind your view to the class members here.
     */
    protected abstract void bindViews();

    /**
     * Calculate and set your layout here
     *
     * @param size
     */
    public abstract void setLayout(Point size);



    /**
     * Order matters: imageLoader must be set before setData loads the cover, and the listener
     * before updateState, whose progress replay can end in onDownloadFinished.
     */
    public void bindIssue(Issue issue, ArrayList<String> downloadedIds, ArrayList<String> purchasedIds, ContentLoader imageLoader, IssueOperationListener listener) {
        this.imageLoader = imageLoader;
        setData(issue);
        setOnIssueOperation(listener);
        updateState(downloadedIds, purchasedIds);
    }

    /**
     * Chooses the primary button, downloading panel and delete controls by priority: all hidden
     * for forced text mode or unviewable issues, then unpacking, downloading, purchased, and last
     * the subscribed and unsubscribed cases, which both enable the primary button and hide delete.
     * Example: a purchased issue for a subscriber shows the primary button plus the delete
     * container with its spinner hidden. issue must be non-null.
     */
    protected void refreshActions(ArrayList<String> purchasedIds) {
        // update for the button
        final String issueId = issue.getId();

        // do not show any options in text mode or for non-viewable issues
        if ((AppConfig.viewMode == ViewMode.TEXT_MODE && ReaderApplication.forceTextMode) || !issue.isViewable()) {
            buttonBar.setVisibility(View.GONE);
            deleteContainer.setVisibility(View.GONE);
        } else  if (app.getUnpackingIds().contains(issueId)) {
            // unpacking issue
            deleteContainer.setVisibility(View.GONE);

            // hide button, show unpackingPanel
            primaryButton.setVisibility(View.GONE);
            downloadingPanel.setVisibility(View.VISIBLE);

            // Unpacking starts from zero; later updateProgress calls fill in the bar.
            unpackProgress.setProgress(0);
            unpackPercent.setText("0.0%");
        } else if (app.getDownloadingIds().contains(issueId)) {
            // downloading - do not show any buttons
            deleteContainer.setVisibility(View.GONE);

            // Replays the progress stored in the app; if the stored current has already reached a
            // positive max, this runs updateProgress's completion path.
            updateProgress(app.getMaxProgress(issueId), app.getDownloadProgress(issueId));

            primaryButton.setVisibility(View.GONE);
            downloadingPanel.setVisibility(View.VISIBLE);
        } else if (purchasedIds.contains(issue.getId())) {
            downloadingPanel.setVisibility(View.GONE);
            primaryButton.setVisibility(View.VISIBLE);
            // Delete controls appear only for subscribers; the spinner stays hidden until a delete
            // is confirmed.
            if ( app.hasSubscription() ) {
                deleteContainer.setVisibility(View.VISIBLE);
                deleteProgress.setVisibility(View.GONE);
            } else {
            	deleteContainer.setVisibility(View.GONE);
            } 
            // Phones and tablets style the purchased primary button with different theme color
            // pairs.
            if (!isTablet) {
                ViewStyles.applyButtonStyle(ReaderApplication.getInstance().getThemeColors().accentColor, Color.WHITE, true, false, new Button[]{primaryButton});
            } else {
                ViewStyles.applyButtonStyle(ReaderApplication.getInstance().getThemeColors().baseColor, ReaderApplication.getInstance().getThemeColors().accentColor, true, false, new Button[]{primaryButton});
            }

        } else if (app.hasSubscription()) {
            // subscribed, not purchased or downloading
            deleteContainer.setVisibility(View.GONE);
            enablePrimaryButton();
        }  else {
            // no subscription
            enablePrimaryButton();
            deleteContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The subscribe button is set first, ahead of the interactive check, so non-interactive cards
     * update it too. After that the first matching case wins: deleting, reading, downloaded, then
     * the not-downloaded cases split into special type, must-buy and downloadable; only that last
     * group calls refreshActions.
     */
    public void updateState(ArrayList<String> downloadedIds, ArrayList<String> purchasedIds) {

        if(AppConfig.pendingSubscriptions.size()>0 && !IssueListCallback.isLoading()) {
            subscribeButton.setVisibility(View.VISIBLE);
        } else {
            this.subscribeButton.setVisibility(View.GONE);
        }



        // not interactive mode or no issue data, do nothing
        if (!interactive || issue == null) {
            return;
        }

        final String issueId = issue.getId();

        if (app.getDeletingIds().contains(issueId)) {
            // we are currently deleting this issue
            // hide or disable buttons
            currentState = STATE_DELETING;

            showDisabledButton();

            downloadContainer.setVisibility(View.INVISIBLE);
            deleteContainer.setVisibility(View.GONE);
                
            downloadProgress.setProgress(0);
            downloadPercent.setText("0%");

            // isTablet must only be true on a TabletLatestIssueItem, since each tablet branch in
            // updateState and setupListeners casts this to it and would otherwise throw
            // ClassCastException.
            if (isTablet) {
                ((TabletLatestIssueItem)this).setSpecialViewsState(currentState);
            } else {
                // action container visible
                if (coverImage.getVisibility() == View.VISIBLE) {
                    viewPanel.setVisibility(View.VISIBLE);
                } else {
                    // flip the card
                    flipCard();
                }
            }
        }  else if (app.getReadingIds().contains(issueId)) {
            // show progress for this issue
            currentState = STATE_READING;

            // The download bar shows only on the cover face; the flip's face swap shows it again
            // for a reading card.
            if (coverImage.getVisibility() == View.VISIBLE) {
                downloadContainer.setVisibility(View.VISIBLE);
            }
            deleteContainer.setVisibility(View.GONE);
            viewPanel.setVisibility(View.INVISIBLE);
            // Replays stored progress; unless the issue is also in the app's downloading set, this
            // fills downloadProgress.
            updateProgress(app.getMaxProgress(issueId), app.getDownloadProgress(issueId));

            if (!isTablet) {
                showDisabledButton();
                // getIdentifier looks the string resource up by name at run time and setText(int)
                // shows it; a missing name yields 0, which setText rejects with
                // Resources.NotFoundException.
                actionButton.setText(ReaderApplication.resources.getIdentifier("ViewText", "string", ReaderApplication.packageName));
                actionButton.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.INVISIBLE);
            } else {
                ((TabletLatestIssueItem)this).setSpecialViewsState(currentState);
            }
        } else if (null != downloadedIds && downloadedIds.contains(issueId)) {
        	currentState = STATE_DOWNLOADED;
            // this issue is downloaded
            downloadContainer.setVisibility(View.INVISIBLE);
            viewPanel.setVisibility(View.INVISIBLE);

            // Subscribers get the delete controls; others see a disabled primary button and the
            // View label, or on tablets whatever the subclass shows for STATE_DOWNLOADED.
            if ( app.hasSubscription() ) {
                deleteContainer.setVisibility(View.VISIBLE);
                deleteProgress.setVisibility(View.GONE);
            } else {
            	deleteContainer.setVisibility(View.GONE);

                if (isTablet) {
                    ((TabletLatestIssueItem)this).setSpecialViewsState(currentState);
                } else {
                    showDisabledButton();
                    actionButton.setText(ReaderApplication.resources.getIdentifier("ViewText", "string", ReaderApplication.packageName));
                    actionButton.setVisibility(View.VISIBLE);
                    subtitleText.setVisibility(View.INVISIBLE);
                }
            }  
        } else {
        	// check if this is free issue or not
            String type = issue.getType();
            if (type.equals(SPECIAL_TYPES[0]) || type.equals(SPECIAL_TYPES[1]) || type.equals(SPECIAL_TYPES[2])) {
                // A special type gets download state 3 and the free label even when isDownloadable
                // is false, because this check comes first.
                currentState = 3;

                if (!isTablet) {
                    subtitleText.setVisibility(View.INVISIBLE);
                } else {
                    ((TabletLatestIssueItem)this).setSpecialViewsState(currentState);
                }

                actionButton.setText(ReaderApplication.resources.getIdentifier("btnFree", "string", ReaderApplication.packageName));
                actionButton.setVisibility(View.VISIBLE);
          
            } else {                
                // Not downloadable means it must be bought: with billing available a tap calls
                // onPurchase (STATE_PURCHASE), otherwise onBuyNow (STATE_BUY).
                if (!issue.isDownloadable()) {
                    if (!isTablet) {

                        // this issue should be purchased separately
                        if (!BillingManager.getInstance(getContext(), DownloadDispatcher.getInstance()).isAvailable()) {
                            currentState = STATE_BUY;
                        } else {
                            currentState = STATE_PURCHASE;
                        }

                        actionButton.setText(ReaderApplication.resources.getIdentifier("buyissueText", "string", ReaderApplication.packageName));
                        actionButton.setVisibility(View.VISIBLE);
                        subtitleText.setVisibility(View.VISIBLE);
                    } else {
                        // this issue should be purchased separately
                        if (!BillingManager.getInstance(getContext(), DownloadDispatcher.getInstance()).isAvailable()) {
                            currentState = STATE_BUY;
                        } else {
                            currentState = STATE_PURCHASE;
                        }
                        
                        ((TabletLatestIssueItem)this).setSpecialViewsState(currentState);
                    }
                } else {
                    // Downloadable and not special: a tap starts the download.
                    currentState = 3;

                    if (!isTablet) {
                        actionButton.setText(ReaderApplication.resources.getIdentifier("DownloadText", "string", ReaderApplication.packageName));
                        subtitleText.setVisibility(View.INVISIBLE);
                    } else {
                        ((TabletLatestIssueItem)this).setSpecialViewsState(currentState);
                    }

                    actionButton.setVisibility(View.VISIBLE);
                }
            }
            
            // Both containers are hidden afterwards, so a not-downloaded card shows neither the
            // download bar nor viewPanel.
            refreshActions(purchasedIds);
            downloadContainer.setVisibility(View.INVISIBLE);
            viewPanel.setVisibility(View.INVISIBLE);
        }      
    }

    /**
     * Shows the downloading panel instead of the primary button,
     * or refreshes the buttons when not downloading.
     * 
     * @param downloading
     */
    public void setDownloading(boolean downloading) {
        if (downloading) {
            primaryButton.setVisibility(View.GONE);
            downloadingPanel.setVisibility(View.VISIBLE);

            unpackProgress.setProgress(0);
            unpackPercent.setText("0.0%");
        } else {
            // Uses the app's purchased ids, not a list from the caller.
            refreshActions(ReaderApplication.getInstance().getPurchasedIssueIds());
        }
    }

    /**
     * Connect all the click listeners here
     */
    protected void setupListeners() {
        // interactive and isTablet are read once here, so changing them after this call does not
        // change which handlers are attached.
        if (!interactive) {
            return;
        }

        View.OnClickListener onActionListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (operationListener == null) {
                    return;
                }

                // Taps act on currentState at tap time: STATE_DELETING (0) has no case, so a tap
                // while deleting does nothing, and downloaded and reading both open the issue.
                switch (currentState) {
                    case STATE_DOWNLOADED:
                        // fall to STATE_READING
                    case STATE_READING:
                        Log.w(TAG, "onView");
                        operationListener.onView(issue);
                        break;
                    case 3:
                        Log.w(TAG, "onDownload");
                        operationListener.onDownload(issue);
                        break;
                    case STATE_PURCHASE:
                        Log.w(TAG, "onPurchase");
                        operationListener.onPurchase(issue);
                        break;
                    case STATE_BUY:
                        Log.w(TAG, "onBuyNow");
                        operationListener.onBuyNow();
                        break;
                }
            }
        };
        
        // On phones, tapping the cover or the back face flips the card; tablets hand the action
        // listener to the subclass instead.
        if (!isTablet) {
	        View.OnClickListener onFlipListener = new OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	                if (!animating) {
	                    flipCard();
	                }
	            }
	        };
	        
	        coverImage.setOnClickListener(onFlipListener);
	        backView.setOnClickListener(onFlipListener);
	        
	        backView.setOnLongClickListener(new OnLongClickListener() {
	
	            @Override
	            public boolean onLongClick(View v) {
	                if (operationListener != null) {
	                    operationListener.onLongPress(issue);
	                }
	
	                // Returning true consumes the long press, so no click, and so no flip, follows
	                // it.
	                return true;
	            }
	        });
        } else {
        	((TabletLatestIssueItem)this).setButtonClickListener(onActionListener);
        }
        
        actionButton.setOnClickListener(onActionListener);       
        
        coverImage.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (operationListener != null) {
                    operationListener.onLongPress(issue);
                }

                return true;
            }
        });
        
        primaryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.w(TAG, "onPreview");
                // A purchased issue is previewed directly; otherwise the card needs network,
                // switches to the downloading panel and asks for a preview with the second
                // argument true, and without network only a dialog is shown.
                if ( app.isPurchased(issue.getId()) ) {
                    // if it is purchased, it is for preview
                    operationListener.onPreview(issue, false);
                } else {
                    if ( ReaderApplication.isNetworkAvailable ) {
                        setDownloading(true);
                        // if it is not purchased set it for preview
                        operationListener.onPreview(issue, true);
                    } else {
                        DialogHelper.showNoInternetDialog(getContext());
                    }
                }
              
            }
        });
        
        subscribeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.w(TAG, "onSubscribe");
				operationListener.onSubscribe(issue);
			}
		});

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( operationListener != null ) {
                    Log.w(TAG, "onCancelDeLeting");
                    operationListener.onCancelDelete(issue);
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion starts only from the dialog's confirm callback: the spinner shows,
                // DeleteIssueNameTask gets the issue id, and its finish callback hides the spinner
                // and sends event 22 with the issue to the DownloadDispatcher.
                DialogHelper.showConfirmDeleteDialog(getContext(), issue.getTitle(), new DeleteConfirmCallback() {
                    @Override
                    public void onConfirmed() {
                    	deleteProgress.setVisibility(View.VISIBLE);
                        DeleteIssueNameTask task = new DeleteIssueNameTask(new DeleteFinishedCallback() {
                            @Override
                            public void onDeleted() {
                                Log.w(TAG, "onFinishDeLeting");
                                deleteProgress.setVisibility(View.GONE);
                                DownloadDispatcher.getInstance().handleEvent(22, null, issue);
                            }
                        });
                        task.execute(new String[]{issue.getId()});
                    }
                });
            }
        });
    }

    /**
     * Load the cover.
     */
    protected void loadCover() {
        // imageLoader must already be set; bindIssue assigns it before calling setData.
        if (coverImage != null) {
            imageLoader.displayImage(issue.getCoverUrl(), coverImage, true);
        }
    }

    /**
     * set disabled and/or hidden to all buttons
     */
    protected void showDisabledButton() {
        // Same hiding rule as refreshActions; otherwise the primary button replaces the
        // downloading panel but stays disabled at 30% opacity.
        if ((AppConfig.viewMode == ViewMode.TEXT_MODE && ReaderApplication.forceTextMode) || !issue.isViewable()) {
            buttonBar.setVisibility(View.GONE);
        } else {
            buttonBar.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            downloadingPanel.setVisibility(View.GONE);

            primaryButton.setEnabled(false);
            primaryButton.setAlpha(0.3F);
        }
    }

    /**
     * enable primary button
     */
    public void enablePrimaryButton() {
        // Undoes showDisabledButton: the button is enabled at full opacity, the bar is shown, and
        // phones and tablets get their own color pairs.
        downloadingPanel.setVisibility(View.GONE);

        primaryButton.setEnabled(true);
        primaryButton.setAlpha(1.0F);

        buttonBar.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.VISIBLE);

        if (!isTablet) {
            ViewStyles.applyButtonStyle(Color.WHITE,
                    ReaderApplication.getInstance().getThemeColors().accentColor, true, true, new Button[]{primaryButton});
        } else {
            ViewStyles.applyButtonStyle(ReaderApplication.getInstance().getThemeColors().accentColor,
                    ReaderApplication.getInstance().getThemeColors().baseColor, true, true, new Button[]{primaryButton});
        }
    }

    /**
     * Flip the issue object to the info/action panel
     */
    public void flipCard() {



        // Fading animations
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(null, "alpha", new float[] { minAlpha, maxAlpha });
        // The flip lasts 500 ms: the out animators run first (rotation 0 to 90 over 0-250 ms,
        // scale and alpha down over 0-200 ms), then the in animators (rotation -90 to 0 over
        // 250-500 ms, scale and alpha back up over 300-500 ms). At 250 ms the card is edge-on,
        // which is when rotateOut's listener swaps faces.
        fadeIn.setDuration(200L);
        fadeIn.setStartDelay(300L);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(null, "alpha", new float[] { maxAlpha, minAlpha });
        fadeOut.setDuration(200L);

        // Scaling animations
        ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(null, "scaleX", new float[] { flipScale, maxScale });
        scaleXIn.setDuration(200L);
        scaleXIn.setStartDelay(300L);

        ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(null, "scaleY", new float[] { flipScale, maxScale });
        scaleYIn.setDuration(200L);
        scaleYIn.setStartDelay(300L);

        ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(null, "scaleX", new float[] { maxScale, flipScale });
        scaleXOut.setDuration(200L);
        ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(null, "scaleY", new float[] { maxScale, flipScale });
        scaleYOut.setDuration(200L);

        // Rotating animations
        ObjectAnimator rotateIn = ObjectAnimator.ofFloat(null, "rotationY", new float[] { -90f, 0f});
        rotateIn.setDuration(250L);
        rotateIn.setStartDelay(250L);
        ObjectAnimator rotateOut = ObjectAnimator.ofFloat(null, "rotationY", new float[] { 0f, 90f });
        rotateOut.setDuration(250L);
        // This one listen for switch state between show and hide the views
        rotateOut.addListener(new Animator.AnimatorListener() {
            // SignInIssueItem flips frontView, other cards flip coverImage; going to the back
            // hides the download bar, and coming back shows it only while reading.
            private void updateFlipFace() {
                View targetToAnimate;

                if (IssueItemView.this instanceof SignInIssueItem) {
                    targetToAnimate = frontView;
                } else {
                    targetToAnimate = coverImage;
                }

                if (targetToAnimate.getVisibility() == View.VISIBLE) {
                    targetToAnimate.setVisibility(View.INVISIBLE);
                    if ( downloadContainer != null ) {
                        downloadContainer.setVisibility(View.INVISIBLE);
                    }
                    
                    backView.setVisibility(View.VISIBLE);
                } else {
                    targetToAnimate.setVisibility(View.VISIBLE);
                    if ( downloadContainer != null ) {
                        if ( currentState == STATE_READING ) {
                        	downloadContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    backView.setVisibility(View.INVISIBLE);
                }

                // while deleting, make sure the view panel is shown
                if (currentState == STATE_DELETING) {
                    if (viewPanel.getVisibility() != View.VISIBLE) {
                        viewPanel.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A cancelled flip still swaps faces, so the faces stay in step with the flip that was
            // started.
            @Override
            public void onAnimationCancel(Animator arg0) {
                updateFlipFace();
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                updateFlipFace();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
                // no action
            }

            @Override
            public void onAnimationStart(Animator arg0) {
                // no action
            }
        });

        // All eight start together; only the start delays create the two phases.
        AnimatorSet flipAnimation = new AnimatorSet();
        flipAnimation.playTogether(rotateOut, rotateIn, scaleYIn, scaleYOut, scaleXIn, scaleXOut, fadeIn, fadeOut);
         // setTarget on the set gives every child animator, created with a null target, this view
         // as its target.
         flipAnimation.setTarget(this);
        flipAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
                animating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
                animating = false;

                if (operationListener != null) {
                    // At start frontSide is the side shown before the flip, at end the side shown
                    // after it, since the face swap happens in between.
                    operationListener.onFlipEnd(IssueItemView.this, !backView.isShown());
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;

                if (operationListener != null) {
                    operationListener.onFlipStart(IssueItemView.this, !backView.isShown());
                }
            }
        });

        // software layer while the flip runs
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        flipAnimation.start();
    }
    
    /**
     * Runs the action-button outcome for the download, purchase and buy states without a tap; the
     * viewing and deleting states do nothing, and operationListener must be set for the other
     * three.
     */
    public void dispatchAction() {
    	    
    	switch (currentState) {        
        case 3:
            operationListener.onDownload(issue);
            break;
        case STATE_PURCHASE:
            operationListener.onPurchase(issue);
            break;
        case STATE_BUY:
            operationListener.onBuyNow();
            break;
    	}
    }

    public int getCurrentState() {
      return currentState;
    }

    public Issue getData() {
        return issue;
    }

    /**
     * Set the issue model to the view
     * 
     * @param issue
     */
    public void setData(Issue issue) {
        this.issue = issue;

        // A null issue is stored but leaves the views untouched.
        if (this.issue != null) {
            if (titleText != null) {
                titleText.setText(this.issue.getTitle());
            }

            // display cover also
            loadCover();


            // A null subtitle keeps whatever text subtitleText already had.
            if (subtitleText != null && this.issue.getSubtitle() != null) {
                subtitleText.setText(this.issue.getSubtitle());
            }
        }
    }


    /**
     * Set the operation listener
     *
     * @param operationListener
     */
    public void setOnIssueOperation(IssueOperationListener operationListener) {
        this.operationListener = operationListener;
    }


}
