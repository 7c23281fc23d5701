/*
 * Lets the user pick images, videos and PDF documents from the device's shared media store,
 * keeping any picks made before. The starting picks arrive as the "documents" list (from arguments
 * or saved state), and their ids fill selectedIds, which GetFiles uses to pre-tick loaded items.
 * GetFiles appends pages of 30 rows, newest first, to albums on creation and on each pull at the
 * grid's end. Tapping a cell toggles its selected flag. The validate button merges these flags
 * into the selected list, stores whether it changed under "param_album_change", and goes back.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshGridView;

import java.util.ArrayList;

public class WeaponAlbumFragment extends ParamBaseFragment {

	private TextView tvTitle;
	private RelativeLayout rlValider;
	private PullToRefreshGridView gvAlbum;
	private ArrayList<WeaponAlbum> albums, selected;
	private WeaponAdapter adapter;
	private ArrayList<String> selectedIds;
	private DisplayImageOptions imageOptions;
	
	/**
	 * Stores the list under "documents", the same key that onCreate reads and onSaveInstanceState
	 * writes.
	 */
	public static WeaponAlbumFragment getInstance(ArrayList<WeaponAlbum> selectedDocuments) {
		Bundle args = new Bundle();
		args.putParcelableArrayList("documents", selectedDocuments);
		WeaponAlbumFragment frag = new WeaponAlbumFragment();
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments, so a recreated fragment resumes from the
		// list it last saved.
		if (savedInstanceState != null) {
			selected = savedInstanceState.getParcelableArrayList("documents");
		} else {
			selected = getArguments() != null ? getArguments().<WeaponAlbum>getParcelableArrayList("documents") : null;
		}
		// selectedIds is filled only here, so for the life of this fragment it holds the ids
		// present at entry. Items with an empty id are left out and can never match loaded media.
		this.selectedIds = new ArrayList<String>();
		if (selected != null && selected.size() > 0) {
			for (WeaponAlbum document : selected) {
				if (!TextUtils.isEmpty(document.id)) {
					selectedIds.add(document.id);
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("documents", selected);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.weapon_album_layout, container, false);

		setupMenuBar(rootView, 5);
		this.rlValider = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		this.tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);
		this.gvAlbum = (PullToRefreshGridView) rootView.findViewById(R.id.gv_album);
		// More rows load only when the user pulls at the bottom. Each pull starts GetFiles without
		// the progress dialog.
		this.gvAlbum.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		this.gvAlbum.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				new GetFiles(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		
		this.rlValider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Example: entry ids are {a, b}, then the user unticks b and ticks c. c is not in
				// selectedIds, so it is appended. b is loaded, unticked and in selectedIds, so
				// every entry with id b is removed. isRefreshDocument ends true. A ticked item
				// already in selectedIds is not added again. Picks on pages never loaded are left
				// untouched.
				ArrayList<WeaponAlbum> tmpSelected = new ArrayList<WeaponAlbum>();
				for (WeaponAlbum album : albums) {
					if (album.selected) {
						tmpSelected.add(album);
					}
				}
				
				boolean isRefreshDocument = false;
				for (WeaponAlbum item : tmpSelected) {
					if (!selectedIds.contains(item.id)) {
						selected.add(item);
						isRefreshDocument = true;
					}
				}
				for (WeaponAlbum album : albums) {
					if (!album.selected && selectedIds.contains(album.id)) {
						// Iterating backwards keeps the remaining indices valid after each
						// removal.
						for (int i = selected.size() - 1; i >= 0; i--) {
							if (album.id.equals(selected.get(i).id)) {
								selected.remove(i);
								isRefreshDocument = true;
							}
						}
					}
				}

				// Written even when false, so a true left over from an earlier visit is replaced.
				PreferenceUtils.saveBoolean("param_album_change", isRefreshDocument, mActivity);
				
				onBackPress();
			}
		});

		// pdf_bg stands in while loading, for an empty URI and on failure. RGB_565 uses two bytes
		// per pixel, so thumbnails take less memory.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg)
				.showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		
		
		albums = new ArrayList<WeaponAlbum>();
		// The adapter starts on this same list; later pages are appended here and passed to
		// refill.
		adapter = new WeaponAdapter(mActivity, albums);
		gvAlbum.setAdapter(adapter);

		setupViews(rootView, true);

		new GetFiles(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		tvTitle.setTypeface(helevita_bold);
		return rootView;
	}

	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralEmailFragment fg = new GeneralEmailFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg,"GeneralEmailFragment");
		ft.addToBackStack("GeneralEmailFragment");
		ft.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg,"GeneralSmartPhoneFragment");
		ft.addToBackStack("GeneralSmartPhoneFragment");
		ft.commit();
	}
	
	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		
		mActivity.returnFragmentByName("MyProfileListFragment");
		
		ParamFavoriteFragment fg = new ParamFavoriteFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg,"ParamFavoriteFragment");
		ft.addToBackStack("ParamFavoriteFragment");
		ft.commit();
	}
	
	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		
		mActivity.returnFragmentByName("MyProfileListFragment");
		
		ParamPublicationFragment fg = new ParamPublicationFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg,"ParamPublicationFragment");
		ft.addToBackStack(null);  
        ft.commit();
	}
	
	/**
	 * getCount and getView read values, which refill replaces with a copy of the given list before
	 * notifying the grid.
	 */
	public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
		private Context context;
		private ArrayList<WeaponAlbum> values;

		public WeaponAdapter(final Context context, final ArrayList<WeaponAlbum> values) {
			// The resource id is -1 because getView inflates album_gridview_item itself.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}
		
		@Override
		public int getCount() {
			return values.size();
		}
		
		public void refill(final ArrayList<WeaponAlbum> newData) {
			this.values = new ArrayList<WeaponAlbum>(newData);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final ViewHolder viewHolder;

			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.album_gridview_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
				viewHolder.icon_video = (ImageView) convertView.findViewById(R.id.icon_video);
				viewHolder.icon_pdf = (ImageView) convertView.findViewById(R.id.icon_pdf);
				viewHolder.selectedView = convertView.findViewById(R.id.item_selected);
				
				convertView.setTag(viewHolder);
				
			} else {
				
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			
			final WeaponAlbum album = values.get(position);
			
			if (album != null) {
				final String path = "content://media/external/";
				// Both badges are hidden first because recycled cells may still show the last
				// item's badge.
				viewHolder.icon_video.setVisibility(View.GONE);
				viewHolder.icon_pdf.setVisibility(View.GONE);

				if (album.mediaType.equalsIgnoreCase("1")) { // image
					imageLoader.displayImage(path+"images/media/" + album.id, viewHolder.image,imageOptions);
				} else if (album.mediaType.equalsIgnoreCase("3")) {
					imageLoader.displayImage(path+"video/media/" + album.id, viewHolder.image,imageOptions);
					viewHolder.icon_video.setVisibility(View.VISIBLE);
				} else {
					imageLoader.displayImage("drawable://" + R.drawable.pdf, viewHolder.image);
					viewHolder.icon_pdf.setVisibility(View.VISIBLE);
				}
				
				// The overlay is set from the model on every bind, and the click listener is
				// replaced each time, so a recycled cell toggles the item now bound to it.
				viewHolder.selectedView.setVisibility(album.selected ? View.VISIBLE : View.GONE);

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// The model and the overlay change together, so no notifyDataSetChanged is
						// needed.
						if (album.selected) {
							album.selected = false;
							viewHolder.selectedView.setVisibility(View.GONE);
						} else {
							album.selected = true;
							viewHolder.selectedView.setVisibility(View.VISIBLE);
						}
					}
				});

			}

			return convertView;
		}

		@Override
		public WeaponAlbum getItem(final int position) {
			// Out-of-range positions yield null instead of throwing.
			if (position >= 0 && position < values.size()) {
				return values.get(position);
			}
			return null;
		}

		class ViewHolder {
			ImageView image, icon_video, icon_pdf;
			View selectedView;
		}

	}
	
	class GetFiles extends AsyncTask<Void, Void, ArrayList<WeaponAlbum>> {
		
		boolean showLoading = false;

		public GetFiles(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(showLoading);
		}

		@Override
		protected ArrayList<WeaponAlbum> doInBackground(final Void... params) {
			// Runs on a worker thread and only builds a new list; albums is changed later, in
			// onPostExecute on the UI thread.
			final ArrayList<WeaponAlbum> tmp = new ArrayList<WeaponAlbum>();
			final ContentResolver cr = mActivity.getContentResolver();

			// The limit parameter takes the form "offset,count". With 60 items already loaded it
			// becomes "60,30", meaning rows 61 to 90 in DATE_ADDED descending order.
			Uri uri = MediaStore.Files.getContentUri("external");
			// next page of 30 items, starting after those already loaded
			uri = uri.buildUpon().appendQueryParameter("limit", albums.size() + "," + 30).build();
			
			final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
			// In SQL, AND binds tighter than OR, so the 104857600-byte size limit applies only to
			// the PDF MIME clause. Images and videos match at any size.
			final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
					+ " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
					+ " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=? AND " + MediaStore.Files.FileColumns.SIZE + "<=" + 104857600;
			
			// The argument order matches the three placeholders: the image media type, the video
			// media type, then the PDF MIME type.
			final String[] selectionArgs = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO), mimeType };
			final String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
					MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE };

			final Cursor cursor = cr.query(uri, projection, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					final WeaponAlbum album = new WeaponAlbum();
					// Columns are read by index in projection order, and mediaType stays a string
					// that getView compares with "1" and "3".
					album.id = cursor.getString(0);
					album.data = cursor.getString(1);
					album.dateAdd = cursor.getString(2);
					album.mediaType = cursor.getString(3);
					album.mineType = cursor.getString(4);
					album.title = cursor.getString(5);
					// Items picked before entry are ticked on whichever page they appear. Toggles
					// on rows already loaded are not affected, since only new rows pass through
					// here.
					if (selectedIds.contains(album.id)) {
						album.selected = true;
					} else {
						album.selected = false;
					}
					tmp.add(album);
				} while (cursor.moveToNext());

			}
			// The cursor is closed whether or not the query returned rows.
			if (cursor != null) {
				cursor.close();
			}
			return tmp;
		}

		@Override
		protected void onPostExecute(java.util.ArrayList<WeaponAlbum> result) {
			super.onPostExecute(result);
			
			// An empty page leaves the list as it is, but the dialog is still hidden and the
			// refresh finished, so the pull indicator stops.
			if (result != null && result.size() > 0) {
				albums.addAll(result);
				adapter.refill(albums);
			}

			showProgressDialog(false);
			gvAlbum.onRefreshComplete();
		}
	}

}
