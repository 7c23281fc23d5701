/*
 * Shows the user's weapon list on a settings screen, filling it first from a local JSON cache and
 * then from the server. onCreateView builds the list and starts GetMyWeaponOffline(true), whose
 * onPostExecute shows the cached rows and, when connected, starts GetMyWeaponDoInBackround to
 * fetch "v2/user/profile/weapons", rewrite the cache and replace the rows. Tapping a row opens a
 * dialog to view, edit or delete that weapon. Deleting runs DeleteWeaponDoInBackground, which
 * calls the server and then removes the weapon's local media files and its cache entry. The shared
 * weapons list and the adapter are changed from onCreateView and the tasks' onPostExecute
 * callbacks, while the background methods build fresh lists.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Weapon;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamWeaponFragment extends ParamBaseFragment {

	private ExpandableHeightListView lstWeapon;
	private ArrayList<Weapon> weapons;
	private WeaponAdapter adapter;
	private TextView title;
	private FloatingActionButton btn_add_new_weapon;
	/**
	 * Name passed to loadJsonFile and writeJsonfile. It holds the raw "weapons" array from the
	 * last successful fetch, minus any entries deleted since.
	 */
	public static final String FILE_CACHE = "weapons_cache";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.param_weapon_fragment,
				container, false);
		setupMenuBar(rootView, 5);
		title = (TextView) rootView.findViewById(R.id.edit_title_tv);
		lstWeapon = (ExpandableHeightListView) rootView
				.findViewById(R.id.lst_vos_armes);
		btn_add_new_weapon = (FloatingActionButton) rootView
				.findViewById(R.id.btn_add_new_weapon);

		weapons = new ArrayList<Weapon>();
		// The adapter gets this same list instance, but refill later stores a copy, so weapons and
		// the adapter's values are separate lists after the first refill.
		adapter = new WeaponAdapter(mActivity, weapons);
		lstWeapon.setAdapter(adapter);
		lstWeapon.setExpanded(true);

		// true makes the cache load chain a server fetch once the cached rows are shown.
		new GetMyWeaponOffline(true).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

		btn_add_new_weapon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing null opens the form for a new weapon; the row dialog's edit action
				// passes the tapped weapon instead.
				ParamAddWeaponFragment fg = ParamAddWeaponFragment
						.getInstance(null);
				FragmentTransaction ft = mActivity.getSupportFragmentManager()
						.beginTransaction();
				ft.add(R.id.content_frame, fg, "ParamAddWeaponFragment");
				ft.addToBackStack("ParamAddWeaponFragment");
				ft.commit();
			}
		});

		setupViews(rootView, true);

		title.setTypeface(helevita_bold);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so each set of the flag triggers one reload. The
		// reload passes false, so only the cache file is reread and no server request follows.
		if (PreferenceUtils.getBoolean("param_weapon_added", false,
				mActivity)) {
			PreferenceUtils.remove("param_weapon_added", mActivity);
			new GetMyWeaponOffline(false).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

	}

	private class GetMyWeaponDoInBackround extends
			AsyncTask<Void, Void, ArrayList<Weapon>> {

		JSONObject jsonObj;
		WebResponse response;
		/**
		 * Allows one retry after re-login. getWebservice calls itself once after a successful
		 * login, and this flag stops a second retry if the repeated request also returns 401, so
		 * the recursion is at most two calls deep.
		 */
		boolean reloggedIn = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected ArrayList<Weapon> doInBackground(Void... params) {

			return getWebservice();
		}

		/**
		 * Runs on the background thread and returns the parsed weapons. The list is empty on any
		 * non-200 outcome, and holds whatever was parsed before a failure if an exception is
		 * thrown mid-loop.
		 */
		private ArrayList<Weapon> getWebservice() {
			ArrayList<Weapon> tmp = new ArrayList<Weapon>();
			try {
				// One request with limit 1000 and offset 0, so only the first 1000 weapons are
				// read.
				String url = "v2/user/profile/weapons?limit=1000&offset=0";
				response = BaseWebService.getInstance().get(url);
				switch (response.code) {
				case 200:
					jsonObj = new JSONObject(response.content);
					if (jsonObj.has("weapons")) {
						JSONArray array = jsonObj.getJSONArray("weapons");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsObject = array.getJSONObject(i);
								Weapon weapon = DataParseUtils
										.parseWeapon(jsObject);
								tmp.add(weapon);
							}
						}
						// The array is cached even when it is empty, so an empty server list
						// overwrites older cached rows. A body without "weapons" leaves the cache
						// untouched.
						writeJsonfile(FILE_CACHE, array.toString());
					}
					break;
				// Session rejected. Without a saved login, the session is cleared and deConnect
				// runs through runOnUiThread, because this code is on a worker thread. With a
				// saved login, the code logs in again using the stored Facebook id or the stored
				// email and password, then retries.
				case 401:
					if (mActivity != null && !mActivity.isFinishing()) {
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else if (PreferenceManager.isFBLogin(mActivity)) {
							// login with facebook
							String url1 = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager
											.getFBUserId(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager
											.getDeviceToken(mActivity)
									+ "&authorized=1"
									+ "&name="
									+ PreferenceManager
											.getDeviceName(mActivity);
							WebResponse response1 = BaseWebService.getInstance()
									.getWithoutSession(url1);
							// The server is in maintenance during re-login: the activity is
							// replaced by MaintenanceActivity and the task returns an empty list.
							if (response1.code == 503) {
								mActivity.finish();
								Intent intent = new Intent(mActivity,
										MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								return tmp;
							}
							// On success, the profile data is saved before the retry, and the
							// retried call's list becomes the result. A 200 with an empty body
							// returns the empty list without retrying.
							if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content) && !reloggedIn) {
									reloggedIn = true;
									DataParseUtils.saveUserProfileData(
											response1.content, mActivity);
									tmp = getWebservice();
								}
								return tmp;
							} else if (response1.code == 401
									|| response1.code == 403) {
								PreferenceManager
										.setSessionID(null, mActivity);

								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
								return tmp;
							}

						} else { // login without facebook
							String url1 = getString(R.string.login_url)
									+ "email="
									+ Uri.encode(PreferenceManager
											.getLoginUserName(mActivity))
									+ "&password="
									+ PreferenceManager
											.getLoginPassword(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager
											.getDeviceToken(mActivity)
									+ "&authorized=1"
									+ "&name="
									+ PreferenceManager
											.getDeviceName(mActivity);
							WebResponse response1 = BaseWebService.getInstance()
									.getWithoutSession(url1);
							// Same response handling as the Facebook branch above. Codes other
							// than 200, 401, 403 and 503 fall through to the final return with an
							// empty list.
							if (response1.code == 503) {
								mActivity.finish();
								Intent intent = new Intent(mActivity,
										MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								return tmp;
							}
							if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content) && !reloggedIn) {
									reloggedIn = true;
									DataParseUtils.saveUserProfileData(
											response1.content, mActivity);
									tmp = getWebservice();
								}
								return tmp;
							} else if (response1.code == 401
									|| response1.code == 403) {
								PreferenceManager
										.setSessionID(null, mActivity);

								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
								return tmp;
							}
						}
					}
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity,
							MaintenanceActivity.class);
					// NEW_TASK with CLEAR_TASK starts the maintenance screen as the only activity
					// of a fresh task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				default:
					// Any other status shows the server body as a message and leaves the list
					// empty.
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}

			return tmp;
		}

		@Override
		protected void onPostExecute(ArrayList<Weapon> result) {
			super.onPostExecute(result);
			// The fragment may be detached by the time the task ends, and touching its views or
			// resources would then fail.
			if (!isAdded()) {
				return;
			}
			showProgressDialog(false);
			// Rows are replaced when the result is non-empty, or when the server answered 200. For
			// example, with 3 cached rows, a 200 reply with an empty array clears the list, while
			// a 500 reply keeps the 3 rows.
			if (result != null && (result.size() > 0
					|| (response != null && response.code == 200))) {
				weapons.clear();
				weapons.addAll(result);
				adapter.refill(weapons);
				lstWeapon.setVisibility(View.VISIBLE);
			}
		}
	}

	public class WeaponAdapter extends ArrayAdapter<Weapon> {
		private Context context;
		private ArrayList<Weapon> values;
		private Dialog dialog;

		public WeaponAdapter(Context context, ArrayList<Weapon> values) {
			// -1 is passed as the resource because getView inflates its own row layout.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public int getCount() {
			return values.size();
		}

		public void refill(ArrayList<Weapon> newData) {
			// Copies the data, so later changes to the caller's list are not shown until refill is
			// called again; DeleteWeaponDoInBackground removes from weapons and then refills.
			values = new ArrayList<Weapon>(newData);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated only when there is no recycled view, and its child views are
			// cached in a ViewHolder tag for reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.weapon_row, parent,
						false);
				viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.rlMenu = (RelativeLayout) convertView
						.findViewById(R.id.rl_menu);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Weapon weapon = values.get(position);
			if (weapon != null) {
				viewHolder.tvTitle.setText(weapon.name);
				// The tap builds an AlertDialog around custom_alert_weapon, with delete, edit and
				// view actions plus a cancel button.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
								mActivity);
						View view = mActivity.getLayoutInflater().inflate(
								R.layout.custom_alert_weapon, null);

						RelativeLayout rlDelete = (RelativeLayout) view
								.findViewById(R.id.rl_supprimer);
						rlDelete.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// dialog holds the most recently created dialog. It is assigned
								// before show(), so it is set by the time any action inside it is
								// tapped.
								dialog.dismiss();
								// The weapon name is formatted into the confirmation text. The
								// delete task starts only on confirm, and only when a connection
								// is available.
								CommonMethods.showConfirmMessage(
										mActivity,
										0,
										mActivity
												.getString(R.string.param_delete_confirm,
														weapon.name),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (ConnectivityUtils
														.isConnected(mActivity)) {
													new DeleteWeaponDoInBackground(
															weapon)
															.executeOnExecutor(
																	AsyncTask.THREAD_POOL_EXECUTOR,
																	new Void[0]);
												} else {
													showToastNoNetwork();
												}
											}
										});

							}
						});

						RelativeLayout rlEdit = (RelativeLayout) view
								.findViewById(R.id.rl_modifier);
						rlEdit.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								ParamAddWeaponFragment fg = ParamAddWeaponFragment
										.getInstance(weapon);
								FragmentTransaction ft = mActivity
										.getSupportFragmentManager()
										.beginTransaction();
								ft.add(R.id.content_frame, fg,
										"ParamAddWeaponFragment");
								ft.addToBackStack("ParamAddWeaponFragment");
								ft.commit();
							}
						});

						RelativeLayout rlView = (RelativeLayout) view
								.findViewById(R.id.rl_voir);
						rlView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								ParamViewWeaponFragment fg = ParamViewWeaponFragment
										.getInstance(weapon);
								FragmentTransaction ft = mActivity
										.getSupportFragmentManager()
										.beginTransaction();
								ft.add(R.id.content_frame, fg,
										"ParamViewWeaponFragment");
								ft.addToBackStack("ParamViewWeaponFragment");
								ft.commit();
							}
						});

						builder.setView(view);
						builder.setPositiveButton(
								mActivity.getString(R.string.annuler_caps),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						dialog = builder.create();
						dialog.show();
					}
				});
			}

			return convertView;
		}

		@Override
		public Weapon getItem(int position) {
			// Returns null for any position outside the current values instead of throwing.
			return (position >= 0 && position < values.size()) ? values
					.get(position) : null;
		}

		class ViewHolder {
			TextView tvTitle;
			RelativeLayout rlMenu;
		}

	}

	private class GetMyWeaponOffline extends
			AsyncTask<Void, Void, ArrayList<Weapon>> {

		private boolean isLoadFromInternet;

		public GetMyWeaponOffline(boolean isLoadFromInternet) {
			super();
			this.isLoadFromInternet = isLoadFromInternet;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
		}

		@Override
		protected ArrayList<Weapon> doInBackground(Void... params) {
			// Missing or empty cache content yields an empty list. A parse error is logged and
			// returns the weapons read before the error.
			ArrayList<Weapon> tmp = new ArrayList<Weapon>();
			try {
				String content = loadJsonFile(FILE_CACHE);
				if (!TextUtils.isEmpty(content)) {
					JSONArray array = new JSONArray(content);
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsObject = array.getJSONObject(i);
							Weapon weapon = DataParseUtils.parseWeapon(
									jsObject);
							tmp.add(weapon);
						}
					}
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return tmp;
		}

		@Override
		protected void onPostExecute(ArrayList<Weapon> result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}
			// The progress dialog is hidden here only when cached rows exist. With an empty cache
			// and a server fetch started, it stays up until GetMyWeaponDoInBackround.onPostExecute
			// hides it.
			if (result != null && result.size() > 0) {
				showProgressDialog(false);
				weapons.clear();
				weapons.addAll(result);
				adapter.refill(weapons);
				lstWeapon.setVisibility(View.VISIBLE);
			}
			// Only the first load in onCreateView chains the network fetch. Without a connection,
			// the cached rows stay and a no-network message is shown.
			if (isLoadFromInternet) {
				if (ConnectivityUtils.isConnected(mActivity)) {
					new GetMyWeaponDoInBackround().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					showProgressDialog(false);
					showToastNoNetwork();
				}
			} else {
				showProgressDialog(false);
			}
		}
	}

	private class DeleteWeaponDoInBackground extends
			AsyncTask<Void, Void, Void> {
		Weapon weapon;
		WebResponse response;

		public DeleteWeaponDoInBackground(Weapon weapon) {
			super();
			this.weapon = weapon;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}
			showProgressDialog(false);
			// Local cleanup runs only when the server confirmed the delete with 200.
			if (response != null && response.code == 200) {
				// weapon is the same object reference stored in weapons, because refill copies
				// references, so this remove finds it.
				weapons.remove(weapon);
				adapter.refill(weapons);
				if(weapons.size()==0){
					// Hidden once empty. The loaders set the list VISIBLE again when they have
					// rows.
					lstWeapon.setVisibility(View.GONE);
				}
				try {

					// remove the locally stored media of the deleted weapon
					ArrayList<WeaponAlbum> docs = weapon.documents;
					if (docs != null && docs.size() > 0) {
						int size = docs.size();
						for (int i = 0; i < size; i++) {
							File dic = null;
							File dic_thumb = null;
							WeaponAlbum album = weapon.documents
									.get(i);
							String path = album.data;
							// The stored file name is the text between the last "/" and the last
							// "." in the media path; for example, "media/abc123.jpg" gives
							// "abc123".
							String name = path.substring(
									path.lastIndexOf("/") + 1,
									path.lastIndexOf("."));

							// Type "1" maps to a .jpeg plus a _thumb.jpeg under images, "3" to a
							// .mp4 plus a _thumb.jpeg under videos, and "0" to a .pdf under pdfs
							// with no thumbnail. Any other type deletes nothing.
							if (album.mediaType
									.equalsIgnoreCase("1")) {
								dic = new File(Utils.ROOT_PATH + "/images", name
										+ ".jpeg");
								dic_thumb = new File(Utils.ROOT_PATH
										+ "/images", name + "_thumb.jpeg");

							} else if (album.mediaType
									.equalsIgnoreCase("3")) {
								dic = new File(Utils.ROOT_PATH + "/videos", name
										+ ".mp4");
								dic_thumb = new File(Utils.ROOT_PATH
										+ "/videos", name + "_thumb.jpeg");

							} else if (album.mediaType
									.equalsIgnoreCase("0")) {
								dic = new File(Utils.ROOT_PATH + "/pdfs", name
										+ ".pdf");

							}
							if (dic != null) {
								dic.delete();
							}
							if (dic_thumb != null) {
								dic_thumb.delete();
							}

						}
					}
					
					String photo = weapon.photo;
					if (!TextUtils.isEmpty(photo)) {
						// Unlike the documents, the photo name keeps its extension: everything
						// after the last "/".
						String name = photo.substring(photo.lastIndexOf("/") + 1,
								photo.length());
						File dic = new File(Utils.ROOT_PATH + "/profiles", name);
						if (dic != null) {
							dic.delete();
						}
					}
				
					// drop the deleted weapon from the cache file
					String content = loadJsonFile(ParamWeaponFragment.FILE_CACHE);
					if (!TextUtils.isEmpty(content)) {
						JSONArray array = new JSONArray(
								content);
						JSONArray newArray = new JSONArray();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsObject = array
										.getJSONObject(i);
								// Keeps every cached entry whose "id" differs from the deleted
								// weapon's id. The filtered array is written back only when the
								// cache held at least one entry.
								if (jsObject.getInt("id") != weapon.id) {
									newArray.put(jsObject);
								}
							}
							
							writeJsonfile(
									ParamWeaponFragment.FILE_CACHE,
									newArray.toString());
						}
					}
				} catch (Exception e) {
					// An exception here stops the remaining file and cache cleanup, but the
					// displayed list has already been updated.
					Logger.e(getClass().getName(), "Exception", e);
				}

			}
		}

		public void getWebserviceDetails() {

			try {
				// The weapon's id is placed in the path of the DELETE request.
				String queryUrl = "v2/users/" + weapon.id + "/profile/weapon";

				response = BaseWebService.getInstance().delete(queryUrl);
				switch (response.code) {
				// Success needs no work here; onPostExecute acts on the stored response.
				case 200:

					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity,
							MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				default:
					// Errors show the server body, or a generic request-error message when the
					// body is empty.
					if (!TextUtils.isEmpty(response.content)) {
						showToast(response.content);
					} else {
						showToast(mActivity
								.getString(R.string.common_request_error));
					}
					break;
				}

			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}

		}
	}

	/**
	 * Each menu action first returns to MyProfileListFragment through returnFragmentByName, then
	 * adds its target fragment on top as a named back-stack entry.
	 */
	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralEmailFragment fg = new GeneralEmailFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
		ft.addToBackStack("GeneralEmailFragment");
		ft.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
		ft.addToBackStack("GeneralSmartPhoneFragment");
		ft.commit();
	}

	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamFavoriteFragment fg = new ParamFavoriteFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
		ft.addToBackStack("ParamFavoriteFragment");
		ft.commit();
	}

	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamPublicationFragment fg = new ParamPublicationFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
		// Unlike the other menu actions, this entry is pushed onto the back stack without a name.
		ft.addToBackStack(null);
		ft.commit();
	}

}
