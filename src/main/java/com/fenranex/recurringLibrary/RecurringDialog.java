/*
 * A dialog that edits one Recurring object: the interval and end rules, the chosen weekdays and a
 * monthly option. On open, onCreate inflates the layout and initViews copies the Recurring's saved
 * values into the spinners, day toggles and end-date or count fields. Listener callbacks then keep
 * private fields in step with the widgets. Done writes those fields back into the Recurring,
 * passes it to the optional listener and dismisses; Cancel dismisses without writing anything.
 */
package com.fenranex.recurringLibrary;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.aexyn.mylibrary.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Implements every widget callback itself, so each handler branches on the view or group id to
 * tell its sources apart.
 */
public class RecurringDialog extends AlertDialog implements AdapterView.OnItemSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener {
    private static final String TAG = "RecurringDialog";

    /**
     * Holds the interval code that onClick writes back. 1001 is no repeat, 1002 daily, 1003
     * weekly, 1004 on weekdays, 1005 monthly and 1006 yearly, as set by the interval helpers
     * below.
     */
    private int repeatInterval = 1001;    //default - does not repeat

    private int repeatEvents = 1003;    //default

    private int untilInterval = 1003;   //default

    private int untilEventsa = 1003;    //default

    /**
     * Day constants for the toggles that are on, in the order they were switched on; onClick sorts
     * them only when the interval is weekly.
     */
    private ArrayList<Integer> weekList = new ArrayList<>();

    /**
     * Stays 0 until a monthly radio button is chosen, because it is not loaded from the Recurring;
     * onClick treats 0 as no choice.
     */
    private int monthlyOption;

    /**
     * 2002 ends on a date and 2003 ends after a count of events; onClick picks which Recurring
     * field to write from this code.
     */
    private int repeatUntil = 2002;           // default - repeat until a date

    /**
     * The end date being edited; the date picker writes into this Calendar and onClick stores this
     * same reference in the Recurring.
     */
    private Calendar recurringDate = Calendar.getInstance();

    private Spinner spinnerRepeatInterval;
    private EditText numberOfRepeatIntervals;
    private TextView eventSuffix;
    private RadioGroup monthlyRadioGroup;
    private LinearLayout monThu;
    private LinearLayout friSun;
    private RadioButton option1;
    private RadioButton option2;
    private ToggleButton mon;
    private ToggleButton tue;
    private ToggleButton wed;
    private ToggleButton thu;
    private ToggleButton fri;
    private ToggleButton sat;
    private ToggleButton sun;
    private Spinner spinnerRepeatUntil;
    private FrameLayout localRepeatUntilValueLayout;
    private TextView untilDate;
    private LinearLayout untilEventsLayout;
    private AppCompatEditText untilEventsNumber;
    private Button cancel;
    private Button done;

    private OnRecurringClickListener onRecurringClickListener;
    /**
     * The object Done writes into; it is passed in or created by a constructor and never replaced.
     */
    private final Recurring recurring;


    /**
     * Cached copies of recurringDate's fields, used to seed the date picker and the label; MONTH
     * is zero-based, as Calendar gives it.
     */
    private int monthOfYear;
    private int dayOfMonth;
    private int year;

    /**
     * Starts from a new Recurring, so the dialog opens showing that object's own values.
     */
    public RecurringDialog(Context context, int themeResId) {
        super(context, themeResId);
        recurring = new Recurring();
    }

    /**
     * Edits the caller's Recurring in place, and Done hands that same object to the listener.
     */
    public RecurringDialog(Context context, Recurring recurring) {
        super(context);
        this.recurring = recurring;
    }

