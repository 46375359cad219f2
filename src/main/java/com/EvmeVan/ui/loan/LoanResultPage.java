/*
 * Shows the loan matcher result as a questionnaire page and sends the user on to a lending
 * partner. init inflates the result layout and finds its views, and drawViews then reads stored
 * answers from LocalStorage to choose between a single partner layout and a choice of two logos.
 * Each clickable logo carries a tag that the shared click listener turns into analytics events and
 * a partner URL. That URL opens in a web view dialog, and dismissing the dialog finishes the
 * hosting activity.
 */
package com.EvmeVan.ui.loan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.view.WebViewDialogFragment;
import com.ltgexam.questionnaireview.pages.PageLayout;
import com.ltgexam.questionnaireview.pages.PageState;

import java.io.Serializable;

public class LoanResultPage extends PageLayout {

    protected ImageView image;
    protected TextView title;
    protected TextView text;
    protected ImageView arrow;
    protected ImageView logo;
    /**
     * Child 1 holds the single-partner text and logo, and child 0 holds the two-logo choice;
     * drawViews picks one of them each time it runs.
     */
    private ViewFlipper viewFlipper;

    public LoanResultPage(Context context, PageState page) {
        super(context, page);
    }

    public LoanResultPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoanResultPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(AttributeSet attrs) {
        // When the page is inflated from XML, its PageState is built from the Page styleable.
        // Without attrs, the pageState field is used as it already stands, and the callback below
        // is set on it either way.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.ltgexam.questionnaireview.R.styleable.Page);

            // Reads styleable indexes 1 to 4, falling back to -1, 0 and true when an attribute is
            // absent.
            pageState = new PageState(typedArray.getString(1), this.getId(), typedArray.getInt(2, -1), typedArray.getInt(3, 0), typedArray.getBoolean(4, true));
            // Returns the TypedArray to the framework; it must not be read after this.
            typedArray.recycle();
        }
        pageState.setCallback(this);

        // The views below exist only after this inflate, so drawViews depends on init having run
        // first.
        inflate(getContext(), R.layout.fragment_loan_matcher_result, this);

        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        text = (TextView) findViewById(R.id.text);
        arrow = (ImageView) findViewById(R.id.arrow);
        logo = (ImageView) findViewById(R.id.logo);
        viewFlipper = (ViewFlipper)findViewById(R.id.loanResultFlipper);
    }

    @Override
    protected void drawViews() {
        // Defaults to the single-partner child; only the non-private-loan case below switches to
        // the two-logo child.
        viewFlipper.setDisplayedChild(1);
        if (LocalStorage.getInstance().getBoolean("loan_is_us")) {
            // Stored as comma-separated answer ids, for example "2,5", and each id is parsed and
            // mapped to a LoanType.
            String value = LocalStorage.getInstance().get("loan_type");
            if (value != null) {
                String[] questionids = value.split(",");
                boolean shouldUseLendKey = false;

                for (String qId : questionids) {
                    // An id with no LoanType gives null and is skipped. A single private-loan id
                    // anywhere in the list is enough to select the single partner.
                    LoanTypeQuestionHandler.LoanType loanType = LoanTypeQuestionHandler.LoanType.get(Integer.parseInt(qId));
                    if (loanType != null && loanType.equals(LoanTypeQuestionHandler.LoanType.PRIVATE_LOAN)) {
                        shouldUseLendKey = true;
                    }
                }
                // If the flag is set but no loan_type is stored, none of these branches runs, so
                // the logo keeps its layout image and gets no tag here.
                if (shouldUseLendKey) {
                    text.setText(R.string.loan_lendkey_text);
                    logo.setImageResource(R.drawable.lendkey);
                    logo.setTag("Lend Key");
                } else {
                    viewFlipper.setDisplayedChild(0);
                    findViewById(R.id.lendLogo).setOnClickListener(onClickListener);
                    findViewById(R.id.sofiLogo).setOnClickListener(onClickListener);
                }
            }
        } else {
            // The flag being false or absent selects the other single partner.
            text.setText(R.string.loan_prodigy_text);
            logo.setImageResource(R.drawable.prodigy_finance_logo);
            logo.setTag("Prodigy");
        }
        // The listener is attached in every branch, but a logo without a tag makes the click
        // return early.
        logo.setOnClickListener(onClickListener);
    }



    /**
     * The tag decides the partner URL. A tag matching no case leaves url null, and a null tag
     * makes the click do nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            // Each click sends two events, first the partner tag and then a generic partner
            // submit.
            new AnalyticsEvent("Loan").set("Partner", v.getTag(), false).send();
            new AnalyticsEvent("Loan").set("Submit", "Partner", false).send();
            // The click handler needs the hosting context to be an LtgActivity, both to show the
            // dialog and to finish it later.
            LtgActivity activity = (LtgActivity) getContext();

            String url = null;
            switch (((String) v.getTag())) {
                case "Prodigy":
                    url = getResources().getString(R.string.prodigy_url);
                    break;
                case "Lend Key":
                    url = getResources().getString(R.string.lendkey_url);
                    break;
                case "SoFi":
                    url = getResources().getString(R.string.sofi_url);
                    break;
            }

            // The page-load listener logs extra events only when a loaded URL contains one of
            // three known paths; any other page is ignored.
            WebViewDialogFragment.newInstance(null,   url,  new WebViewDialogFragment.PageLoadListener() {
                @Override
                public void onPageLoaded(String url) {
                    if (url.contains("http://www.simpletuition.com/partner_landing")) {
                        new AnalyticsEvent("Loan").set("External Simple Tuition", "Search", false).send();
                    } else if (url.contains("http://www.simpletuition.com/loan_popup")) {
                        new AnalyticsEvent("Loan").set("External Simple Tuition", "Apply", false).send();
                    } else if (url.contains("https://prodigyfinance.com/login")) {
                        new AnalyticsEvent("Loan").set("External Prodigy", "Sign In", false).send();
                    }
                }
            }, new WebViewDialogFragment.OnDismissListener() {
                // Dismissing the partner dialog ends the whole result activity, not just the
                // dialog.
                @Override
                public void onDismiss() {
                    ((LtgActivity) getContext()).finish();
                }
            }).show(activity.getSupportFragmentManager(), "loan");
        }
    };

    /**
     * Each constant looks up its URL string through LtgApp when the enum is first used, so the
     * application instance must already exist then.
     */
    private enum Provider implements Serializable {
        PRODIGY(R.string.prodigy_url, R.drawable.prodigy_finance_logo),
        LEND_KEY(R.string.lendkey_url, R.drawable.lendkey),
        SOFI(R.string.sofi_url, R.drawable.sofi);

        String url;
        int logoResId;

        Provider(int urlResId, int logoResId) {
            this.url = LtgApp.getInstance().getString(urlResId);
            this.logoResId = logoResId;
        }
    }
}
