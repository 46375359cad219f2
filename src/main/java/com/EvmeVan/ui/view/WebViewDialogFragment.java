package com.EvmeVan.ui.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.EvmeVan.R;

/**
 * A dialog with an optional title over a web view of the given url (an asset page such as
 * file:///android_asset/eula.htm, or a web page whose links it follows). The listeners hear of
 * each page loaded and of the dialog's dismissal.
 */
public class WebViewDialogFragment extends DialogFragment {

    private static final String TITLE_ARGUMENT = "title";
    private static final String URL_ARGUMENT = "url";

    private PageLoadListener pageLoadListener;
    private OnDismissListener onDismissListener;

    public interface PageLoadListener {
        void onPageLoaded(String url);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public static WebViewDialogFragment newInstance(String title, String url) {
        return newInstance(title, url, null, null);
    }

    public static WebViewDialogFragment newInstance(String title, String url, PageLoadListener pageLoadListener,
                                                    OnDismissListener onDismissListener) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_ARGUMENT, title);
        args.putString(URL_ARGUMENT, url);
        fragment.setArguments(args);
        fragment.pageLoadListener = pageLoadListener;
        fragment.onDismissListener = onDismissListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout carries its own title line.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_web_view, container, false);

        String title = getArguments().getString(TITLE_ARGUMENT);
        TextView titleView = (TextView) view.findViewById(R.id.web_view_title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        WebView webView = (WebView) view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pageLoadListener != null) {
                    pageLoadListener.onPageLoaded(url);
                }
            }
        });
        webView.loadUrl(getArguments().getString(URL_ARGUMENT));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