    public RecurringDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.recurring = new Recurring();
    }

    public Calendar getRecurringDate() {
        return recurringDate;
    }

    /**
     * Sets the recurring date
     *
     * @param recurringDate date of the new event
     */
    public void setRecurringDate(Calendar recurringDate) {
        // Touches no views, so it can be called before the dialog is shown; when the saved end
        // rule is 2002, opening the dialog replaces this date with the Recurring's own.
        this.recurringDate = recurringDate;
        setCalenderValues();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recurring_dialog);
        // Views exist only after setContentView, so every lookup, listener and initial value has
        // to come after it.
        initViews();
    }

    private void initViews() {
        spinnerRepeatInterval = findViewById(R.id.repeat_interval);
        numberOfRepeatIntervals = findViewById(R.id.number_of_intervals);
        eventSuffix = findViewById(R.id.event_suffix);

        monthlyRadioGroup = findViewById(R.id.monthly_radio_group);
        option1 = findViewById(R.id.option_1);
        option2 = findViewById(R.id.option_2);

        monThu = findViewById(R.id.mon_thu);
        mon = findViewById(R.id.mon);
        tue = findViewById(R.id.tue);
        wed = findViewById(R.id.wed);
        thu = findViewById(R.id.thu);

        friSun = findViewById(R.id.fri_sun);
        fri = findViewById(R.id.fri);
        sat = findViewById(R.id.sat);
        sun = findViewById(R.id.sun);

        spinnerRepeatUntil = findViewById(R.id.spinner_repeat_until);
        localRepeatUntilValueLayout = findViewById(R.id.local_repeat_until_value_layout);
        untilDate = findViewById(R.id.until_date);
        untilEventsLayout = findViewById(R.id.until_events);
        untilEventsNumber = findViewById(R.id.until_events_number);

        cancel = findViewById(R.id.cancel);
        done = findViewById(R.id.done);

        // Listeners go on before the saved values are applied, so the setSelection and setChecked
        // calls below reach the handlers and fill the fields.
        spinnerRepeatInterval.setOnItemSelectedListener(this);
        spinnerRepeatUntil.setOnItemSelectedListener(this);

        numberOfRepeatIntervals.setOnClickListener(this);
        done.setOnClickListener(this);
        cancel.setOnClickListener(this);
        untilDate.setOnClickListener(this);

        mon.setOnCheckedChangeListener(this);
        tue.setOnCheckedChangeListener(this);
        wed.setOnCheckedChangeListener(this);
        thu.setOnCheckedChangeListener(this);
        fri.setOnCheckedChangeListener(this);
        sat.setOnCheckedChangeListener(this);
        sun.setOnCheckedChangeListener(this);

        monthlyRadioGroup.setOnCheckedChangeListener(this);

        setValuesOnOpenDialog();
    }

    private void setValuesOnOpenDialog() {
        if (recurring != null) {
            repeatInterval = recurring.getRepeatInterval();
            // Maps the saved code to a spinner position; code 1004 sits at position 2 before 1003
            // at 3. onItemSelected then matches on the item's text, not its position, to set
            // repeatInterval and the visible rows.
            if (repeatInterval == 1001) {
                spinnerRepeatInterval.setSelection(0);
            } else if (repeatInterval == 1002) {
                spinnerRepeatInterval.setSelection(1);
            } else if (repeatInterval == 1004) {
                spinnerRepeatInterval.setSelection(2);
            } else if (repeatInterval == 1003) {
                spinnerRepeatInterval.setSelection(3);
            } else if (repeatInterval == 1005) {
                spinnerRepeatInterval.setSelection(4);
            } else if (repeatInterval == 1006) {
                spinnerRepeatInterval.setSelection(5);
            }

            // Checking the saved days fills weekList through onCheckedChanged.
            mon.setChecked(recurring.getWeekList().contains(Recurring.MONDAY));
            tue.setChecked(recurring.getWeekList().contains(Recurring.TUESDAY));
            wed.setChecked(recurring.getWeekList().contains(Recurring.WEDNESDAY));
            thu.setChecked(recurring.getWeekList().contains(Recurring.THURSDAY));
            fri.setChecked(recurring.getWeekList().contains(Recurring.FRIDAY));
            sat.setChecked(recurring.getWeekList().contains(Recurring.SATURDAY));
            sun.setChecked(recurring.getWeekList().contains(Recurring.SUNDAY));

            // A saved end rule other than 2002 or 2003 leaves the until spinner and fields at
            // their defaults.
            repeatUntil = recurring.getRepeatUntil();
            if (repeatUntil == 2002) {
                spinnerRepeatUntil.setSelection(0);
                recurring.getRepeatUntilDate();
                // The second call adopts the Recurring's end date, then untilADate refreshes the
                // fields and shows the date label.
                setRecurringDate(recurring.getRepeatUntilDate());
                untilADate();
            } else if (repeatUntil == 2003) {
                spinnerRepeatUntil.setSelection(1);
                // The text is set after untilEvents, so the field already has focus when the saved
                // count appears in it.
                untilEvents();
                untilEventsNumber.setText("" + recurring.getRepeatUntilEvents());
            }
        }

    }

    /**
     * Each interval helper stores its code and shows only the rows that interval uses: the two
     * weekday rows for weekly, and the radio group for monthly.
     */
    private void intervalYearly() {
        repeatInterval = 1006;
        monThu.setVisibility(View.GONE);
        friSun.setVisibility(View.GONE);
        monthlyRadioGroup.setVisibility(View.GONE);
        eventSuffix.setText(R.string.year);
    }

    private void intervalMonthly() {
        repeatInterval = 1005;
        monThu.setVisibility(View.GONE);
        friSun.setVisibility(View.GONE);
        monthlyRadioGroup.setVisibility(View.VISIBLE);
        eventSuffix.setText(R.string.month);
    }

    private void intervalWeekly() {
        repeatInterval = 1003;
        monThu.setVisibility(View.VISIBLE);
        friSun.setVisibility(View.VISIBLE);
        monthlyRadioGroup.setVisibility(View.GONE);
        eventSuffix.setText(R.string.week);
    }

    /**
     * Changes only the radio group and label; the weekday rows keep whatever visibility they had.
     */
    private void intervalOnWeekDays() {
        repeatInterval = 1004;
        monthlyRadioGroup.setVisibility(View.GONE);
        eventSuffix.setText(R.string.week_days);
    }

    private void intervalDaily() {
        repeatInterval = 1002;
        monThu.setVisibility(View.GONE);
        friSun.setVisibility(View.GONE);
        monthlyRadioGroup.setVisibility(View.GONE);
        eventSuffix.setText(R.string.day);
    }

    private void intervalNotRepeat() {
        repeatInterval = 1001;
        monThu.setVisibility(View.GONE);
        friSun.setVisibility(View.GONE);
        monthlyRadioGroup.setVisibility(View.GONE);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int id = adapterView.getId();
        Resources resources = getContext().getResources();
        // Both spinners share this handler. Items are matched against string resources, so an
        // entry whose text matches none of them changes nothing.
        if (id == R.id.repeat_interval) {
            String intervalItem = spinnerRepeatInterval.getItemAtPosition(i).toString();
            if (intervalItem.equals(resources.getString(R.string.not_repeat))) {
                intervalNotRepeat();
            } else if (intervalItem.equals(resources.getString(R.string.repeat_daily))) {
                intervalDaily();
            } else if (intervalItem.equals(resources.getString(R.string.repeat_weekly))) {
                intervalWeekly();
            } else if (intervalItem.equals(resources.getString(R.string.repeat_on_week_days))) {
                intervalOnWeekDays();
            } else if (intervalItem.equals(resources.getString(R.string.repeat_monthly))) {
                intervalMonthly();
            } else if (intervalItem.equals(resources.getString(R.string.repeat_yearly))) {
                intervalYearly();
            }
        } else if (id == R.id.spinner_repeat_until) {
            String untilItem = spinnerRepeatUntil.getItemAtPosition(i).toString();
            if (untilItem.equals(resources.getString(R.string.until_date_string))) {
                untilADate();
            } else if (untilItem.equals(resources.getString(R.string.until_events_string))) {
                untilEvents();
            }
        }
    }

    /**
     * Recomputes the cached fields before setDate writes the label, so the label shows the current
     * recurringDate.
     */
    private void untilADate() {
        repeatUntil = 2002;
        untilDate.setVisibility(View.VISIBLE);
        untilEventsLayout.setVisibility(View.GONE);
        setCalenderValues();
        setDate();
    }

    /**
     * Repeats the event for the number of times entered
     */
    private void untilEvents() {
        repeatUntil = 2003;
        untilDate.setVisibility(View.GONE);
        untilEventsLayout.setVisibility(View.VISIBLE);
        // Clearing these window flags and asking for a visible input state lets the soft keyboard
        // open for the count field once it takes focus.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        untilEventsNumber.requestFocus();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.done) {
            // The interval is always written; the weekday list and monthly option are written only
            // for weekly, monthly and yearly, and the other codes leave the Recurring's values as
            // they were.
            recurring.setRepeatInterval(repeatInterval);

            switch (repeatInterval) {
                // Weekly saves the days in ascending constant order whatever order they were
                // toggled in, for example toggles turned on in the order Friday, Monday are saved
                // as Monday, Friday, and forces monthly option 4001.
                case 1003:
                    Collections.sort(weekList);
                    recurring.setWeekList(weekList);
                    recurring.setMonthlyOption(4001);
                    break;
                case 1005:
                    // If no radio button was touched since opening, monthlyOption is 0 and the
                    // Recurring keeps its earlier monthly option.
                    if (monthlyOption != 0) {
                        recurring.setMonthlyOption(monthlyOption);
                    }
                    recurring.setWeekList(new ArrayList<>());
                    break;
                // Yearly uses neither days nor a monthly choice, so both are reset to 4001 and an
                // empty list.
                case 1006:
                    recurring.setMonthlyOption(4001);
                    recurring.setWeekList(new ArrayList<>());
                    break;
            }

            recurring.setRepeatUntil(repeatUntil);

            switch (repeatUntil) {
                case 2002:
                    // Stores the dialog's Calendar itself, so later picks in this dialog would
                    // change the value the Recurring holds.
                    recurring.setRepeatUntilDate(recurringDate);
                    break;
                case 2003:
                    // An empty count field leaves the Recurring's previous event count in place.
                    // Text that is not an int, such as a value above 2147483647, also leaves it in
                    // place.
                    if (untilEventsNumber.getText().toString().trim() != null && !untilEventsNumber.getText().toString().isEmpty()) {
                        try {
                            recurring.setRepeatUntilEvents(Integer.parseInt(untilEventsNumber.getText().toString()));
                        } catch (NumberFormatException e) {
                            // Keeps the previous event count.
                        }
                    }
                    break;
            }

            // The listener is optional and gets the same Recurring object, already updated, before
            // the dialog closes.
            if (onRecurringClickListener != null) {
                onRecurringClickListener.onRecurringClick(recurring);
            }
            dismiss();
        } else if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.until_date) {
            //get the previous date
            setCalenderValues();
            // The picker opens on the current end date, seeded from the fields refreshed just
            // above; its result arrives in onDateSet.
            DatePickerDialog dp = new DatePickerDialog(getContext(), this, year, monthOfYear, dayOfMonth);
            dp.show();
        }
    }

    /**
     * Copies year, month and day from the recurring date into the fields.
     */
    private void setCalenderValues() {
        monthOfYear = recurringDate.get(Calendar.MONTH);
        year = recurringDate.get(Calendar.YEAR);
        dayOfMonth = recurringDate.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int id = compoundButton.getId();
        if (id == R.id.mon) {
            if (b) {
                weekList.add(Recurring.MONDAY);
            } else {
                weekList.remove(Recurring.MONDAY);
            }
        } else if (id == R.id.tue) {
            if (b) {
                weekList.add(Recurring.TUESDAY);
            } else {
                weekList.remove(Recurring.TUESDAY);
            }
        } else if (id == R.id.wed) {
            if (b) {
                weekList.add(Recurring.WEDNESDAY);
            } else {
                weekList.remove(Recurring.WEDNESDAY);
            }
        } else if (id == R.id.thu) {
            if (b) {
                weekList.add(Recurring.THURSDAY);
            } else {
                weekList.remove(Recurring.THURSDAY);
            }
        } else if (id == R.id.fri) {
            if (b) {
                weekList.add(Recurring.FRIDAY);
            } else {
                weekList.remove(Recurring.FRIDAY);
            }
        } else if (id == R.id.sat) {
            if (b) {
                weekList.add(Recurring.SATURDAY);
            } else {
                weekList.remove(Recurring.SATURDAY);
            }
        } else if (id == R.id.sun) {
            if (b) {
                weekList.add(Recurring.SUNDAY);
            } else {
                weekList.remove(Recurring.SUNDAY);
            }
        }
    }

    public void setOnRecurringClickListener(OnRecurringClickListener listener) {
        this.onRecurringClickListener = listener;
    }

    public interface OnRecurringClickListener {
        void onRecurringClick(Recurring recurring);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        if (id == R.id.option_1) {
            monthlyOption = 4001;
        } else if (id == R.id.option_2) {
            monthlyOption = 4002;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Writes the picked day, month and year into recurringDate rather than replacing it, so
        // the stored reference stays the same.
        recurringDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        recurringDate.set(Calendar.MONTH, monthOfYear);
        recurringDate.set(Calendar.YEAR, year);
        setDate();
    }

    private void setDate() {
        dayOfMonth = recurringDate.get(Calendar.DAY_OF_MONTH);
        monthOfYear = recurringDate.get(Calendar.MONTH);
        year = recurringDate.get(Calendar.YEAR);
        // Adds one to the zero-based month for display, shown as day/month/year: a Calendar with
        // MONTH 0 and day 5 is shown as 5/1/ followed by the year.
        untilDate.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
    }

    private void setSelectedDate(String selectedDate) {

    }
}
