package com.EvmeVan.ui.recommendationtool;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;

import java.util.ArrayList;

/**
 * Multi-choice dialog: one check box per title, in the same order, inside answer_list. Toggles
 * change a working copy of the selected values, which the listener may rewrite (limits, an
 * exclusive answer); only the confirm button hands it on, so closing the dialog otherwise keeps
 * the previous choice.
 */
public class SelectorDialogFragment extends DialogFragment {

    private String dialogTitle;
    private ArrayList<String> answerTitles;
    private ArrayList<Object> answerValues;
    private ArrayList<Object> selectedAnswers;
    private SchoolMatcherQuestionFragment.SelectorDialogListener selectorDialogListener;
    private ArrayList<Object> workingAnswers = new ArrayList<>();

    public SelectorDialogFragment() {
    }

    public SelectorDialogFragment(String dialogTitle, ArrayList<String> answerTitles, ArrayList<Object> answerValues, ArrayList<Object> selectedAnswers, SchoolMatcherQuestionFragment.SelectorDialogListener selectorDialogListener) {
        this.dialogTitle = dialogTitle;
        this.answerTitles = answerTitles;
        this.answerValues = answerValues;
        this.selectedAnswers = selectedAnswers;
        this.selectorDialogListener = selectorDialogListener;
    }

    public SchoolMatcherQuestionFragment.SelectorDialogListener getSelectorDialogListener() {
        return selectorDialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // A dialog rebuilt by the framework has no answers or listener, so it closes.
        if (answerTitles == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (answerTitles == null) return;
        ((TextView) view.findViewById(R.id.title)).setText(dialogTitle);

        // Each showing starts from the answers confirmed so far.
        workingAnswers = new ArrayList<>(selectedAnswers);
        LinearLayout answerList = (LinearLayout) view.findViewById(R.id.answer_list);
        for (int i = 0; i < answerTitles.size(); i++) {
            CheckBox checkBox = (CheckBox) getActivity().getLayoutInflater().inflate(R.layout.list_item_selector, answerList, false);
            checkBox.setText(answerTitles.get(i));
            checkBox.setChecked(workingAnswers.contains(answerValues.get(i)));
            answerList.addView(checkBox);
        }
        selectorDialogListener.onSelectorDialogCreated(view);

        // Listeners are set after the saved answers are checked, so restoring them reports nothing.
        for (int i = 0; i < answerList.getChildCount(); i++) {
            final Object answerValue = answerValues.get(i);
            ((CheckBox) answerList.getChildAt(i)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        workingAnswers.add(answerValue);
                    } else {
                        workingAnswers.remove(answerValue);
                    }
                    selectorDialogListener.onSelectorItemSelected(workingAnswers, answerValue, isChecked);
                }
            });
        }

        view.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorDialogListener.onSelectorConfirm(new ArrayList<>(workingAnswers));
                dismiss();
            }
        });
    }
}
