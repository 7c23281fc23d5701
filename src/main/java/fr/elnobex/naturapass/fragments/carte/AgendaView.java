/*
 * Shows a list of MesLounges entries inside this layout: a single entry fills a detailed card, and
 * several entries become a column of compact rows. The constructor inflates the layout and keeps
 * its two containers, and display() decides which one is visible. For one entry, iniOneLayout()
 * looks up the card's views, then display() fills the text, dates and coordinates and wires three
 * click targets. These open an in-app map or an external map through openOnMap(), or push a
 * ChasseMurFragment. For several entries, an AddViewToLayout task posts one progress update per
 * index, and each update calls addViewToLayout() on the UI thread to append a row. The rowTask
 * field holds the newest task, so updates from a task started by an earlier display() call are
 * dropped.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class AgendaView extends LinearLayout {
	private MainActivity mActivity;
	private TextView share_tv, address_tv, chassename_tv, geo_tv, desc_tv, debut_date, tv_finle_date;
	private TextView txt_start_Time, txt_end_Time, debut_time, finle_time, rendez_vous_a;
	private ImageView profile_image;
	private LinearLayout btn_view_by_natura, more_items, btn_view_by_gps_app;
	private RelativeLayout one_item;
	/**
	 * Copy of the last list given to display(), or null. AddViewToLayout captures it when it is
	 * constructed.
	 */
	private ArrayList<MesLounges> loungesList;
	/**
	 * Newest row task. onProgressUpdate compares itself against this field, so replacing it
	 * silences any older task still publishing.
	 */
	private AddViewToLayout rowTask;

	// image loader
	protected ImageLoader imageLoader;
	private DisplayImageOptions options;

	// fonts
	private Typeface helevita_regular;
	private Typeface helevita_bold;

	public AgendaView(MainActivity mActivity) {
		super(mActivity);
		this.mActivity = mActivity;
		imageLoader = ImageLoader.getInstance();
		// The corner radius is half of mur_detail_post_image_wh, so an image of that side length
		// is drawn as a circle. The empty_photo drawable stands in while loading, for an empty URI
		// and on failure.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
				.showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		helevita_regular = Typeface.createFromAsset(mActivity.getAssets(), "HelveticaNeue-Roman.otf");
		helevita_bold = Typeface.createFromAsset(mActivity.getAssets(), "helveticaneue-bold-webfont.ttf");

		// The inflated layout must be a child of this view before iniOneLayout(), because that
		// method searches this view's own tree with findViewById.
		addView(getView());
	}

	/**
	 * Inflates without a parent and stores the two containers that display() toggles. display()
	 * fails if these were never set, so the constructor calls this first.
	 */
	public View getView() {
		View view = inflate(mActivity, R.layout.agenda_map_view, null);

		one_item = (RelativeLayout) view.findViewById(R.id.one_item);
		more_items = (LinearLayout) view.findViewById(R.id.more_items);

		return view;
	}

	public void iniOneLayout() {
		chassename_tv = (TextView) findViewById(R.id.chassename_tv);
		desc_tv = (TextView) findViewById(R.id.desc_tv);
		debut_date = (TextView) findViewById(R.id.debut_date);
		debut_time = (TextView) findViewById(R.id.debut_time);
		tv_finle_date = (TextView) findViewById(R.id.tv_finle_date);
		finle_time = (TextView) findViewById(R.id.finle_time);
		address_tv = (TextView) findViewById(R.id.address_tv);
		geo_tv = (TextView) findViewById(R.id.geo_tv);
		share_tv = (TextView) findViewById(R.id.share_tv);
		profile_image = (ImageView) findViewById(R.id.profile_image);
		txt_start_Time = (TextView) findViewById(R.id.txt_start_Time);
		txt_end_Time = (TextView) findViewById(R.id.txt_end_Time);
		rendez_vous_a = (TextView) findViewById(R.id.rendez_vous_a);
		btn_view_by_gps_app = (LinearLayout) findViewById(R.id.btn_view_by_gps_app);
		btn_view_by_natura = (LinearLayout) findViewById(R.id.btn_view_by_natura);
		// Regular is applied to every TextView first and bold to five of them afterwards.
		// Reversing the order would overwrite the bold faces.
		overrideFonts(this);
		chassename_tv.setTypeface(helevita_bold);
		geo_tv.setTypeface(helevita_bold);
		txt_start_Time.setTypeface(helevita_bold);
		txt_end_Time.setTypeface(helevita_bold);
		rendez_vous_a.setTypeface(helevita_bold);
	}

	/**
	 * A null list changes nothing on screen. An empty list also leaves both containers as they
	 * were, because only sizes 1 and above are handled.
	 */
	public void display(ArrayList<MesLounges> data) {
		// A copy: the caller may empty its list while the rows are still being added.
		this.loungesList = data != null ? new ArrayList<MesLounges>(data) : null;
		if (this.loungesList != null) {
			final int size = loungesList.size();
			if (size == 1) {
				iniOneLayout();
				one_item.setVisibility(VISIBLE);
				more_items.setVisibility(GONE);
				final MesLounges lounges = loungesList.get(0);
				String profileImgUrl;
				// The literal string "null" is treated like a missing name, so it never reaches
				// the screen.
				if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
					chassename_tv.setText(lounges.getLoungeName());
				} else {
					chassename_tv.setText("");
				}

				if (!TextUtils.isEmpty(lounges.getDescription())) {
					desc_tv.setText(lounges.getDescription());
				} else {
					desc_tv.setText("");
				}

				// Access codes 0, 1 and 2 map to private, semi-private and public. Any other value
				// leaves share_tv with whatever text it already had.
				switch (lounges.getAccess()) {
				case 0:
					share_tv.setText(mActivity.getString(R.string.mes_private));
					break;
				case 1:
					share_tv.setText(mActivity.getString(R.string.mes_semi_private));
					break;
				case 2:
					share_tv.setText(mActivity.getString(R.string.mes_public));
					break;
				}
				profileImgUrl = BaseWebService.getBaseImageUrl() + lounges.getPhoto();
				if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
					imageLoader.displayImage(profileImgUrl, profile_image, options);
				}
				String createdDate = lounges.getMeetingDate();
				String endDate = lounges.getEndDate();
				// Each date is parsed with sdf_input, reformatted with sdf_output_hunt_time, then
				// split on a space into a date and a time. For example, "d 08:30" shows date "d"
				// and time R.string.to + " 08" + R.string.h + "30".
				try {
					Date parsedDate = DateUtils.sdf_input.parse(createdDate);
					createdDate = DateUtils.sdf_output_hunt_time.format(parsedDate);

					Date parsedEndDate = DateUtils.sdf_input.parse(endDate);
					endDate = DateUtils.sdf_output_hunt_time.format(parsedEndDate);

					String[] date1 = createdDate.split(" ");
					String[] date2 = endDate.split(" ");
					if (date1.length == 2) {
						createdDate = date1[0];
						String createTime = mActivity.getString(R.string.to) + " " + date1[1].replace(":", mActivity.getString(R.string.h));
						debut_time.setText(createTime);
					}
					debut_date.setText(createdDate);

					if (date2.length == 2) {
						endDate = date2[0];
						String enTime = mActivity.getString(R.string.to) + " " + date2[1].replace(":", mActivity.getString(R.string.h));
						finle_time.setText(enTime);
					}
					tv_finle_date.setText(endDate);
				} catch (ParseException e) {
					// If the start date parsed but the end date did not, createdDate already holds
					// the reformatted start, including its time, while the end shows its raw
					// string.
					debut_date.setText(createdDate);
					tv_finle_date.setText(endDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Tapping the address opens the in-app map. Without an address the view is hidden,
				// and only the coordinate text remains.
				if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equalsIgnoreCase("null")) {
					address_tv.setText(lounges.getMeetingAddress());
					address_tv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), true, lounges.getLoungeName());
						}
					});
				} else {
					address_tv.setVisibility(GONE);
				}

				String lat, s;

				// Coordinates are cut to 10 characters for display only: "48.85661234567" shows as
				// "48.8566123". The click handlers still pass the full strings.
				if (lounges.getMeetingLat().length() > 10) {
					lat = lounges.getMeetingLat().substring(0, 10);
				} else {
					lat = lounges.getMeetingLat();
				}
				if (lounges.getMeetingLon().length() > 10) {
					s = lounges.getMeetingLon().substring(0, 10);
				} else {
					s = lounges.getMeetingLon();
				}
				geo_tv.setText("Lat. " + lat + " Lng. " + s);

				btn_view_by_gps_app.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), false, lounges.getLoungeName());
					}
				});

				// Opens the entry's wall fragment. isAdmin is true only when getSubscriberAccess()
				// is 3, and the whole entry travels as a Parcelable.
				btn_view_by_natura.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						Bundle extra = new Bundle();
						extra.putInt("chasseID", lounges.getLoungeId());
						extra.putString("from", "MesChasse");
						if (lounges != null) {
							extra.putBoolean("isAdmin", lounges.getSubscriberAccess() == 3 ? true : false);
							extra.putParcelable("chasseObject", lounges);
						}
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						ChasseMurFragment fg = new ChasseMurFragment();
						fg.setArguments(extra);

						ft.add(R.id.content_frame, fg, "ChasseMurFragment");
						ft.addToBackStack(null);
						ft.commit();
					}
				});
			} else if (size > 1) {
				one_item.setVisibility(GONE);
				more_items.setVisibility(VISIBLE);
				// Clears the rows of any earlier display() call before the new task starts
				// appending.
				more_items.removeAllViews();

				rowTask = new AddViewToLayout(size);
				rowTask.execute();
			}
		}
	}

	/**
	 * doInBackground only publishes indexes 0 to size - 1. The real work runs in onProgressUpdate
	 * on the UI thread, so rows are inflated one message at a time and appended in index order.
	 */
	class AddViewToLayout extends AsyncTask<Void, Integer, Void> {
		private int size;
		/**
		 * The field initializer runs when the task is constructed, so each task keeps the list
		 * that was current when display() created it.
		 */
		private ArrayList<MesLounges> list = loungesList;

		public AddViewToLayout(int size) {
			this.size = size;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < size; i++) {
				publishProgress(i);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Null entries are skipped, and so are the indexes of a task whose list a later one replaced.
			if (rowTask != this) {
				return;
			}
			// The index is always below the size passed in, and that size came from this same
			// list, so get() stays in range.
			MesLounges lounges = list.get(values[0]);
			if (lounges != null) {
				addViewToLayout(lounges);
			}
		}
	}

	/**
	 * Inflates one compact row for an entry, fills it and appends it to more_items. Tapping the
	 * row adds ShowAgendaInfoFragment to content_frame and the back stack.
	 */
	public void addViewToLayout(final MesLounges lounges) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.agenda_view_item, null);

		TextView chassename_tv = (TextView) view.findViewById(R.id.chassename_tv);
		TextView meet_date_tv = (TextView) view.findViewById(R.id.meet_date_tv);
		TextView fin_date_tv = (TextView) view.findViewById(R.id.fin_date_tv);
		TextView map_tv = (TextView) view.findViewById(R.id.map_tv);
		TextView share_tv = (TextView) view.findViewById(R.id.share_tv);

		TextView meet_date_title_tv = (TextView) view.findViewById(R.id.meet_date_title_tv);
		TextView fin_date_title_tv = (TextView) view.findViewById(R.id.fin_date_title_tv);
		TextView location_title_tv = (TextView) view.findViewById(R.id.location_title_tv);

		LinearLayout map_layout = (LinearLayout) view.findViewById(R.id.map_layout);

		meet_date_tv.setTypeface(helevita_regular);
		fin_date_tv.setTypeface(helevita_regular);
		map_tv.setTypeface(helevita_regular);
		share_tv.setTypeface(helevita_regular);

		chassename_tv.setTypeface(helevita_bold);
		meet_date_title_tv.setTypeface(helevita_bold);
		fin_date_title_tv.setTypeface(helevita_bold);
		location_title_tv.setTypeface(helevita_bold);

		if (!TextUtils.isEmpty(lounges.getLoungeName()) && !lounges.getLoungeName().equals("null")) {
			chassename_tv.setText(lounges.getLoungeName());
		} else {
			chassename_tv.setText("");
		}

		switch (lounges.getAccess()) {
		case 0:
			share_tv.setText(mActivity.getString(R.string.mes_private));
			break;
		case 1:
			share_tv.setText(mActivity.getString(R.string.mes_semi_private));
			break;
		case 2:
			share_tv.setText(mActivity.getString(R.string.mes_public));
			break;
		}

		// The location line falls back from the address to "Lat./Long." coordinates, and is hidden
		// only when neither is present.
		map_layout.setVisibility(VISIBLE);

		if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
			map_tv.setText(lounges.getMeetingAddress());
		} else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
			map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
		} else {
			map_layout.setVisibility(GONE);
		}

		try {

			String createdDate = lounges.getMeetingDate();
			String endDate = lounges.getEndDate();

			// Dates are filled only when the meeting date is present. The end date is converted
			// without its own check, and any exception leaves both date views as the layout
			// defined them.
			if (createdDate != null && createdDate.length() != 0 && !createdDate.equals("null")) {
				createdDate = DateUtils.convertFranceToLocalTime(createdDate);
				endDate = DateUtils.convertFranceToLocalTime(endDate);

				String[] date1 = createdDate.split(" ");
				String[] date2 = endDate.split(" ");
				// A converted value with four space-separated tokens keeps the first three.
				// R.string.to and the time, with ":" replaced by R.string.h, are appended to them.
				if (date1.length == 4) {
					createdDate = date1[0] + " " + date1[1] + " " + date1[2] + " " + mActivity.getString(R.string.to) + " "
							+ date1[3].replace(":", mActivity.getString(R.string.h));
				}

				if (date2.length == 4) {
					endDate = date2[0] + " " + date2[1] + " " + date2[2] + " " + mActivity.getString(R.string.to) + " "
							+ date2[3].replace(":", mActivity.getString(R.string.h));
				}

				meet_date_tv.setText(createdDate);

				fin_date_tv.setText(endDate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				{
					ShowAgendaInfoFragment agendaInfoFragment = ShowAgendaInfoFragment.getInstance(null, lounges);

					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, agendaInfoFragment, "ShowAgendaInfoFragment").commit();
				}
			}
		});

		more_items.addView(view);
	}

	/**
	 * With isInApp true, a ViewMapFragment slides in over content_frame, and the name is passed as
	 * the address to label the point. Otherwise an ACTION_VIEW intent with a directions URL lets
	 * another app navigate to "lat,lng".
	 */
	private void openOnMap(String Lat, String Lng, boolean isInApp, String name) {
		if (isInApp) {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
			Publications pubs = new Publications();
			pubs.setLati(Lat);
			pubs.setLongi(Lng);
			pubs.setAddress(name);
			ViewMapFragment mapFrag = ViewMapFragment.createInstance(pubs, NPConstants.FROM_CHASSE);
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();

		} else {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + Lat + "," + Lng));
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Walks the view tree depth-first and gives every TextView found the regular face. Any
	 * exception is logged and ends the walk.
	 */
	public void overrideFonts(View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(child);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(helevita_regular);
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(helevita_regular);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(helevita_regular);
			}
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}
}
