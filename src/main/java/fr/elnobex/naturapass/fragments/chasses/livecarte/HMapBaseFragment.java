/*
 * Shared base for the live hunt screens. It builds a header and a three-tab menu bar and leaves
 * tab switching to subclasses. setupHeaderView compares the hunt's start and end dates with the
 * current time: before the start it shows a countdown panel, while the hunt runs it shows start
 * and end times. setupMenuBarHMap binds the tab views and must run before setVisibleMenuBarHMap,
 * which dereferences them. Tab clicks call the empty hooks at the bottom, which subclasses
 * override.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.util.Calendar;

/**
 * Base fragment for the Live view: header and menu bar for
 * Mur, Carte, Discussion.
 */

public class HMapBaseFragment extends BaseFragment {

	/**
	 * Tab identifiers. The detail ids 40 and 50 highlight the same tab as map and mur but compare
	 * unequal to them in the click handler.
	 */
	protected static final int LIVE_MUR = 10;
	protected static final int LIVE_MAP = 20;
	protected static final int LIVE_DISCUSSION = 30;
	protected static final int LIVE_MAP_DETAIL = 40;
	protected static final int LIVE_MUR_DETAIL = 50;

	public static int count = 0;

	protected RelativeLayout btnMur, btnMap, btnDiscussion;
	protected ImageView icMur, icMap, icDiscussion;
	protected TextView tvMur, tvMap, tvDiscussion;

	/**
	 * 0 matches no tab until setVisibleMenuBarHMap stores a selection, so before that every click
	 * goes through.
	 */
	protected int currentTabs = 0;

	public void setupHeaderView(View rootView, MesLounges mesLounges) {

		TextView titleLive = (TextView) rootView.findViewById(R.id.title);
		TextView timeLive = (TextView) rootView.findViewById(R.id.start_time_1);
		TextView startTimeLive = (TextView) rootView.findViewById(R.id.start_time);
		TextView endTimeLive = (TextView) rootView.findViewById(R.id.end_time);
		RelativeLayout rl_close = (RelativeLayout) rootView.findViewById(R.id.close);
		RelativeLayout rl_bientot = (RelativeLayout) rootView.findViewById(R.id.rl_bientot);
		RelativeLayout rl_encours = (RelativeLayout) rootView.findViewById(R.id.rl_encours);

		// Both dates are parsed with a numeric zone offset into milliseconds for direct comparison
		// with the current time.
		long startTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getMeetingDate());
		long endTime = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", mesLounges.getEndDate());

		Calendar c = Calendar.getInstance();
		long current = c.getTimeInMillis();

		// A positive start difference means the hunt has not begun. Otherwise a positive end
		// difference means it is running.
		long tmpStartTime = startTime - current;
		long tmpEndTime = endTime - current;

		// When both differences are zero or negative (hunt over), neither panel's visibility is
		// touched and the layout defaults remain.
		if (tmpStartTime > 0) {
			rl_bientot.setVisibility(View.VISIBLE);
			rl_encours.setVisibility(View.GONE);
			titleLive.setText(mesLounges.getLoungeName());
			titleLive.setSelected(true);
			// The countdown passes the remaining duration with flag true, while the running case
			// below passes absolute timestamps with flag false.
			timeLive.setText(getStringTime(tmpStartTime, true));
		} else if (tmpEndTime > 0) {
			rl_bientot.setVisibility(View.GONE);
			rl_encours.setVisibility(View.VISIBLE);
			titleLive.setText(mesLounges.getLoungeName());
			titleLive.setSelected(true);
			startTimeLive.setText(getStringTime(startTime, false));
			endTimeLive.setText(getStringTime(endTime, false));
		}

		// Sets the title in every case, including a hunt that has already ended, which the
		// branches above skip.
		if (mesLounges != null) {
			titleLive.setText(mesLounges.getLoungeName());
		}

		rl_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                mActivity.returnToDashboard();
			}
		});
		titleLive.setTypeface(helevita_bold);
		startTimeLive.setTypeface(helevita_bold);
		endTimeLive.setTypeface(helevita_bold);
		timeLive.setTypeface(helevita_bold);

	}

	/**
	 * Stores the selection so the click handler can ignore taps on the tab already shown.
	 */
	public void setVisibleMenuBarHMap(int selected) {
		currentTabs = selected;

		// A detail screen highlights its parent tab. Discussion has no detail id, so only 30
		// highlights it.
		icMur.setImageResource(selected == LIVE_MUR || selected == LIVE_MUR_DETAIL ? R.drawable.live_ic_mur_active : R.drawable.live_ic_mur);
		tvMur.setTextColor(ContextCompat.getColor(mActivity, selected == LIVE_MUR || selected == LIVE_MUR_DETAIL ? R.color.map_live_actionbar : R.color.mur_gray_black));
		icMap.setImageResource(selected == LIVE_MAP || selected == LIVE_MAP_DETAIL ? R.drawable.live_ic_map_active : R.drawable.live_ic_map);
		tvMap.setTextColor(ContextCompat.getColor(mActivity, selected == LIVE_MAP || selected == LIVE_MAP_DETAIL ? R.color.map_live_actionbar : R.color.mur_gray_black));
		icDiscussion.setImageResource(selected == LIVE_DISCUSSION ? R.drawable.live_ic_discussion_active : R.drawable.live_ic_discussion);
		tvDiscussion.setTextColor(ContextCompat.getColor(mActivity, selected == LIVE_DISCUSSION ? R.color.map_live_actionbar : R.color.mur_gray_black));

	}

	public void setupMenuBarHMap(View root, int currentTags) {

		btnMur = (RelativeLayout) root.findViewById(R.id.btn_mur);
		btnMap = (RelativeLayout) root.findViewById(R.id.btn_map);
		btnDiscussion = (RelativeLayout) root.findViewById(R.id.btn_discussion);

		icMur = (ImageView) root.findViewById(R.id.ic_mur);
		icMap = (ImageView) root.findViewById(R.id.ic_map);
		icDiscussion = (ImageView) root.findViewById(R.id.ic_discussion);

		tvMur = (TextView) root.findViewById(R.id.txt_btn_mur);
		tvMap = (TextView) root.findViewById(R.id.txt_btn_map);
		tvDiscussion = (TextView) root.findViewById(R.id.txt_btn_discussion);

		// Highlights the initial tab before listeners are attached, so the bar is correct before
		// any click.
		setVisibleMenuBarHMap(currentTags);
		btnMur.setOnClickListener(onClickListener);
		btnMap.setOnClickListener(onClickListener);
		btnDiscussion.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: with currentTabs at LIVE_MAP_DETAIL (40), tapping map still calls
			// callLiveMapFragment because 40 is not 20, which allows returning from a detail view
			// to the plain map.
			switch (v.getId()) {
				case R.id.btn_mur:
					if (currentTabs != LIVE_MUR) {
						callLiveMurFragment();
					}
					break;
				case R.id.btn_map:
					if (currentTabs != LIVE_MAP) {
						callLiveMapFragment();
					}
					break;
				case R.id.btn_discussion:
					if (currentTabs != LIVE_DISCUSSION) {
						callLiveDiscussionFragment();
					}
					break;
			}
		}
	};

	/**
	 * This hook and the two below do nothing here. Subclasses override them to show the chosen
	 * tab's content.
	 */
	protected void callLiveMurFragment() {

	}

	protected void callLiveMapFragment() {

	}

	protected void callLiveDiscussionFragment() {

	}
}
