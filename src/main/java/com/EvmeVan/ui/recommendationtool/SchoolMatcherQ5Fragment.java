/*
 * Configures a GPA question whose options come from UNDERGRADUATE_GPA data, and replaces the base
 * picker dialog with GpaPickerDialog. That dialog uses its own layout and skips the base title
 * setup. After the base list setup, it installs GpaPickerAdapter over the fragment's answerTitles.
 * Each row shows the letter grade, then looks up a string resource named by the matching answer's
 * enum value and splits it into grade-point and percentage columns. If that lookup fails, those
 * two columns are left blank.
 */
package com.EvmeVan.ui.recommendationtool;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class SchoolMatcherQ5Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q5_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.score;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q5_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA;
    }

    @Override
    protected String getHint() {
        return getString(R.string.sm_q5_hint);
    }

    @Override
    protected boolean isPickerDialogBox() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q5_event1);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_GPA;
    }

    @Override
    protected PickerDialogFragment getPickerDialog() {
        // Passes the fragment's own answerTitles and a new listener, so the dialog lists exactly
        // the titles the fragment holds.
        return new GpaPickerDialog(getTitle(), answerTitles, new PickerDialogListener());
    }

    /**
     * As a non-static inner class, it can reach the enclosing fragment's answerTitles and answers.
     */
    public class GpaPickerDialog extends PickerDialogFragment {

        public GpaPickerDialog(String dialogTitle, ArrayList<String> answerListTitles, PickerDialogListener pickerDialogListener) {
            super(dialogTitle, answerListTitles, pickerDialogListener);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_fragment_gpa_picker, container, false);
        }

        @Override
        protected void initTitle(View view) {}

        @Override
        protected void initList(View view) {
            // The adapter is set after the base list setup, which replaces any adapter that setup
            // had placed on item_list.
            super.initList(view);
            ListView itemList = (ListView) view.findViewById(R.id.item_list);
            GpaPickerAdapter adapter = new GpaPickerAdapter(getActivity(), R.layout.list_item_gpa, SchoolMatcherQ5Fragment.this.answerTitles);
            itemList.setAdapter(adapter);
        }

        public class GpaPickerAdapter extends ArrayAdapter<String> {
            public GpaPickerAdapter(Context context, int resource, ArrayList<String> answerTitles) {
                super(context, resource, answerTitles);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when no convertView is given, and filled for every position.
                if (convertView == null) {
                    // When the list hands back a recycled row, it is reused as is, and every field
                    // below is overwritten for the new position.
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_gpa, parent, false);
                }
                    String title = getItem(position);
                    ((TextView) convertView.findViewById(R.id.gpa_letter_grade)).setText(title);
                    // The title is mapped back to its position in answerTitles to find the
                    // matching entry in answers. This relies on both lists sharing the same order
                    // and on titles being unique, since indexOf returns the first match.
                    int index = SchoolMatcherQ5Fragment.this.answerTitles.indexOf(title);
                    String enumValue = SchoolMatcherQ5Fragment.this.answers.get(index).enum_value.getValue();
                    try {
                        // The string resource named after the enum value holds "gradePoint,percentage"
                        Field field = R.string.class.getField(enumValue);
                        // getField reads the resource id's static int by reflection, and getInt
                        // ignores its argument for a static field. Example: a resource holding
                        // "3.7,90%" fills 3.7 and 90%.
                        String[] gpaArray = getString(field.getInt(field)).split(",");
                        ((TextView) convertView.findViewById(R.id.gpa_grade_point)).setText(gpaArray[0]);
                        ((TextView) convertView.findViewById(R.id.gpa_percentage)).setText(gpaArray[1]);
                    } catch (Exception e) {
                        // A missing resource, or a value without a comma, ends up here. Both
                        // columns are cleared so that a recycled row does not keep another grade's
                        // numbers.
                        Log.e("LTG", "can't parse gpa value: " + e.getMessage());
                        ((TextView) convertView.findViewById(R.id.gpa_grade_point)).setText("");
                        ((TextView) convertView.findViewById(R.id.gpa_percentage)).setText("");
                    }
                return convertView;
            }

        }

    }

}
