/*
 * Shows a payment form as a retained dialog fragment and runs a Braintree card purchase from it.
 * onAttach reads the product codes, price, title and subscription flag. onCreateView builds the
 * view once, then either shows the cached stored card or fetches it behind a waiting dialog. The
 * purchase button builds a BraintreePurchase from the form and hands it to the presenter to check;
 * for a stored card it opens the confirm dialog directly. onAccept pays with the stored card or
 * tokenizes the entered one, and loadContent follows each server answer through a customer update,
 * a transaction, success or an error dialog.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestAction;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.executor.ResultCode;
import com.garrotor.amreader.listener.AcceptListener;
import com.garrotor.amreader.listener.ContentController;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.listener.EditTextBackListener;
import com.garrotor.amreader.listener.ReaderControls;
import com.garrotor.amreader.listener.ReaderPresenter;
import com.garrotor.amreader.model.AuthInfo;
import com.garrotor.amreader.model.BraintreePurchase;
import com.garrotor.amreader.model.CancelResult;
import com.garrotor.amreader.settings.SettingsStore;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DialogHelper;
import com.garrotor.amreader.view.EditTextBackEvent;
import com.garrotor.amreader.view.ViewStyles;
import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface callbacks take on payment meanings here. The ReaderControls methods switch between
 * the stored-card and new-card layouts. The progress, error and retry callbacks mark form fields
 * as required. loadContent receives every ApiRequest answer.
 */
