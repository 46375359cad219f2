/*
 * Builds the view for each card in a swipeable flashcard stack. getCardView inflates or reuses a
 * card layout, sizes it to the model's height, sets the HTML title and toggles the core markers.
 * It then loads the description into a JavaScript-enabled web view wrapped with MathJax so
 * formulas render. Tapping the card flips it with a left-right animation and notifies the single
 * listener set through setOnFlipCard.
 */
package com.EvmeVan.ui.flashcard.swipecards.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.EvmeVan.R;
import com.EvmeVan.ui.flashcard.swipecards.animation.AnimationFactory;
import com.EvmeVan.ui.flashcard.swipecards.model.CardModel;

public final class SimpleCardStackAdapter extends CardStackAdapter {
    private OnFlipCard onFlipCard;
    float m_downX;
    public GestureDetector mGestureDetector;
    private Context mContext;

    public SimpleCardStackAdapter(Context context) {
        super(context);
        mContext = context;

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View getCardView(int position, CardModel model, View convertView, ViewGroup parent) {
        // A passed-in convertView is reused; each property set below is overwritten for the new
        // card.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.flashcard_card_inner, parent, false);
            assert convertView != null;
        }
        String title = model.getTitle();
        final String desc = model.getDescription();
        boolean isCore = model.isCore();
        final ViewAnimator viewAnimator = (ViewAnimator) convertView.findViewById(R.id.viewFlipper);
        // The outer container and its content both get the model's height, so they stay the same
        // size.
        ViewGroup.LayoutParams layoutParams = convertView.findViewById(R.id.flashcard_container).getLayoutParams();
        layoutParams.height = model.getFlashcardHeight();
        convertView.findViewById(R.id.flashcard_container).setLayoutParams(layoutParams);
        layoutParams = convertView.findViewById(R.id.flashcard_container_content).getLayoutParams();
        layoutParams.height = model.getFlashcardHeight();
        convertView.findViewById(R.id.flashcard_container_content).setLayoutParams(layoutParams);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
        TextView textViewWebTitle = (TextView) convertView.findViewById(R.id.textViewWebTitle);
        ImageView imageViewCore = (ImageView) convertView.findViewById(R.id.imageViewCore);
        ImageView imageViewCore2 = (ImageView) convertView.findViewById(R.id.imageViewCore2);
        // Both core markers are shown or hidden together.
        if (isCore) {
            imageViewCore.setVisibility(View.VISIBLE);
            imageViewCore2.setVisibility(View.VISIBLE);
        } else {
            imageViewCore.setVisibility(View.GONE);
            imageViewCore2.setVisibility(View.GONE);
        }
        final TouchWebView webView = (TouchWebView) convertView.findViewById(R.id.webView);


        // The title is parsed as HTML and placed in both title views.
        tvTitle.setText(Html.fromHtml(title));
        textViewWebTitle.setText(Html.fromHtml(title));
        // A transparent background lets the card layout behind show through the web view.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // setOnFlipCard must have been called before a card is tapped, since onFlip is called
        // without a null check.
        viewAnimator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
                onFlipCard.onFlip();
            }
        });

        // Loads MathJax from the assets with the TeX/MathML config, turns off its math menu,
        // enables automatic line breaks and disables text selection in the page.
        String html_scripts = "<script type='text/javascript' src='MathJax/MathJax.js?config" +
                                      "=TeX-AMS-MML_HTMLorMML-full'></script>" +
                                      "<script>MathJax.Hub.Config({showMathMenu: false," +
                                      "showMathMenuMSIE: false,'HTML-CSS': { linebreaks: { " +
                                      "automatic: true } } });</script>" +
                                      "<style>* " +
                                      "{-webkit-user-select: none;}</style>";
        final String data = html_scripts + "<body id=\"body\">" + desc + "</body>";

        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        return convertView;
    }

    /**
     * One listener per adapter, shared by all cards; a later call replaces it.
     */
    public void setOnFlipCard(OnFlipCard onFlipCard) {
        this.onFlipCard = onFlipCard;
    }

    public interface OnFlipCard {

        void onFlip();
    }

}
