/*
 * Shows the test-date onboarding step, with a date field preset from the user's stored test date,
 * or one month from now when none is stored. Tapping the field opens a date picker limited to
 * between now and five years ahead. Each picked date is written straight into the User singleton's
 * test_date as a UTC string, and onDestroyView reports the stored date as a profile attribute.
 */
package com.EvmeVan.ui.onboarding;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.text.DateFormat;
import java.util.Calendar;

public class OnBoardingUserInfoStep3Fragment extends OnBoardingUserInfoFragment {


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ImageView) view.findViewById(R.id.top_icon)).setImageResource(R.drawable.date);
        ((TextView) view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_4));
        getView().findViewById(R.id.test_date).setVisibility(View.VISIBLE);
        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        initDateSection();
    }

    private void initDateSection() {
        final User user = User.singleton.get();
        // One Calendar backs the displayed text, the picker's starting date and every selection.
        // currentTime is captured before the calendar is moved one month ahead.
        final Calendar calender = Calendar.getInstance();
        final long currentTime = calender.getTimeInMillis();
        calender.add(Calendar.MONTH, 1);

        if (user.test_date.getValue() != null) {
            // Only the part before "T" is parsed, as year-month-day. The month is made zero-based
            // for Calendar, so "03" becomes index 2. The time of day stays as it was when the
            // calendar was created.
            String dateParts[] = user.test_date.getValue().split("T")[0].split("-");
            int year = Integer.parseInt(dateParts[0]);
            int month = Integer.parseInt(dateParts[1]) - 1;
            int day = Integer.parseInt(dateParts[2]);
            calender.set(year, month, day);
        } else {
            // With no stored date, the one-month default is saved at once, so leaving without
            // choosing still records a date.
            user.test_date.set(LtgUtilities.getUtcDate(calender.getTime()));
        }

        ((EditText) (getView().findViewById(R.id.test_date))).setText(DateFormat.getDateInstance().format(calender.getTime()));

        getView().findViewById(R.id.test_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calender.set(year, monthOfYear, dayOfMonth);
                        String date = DateFormat.getDateInstance().format(calender.getTime());
                        ((EditText) (getView().findViewById(R.id.test_date))).setText(date);
                        user.test_date.set(LtgUtilities.getUtcDate(calender.getTime()));
                    }
                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
                // The minimum is the time the section was initialized, not the moment the picker
                // opens. The maximum is computed again on each tap as five years from that tap.
                dpd.getDatePicker().setMinDate(currentTime);
                Calendar maxDate = Calendar.getInstance();
                maxDate.add(Calendar.YEAR,5);
                dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                dpd.show();
            }
        });
    }

    @Override
    public void sendAnalyticsEvents() {
        if (isAdded())
            new AnalyticsEvent("Test date screen").send();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reads the singleton again, so it reports whatever test_date holds when the view is torn
        // down.
        new AnalyticsEvent("OnBoarding").setProfileAttribute("Test Date",LtgUtilities.convertToDate(User.singleton.get().test_date.getValue()));
    }
}
