/*
 * Shows a 24-hour time picker with an on/off checkbox for a timed clean, and trades its state with
 * the caller as a string such as "1-HH:MM" or "0-HH:MM". The caller must call setData before the
 * dialog is shown, because onCreate parses that string. The OK button calls the handler's
 * onExit(0) before closing the dialog, so the caller reads the edited value back through getData.
 */
package com.lorvono.optimize.set;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class TimerDialog extends CleanDialog implements CompoundButton.OnCheckedChangeListener {

    public TimerDialog(Context context) {
        super(context, R.layout.dialog_set_timer_clean);
        setMaxSize(300, 340);
    }

    private CheckBox mCheckBox;
    private TimePicker mTimerPicker;
    private Button mBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.set_timer_clean_title);
        super.onCreate(savedInstanceState);
        mTimerPicker = (TimePicker) findViewById(R.id.set_timerclean_timepicker);
        mCheckBox = (CheckBox) findViewById(R.id.set_timer_switch);
        mBtn = (Button) findViewById(R.id.set_timer_clean_ok);
        mTimerPicker.setIs24HourView(true);
        setCanceledOnTouchOutside(false);

        mBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Focus is taken off the picker before the handler runs, so a value still being
                // typed into its fields is applied before getData reads it.
                mTimerPicker.clearFocus();
                v.requestFocus();
                if (mEventHandler != null) {
                    mEventHandler.onExit(0);
                }
                dismiss();
            }
        });

        updateStatus();
    }

    /**
     * Splits the stored string on "-" and then ":". For example, "1-07:30" checks the box, enables
     * the picker and sets hour 7, minute 30; a string without both separators throws. The listener
     * is attached only after setChecked, so setting the first state does not go through
     * onCheckedChanged.
     */
    private void updateStatus() {
        String[] arr = mData.split("-");
        mCheckBox.setChecked(arr[0].equalsIgnoreCase("1"));
        mTimerPicker.setEnabled(arr[0].equalsIgnoreCase("1"));
        mCheckBox.setOnCheckedChangeListener(this);
        arr = arr[1].split(":");
        mTimerPicker.setCurrentHour(Integer.valueOf(arr[0]));
        mTimerPicker.setCurrentMinute(Integer.valueOf(arr[1]));
    }

    private String mData;

    /**
     * Rebuilds mData from the current controls: unchecked with 9:05 gives "0-09:05", in the same
     * form that updateStatus parses.
     */
    public String getData() {
        mData = (mCheckBox.isChecked() ? "1" : "0") + "-";
        mData += String.format("%02d:%02d", mTimerPicker.getCurrentHour(),
                mTimerPicker.getCurrentMinute());
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

    private EventHandler mEventHandler;

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public interface EventHandler {
        void onExit(int requestCode);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mTimerPicker.setEnabled(isChecked);
    }
}
