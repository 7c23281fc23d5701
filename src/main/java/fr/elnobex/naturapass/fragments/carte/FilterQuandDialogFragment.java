/*
 * Lets the user choose a time-range filter and saves the choice to preferences. Preset rows each
 * store a fixed code under "filter_time_value" and close at once, while the customise row (code 6)
 * opens a start and end panel. selectedFilter drives display(), which picks which rows and which
 * panel are shown. In the custom flow each date picker leads to a time picker that fills the mS*
 * or mE* fields and writes "dd-MM-yyyy HH:mm" text. Confirm turns that text into two Long values
 * with DateUtils.toFrenchDateTime and saves them. The start must be picked before the end, because
 * the end picker's minimum date comes from the start fields.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

import java.util.Calendar;

public class FilterQuandDialogFragment extends BaseDialog implements
		android.view.View.OnClickListener {
    private RelativeLayout customize_content, customize_layout;
	private RelativeLayout today_layout, yesterday_layout, this_month_layout,
			last_month_layout, this_season_layout, last_season_layout, last_month_30_layout;
	private ImageView arrow1, delete1;
	private LinearLayout date_debut_layout, date_fin_layout;
	private TextView meet_date_tv, fin_date_tv;
	/**
	 * -1 means nothing chosen yet; presets use 0 to 5 and 7, and 6 is the custom range.
	 */
	private int selectedFilter = -1;
    private boolean isFilterQuoi;
	private Context mContext;
	private TextView title;
	private LinearLayout llRoot;
    private RelativeLayout rlValider,rlAnnuler;
	/**
	 * Compared with the NPConstants FROM_* values to pick the title and confirm colours.
	 */
	private int from;

	public FilterQuandDialogFragment(Context context, boolean isFilterQuoi,
									 int themeResId, int from) {
		super(context, themeResId);
		this.mContext = context;
		this.isFilterQuoi =isFilterQuoi;
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_quand_dialog_fragment);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		customize_content = (RelativeLayout) findViewById(R.id.customize_content);

		today_layout = (RelativeLayout) findViewById(R.id.today_layout);
		yesterday_layout = (RelativeLayout) findViewById(R.id.yesterday_layout);
		this_month_layout = (RelativeLayout) findViewById(R.id.this_month_layout);
		last_month_layout = (RelativeLayout) findViewById(R.id.last_month_layout);
		last_month_30_layout = (RelativeLayout) findViewById(R.id.last_month_30_layout);
		this_season_layout = (RelativeLayout) findViewById(R.id.this_season_layout);
		last_season_layout = (RelativeLayout) findViewById(R.id.last_season_layout);
		customize_layout = (RelativeLayout) findViewById(R.id.customize_layout);

		arrow1 = (ImageView) findViewById(R.id.arrow1);
		delete1 = (ImageView) findViewById(R.id.delete1);

		date_debut_layout = (LinearLayout) findViewById(R.id.date_debut_layout);
		date_fin_layout = (LinearLayout) findViewById(R.id.date_fin_layout);

		meet_date_tv = (TextView) findViewById(R.id.meet_date_tv);
		fin_date_tv = (TextView) findViewById(R.id.fin_date_tv);

		// Whenever the start text is non-empty, it is copied into the end field. callTimeDialog
		// writes the start twice, first as the date alone and then with the time, so the end field
		// follows both times.
		meet_date_tv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String meetDate = meet_date_tv.getText().toString().trim();

				if (!TextUtils.isEmpty(meetDate)) {
					fin_date_tv.setText(meetDate);
				}
			}
		});

		llRoot = (LinearLayout) findViewById(R.id.root);
		title = (TextView) findViewById(R.id.title);

        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);


		delete1.setVisibility(View.GONE);


        rlValider.setOnClickListener(this);
		rlAnnuler.setOnClickListener(this);
		today_layout.setOnClickListener(this);
		yesterday_layout.setOnClickListener(this);
		this_month_layout.setOnClickListener(this);
		last_month_layout.setOnClickListener(this);
		this_season_layout.setOnClickListener(this);
		last_season_layout.setOnClickListener(this);
		customize_layout.setOnClickListener(this);
		date_debut_layout.setOnClickListener(this);
		date_fin_layout.setOnClickListener(this);

		last_month_30_layout.setOnClickListener(this);

		// The cancel background is always the same colour, and the confirm background changes only
		// for the group and chasse maps. A from value that matches no case keeps the layout's own
		// colours.
		rlAnnuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
		// Title and confirm button colours depend on the screen that opened the filter
		switch (from) {
			case NPConstants.FROM_MUR:
				title.setTextColor(ContextCompat.getColor(mContext,R.color.mur_actionbar_background));
				break;
			case NPConstants.FROM_MAP:
				title.setTextColor(ContextCompat.getColor(mContext,R.color.map_actionbar));
				break;
			case NPConstants.FROM_GROUP_MAP:
				title.setTextColor(ContextCompat.getColor(mContext,R.color.group_actionbar));
				rlValider.setBackgroundColor(ContextCompat.getColor(mContext,R.color.group_actionbar));
				break;
			case NPConstants.FROM_CHASSE_MAP:
				title.setTextColor(ContextCompat.getColor(mContext,R.color.chasse_actionbar));
				rlValider.setBackgroundColor(ContextCompat.getColor(mContext,R.color.chasse_actionbar));
				break;
			case NPConstants.FROM_MAP_LIVE:
				title.setTextColor(ContextCompat.getColor(mContext,R.color.map_live_actionbar));
				break;
		}
		display();
		overrideFonts(llRoot);
        title.setTypeface(helevita_bold);
	}

	/**
	 * When a filter is set, only the matching row among these five is shown; for 6 that is the
	 * customise row, with the arrow hidden and the panel open. The season and last-30-days rows
	 * are never hidden here. Any value other than 6 removes "tmp_filter_time_value", so the first
	 * call from onCreate, with -1, clears a saved custom range.
	 */
	public void display() {
		if (selectedFilter != -1) {
			today_layout.setVisibility(selectedFilter == 0 ? View.VISIBLE
					: View.GONE);
			yesterday_layout
					.setVisibility(selectedFilter == 1 ? View.VISIBLE : View.GONE);
			this_month_layout
					.setVisibility(selectedFilter == 2 ? View.VISIBLE : View.GONE);
			last_month_layout
					.setVisibility(selectedFilter == 3 ? View.VISIBLE : View.GONE);
			customize_layout
					.setVisibility(selectedFilter == 6 ? View.VISIBLE : View.GONE);
		} else {
			today_layout.setVisibility(View.VISIBLE);
			yesterday_layout.setVisibility(View.VISIBLE);
			this_month_layout.setVisibility(View.VISIBLE);
			last_month_layout.setVisibility(View.VISIBLE);
			customize_layout.setVisibility(View.VISIBLE);
		}
		if (selectedFilter == 6) {
			arrow1.setVisibility(View.GONE);
			customize_content.setVisibility(View.VISIBLE);
		} else {
			arrow1.setVisibility(View.VISIBLE);
			customize_content.setVisibility(View.GONE);
			PreferenceUtils.remove("tmp_filter_time_value", mContext);
		}
	}
    /**
     * Reset to 0 before each date picker opens and raised after the first accepted onDateSet, so
     * each picker opens at most one time dialog and later callbacks are ignored.
     */
    private int noofTime;
    /**
     * Start and end fields; months are 0-based as in Calendar. An mEYear of 0 or less means no end
     * has been chosen yet.
     */
    private int mSYear, mEYear, mSMonth, mEMonth, mSDay, mEDay;
    private int mSHour, mSMinute, mEHour, mEMinute;
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
            case R.id.date_debut_layout:
                // The start picker always opens on the current date and time, replacing any
                // earlier start.
                final Calendar c = Calendar.getInstance();
                mSYear = c.get(Calendar.YEAR);
                mSMonth = c.get(Calendar.MONTH);
                mSDay = c.get(Calendar.DAY_OF_MONTH);
                mSHour = c.get(Calendar.HOUR_OF_DAY);
                mSMinute = c.get(Calendar.MINUTE);

                noofTime = 0;
                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                if (noofTime % 2 == 0) {
                                    // Choosing a start also moves the end to the same day, so the
                                    // end picker opens there and mEYear becomes positive.
                                    mEYear  = mSYear = year;
                                    mEMonth = mSMonth = monthOfYear;
                                    mEDay  = mSDay = dayOfMonth;
                                    callTimeDialog(year, monthOfYear, dayOfMonth, true);
                                    noofTime++;
                                }

                            }
                        }, mSYear, mSMonth, mSDay);
                dpd.show();
                break;

            case R.id.date_fin_layout:
                noofTime = 0;
                final Calendar cc = Calendar.getInstance();

                // The end falls back to now only when no start or end has set it.
                if(mEYear <= 0) {
                    mEYear = cc.get(Calendar.YEAR);
                    mEMonth = cc.get(Calendar.MONTH);
                    mEDay = cc.get(Calendar.DAY_OF_MONTH);
                    mEHour = cc.get(Calendar.HOUR_OF_DAY);
                    mEMinute = cc.get(Calendar.MINUTE);
                }

                // Launch Date Picker Dialog
                final DatePickerDialog dpd2 = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                if (noofTime % 2 == 0) {
                                    mEYear = year;
                                    mEMonth = monthOfYear;
                                    mEDay = dayOfMonth;
                                    callTimeDialog(year, monthOfYear, dayOfMonth, false);
                                    noofTime++;
                                }

                            }
                        }, mEYear, mEMonth, mEDay);

                try {
                    // Subtracting 1000 ms keeps the start moment itself selectable; if the
                    // conversion throws, the picker opens with no lower limit.
                    dpd2.getDatePicker().setMinDate(DateUtils.getLocalTimeMillis(mSDay, mSMonth, mSYear, mSHour, mSMinute, false) - 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dpd2.show();
                break;

            case R.id.btn_annuler:

                // In custom mode, cancel returns to the preset list instead of closing. Zeroing
                // the years makes the next end pick start from now, and the cleared start text is
                // empty, so the watcher copies nothing.
                if(selectedFilter == 6) {
                    selectedFilter = -1;
                    mEYear = mSYear = 0;
                    fin_date_tv.setText("");
                    meet_date_tv.setText("");
                    display();
                } else {
                    dismiss();
                }
                break;
            case R.id.btn_valider:

                // Only the custom range needs saving here, because presets are saved when their
                // row is clicked; for any other value confirm just closes.
                if(selectedFilter == 6) {
                    PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                    String startDate = meet_date_tv.getText().toString();
                    String endDate   = fin_date_tv.getText().toString();

                    Long sDate = DateUtils.toFrenchDateTime(startDate);
                    Long eDate = DateUtils.toFrenchDateTime(endDate);

                    // Stored as the start Long, an underscore and the end Long.
                    PreferenceUtils.saveString("tmp_filter_time_value", sDate + "_" + eDate, mContext);
                }
                dismiss();
                break;
            case R.id.today_layout:
                selectedFilter = 0;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.yesterday_layout:
                selectedFilter = 1;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.this_month_layout:
                selectedFilter = 2;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                dismiss();
                break;

            case R.id.last_month_30_layout:
                // Codes do not follow row order: this row uses 7, after the custom 6.
                selectedFilter = 7;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.last_month_layout:
                selectedFilter = 3;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.this_season_layout:
                selectedFilter = 4;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.last_season_layout:
                selectedFilter = 5;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.customize_layout:
                // Saves nothing and stays open; it only switches display() to the custom panel.
                selectedFilter = 6;
                display();
                break;

		}
	}

    /**
     * Writes the date without a time first, then opens a 24-hour time picker on the stored start
     * or end time. When a time is set, it updates the fields and rewrites the text zero-padded:
     * day 5, monthOfYear 2, hour 8 and minute 3 give "05-03-" plus the year, then " 08:03".
     */
    public void callTimeDialog(int year, int monthOfYear, int dayOfMonth, boolean isDebut) {

        int hour=0, minute=0;
        if(isDebut) {
            meet_date_tv.setText(dayOfMonth + "-"
                    + (monthOfYear + 1) + "-" + year);
            hour = mSHour;
            minute = mSMinute;
        }
        else {
            fin_date_tv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-"
                    + year);
            hour = mEHour;
            minute = mEMinute;
        }
        TimePickerDialog tpd = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                if(isDebut) {
                    // As with the date, setting the start time also moves the end time to match.
                    mEHour = mSHour = hourOfDay;
                    mEMinute = mSMinute = minute;
                }
                else {
                    mEHour = hourOfDay;
                    mEMinute = minute;
                }

                // Calendar months run from 0, so 1 is added before the month is shown.
                int month  = monthOfYear + 1;
                String formattedMonth = "" + month;
                String formattedDayOfMonth = "" + dayOfMonth;
                String formattedHour = ""+hourOfDay;
                String formattedMinute = ""+minute;

                if(month < 10){
                    formattedMonth = "0" + month;
                }
                if(dayOfMonth < 10){
                    formattedDayOfMonth = "0" + dayOfMonth;
                }

                if(hourOfDay < 10){
                    formattedHour = "0" + hourOfDay;
                }
                if(minute < 10){
                    formattedMinute = "0" + minute;
                }

                if(isDebut) {
                    meet_date_tv.setText(formattedDayOfMonth + "-" + formattedMonth + "-" + year + " "+ formattedHour +":"+ formattedMinute);
                }
                else {
                    fin_date_tv.setText(formattedDayOfMonth + "-" + formattedMonth + "-" + year + " "+ formattedHour +":"+ formattedMinute);
                }
            }
        },
        hour, minute, true);
        tpd.show();
    }


}
