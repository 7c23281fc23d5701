/*
 * Builds a panel of time-range filter rows whose choice lives in preferences. Tapping a row stores
 * its code in "filter_time_value" and calls display(), which reads that preference back and shows
 * only the chosen row with its remove button, or every row when nothing is stored. Code 6 also
 * shows a start and end read from "tmp_filter_time_value", and display() deletes that range when
 * any other code is stored. Remove buttons only tell the listener that filtering is off, and
 * save() turns the stored code into the "filter_quand" flag.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.PreferenceUtils;

public class QuandFilterView extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    /**
     * -1 means no time filter; 0 to 7 are the codes assigned in onClick.
     */
    private int selectedFilter = -1;
    private RelativeLayout customize_layout, customize_content;
    private RelativeLayout last_season_layout, this_season_layout, this_month_layout, last_month_layout, last_month_30_layout;
    private RelativeLayout today_layout,yesterday_layout;
    private RelativeLayout last_season_remove, this_season_remove, this_month_remove , customize_remove;
    private RelativeLayout today_remove, yesterday_remove ,  last_month_remove , last_month_30_remove ;
    private TextView meet_date_tv, fin_date_tv;
    private ImageView arrow1, delete1;

    /**
     * Receives false when any remove button is tapped.
     */
    public interface FilterQuandViewListener {
        void isFilterData(boolean filter);
    }
    private FilterQuandViewListener mFilterQuandViewListener ;

    /**
     * The constructor only builds and wires the views; display() has to be called afterwards to
     * apply the saved filter.
     */
    public QuandFilterView(Context context, final FilterQuandViewListener mFilterQuandViewListener) {
        super(context);
        this.mContext = context;
        this.mFilterQuandViewListener = mFilterQuandViewListener;
        addView(getView());
    }


    public View getView() {
        // Binds every row and remove button to this listener; display() later re-binds or clears
        // the one on customize_remove.
        View view = inflate(mContext, R.layout.time_filter_layout, null);
        today_layout = (RelativeLayout) view.findViewById(R.id.today_layout);
        yesterday_layout = (RelativeLayout) view.findViewById(R.id.yesterday_layout);
        this_month_layout = (RelativeLayout) view.findViewById(R.id.this_month_layout);
        last_month_layout = (RelativeLayout) view.findViewById(R.id.last_month_layout);
        last_month_30_layout = (RelativeLayout) view.findViewById(R.id.last_month_30_layout);
        this_season_layout = (RelativeLayout) view.findViewById(R.id.this_season_layout);
        last_season_layout = (RelativeLayout) view.findViewById(R.id.last_season_layout);
        customize_layout = (RelativeLayout) view.findViewById(R.id.customize_layout);
        customize_content = (RelativeLayout) view.findViewById(R.id.customize_content);
        today_remove = (RelativeLayout) view.findViewById(R.id.today_remove);
        yesterday_remove = (RelativeLayout) view.findViewById(R.id.yesterday_remove);
        this_month_remove = (RelativeLayout) view.findViewById(R.id.this_month_remove);
        last_month_remove = (RelativeLayout) view.findViewById(R.id.last_month_remove);
        last_month_30_remove = (RelativeLayout) view.findViewById(R.id.last_month_30_remove);
        this_season_remove = (RelativeLayout) view.findViewById(R.id.this_season_remove);
        last_season_remove = (RelativeLayout) view.findViewById(R.id.last_season_remove);
        customize_remove = (RelativeLayout) view.findViewById(R.id.customize_remove);
        arrow1 = (ImageView) view.findViewById(R.id.arrow1);
        delete1 = (ImageView) view.findViewById(R.id.delete1);
        meet_date_tv = (TextView) view.findViewById(R.id.meet_date_tv);
        fin_date_tv = (TextView) view.findViewById(R.id.fin_date_tv);

        today_layout.setOnClickListener(this);
        yesterday_layout.setOnClickListener(this);
        this_month_layout.setOnClickListener(this);
        last_month_layout.setOnClickListener(this);
        this_season_layout.setOnClickListener(this);
        last_season_layout.setOnClickListener(this);
        customize_layout.setOnClickListener(this);
        last_month_30_layout.setOnClickListener(this);

        today_remove.setOnClickListener(this);
        yesterday_remove.setOnClickListener(this);
        this_month_remove.setOnClickListener(this);
        last_month_remove.setOnClickListener(this);
        this_season_remove.setOnClickListener(this);
        last_season_remove.setOnClickListener(this);
        customize_remove.setOnClickListener(this);
        last_month_30_remove.setOnClickListener(this);

        return view;
    }

    public void display() {
        // Reads the preference rather than the field, so onClick must save the new code before
        // calling display().
        selectedFilter = PreferenceUtils.getInt("filter_time_value", -1, mContext);
        if (selectedFilter == 6) {
            // stored as "<start seconds>_<end seconds>"
            String time = PreferenceUtils.getString("tmp_filter_time_value", "", mContext);
            if (!TextUtils.isEmpty(time)) {
                int index = time.indexOf("_");
                long startTime = Long.parseLong(time.substring(0, index));
                long endTime = Long.parseLong(time.substring(index + 1, time.length()));
                meet_date_tv.setText(DateUtils.convertLocalToFranceTime(DateUtils.longToStringDateTime("dd-MM-yyyy HH:mm", startTime * 1000)));
                fin_date_tv.setText(DateUtils.convertLocalToFranceTime(DateUtils.longToStringDateTime("dd-MM-yyyy HH:mm", endTime * 1000)));
            }
        }
        // With a filter set, only the chosen row among these five stays visible; the rows for
        // codes 4, 5 and 7 keep their current visibility in both branches.
        if (selectedFilter != -1) {
            today_layout.setVisibility(selectedFilter == 0 ? VISIBLE : GONE);
            yesterday_layout.setVisibility(selectedFilter == 1 ? VISIBLE : GONE);
            this_month_layout.setVisibility(selectedFilter == 2 ? VISIBLE : GONE);
            last_month_layout.setVisibility(selectedFilter == 3 ? VISIBLE : GONE);
            customize_layout.setVisibility(selectedFilter == 6 ? VISIBLE : GONE);
        } else {
            today_layout.setVisibility(VISIBLE);
            yesterday_layout.setVisibility(VISIBLE);
            this_month_layout.setVisibility(VISIBLE);
            last_month_layout.setVisibility(VISIBLE);
            customize_layout.setVisibility(VISIBLE);
        }
        // Only the remove button of the stored code is shown; with -1 all are hidden.
        today_remove.setVisibility(selectedFilter == 0 ? VISIBLE : GONE);
        yesterday_remove.setVisibility(selectedFilter == 1 ? VISIBLE : GONE);
        this_month_remove.setVisibility(selectedFilter == 2 ? VISIBLE : GONE);
        last_month_remove.setVisibility(selectedFilter == 3 ? VISIBLE : GONE);
        last_month_30_remove.setVisibility(selectedFilter == 7 ? VISIBLE : GONE);
        this_season_remove.setVisibility(selectedFilter == 4 ? VISIBLE : GONE);
        last_season_remove.setVisibility(selectedFilter == 5 ? VISIBLE : GONE);

        // Custom mode swaps the arrow for the delete icon, shows the date range and enables its
        // remove button; otherwise that listener is cleared so taps on it do nothing.
        if (selectedFilter == 6) {
            arrow1.setVisibility(GONE);
            delete1.setVisibility(VISIBLE);
            customize_content.setVisibility(VISIBLE);
            customize_remove.setOnClickListener(this);
        } else {
            arrow1.setVisibility(VISIBLE);
            delete1.setVisibility(GONE);
            customize_content.setVisibility(GONE);
            customize_remove.setOnClickListener(null);
            // Leaving custom mode drops the stored range, so reselecting it later shows no dates
            // until a new range is stored.
            PreferenceUtils.remove("tmp_filter_time_value", mContext);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.today_layout:
                selectedFilter = 0;
                // Saved before display(), which reads the code back from preferences.
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                display();
                break;
            case R.id.today_remove:
            case R.id.yesterday_remove:
            case R.id.this_month_remove:
            case R.id.last_month_30_remove:
            case R.id.last_month_remove:
            case R.id.this_season_remove:
            case R.id.last_season_remove:
            case R.id.customize_remove:
                // The stored code is left as is here; clearing it is up to the listener.
                mFilterQuandViewListener.isFilterData(false);
                break;
            case R.id.yesterday_layout:
                selectedFilter = 1;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                display();
                break;
            case R.id.this_month_layout:
                selectedFilter = 2;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                display();
                break;
            case R.id.last_month_30_layout:
                selectedFilter = 7;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                display();
                break;
            case R.id.last_month_layout:
                selectedFilter = 3;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                display();
                break;
            case R.id.this_season_layout:
                selectedFilter = 4;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                display();
                break;
            case R.id.last_season_layout:
                selectedFilter = 5;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                display();
                break;
            case R.id.customize_layout:
                selectedFilter = 6;
                PreferenceUtils.saveInt("filter_time_value", selectedFilter, mContext);
                display();
                break;
        }
    }

    /**
     * Sets the flag true for any stored code other than -1, including 0, and false when none is
     * stored.
     */
    public void save() {
        int filterQuand = PreferenceUtils.getInt("filter_time_value", -1, mContext);
        if (filterQuand != -1) {
            PreferenceUtils.saveBoolean("filter_quand", true, mContext);
        } else {
            PreferenceUtils.saveBoolean("filter_quand", false, mContext);
        }
    }
}
