/*
 * Shows the wall's settings menu: six fixed entries, each with a name and a round icon, in a list.
 * A click on a row opens the matching settings screen by adding it over this one in content_frame
 * and putting that on the back stack. The click handler picks the screen by list position, so its
 * cases must follow the order in which getSettings builds the list. The menu bar's wall and filter
 * actions first go back from this screen and then show the requested one.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamAdressFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class SettingFragment extends BaseFragment {

	private SettingAdapter settingAdapter;
	private TextView tvTitle;

	private ExpandableHeightListView lstSetting;

	private DisplayImageOptions options;
	private ArrayList<Setting> settings;

	public SettingFragment() {
		super();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.mur_setting_fragment, container, false);

		setupMenuBar(rootView, 3);

		// Initialize the action bar
		if (!mActivity.getSupportActionBar().isShowing()) {
			mActivity.getSupportActionBar().show();
			this.setToolbarColorTitle(R.color.mur_green, R.string.mur);
		}

		// initialize
		this.tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
		this.lstSetting = (ExpandableHeightListView) rootView.findViewById(R.id.lst_setting);
		// The list is expanded to the full height of its rows instead of scrolling on its own.
		this.lstSetting.setExpanded(true);
		// set styles
		this.options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		this.settings = getSettings();

		this.settingAdapter = new SettingAdapter(mActivity, settings);
		this.lstSetting.setAdapter(this.settingAdapter);
		setupViews(rootView, true);
		tvTitle.setTypeface(helevita_bold);

		this.lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				// Positions 0 to 5 follow the order of getSettings; entries 0 to 2 go on the back
				// stack without a name, entries 3 to 5 under their tag, so they can be found by
				// name later.
				switch (position) {
				case 0:
					ft.add(R.id.content_frame, new SettingPublicationFragment(), "SettingPublicationFragment");
					ft.addToBackStack(null);
					ft.commit();

					break;
				case 1:
					ft.add(R.id.content_frame, new SettingEmailFragment(), "SettingEmailFragment");
					ft.addToBackStack(null);
					ft.commit();

					break;
				case 2:
					ft.add(R.id.content_frame, new SettingPhoneFragment(), "SettingPhoneFragment");
					ft.addToBackStack(null);
					ft.commit();

					break;
				case 3:
					ft.add(R.id.content_frame, new ParamAdressFragment(), "SettingAdressFragment");
					ft.addToBackStack("SettingAdressFragment");
					ft.commit();

					break;
				case 4:
					ft.add(R.id.content_frame, new SettingFavoritePubFragment(), "ParamFavoritePubFragment");
					ft.addToBackStack("ParamFavoritePubFragment");
					ft.commit();

					break;
				case 5:
					ft.add(R.id.content_frame, new SettingBlacklistFragment(), "SettingBlacklistFragment");
					ft.addToBackStack("SettingBlacklistFragment");
					ft.commit();

					break;

				default:
					break;
				}
			}
		});

		return rootView;
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();

		// Goes back from this settings screen first; the back-stack size is read after that.
		onBackPress();

		final FragmentManager fm = mActivity.getSupportFragmentManager();

		if (fm != null) {
			final int count = fm.getBackStackEntryCount();

			// When fewer than two entries remain, a MurFragment is added under the tag
			// "FilterFragment" so the wall is shown again.
			if (count < 2) {
				MurFragment fg = new MurFragment();
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.add(R.id.content_frame, fg, "FilterFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		}

	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();

		onBackPress();

		FilterFragment fg = new FilterFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "FilterFragment");
		ft.addToBackStack(null);
		ft.commit();

	}

	/**
	 * One row of the menu; id equals the row's position and imagePath is handed as is to the image
	 * loader.
	 */
	class Setting {
		public int id;
		public String name;
		public String imagePath;

		public Setting(int id, String name, String imagePath) {
			this.id = id;
			this.name = name;
			this.imagePath = imagePath;
		}
	}

	/**
	 * Builds the six rows in the order the click handler expects; adding, removing or reordering a
	 * row needs the same change in its switch.
	 */
	public ArrayList<Setting> getSettings() {

		ArrayList<Setting> list = new ArrayList<SettingFragment.Setting>();
		list.add(new Setting(0, mActivity.getResources().getString(R.string.pub_setting_pub), "drawable://2130838405"));
		list.add(new Setting(1, mActivity.getResources().getString(R.string.pub_setting_email), "drawable://2130838402"));
		list.add(new Setting(2, mActivity.getResources().getString(R.string.pub_setting_smartphones), "drawable://2130838407"));
		list.add(new Setting(3, mActivity.getResources().getString(R.string.pub_setting_adresses), "drawable://2130838399"));
		list.add(new Setting(4, mActivity.getResources().getString(R.string.param_mes_publications_favorites), "drawable://2130838391"));
		list.add(new Setting(5, mActivity.getResources().getString(R.string.setting_blacklist_title), "drawable://2130837992"));

		return list;

	}

	class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle;
	}

	public class SettingAdapter extends ArrayAdapter<Setting> {
		private Context context;
		private ArrayList<Setting> values;

		public SettingAdapter(Context context, ArrayList<Setting> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view tag, so findViewById runs only
		 * when a row is first inflated.
		 */
		public View getView(int position, View rowView, ViewGroup parent) {

			// The child views in each row.
			ViewHolder viewHolder;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivIcon = (ImageView) rowView.findViewById(R.id.icon);
				// The icon is made visible once, on inflation; recycled rows keep that state.
				viewHolder.ivIcon.setVisibility(View.VISIBLE);
				viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.title);
				rowView.setTag(viewHolder);
			} else {
				// Get holder back...much faster than inflate
				viewHolder = (ViewHolder) rowView.getTag();
			}

			Setting obs = values.get(position);

			// Each bind starts a load for the row's image path with the shared rounded options, so
			// a recycled row gets this row's icon and its cached copy.
			imageLoader.displayImage(obs.imagePath, viewHolder.ivIcon, options);
			viewHolder.tvTitle.setText(obs.name);

			return rowView;
		}

	}

}
