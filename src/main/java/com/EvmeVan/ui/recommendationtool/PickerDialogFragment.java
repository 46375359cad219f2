package com.EvmeVan.ui.recommendationtool;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;

import java.util.ArrayList;

/**
 * Single-choice list dialog of a question: tapping a row hands its position to the question's
 * listener and closes the dialog. Subclasses may use another layout (it must hold the item_list
 * ListView) and replace the title or the list adapter; the rows keep the titles' order.
 */
public class PickerDialogFragment extends DialogFragment {

    protected String dialogTitle;
    protected ArrayList<String> answerListTitles;
    protected SchoolMatcherQuestionFragment.PickerDialogListener pickerDialogListener;

    public PickerDialogFragment() {
    }

    public PickerDialogFragment(String dialogTitle, ArrayList<String> answerListTitles, SchoolMatcherQuestionFragment.PickerDialogListener pickerDialogListener) {
        this.dialogTitle = dialogTitle;
        this.answerListTitles = answerListTitles;
        this.pickerDialogListener = pickerDialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // A dialog rebuilt by the framework has no titles or listener, so it closes.
        if (answerListTitles == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (answerListTitles == null) return;
        initTitle(view);
        initList(view);
    }

    protected void initTitle(View view) {
        TextView title = (TextView) view.findViewById(R.id.title);
        if (dialogTitle != null) {
            title.setText(dialogTitle);
        } else {
            title.setVisibility(View.GONE);
        }
    }

    protected void initList(View view) {
        ListView itemList = (ListView) view.findViewById(R.id.item_list);
        itemList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, answerListTitles));
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickerDialogListener.onPickerItemSelected(position);
                dismiss();
            }
        });
    }
}
