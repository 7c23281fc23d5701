/*
 * Shows a map-side summary of one or more groups. A single group fills a detailed card with its
 * name, description, access label, member count and photo, and tapping the card opens
 * GroupMurFragment. Two or more groups are shown as rows that an AsyncTask adds one index at a
 * time on the UI thread. display keeps a copy of the list in groupList and the newest task in
 * rowTask. A task's indexes only produce rows while it is still the newest task. The constructor
 * loads the fonts before getView binds the child views, and display relies on both having run.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

public class GroupView extends LinearLayout {

	private MainActivity mActivity;
	private TextView members_tv, username_tv, desc_tv, share_tv;
	private RelativeLayout one_item;
	private LinearLayout more_items, enter_group_layout;
	/**
	 * groupList is the copy made by the latest display call, and rowTask is the most recently
	 * started row task, which onProgressUpdate compares against itself.
	 */
	private ArrayList<MesGroupItem> groupList;
	private AddViewToLayout rowTask;
	protected ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Loaded once per view. overrideFonts and every row built by addViewToLayout reuse these two
	 * faces.
	 */
	private Typeface helevita_regular, helevita_bold;
	private ImageView profile_image;

	public GroupView(MainActivity context) {
		super(context);
		this.mActivity = context;
		this.imageLoader = ImageLoader.getInstance();
		// Every image shows empty_photo while loading, for an empty URI and on failure. It is
		// cached in memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Must come before getView at the next step, because overrideFonts inside getView applies
		// helevita_regular and would otherwise get a null face.
		helevita_regular = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Roman.otf");
		helevita_bold = Typeface.createFromAsset(context.getAssets(), "helveticaneue-bold-webfont.ttf");
		this.addView(getView());
	}

	/**
	 * Inflates the card layout and binds every child view field that display and addViewToLayout
	 * write to.
	 */
	public View getView() {
		View view = inflate(mActivity, R.layout.group_map_view, null);
		members_tv = (TextView) view.findViewById(R.id.members_tv);
		username_tv = (TextView) view.findViewById(R.id.username_tv);
		desc_tv = (TextView) view.findViewById(R.id.desc_tv);
		one_item = (RelativeLayout) view.findViewById(R.id.one_item);
		more_items = (LinearLayout) view.findViewById(R.id.more_items);
		share_tv = (TextView) view.findViewById(R.id.share_tv);
		profile_image = (ImageView) view.findViewById(R.id.profile_image);
		enter_group_layout = (LinearLayout) view.findViewById(R.id.enter_group_layout);
		overrideFonts(view);
		// Set after overrideFonts, which gives every text view the regular face, so that the name
		// alone ends up bold; swapping the two calls would lose the bold.
		username_tv.setTypeface(helevita_bold);
		return view;
	}

	public void display(ArrayList<MesGroupItem> data) {
		// A copy: the caller may empty its list while the rows are still being added.
		this.groupList = data != null ? new ArrayList<MesGroupItem>(data) : null;
		// A null list, or one with no items, changes nothing, so whatever was shown before stays
		// visible.
		if (groupList != null) {
			int size = groupList.size();
			if (size == 1) {
				one_item.setVisibility(View.VISIBLE);
				more_items.setVisibility(View.GONE);
				final MesGroupItem groupItem = groupList.get(0);
				// A name that is empty or is the literal text "null" is shown as blank.
				if (!TextUtils.isEmpty(groupItem.getGroupName()) && !groupItem.getGroupName().equals("null")) {
					username_tv.setText(groupItem.getGroupName());
				} else {
					username_tv.setText("");
				}
				// Here only an empty description is blanked; the rows built by addViewToLayout
				// also blank the literal text "null".
				if (!TextUtils.isEmpty(groupItem.getDesc())) {
					desc_tv.setText(groupItem.getDesc());
				} else {
					desc_tv.setText("");
				}

				// Access 0, 1 and 2 map to private, semi-private and public; any other value
				// leaves share_tv with its previous text.
				if (groupItem.getAccess() == 0) {
					share_tv.setText(mActivity.getString(R.string.mes_private));
				} else if (groupItem.getAccess() == 1) {
					share_tv.setText(mActivity.getString(R.string.mes_semi_private));
				} else if (groupItem.getAccess() == 2) {
					share_tv.setText(mActivity.getString(R.string.mes_public));
				}

				// Only counts above 1 take the plural string, so 0 and 1 both use member_single,
				// e.g. 1 gives "1 " plus member_single.
				if (groupItem.getNbSubscribers() > 1)
					members_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
				else
					members_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));
				String profileImgUrl = BaseWebService.getBaseImageUrl() + groupItem.getPhoto();

				if (!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
					imageLoader.displayImage(profileImgUrl, profile_image, options);
				}
				// Each single-group display replaces the previous listener, so the card always
				// opens the group shown last.
				enter_group_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putInt("groupID", groupItem.getGroupID());
						args.putString("from", "MesGroup");
						if (groupItem != null) {
							// The group counts as admin only when the subscriber access equals 3.
							args.putBoolean("isAdmin", groupItem.getSubscriberAccess() == 3);
							args.putParcelable("groupObject", groupItem);
						}
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						GroupMurFragment fg = new GroupMurFragment();
						fg.setArguments(args);
						// Added on the back stack over content_frame with add rather than replace,
						// so Back pops the group fragment and the map stays underneath.
						ft.addToBackStack(null);
						ft.add(R.id.content_frame, fg, "GroupMurFragment");
						ft.commit();
					}
				});
			} else if (size > 1) {
				one_item.setVisibility(View.GONE);
				more_items.setVisibility(View.VISIBLE);
				// Old rows are cleared before the new task starts, so rows from two lists are
				// never mixed.
				more_items.removeAllViews();

				// The rows of an earlier list are replaced by this list's rows.
				rowTask = new AddViewToLayout(size);
				rowTask.execute();
			}
		}
	}

	/**
	 * Posts each index from a background thread about 50 ms apart; the rows themselves are built
	 * on the UI thread in onProgressUpdate, so they appear one by one.
	 */
	class AddViewToLayout extends AsyncTask<Void, Integer, Void> {

		private int size;
		/**
		 * Captured when the task is constructed, i.e. the copy just set by display, so a later
		 * display reassigning groupList does not change what this task reads.
		 */
		private ArrayList<MesGroupItem> list = groupList;

		public AddViewToLayout(int size) {
			this.size = size;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// For example, 5 groups publish indexes 0 to 4, with the last row arriving after about
			// 200 ms and the loop ending about 250 ms after the start.
			for (int i = 0; i < size; i++) {
				publishProgress(i);
				try {
					// An interrupt is only printed; the loop goes on to the next index.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Null entries are skipped and produce no row, and so are the indexes of a task whose
			// list a later one replaced.
			if (rowTask != this)
				return;
			// The index is always in range, because size was taken from this same copy.
			MesGroupItem mesGroupItem = list.get(values[0]);
			if (mesGroupItem != null)
				addViewToLayout(mesGroupItem);
		}
	}

	/**
	 * Builds one row and appends it to the end of more_items, so rows follow list order; it
	 * touches views, so it is called from onProgressUpdate on the UI thread.
	 */
	public void addViewToLayout(final MesGroupItem groupItem) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.group_view_item, null);
		TextView group_tv, desc_tv, member_tv, share_tv;
		group_tv = (TextView) view.findViewById(R.id.group_tv);
		desc_tv = (TextView) view.findViewById(R.id.desc_tv);
		member_tv = (TextView) view.findViewById(R.id.members_tv);
		share_tv = (TextView) view.findViewById(R.id.share_tv);

		desc_tv.setTypeface(helevita_regular);
		member_tv.setTypeface(helevita_regular);
		share_tv.setTypeface(helevita_regular);
		group_tv.setTypeface(helevita_bold);

		if (!TextUtils.isEmpty(groupItem.getGroupName()) && !groupItem.getGroupName().equals("null")) {
			group_tv.setText(groupItem.getGroupName());
		} else {
			group_tv.setText("");
		}

		// As on the card, an access value other than 0, 1 or 2 leaves the label as inflated.
		switch (groupItem.getAccess()) {
		case 0:
			share_tv.setText(mActivity.getString(R.string.mes_private));
			break;
		case 1:
			share_tv.setText(mActivity.getString(R.string.mes_semi_private));
			break;

		case 2:
			share_tv.setText(mActivity.getString(R.string.mes_public));
			break;

		default:
			break;
		}

		if (groupItem.getNbSubscribers() > 1)
			member_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.members_plur));
		else
			member_tv.setText(groupItem.getNbSubscribers() + " " + mActivity.getString(R.string.member_single));

		if (!TextUtils.isEmpty(groupItem.getDesc()) && !groupItem.getDesc().equals("null")) {
			desc_tv.setText(groupItem.getDesc());
		} else {
			desc_tv.setText("");
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row tap stacks ShowAgendaInfoFragment for that group over content_frame,
				// passing null as its second argument.
				ShowAgendaInfoFragment agendaInfoFragment = ShowAgendaInfoFragment.getInstance(groupItem, null);
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.addToBackStack(null);
				ft.add(R.id.content_frame, agendaInfoFragment, "ShowAgendaInfoFragment").commit();
			}
		});

		more_items.addView(view);
	}

	/**
	 * Walks the tree depth-first and gives the regular face to each TextView it reaches, which
	 * covers EditText and Button too since they extend TextView.
	 */
	public void overrideFonts(final View v) {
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
			// Each recursive call has its own try, so a failure in one child is logged and its
			// siblings are still visited.
			Logger.e(getClass().getName(), "", e);
		}
	}
}