public class PaymentFragment extends android.support.v4.app.DialogFragment implements
    View.OnClickListener,
    View.OnFocusChangeListener,
    AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener,
    EditTextBackListener,
    ReaderControls,
    AcceptListener,
    ContentLoader {

    /**
     * Handed to HomeActivity.handleActivityResult together with RESULT_OK after a successful
     * transaction.
     */
    public static int REQUEST_CODE = 1001;
    /**
     * Argument keys read in onAttach. The value under KEY_IS_SUBS picks which description format
     * setPaymentDescription uses.
     */
    public static String KEY_PRODUCT_CODES = "productCodesKey";
    public static String KEY_PRICE_CURRENCY = "priceCurrencyKey";
    public static String KEY_TITLE_NAME_SUB = "titleName_Sub";
    public static String KEY_IS_SUBS = "isSubsKey";

    /**
     * Purchase details start empty and are replaced by the arguments in onAttach, then by
     * restoreCardInfo when a form is cached. productCodes goes into every transaction request; the
     * other three feed the description and the confirm dialog.
     */
    String productCodes = "";
    private String priceCurrency = "";
    private String titleName = "";
    Boolean isSubs = false;

    private View rootView;
    private FrameLayout container;
    private ViewGroup storedCardDetail;
    private ViewGroup storedCardNameInfo;
    private ViewGroup updateCardAllField;
    private ViewGroup personalDetailView;
    private ViewGroup cardDetailView;

    private TextView tvInfoCardRestore;
    private TextView tvNameCardRestore;
    private TextView tvAllFieldRequired;
    private TextView tvBoughtSubscription;
    private TextView tvPersonalDetail;
    private TextView tvPaymentInfo;
    private TextView tvTitleUpdateCard;
    private TextView tvCardDetail;

    private RadioButton radioStoredCard;
    private RadioButton radioUpdateCard;

    private EditText editFirstName;
    private EditTextBackEvent editLastName;
    EditTextBackEvent editCardNumber;
    private EditTextBackEvent editCcvNumber;
    private Spinner spinnerMonth;
    private Spinner spinnerYear;
    private Button cancelButton;
    private Button purchaseButton;

    private ContentController presenter;
    private Dialog waitingDialog;
    private Resources resources;
    private SettingsStore settingsManager;
    private PaymentCallback paymentCallback;

    /**
     * Two-digit month values, where a month's index is its number minus one. restoreCardInfo
     * matches the cached month against these strings, so the cached value must use the same
     * two-digit form.
     */
    String[] months = new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
    /**
     * Expiry years, filled by setupForm and null until then, so restoreCardInfo must run after it.
     */
    ArrayList<String> years;
    String[] cardTypes;
    /**
     * The card last built by submitPurchase. onAccept and its nonce listener read it, so it must
     * be set before the purchase is accepted.
     */
    BraintreePurchase cardInfo;

    /**
     * Wired only on small screens. The last-name field's Next action opens the card section and
     * moves focus to the card number. Returning true marks every editor action as handled.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                showCardDetail();
                editCardNumber.setFocusableInTouchMode(true);
                editCardNumber.requestFocus();
            }
            return true;
        }
    };

    /**
     * Fills the stored-card section from a CancelResult and switches to stored-card mode; a result
     * without card info changes nothing. Checking the stored radio fires onCheckedChanged, and so
     * reaches the presenter, when that radio was not already checked.
     */
    private void showCustomerInfo(Object info) {
        CancelResult ci = (CancelResult) info;
        if (ci.getCardInfo() != null) {
            setRestoreName(ci.getName());
            setRestoreInfo(ci.getCardInfo().getCardType() + " " +  ci.getCardInfo().getCardNumber());

            // Puts the stored card at full opacity and hides the new-card fields before the
            // section itself is made visible.
            onEnterReader();
            showStoredCardDetail();
            showUpdateCardTitle();
            radioStoredCard.setChecked(true);
        }
    }

    /**
     * Turning focusability off and back on drops any focus the view holds while leaving it
     * focusable. For the CVV and last-name fields, the window is also put back to pan mode.
     */
    private void refreshFocus(View... views) {
        for (View v : views) {
            if (v.getId() == editCcvNumber.getId() || v.getId() == (editLastName.getId())) {
                AppUtils.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            v.setFocusableInTouchMode(false);
            v.setFocusable(false);
            v.setFocusableInTouchMode(true);
            v.setFocusable(true);
        }
    }

    /**
     * Colours the purchase button from the application theme and gives the description text the
     * Braintree blue colour resource.
     */
    private void applyPurchaseStyle() {
        ViewStyles.applyButtonStyle(ReaderApplication.getInstance().getThemeColors().primaryColor,
            ReaderApplication.getInstance().getThemeColors().secondaryColor, true, false,
            new Button[] { purchaseButton });
        tvBoughtSubscription.setTextColor(
            getResources().getColor(AppUtils.getResourceId("color_blue_braintree", "color"))
        );
    }

    /**
     * Must run after bindViews and createWaitingDialog. It fills the spinners, then either shows
     * the cached customer or starts the customer lookup behind the waiting dialog, and finally
     * restores any cached form.
     */
    private void setupForm() {
        years = new ArrayList<String>();
        // Offers twenty years starting at the current one: for a start year Y the list runs from Y
        // to Y+19.
        int startYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = startYear; i < startYear + 20; i++) {
            years.add(String.valueOf(i));
        }
        cardTypes = getResources().getStringArray(AppUtils.getResourceId("card_types", "array"));
        ArrayAdapter<String> adapterCardType =
            new ArrayAdapter<String>(
                getActivity(),
                AppUtils.getResourceId("item_spinner", "layout"), cardTypes
            );

        ArrayAdapter<String> adapterMonth =
            new ArrayAdapter<String>(
                getActivity(),
                AppUtils.getResourceId("item_spinner", "layout"),
                months
            );
        spinnerMonth.setAdapter(adapterMonth);

        // Year spinner
        ArrayAdapter<String> adapterYear =
            new ArrayAdapter<String>(
                getActivity(),
                AppUtils.getResourceId("item_spinner", "layout"),
                years
            );
        spinnerYear.setAdapter(adapterYear);

        // A cached customer with a card needs no network call. Otherwise the stored section stays
        // hidden until loadContent gets the lookup answer and hides the waiting dialog.
        if (hasStoredCustomer()) {
            Object info = getStoredCustomerInfo();
            showCustomerInfo(info);
        } else {
            hideStoredCardDetail();
            showPaymentFields();

            showWaitingDialog();
            ApiRequest request = new ApiRequest(this);
            request.loadCustomerInfo(getCustomerId());
        }

        // Runs after the years list exists. It may replace title, price and flag from the cached
        // form, so the description is written again afterwards.
        restoreCardInfo();
        setPaymentDescription(priceCurrency, titleName, isSubs);
    }

    /**
     * The payment account's customer id, the one the customer update and the transaction send.
     * Returns null when no payment account is stored.
     */
    private String getCustomerId() {
        AuthInfo account = (AuthInfo) ReaderApplication.getInstance().getObject("authen.braintree");
        if (account == null) {
            return null;
        }
        return account.getAccountId();
    }

    /**
     * Must run after bindViews. The CVV field always reports back-key and focus changes. The
     * section headers, the last-name Next action and the other focus listeners are wired only on
     * small screens, the only case where bindViews looks up those headers.
     */
    private void setListeners() {
        radioStoredCard.setOnCheckedChangeListener(this);
        radioUpdateCard.setOnCheckedChangeListener(this);
        cancelButton.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
        editCcvNumber.setOnEditTextImeBackListener(this);

        editCcvNumber.setOnFocusChangeListener(this);
        editCcvNumber.clearFocus();
        spinnerMonth.setOnItemSelectedListener(this);
        spinnerYear.setOnItemSelectedListener(this);

        if (ReaderApplication.getInstance().isSmallScreen()) {
            tvPersonalDetail.setOnClickListener(this);
            tvCardDetail.setOnClickListener(this);
            editLastName.setOnEditTextImeBackListener(this);
            editLastName.setOnEditorActionListener(editorActionListener);

            editLastName.setOnFocusChangeListener(this);
            editCardNumber.setOnFocusChangeListener(this);
        }

        // Caps CVV input at four characters.
        editCcvNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
    }

    /**
     * Caches the form through buildCardInfo. New or changed card details go to the presenter for
     * checking; a purchase on the stored card skips the field check and opens the confirm dialog
     * at once, with this fragment as its listener.
     */
    private void submitPurchase() {
        cardInfo = buildCardInfo();
        if (radioUpdateCard.isChecked() || !hasStoredCustomer()) {
            presenter.validate(cardInfo);
        } else {
            DialogHelper.showConfirmPurchaseDialog(getActivity(), titleName, priceCurrency, cardInfo, this);
        }
    }

    /**
     * Looks up every view in the inflated layout by resource name; the two section headers are
     * looked up only on small screens and stay null elsewhere. It also writes the description from
     * the onAttach arguments and the required-fields note.
     */
    private void bindViews() {
        storedCardDetail = (ViewGroup) rootView
            .findViewById(AppUtils.getResourceId("stored_card_detail", "id"));
        storedCardNameInfo = (ViewGroup) rootView
            .findViewById(AppUtils.getResourceId("stored_card_detail_name_cardInfo", "id"));
        updateCardAllField = (ViewGroup) rootView
            .findViewById(AppUtils.getResourceId("update_card_detail_allField", "id"));

        personalDetailView = (ViewGroup) rootView
            .findViewById(AppUtils.getResourceId("viewgorup_personal_detail", "id"));
        cardDetailView = (ViewGroup) rootView
            .findViewById(AppUtils.getResourceId("viewgroup_card_detail", "id"));
        tvInfoCardRestore = (TextView) rootView
            .findViewById(AppUtils.getResourceId("tv_info_card_restore", "id"));
        tvNameCardRestore = (TextView) rootView
            .findViewById(AppUtils.getResourceId("tv_name_card_restore", "id"));

        tvAllFieldRequired = (TextView) rootView
            .findViewById(AppUtils.getResourceId("tv_all_field_required", "id"));
        tvBoughtSubscription = (TextView) rootView
            .findViewById(AppUtils.getResourceId("tv_bought_subscription", "id"));

        if (ReaderApplication.getInstance().isSmallScreen()) {
            tvPersonalDetail = (TextView) rootView
                .findViewById(AppUtils.getResourceId("tv_personal_detail", "id"));
            tvCardDetail = (TextView) rootView
                .findViewById(AppUtils.getResourceId("tv_card_detail", "id"));
        }
        tvPaymentInfo = (TextView) rootView
            .findViewById(AppUtils.getResourceId("tv_your_payment_info", "id"));
        tvTitleUpdateCard = (TextView) rootView
            .findViewById(AppUtils.getResourceId("tv_title_update_card", "id"));
        radioStoredCard = (RadioButton) rootView
            .findViewById(AppUtils.getResourceId("radio_stored_card_detail", "id"));
        radioUpdateCard = (RadioButton) rootView
            .findViewById(AppUtils.getResourceId("radio_update_card_detail", "id"));

        editCardNumber = (EditTextBackEvent) rootView
            .findViewById(AppUtils.getResourceId("edit_cardNumber", "id"));
        editCcvNumber = (EditTextBackEvent) rootView
            .findViewById(AppUtils.getResourceId("edit_ccv_number", "id"));

        editFirstName = (EditText) rootView
            .findViewById(AppUtils.getResourceId("edit_firstName", "id"));
        editLastName = (EditTextBackEvent) rootView
            .findViewById(AppUtils.getResourceId("edit_lastName", "id"));

        spinnerMonth = (Spinner) rootView
            .findViewById(AppUtils.getResourceId("spin_month", "id"));
        spinnerYear = (Spinner) rootView
            .findViewById(AppUtils.getResourceId("spin_yeard", "id"));

        cancelButton = (Button) rootView
            .findViewById(AppUtils.getResourceId("btn_cancel_payment", "id"));
        purchaseButton = (Button) rootView
            .findViewById(AppUtils.getResourceId("btn_purchase_payment", "id"));

        setPaymentDescription(priceCurrency, titleName, isSubs);
        setRequiredText();
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Built once per view creation and kept hidden. It cannot be cancelled, so the back key does
     * not close it while a request runs.
     */
    private void createWaitingDialog() {
        this.waitingDialog = new Dialog(getActivity());
        this.waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.waitingDialog.setContentView(
            AppUtils.getResourceId("waitingdialog", "layout")
        );

        this.waitingDialog.setCancelable(false);
        this.waitingDialog.hide();
    }

    /**
     * True only when the cache holds a customer whose card info is set. Casting a null object is
     * allowed, so a missing entry returns false without an exception.
     */
    final boolean hasStoredCustomer() {
        Object obj = ReaderApplication.getInstance().getCachedObject("customer_info_braintree");
        CancelResult ci = (CancelResult) obj;
        return (obj != null && ci.getCardInfo() != null);
    }

    private Object getStoredCustomerInfo() {
        Object info = ReaderApplication.getInstance().getCachedObject("customer_info_braintree");
        return info;
    }

    /**
     * Shares the customer with later forms through the application cache; hasStoredCustomer reads
     * the same key.
     */
    private void storeCustomerInfo(Object info) {
        ReaderApplication.getInstance().putCachedObject("customer_info_braintree", info);
    }

    /**
     * Expects a JSON object with an optional "title" and an "errors" object, and joins the
     * messages of the known error keys in the listed order, each followed by a newline. For
     * example, errors {"cvv":"Bad CVV","number":"Bad number"} give "Bad number\nBad CVV\n". Empty
     * or non-JSON input throws JSONException and leaves title and message empty, so the generic
     * check-your-card text is shown with no title. Nothing is shown once the fragment is detached.
     */
    private void showPaymentErrors(String error) {
        String title = "";
        String message = "";
        try {
            String[] keys = new String[] {
                "number",
                "cvv",
                "creditCard",
                "processor_declined",
                "gateway_rejected",
                "transaction",
                "settlement_declined"
            };
            JSONObject object = new JSONObject(error);
            title = object.optString("title");
            JSONObject errors = object.getJSONObject("errors");
            for (String k : keys) {
                message += errors.optString(k).isEmpty() ? "" : errors.optString(k) + "\n";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (getActivity() != null) {
            if (message.isEmpty()) {
                message = getActivity().getResources()
                    .getString(AppUtils.getResourceId("check_your_card_infor_again", "string"));
            }
            DialogHelper.showMessageDialog(getActivity(), title, message);
        }
    }

    /**
     * Html.fromHtml later renders these tags in the description.
     */
    private String wrapBold(String value) {
        return "<b>" + value + "</b>";
    }

    /**
     * Stored-card mode shows the stored card at full opacity and hides the new-card fields. On
     * small screens the fields collapse; elsewhere they keep their space. The required note is
     * hidden too.
     */
    @Override
    public void onEnterReader() {
        storedCardNameInfo.invalidate();
        storedCardNameInfo.setAlpha(1.0F);
        if (ReaderApplication.getInstance().isSmallScreen()) {
            updateCardAllField.setVisibility(View.GONE);
        } else {
            updateCardAllField.setVisibility(View.INVISIBLE);
        }
        updateCardAllField.setClickable(false);
        tvAllFieldRequired.setVisibility(View.INVISIBLE);
    }

    /**
     * New-card mode dims the stored card to 40% opacity and shows the new-card fields and the
     * required note, with the fields made clickable.
     */
    @Override
    public void onExitReader() {
        storedCardNameInfo.invalidate();
        storedCardNameInfo.setAlpha(0.4F);
        updateCardAllField.setVisibility(View.VISIBLE);
        updateCardAllField.setClickable(true);
        tvAllFieldRequired.setVisibility(View.VISIBLE);
    }

    /**
     * Each of the two toolbar callbacks clears one radio; this one clears the stored-card radio.
     */
    @Override
    public void onShowToolbar() {
        radioStoredCard.setChecked(false);
    }

    @Override
    public void onHideToolbar() {
        radioUpdateCard.setChecked(false);
    }

    /**
     *
     * @return the card info entered in the form.
     */
    public BraintreePurchase buildCardInfo() {
        BraintreePurchase cardInfo = new BraintreePurchase();
        cardInfo.setFirstName(editFirstName.getText().toString());
        cardInfo.setLastName(editLastName.getText().toString());
        cardInfo.setCardNumber(editCardNumber.getText().toString());
        // The spinners always have a selection, because their lists are never empty, so
        // getSelectedItem is not null here.
        cardInfo.setExpirationMonth(spinnerMonth.getSelectedItem().toString());
        cardInfo.setExpirationYear(spinnerYear.getSelectedItem().toString());
        cardInfo.setCvv(editCcvNumber.getText().toString());
        cardInfo.setStoredCard(radioStoredCard.isChecked());
        cardInfo.setProductCodes(productCodes);

        // restoreCardInfo later reads both the form fields and the purchase details from this
        // cache entry.
        ReaderApplication.getInstance().putCachedObject("card_info", cardInfo);

        cardInfo.setTitleName(titleName);
        cardInfo.setPriceCurrency(priceCurrency);
        cardInfo.setSubscription(isSubs);

        return cardInfo;
    }

    /**
     * Restore card info
     */
    public void restoreCardInfo() {
        int i = 0;
        BraintreePurchase cardInfo = (BraintreePurchase) ReaderApplication.getInstance()
            .getCachedObject("card_info");
        if (cardInfo != null) {
            editFirstName.setText(cardInfo.getFirstName());
            editLastName.setText(cardInfo.getLastName());
            editCardNumber.setText(cardInfo.getCardNumber());
            editCcvNumber.setText(cardInfo.getCvv());

            // Selects the spinner entry equal to the cached value. A value not in the list, such
            // as a year that has dropped out of the twenty-year range, leaves the spinner
            // unchanged.
            for (i = 0; i < months.length; i++) {
                if (cardInfo.getExpirationMonth().equals(months[i])) {
                    spinnerMonth.setSelection(i);
                    break;
                }
            }

            for (i = 0; i < years.size(); i++) {
                if (cardInfo.getExpirationYear().equals(years.get(i))) {
                    spinnerYear.setSelection(i);
                    break;
                }
            }
            // Calls the radio listener directly, so the radios and the presenter switch to the
            // cached mode even when that radio is already checked.
            if (cardInfo.isStoredCard()) {
                onCheckedChanged(radioStoredCard, true);
            } else {
                onCheckedChanged(radioUpdateCard, true);
            }
            // Cached product codes replace the ones from the arguments.
            productCodes = cardInfo.getProductCodes();
        }

        // With no cached form the getter call throws NullPointerException. The empty catch
        // swallows it, so the argument values stay.
        try {
            titleName = cardInfo.getTitleName();
            priceCurrency = cardInfo.getPriceCurrency();
            isSubs = cardInfo.isSubscription();
        } catch (Exception e) {

        }
    }

    /**
     * Hides rather than dismisses, so the same dialog can be shown again; onDestroy dismisses it.
     */
    public void hideWaitingDialog() {
        waitingDialog.hide();
    }

    public void showWaitingDialog() {
        waitingDialog.show();
    }

    /**
     * Each of the four progress, error and retry callbacks marks one field with the
     * payment_required message as its error: first name, last name, card number and CVV in turn.
     */
    @Override
    public void onShowProgress() {
        editFirstName.setError(
            resources.getString(
                AppUtils.getResourceId("payment_required", "string")
            )
        );
    }

    @Override
    public void onHideProgress() {
        editLastName.setError(
            resources.getString(
                AppUtils.getResourceId("payment_required", "string")
            )
        );
    }

    @Override
    public void onShowError() {
        editCardNumber.setError(
            resources.getString(
                AppUtils.getResourceId("payment_required", "string")
            )
        );
    }

    @Override
    public void onRetry() {
        editCcvNumber.setError(
            resources.getString(
                AppUtils.getResourceId("payment_required", "string")
            )
        );
    }

    public void hideStoredCardDetail() {
        storedCardDetail.setVisibility(View.GONE);
    }

    /**
     * Fallback when the lookup finds no card: the plain payment heading without the update radio,
     * and no stored section.
     */
    public void showUpdateForm() {
        showPaymentFields();
        hideStoredCardDetail();
    }

    /**
     * Rebuilds the required note from the payment_required string with a red asterisk. Only the
     * text after the first '*' is kept, so "* All fields are required" becomes a red "*" followed
     * by " All fields are required". The string must contain a '*' followed by text, or result[1]
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setRequiredText() {
        String str = getString(AppUtils.getResourceId("payment_required", "string"));
        String[] result = str.split("\\*");
        String html = "<font color='red'>*</font>" + result[1];
        tvAllFieldRequired.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
    }

    public void showStoredCardDetail() {
        storedCardDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the view only on the first call and returns the same container afterwards; with the
     * retained instance, the form and its state survive activity re-creation. Views must be bound
     * before the dialog, listeners and form use them. Listeners are set before setupForm so its
     * radio check reaches onCheckedChanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            this.container = new FrameLayout(getActivity());
            rootView = inflater.inflate(AppUtils.getResourceId("payment", "layout"), null);

            bindViews();
            createWaitingDialog();
            setListeners();
            setupForm();
            applyPurchaseStyle();

            this.container.addView(rootView);
        }
        return this.container;
    }

    /**
     * Reads the arguments before any view exists, since bindViews uses them. The host activity
     * must implement PaymentCallback, or the cast throws ClassCastException. A missing string
     * argument leaves null in place of the empty default.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        resources = activity.getResources();
        settingsManager = new SettingsStore(activity);

        presenter = new ReaderPresenter(this);
        paymentCallback = (PaymentCallback) activity;

        Bundle bundle = getArguments();
        if (bundle != null) {
            productCodes = bundle.getString(KEY_PRODUCT_CODES);
            priceCurrency = bundle.getString(KEY_PRICE_CURRENCY);
            titleName = bundle.getString(KEY_TITLE_NAME_SUB);
            isSubs = bundle.getBoolean(KEY_IS_SUBS);
        }
    }

    /**
     * Retaining the instance keeps the fields and rootView when the activity is re-created;
     * onAttach then runs again with the new activity.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
    }

    /**
     * Opens the confirm dialog for the given card only while the fragment is attached, with this
     * fragment as the dialog's listener.
     */
    @Override
    public void onStoryChanged(BraintreePurchase cardInfo) {
        if (getActivity() != null) {
            DialogHelper.showConfirmPurchaseDialog(getActivity(), titleName, priceCurrency, cardInfo, this);
        }
    }

    /**
     * Customer lookup: cache and show the stored card, or fall back to the update form.
     * Transaction: HTTP_CREATED reports success to HomeActivity; other results show the error
     * JSON, or the generic message without one. Customer update: the waiting dialog stays up while
     * the transaction is sent with empty nonce and name fields; a failed update shows the error.
     */
    @Override
    public void loadContent(final ApiRequest request, final RequestResult result) {
        // A null result leaves the action as ActionNone, which no branch handles.
        Object data = null;
        RequestAction action = RequestAction.ActionNone;
        if (result != null) {
            data = result.getData();
            action = result.getAction();
        }
        if (action == RequestAction.ActionGetCustomerInfoBraintree) {
            hideWaitingDialog();
            if (data != null && ((CancelResult) data).getCardInfo() != null) {
                storeCustomerInfo(data);
                showCustomerInfo(data);
            } else {
                showUpdateForm();
            }
        } else if (action == RequestAction.ActionExecuteTransactionBraintree) {
            hideWaitingDialog();
            // Only HTTP_CREATED counts as success. Success also calls into HomeActivity, so the
            // host must be that activity for this cast.
            if (result.getResultCode() == ResultCode.HTTP_CREATED) {
                if (getActivity() != null) {
                    DialogHelper.showPaymentSuccessDialog(getActivity());
                    HomeActivity homeActivity = (HomeActivity) getActivity();
                    homeActivity.handleActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
                }
            } else {
                // Without an error body the generic check-your-card message is shown.
                showPaymentErrors(data != null ? (String) data : "");
            }
        } else if (action == RequestAction.ActionUpdateInforCustomerBraintree) {
            // Caching the updated customer first keeps later stored-card purchases on the new
            // card. The transaction's answer then hides the waiting dialog.
            if (data != null) {
                this.storeCustomerInfo(data);
                ApiRequest requestPurchase = new ApiRequest(this);
                requestPurchase.executeTransaction(productCodes, "", "", "");
            } else {
                // A failed update without an error body (network or server error).
                hideWaitingDialog();
                showPaymentErrors("");
            }
        } else if (action == RequestAction.ActionUpdateInforCustomerBraintreeError) {
            if (data != null) {
                hideWaitingDialog();
                showPaymentErrors((String) data);
            }
        }
    }

    /**
     * The back key on any back-aware field closes the keyboard. Refreshing all three fields drops
     * their focus, and pan mode is restored.
     */
    @Override
    public void onTextBack(EditTextBackEvent editText, String text) {
        refreshFocus(editCcvNumber, editCardNumber, editLastName);
        AppUtils.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void setRestoreName(String name) {
        tvNameCardRestore.setText(name);
    }

    /**
     * The subscription format takes title then price. The issue format takes title,
     * AppConfig.issueLabel and price. String.format fills them in that order, each wrapped in
     * bold.
     */
    public void setPaymentDescription(String price, String title, boolean isSubscription) {
        String desc;
        if (isSubscription) {
            desc = String.format(
                getString(AppUtils.getResourceId(
                    "payment_desc_string", "string")), wrapBold(title), wrapBold(price)
            );
        } else {
            desc = String.format(
                getString(AppUtils.getResourceId(
                    "payment_desc_string_issue", "string")), wrapBold(title), wrapBold(AppConfig.issueLabel), wrapBold(price)
            );
        }
        tvBoughtSubscription.setText(Html.fromHtml(desc));
        tvBoughtSubscription.setVisibility(View.VISIBLE);
    }

    /**
     * Headings for the two cases: the plain payment heading when no card is stored, or the
     * update-card title with its radio when one is.
     */
    public void showPaymentFields() {
        tvPaymentInfo.setVisibility(View.VISIBLE);
        tvTitleUpdateCard.setVisibility(View.GONE);
        radioUpdateCard.setVisibility(View.GONE);
    }

    public void showUpdateCardTitle() {
        tvPaymentInfo.setVisibility(View.GONE);
        tvTitleUpdateCard.setVisibility(View.VISIBLE);
        radioUpdateCard.setVisibility(View.VISIBLE);
    }

    /**
     * A stored-card purchase sends the transaction without a nonce. Otherwise the card from
     * submitPurchase is tokenized, and the nonce goes either to a customer update (a customer is
     * stored and the user chose a new card) or straight into a transaction with the cardholder's
     * names. Both paths leave the waiting dialog up until loadContent or onTokenizeFailed ends it.
     */
    @Override
    public void onAccept() {
        showWaitingDialog();

        if (radioStoredCard.isChecked() && hasStoredCustomer()) {
            new ApiRequest(this).executeTransaction(productCodes, "", "", "");
        } else {
            // Reset for each attempt so that this attempt's first answer is handled.
            nonceRequested = 0;
            String shopPublicKey;
            // A key set on the application wins; otherwise the one saved in settings is used.
            if (ReaderApplication.braintreeKey.isEmpty()) {
                shopPublicKey = settingsManager.getBraintreeKey();
            } else {
                shopPublicKey = ReaderApplication.braintreeKey;
            }
            if (shopPublicKey == null || shopPublicKey.isEmpty()) {
                // No client token from the server yet: the card can't go to the gateway.
                onTokenizeFailed();
                return;
            }

            CardBuilder cardBuilder = new CardBuilder()
                .cardNumber(cardInfo.getCardNumber())
                .cvv(cardInfo.getCvv())
                .firstName(cardInfo.getFirstName())
                .lastName(cardInfo.getLastName())
                .expirationMonth(cardInfo.getExpirationMonth())
                .expirationYear(cardInfo.getExpirationYear());
            Braintree mBraintree = Braintree.getInstance(getActivity(), shopPublicKey);

            mBraintree.addListener(new Braintree.PaymentMethodNonceListener() {
                @Override
                public void onPaymentMethodNonce(String paymentMethodNonce) {
                    // Handle only the first nonce delivered for this purchase attempt
                    if (nonceRequested == 0) {
                        nonceRequested = 1;
                        // When a customer is stored, the new card first replaces the customer's
                        // payment method, and loadContent then sends the transaction.
                        if (hasStoredCustomer()) {
                            ApiRequest request = new ApiRequest(PaymentFragment.this);
                            request.updateCustomerInfo(cardInfo.getFirstName(), cardInfo.getLastName(), paymentMethodNonce);
                        } else {
                            new ApiRequest(PaymentFragment.this).executeTransaction(productCodes, paymentMethodNonce, cardInfo.getFirstName(), cardInfo.getLastName());
                        }
                    }
                }
            });
            // A card the gateway refuses gives no nonce: end the wait with the card message.
            mBraintree.addListener(new Braintree.ErrorListener() {
                @Override
                public void onUnrecoverableError(Throwable throwable) {
                    onTokenizeFailed();
                }

                @Override
                public void onRecoverableError(ErrorWithResponse error) {
                    onTokenizeFailed();
                }
            });
            mBraintree.tokenize(cardBuilder);
        }
    }

    /**
     * Ends an attempt whose card got no nonce, once, like the nonce listener: the listeners stay on
     * the shared Braintree instance, so earlier attempts' listeners hear later answers too.
     */
    private void onTokenizeFailed() {
        if (nonceRequested == 0) {
            nonceRequested = 1;
            hideWaitingDialog();
            showPaymentErrors("");
        }
    }

    /**
     * 0 until the first nonce or gateway error of the current attempt is handled, then 1.
     */
    int nonceRequested = 0;

    public void hidePersonalDetail() {
        personalDetailView.setVisibility(View.GONE);
    }

    public void showPersonalDetail() {
        personalDetailView.setVisibility(View.VISIBLE);
    }

    /**
     * Both toggles use isShown, which is false when the view or any ancestor is hidden, so a
     * section inside a hidden parent is shown rather than hidden.
     */
    public void togglePersonalDetail() {
        if (personalDetailView.isShown()) {
            hidePersonalDetail();
        } else {
            showPersonalDetail();
        }
    }

    public void toggleCardDetail() {
        if (cardDetailView.isShown()) {
            hideCardDetail();
        } else {
            showCardDetail();
        }
    }

    public void hideCardDetail() {
        cardDetailView.setVisibility(View.GONE);
    }

    public void showCardDetail() {
        cardDetailView.setVisibility(View.VISIBLE);
    }

    public void setRestoreInfo(String name) {
        tvInfoCardRestore.setText(name);
        tvInfoCardRestore.setSelected(true);
    }

    /**
     * The radios are switched by hand. Unchecking the other one re-enters this method with
     * isChecked false, which neither branch handles, and checking the already-checked one fires
     * nothing. The presenter is told to show content for the stored card and to hide it for a new
     * card.
     */
    @Override
    public void onCheckedChanged(CompoundButton group, boolean isChecked) {
        int id = group.getId();
        if (id == radioStoredCard.getId() && isChecked) {
           radioUpdateCard.setChecked(false);
           radioStoredCard.setChecked(true);
           presenter.showContent();
        } else if (id == radioUpdateCard.getId() && isChecked) {
            radioStoredCard.setChecked(false);
            radioUpdateCard.setChecked(true);
            presenter.hideContent();
        }
    }

    /**
     * Cancel reports to the host activity, and purchase checks the application's network flag
     * first. The header branches are reached only on small screens, the only case where those
     * headers get this listener.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == cancelButton.getId()) {
            paymentCallback.onPaymentCancelled();
        } else if (id == purchaseButton.getId()) {
            if (ReaderApplication.isNetworkAvailable) {
                submitPurchase();
            } else {
                DialogHelper.showNoInternetDialog(getActivity());
            }
        } else if (id == tvPersonalDetail.getId()) {
            togglePersonalDetail();
        } else if (id == tvCardDetail.getId()) {
            toggleCardDetail();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Spinner choices are read only when the card is built, so a selection change needs no
     * handling here.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View itemSelected, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Clears the cached form so a later payment form starts empty, and lets the waiting dialog go.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ReaderApplication.getInstance().putCachedObject("card_info", null);
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    /**
     * While the CVV, last-name or card-number field has focus the window resizes for the keyboard;
     * otherwise it pans. On larger screens only the CVV field gets this listener.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == editCcvNumber.getId()
            || v.getId() == (editLastName.getId())
            || v.getId() == (editCardNumber.getId())) {
            if (hasFocus) {
                AppUtils.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                AppUtils.setSoftInputMode(getActivity(), WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }
}
