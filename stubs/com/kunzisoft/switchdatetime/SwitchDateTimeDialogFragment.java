// Stand-in for kunzisoft switchdatetime (com.kunzisoft.switchdatetime), which is not served here: a
// dialog for picking a date and a time. Under its label it shows the picked date and time; a tap
// there switches between a date picker and a time picker (the time picker comes first unless
// startAtCalendarView is called). The dialog takes the alert style given to it; its buttons hand
// the picked date to the OnButtonClickListener.
package com.kunzisoft.switchdatetime;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a tappable date-and-time line over a platform DatePicker and TimePicker, one visible at a
 * time; both write into dateTimeCalendar, which the buttons report. This stub builds the dialog in
 * code from platform widgets, where the library inflates its own layout with a calendar view and
 * its own time picker.
 */
public class SwitchDateTimeDialogFragment extends DialogFragment {

    private static final String TAG_LABEL = "LABEL";
    private static final String TAG_POSITIVE_BUTTON = "POSITIVE_BUTTON";
    private static final String TAG_NEGATIVE_BUTTON = "NEGATIVE_BUTTON";

    private final Calendar dateTimeCalendar = Calendar.getInstance();
    private boolean is24HoursMode = false;
    @StyleRes
    private int alertStyleId;
    private boolean startAtCalendarView = false;
    private OnButtonClickListener mListener;

    private TextView switchView;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * @param label          shown as the dialog's title
     * @param positiveButton text of the button that reports onPositiveButtonClick
     * @param negativeButton text of the button that reports onNegativeButtonClick
     */
    public static SwitchDateTimeDialogFragment newInstance(String label, String positiveButton, String negativeButton) {
        SwitchDateTimeDialogFragment switchDateTimeDialogFragment = new SwitchDateTimeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TAG_LABEL, label);
        bundle.putString(TAG_POSITIVE_BUTTON, positiveButton);
        bundle.putString(TAG_NEGATIVE_BUTTON, negativeButton);
        switchDateTimeDialogFragment.setArguments(bundle);
        return switchDateTimeDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = alertStyleId != 0
                ? new AlertDialog.Builder(getActivity(), alertStyleId)
                : new AlertDialog.Builder(getActivity());
        Context context = builder.getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        switchView = new TextView(context);
        switchView.setGravity(Gravity.CENTER);
        switchView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        switchView.setPadding(padding, padding, padding, padding);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(datePicker.getVisibility() != View.VISIBLE);
            }
        });
        layout.addView(switchView);

        FrameLayout pickers = new FrameLayout(context);
        datePicker = new DatePicker(context);
        datePicker.init(dateTimeCalendar.get(Calendar.YEAR), dateTimeCalendar.get(Calendar.MONTH),
                dateTimeCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        dateTimeCalendar.set(year, monthOfYear, dayOfMonth);
                        updateSwitchText();
                    }
                });
        pickers.addView(datePicker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24HoursMode);
        setTimePickerTime(dateTimeCalendar.get(Calendar.HOUR_OF_DAY), dateTimeCalendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                dateTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateTimeCalendar.set(Calendar.MINUTE, minute);
                dateTimeCalendar.set(Calendar.SECOND, 0);
                dateTimeCalendar.set(Calendar.MILLISECOND, 0);
                updateSwitchText();
            }
        });
        pickers.addView(timePicker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        layout.addView(pickers);

        showDatePicker(startAtCalendarView);
        updateSwitchText();

        // The calendar is taller than some screens allow
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        builder.setView(scrollView);
        if (args != null && args.getString(TAG_LABEL) != null) {
            builder.setTitle(args.getString(TAG_LABEL));
        }
        builder.setPositiveButton(args != null ? args.getString(TAG_POSITIVE_BUTTON) : null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onPositiveButtonClick(dateTimeCalendar.getTime());
                        }
                    }
                });
        builder.setNegativeButton(args != null ? args.getString(TAG_NEGATIVE_BUTTON) : null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onNegativeButtonClick(dateTimeCalendar.getTime());
                        }
                    }
                });
        return builder.create();
    }

    @SuppressWarnings("deprecation")
    private void setTimePickerTime(int hourOfDay, int minute) {
        // setHour/setMinute only exist from API 23
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
    }

    private void showDatePicker(boolean showDate) {
        datePicker.setVisibility(showDate ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(showDate ? View.GONE : View.VISIBLE);
    }

    private void updateSwitchText() {
        Date date = dateTimeCalendar.getTime();
        DateFormat timeFormat = new SimpleDateFormat(is24HoursMode ? "HH:mm" : "h:mm a", Locale.getDefault());
        switchView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + "  " + timeFormat.format(date));
    }

    /**
     * Date and time the pickers start at (now by default).
     */
    public void setDefaultDateTime(Date date) {
        dateTimeCalendar.setTime(date);
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    /**
     * Theme of the alert dialog.
     */
    public void setAlertStyle(@StyleRes int styleId) {
        this.alertStyleId = styleId;
    }

    public void startAtCalendarView() {
        startAtCalendarView = true;
    }

    public void startAtTimeView() {
        startAtCalendarView = false;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.mListener = onButtonClickListener;
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }
}
