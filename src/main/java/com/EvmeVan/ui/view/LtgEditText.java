package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that reports the back key pressed while the soft keyboard is up, which a plain
 * EditText consumes silently when the keyboard closes.
 */
public class LtgEditText extends EditText {

    public interface EditTextImeBackListener {
        void onImeBack(LtgEditText ctrl, String text);
    }

    private EditTextImeBackListener onImeBackListener;

    public LtgEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        this.onImeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reported once per press, on release. The event is not consumed, so the keyboard still
        // closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onImeBackListener != null) {
            onImeBackListener.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
