/*
 * Shows a centred NumberPicker in an AlertDialog and reports the chosen number to an
 * OnNumberSetListener when OK is pressed. Title, range and default come from the newInstance
 * arguments on first creation and from the saved state after recreation. With an offset, the
 * picker holds indices 0 to n - 1 and shows the stepped numbers as labels, and the OK handler maps
 * the index back to a number. The offset is set through setOffset rather than the arguments, so it
 * reaches a recreated dialog only through onSaveInstanceState.
 */
package com.EvmeVan.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class NumberPickerDialog extends DialogFragment {

    private final static String EXTRA_TITLE = "title";
    private final static String EXTRA_MIN_NUMBER = "min_num";
    private final static String EXTRA_MAX_NUMBER = "max_num";
    private final static String EXTRA_DEFAULT_NUMBER = "default_num";
    private final static String EXTRA_OFFSET_NUMBER = "offset_num";

    private String title;
    private int minNumber;
    private int maxNumber;
    private Integer defaultNumber;
    // offset number only used when want to have the number in the list to be a multiple of offset number
    private Integer offsetNumber;
    private OnNumberSetListener listener;

    public static NumberPickerDialog newInstance(String title, int minNumber, int maxNumber, int defaultNumber) {
        NumberPickerDialog instance = new NumberPickerDialog();

        Bundle infoBundle = new Bundle();
        infoBundle.putString(EXTRA_TITLE, title);
        infoBundle.putInt(EXTRA_MIN_NUMBER, minNumber);
        infoBundle.putInt(EXTRA_MAX_NUMBER, maxNumber);
        infoBundle.putInt(EXTRA_DEFAULT_NUMBER, defaultNumber);
        instance.setArguments(infoBundle);

        return instance;
    }

    public void setOffset(int offset) {
        this.offsetNumber = offset;
    }

    public void SetOnNumberSetListener(OnNumberSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments never carry the offset, so on first creation offsetNumber keeps whatever
        // setOffset stored.
        if (savedInstanceState == null) {
            title = getArguments().getString(EXTRA_TITLE);
            minNumber = getArguments().getInt(EXTRA_MIN_NUMBER);
            maxNumber = getArguments().getInt(EXTRA_MAX_NUMBER);
            defaultNumber = getArguments().getInt(EXTRA_DEFAULT_NUMBER);
        } else {
            title = savedInstanceState.getString(EXTRA_TITLE);
            minNumber = savedInstanceState.getInt(EXTRA_MIN_NUMBER);
            maxNumber = savedInstanceState.getInt(EXTRA_MAX_NUMBER);
            defaultNumber = savedInstanceState.getInt(EXTRA_DEFAULT_NUMBER);
            if (savedInstanceState.containsKey(EXTRA_OFFSET_NUMBER)) {
                offsetNumber = savedInstanceState.getInt(EXTRA_OFFSET_NUMBER);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Blocks focus on the picker's inner text field, so the number is chosen by scrolling
        // rather than typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(false);

        if (offsetNumber != null) {
            // Example: min 10, max 50 and offset 15 give (40 / 15) + 1 = 3 labels, 10, 25 and 40,
            // so 50 is not reachable. A zero offset throws ArithmeticException here.
            String[] numbers = new String[((maxNumber - minNumber) / offsetNumber) + 1];
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(numbers.length - 1);
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = String.valueOf(minNumber + offsetNumber * i);
                // The default is matched as text; if no label equals it, the picker stays on index
                // 0.
                if (numbers[i].equals(defaultNumber.toString())) {
                    numberPicker.setValue(i);
                }
            }
            numberPicker.setDisplayedValues(numbers);
        } else {
            // Without an offset the picker holds the numbers themselves and starts on the default.
            numberPicker.setMinValue(minNumber);
            numberPicker.setMaxValue(maxNumber);
            numberPicker.setValue(defaultNumber);
        }

        LinearLayout numberPickerLayout = new LinearLayout(getActivity());
        numberPickerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        numberPickerLayout.setGravity(Gravity.CENTER);
        numberPickerLayout.addView(numberPicker);

        builder.setView(numberPickerLayout);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                int value = numberPicker.getValue();
                if (offsetNumber != null) {
                    // Maps the index back to a number: with min 10 and offset 15, index 2 gives
                    // 40.
                    value = minNumber + offsetNumber * value;
                }
                // Stored so that a later save keeps the number picked last.
                defaultNumber = value;
                listener.onNumberSet(value);
            }
        });

        Dialog dialog = builder.create();
        // Touching outside cancels the dialog without calling the listener.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_TITLE, title);
        outState.putInt(EXTRA_MIN_NUMBER, minNumber);
        outState.putInt(EXTRA_MAX_NUMBER, maxNumber);
        outState.putInt(EXTRA_DEFAULT_NUMBER, defaultNumber);
        // The offset is saved only when set, matching the containsKey check on restore.
        if (offsetNumber != null) {
            outState.putInt(EXTRA_OFFSET_NUMBER, offsetNumber);
        }
    }

    public interface OnNumberSetListener {
        public void onNumberSet(int number);
    }
}
