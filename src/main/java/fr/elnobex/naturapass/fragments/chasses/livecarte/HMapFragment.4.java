package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.carte.MeteoDialog;
import fr.elnobex.naturapass.fragments.carte.SearchAddressDialog;
import fr.elnobex.naturapass.fragments.carte.VentDialog;
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import java.util.ArrayList;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class HMapFragment extends HMapBaseFragment implements
		View.OnClickListener, SensorEventListener, OnMapReadyCallback {

	private String TAG = HMapFragment.class.getName();
	private GoogleMap map;
	private Location currentLocation;
	private LatLng latLng;
	private double latitude;
	private double longitude;

	private Handler mHandler = null;
	private Runnable mUpDateMediaTimerTask;
	private boolean isNeedLoadingIndicator = true;

	private PullToRefreshListView lsDiscussion;
	private TextView no_data_tv;
	private float zoomLevel = 18;

	private ImageButton btn_messenger_send;
	private EditText comment_ediitext;
	private ImageView btn_rdv;

	private boolean isLocked;
	private ImageView ivMyLocation;

	private ImageView btn_menu;
	private RelativeLayout rl_menu;
	private boolean isOpen = false;
	private View bg_transparent;

	private FloatingActionMenu fabMenuMain;

	private int viewMode = 0;
	private ListView listView;
	private View filter_status;

	private ArrayList<Object> listDiscussion = new ArrayList<Object>();
	private LiveDiscussionAdapter adapter;
	private FloatingActionMenu fabMenu;
	private FloatingActionButton fabMenuButton;

	private boolean isOnVRMode;
	private GetMediaLocal getMediaLocalTask = null;

	@Override
	public void onClick(final View v) {

		// The transaction is created on every click but is committed only by the favourite branch.
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		switch (v.getId()) {
			case R.id.filter_status: {
				showFilterDialogFragment();
				break;
			}
			case R.id.action_print: {
				if (PrintHelper.systemSupportsPrint()) {
					Log.d(TAG, "before snapshot");
					// Cancels a snapshot still in progress, so only the latest print request
					// produces output.
					if (getMediaLocalTask != null) {
						getMediaLocalTask.cancel(true);
					}
					getMediaLocalTask = new GetMediaLocal(true);
					getMediaLocalTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				} else {
					showToast(R.string.cannot_support_print);
				}
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_map_type: {
				showMapType();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_meteo: {
				LatLng center = map.getCameraPosition().target;
				MeteoDialog dialog = new MeteoDialog(mActivity,
						center.latitude, center.longitude, 109);
				dialog.show();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_vent: {
				final LatLng center = map.getCameraPosition().target;
				VentDialog dialog = new VentDialog(mActivity, center.latitude,
						center.longitude, 109);
				dialog.show();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_camera: {
				fabMenu.hideMenu(false);
				// In mode 0 this recentres on the user; in any other mode it opens the camera
				// view.
				if (viewMode == 0) {
					showMyLocation(true);
				} else {
					showVRMode();
				}
				break;
			}
			case R.id.action_favorite: {
				ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
				Bundle args = new Bundle();
				args.putBoolean("isSelectAddress", true);
				args.putInt("from", 109);
				CarteAdressFavoriteFragment fg = new CarteAdressFavoriteFragment();
				fg.setArguments(args);
				ft.add(R.id.content_frame, fg, "CarteAdressFavoriteFragment");
				ft.addToBackStack("CarteAdressFavoriteFragment");
				ft.commit();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.action_search: {
				SearchAddressDialog dialog = new SearchAddressDialog(mActivity,
						109,
						new SearchAddressDialog.SearchAddressListener() {
							@Override
							public void onSearchAddress(String searchString) {
								doSearchLocation(searchString);
							}
						});
				dialog.show();
				fabMenu.hideMenu(true);
				break;
			}
			case R.id.menu_button: {
				// The trigger button is hidden while the menu is open.
				if (!fabMenu.isOpened()) {
					fabMenu.setVisibility(View.VISIBLE);
					fabMenuButton.setVisibility(View.INVISIBLE);
					fabMenu.open(true);
				}
				break;
			}
			case R.id.carte_ic_ressentrer: {
				// The button cycles through three modes: 2 (compass) returns to 0 with the sensor
				// unregistered and the bearing reset to 0, 0 recentres on the user, and 1 switches
				// to 2 and starts listening to the sensor.
				if (viewMode == 2) {
					unregisterSensor();
					viewMode = 0;
					ivMyLocation
							.setImageResource(R.drawable.carte_ic_ressentrer);
					updateCamera(0, 0f, zoomLevel);
				} else if (viewMode == 0) {
					showMyLocation(false);
				} else if (viewMode == 1) {
					registerSensor();
					viewMode = 2;
					ivMyLocation
							.setImageResource(R.drawable.live_carte_ic_compass_active);
				}
				break;
			}
			case R.id.btn_rdv: {
				// The meeting coordinates are stored as text and must parse as numbers.
				latLng = new LatLng(Double
						.valueOf(loungeObject.getMeetingLat()), Double
						.valueOf(loungeObject.getMeetingLon()));
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
						zoomLevel));
				if (zoomLevel >= 9.0F) {
					isNeedLoadingIndicator = true;
					// Drops any refresh still pending, so at most one delayed reload is queued
					// after the camera move.
					if (mHandler != null) {
						mHandler.removeCallbacks(mUpDateMediaTimerTask);
					}
					mHandler = new Handler();
					mHandler.postDelayed(mUpDateMediaTimerTask, 3000);
				}
				break;
			}
			case R.id.action_agenda: {
				addAgenda(fabMenuMain);
				break;
			}
			case R.id.action_discussion: {
				addDiscussion(fabMenuMain);
				break;
			}
			case R.id.action_groupe: {
				addGroup(fabMenuMain);
				break;
			}
			case R.id.action_amis: {
				addAmis(fabMenuMain);
				break;
			}
			case R.id.action_publication: {
				if (map != null) {
					addNewPublicationOnMap(map.getCameraPosition().target.latitude,
						map.getCameraPosition().target.longitude, 109);
				}else{
					addNewPublication(109);
				}
				
				// Stores the current lounge so the new publication is linked to it.
				PreferenceUtils.saveString(
						"publication_hunt_ids",
						String.valueOf(loungeID), mActivity);
				fabMenuMain.close(true);
				break;
			}
			case R.id.action_favorite_1: {
				addFavoritePlace(fabMenuMain);
				break;
			}
			case R.id.btn_messenger_send: {
				final String content = comment_ediitext.getText().toString();
				if (!TextUtils.isEmpty(content) && !isLocked) {
					if (InternetConnection.isConnected(mActivity)) {
						new SendMessageDoInBackround(content)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new Void[] {});
					} else {
						showToast(R.string.send_message_without_network);

						// A random id marks the queued message so it can be told apart from other
						// pending publications.
						final String identifer = UUID.randomUUID().toString();
						PendingPublication post = new PendingPublication();
						post.setId(identifer);
						post.setContent(EmojiTextUtils.encodeEmoji(content));
						post.setType("CHAT_MESSAGE_TYPE");
						post.setCreatedTime(DateUtils.getCurrentFrDateTime());
						post.setPublicationChasse("" + loungeID);

						savePendingMessage(post);

						Discussion message = new Discussion();
						message.setContent(content);
						message.setOwnerId(PreferenceManager
								.getUserId(mActivity));
						message.setOwnerFullName(PreferenceManager
								.getFirstName(getActivity())
								+ " "
								+ PreferenceManager.getLastName(getActivity()));
						message.setOwnerUserTag(PreferenceManager
								.getUsertag(getActivity()));
						message.setCreated(post.getCreatedTime());
						message.setOwnerProfilePicture(PreferenceManager
								.getProfilePhoto(mActivity));

						no_data_tv.setVisibility(View.GONE);
						lsDiscussion.setVisibility(View.VISIBLE);

						listDiscussion.add(message);
						if (adapter == null) {
							adapter = new LiveDiscussionAdapter(mActivity,
									listDiscussion);
							lsDiscussion.setAdapter(adapter);
						} else {
							adapter.refill(listDiscussion);
						}

						// Posted so the selection runs after the list has taken the new adapter
						// content.
						listView.post(new Runnable() {
							@Override
							public void run() {
								// Select the last row so it will scroll into
								// view...
								listView.setSelection(adapter.getCount() - 1);
							}
						});

						String loadJsonFile = loadJsonFile("live_" + loungeID);

						// Store message
						try {
							JSONObject json_new = new JSONObject();
							JSONObject message_json = new JSONObject();
							message_json.put("content", message.getContent());
							message_json.put("created", message.getCreated());

							JSONObject ownerJson = new JSONObject();
							ownerJson.put("id", message.getOwnerId());
							ownerJson.put("usertag", message.getOwnerUserTag());
							ownerJson.put("fullname",
									message.getOwnerFullName());
							ownerJson.put("profilepicture",
									message.getOwnerProfilePicture());

							message_json.put("owner", ownerJson);

							json_new.put("message", message_json);

							if (json_new.has("message")) {
								json_new.getJSONObject("message").put("type",
										"message");

								// The new message goes first and the stored ones follow, so the
								// file is kept newest first, while listDiscussion gets the message
								// at its end.
								JSONArray json_arr = new JSONArray();
								json_arr.put(json_new.getJSONObject("message"));

								if (!TextUtils.isEmpty(loadJsonFile)) {
									JSONArray json_arr_old = new JSONArray(
											loadJsonFile);
									for (int i = 0; i < json_arr_old.length(); i++) {
										json_arr.put(json_arr_old
												.getJSONObject(i));
									}
								}

								writeJsonfile("live_" + loungeID,
										json_arr.toString());
							}

						} catch (Exception e) {
						}

					}
					// The input is cleared on both the online and the offline path. Empty input or
					// a locked chat leaves it untouched.
					comment_ediitext.setText("");
				}
				break;
			}
			case R.id.button:
				// The hardware layer is used only while the menu slides and is removed when the
				// animation ends.
				rl_menu.setLayerType(View.LAYER_TYPE_HARDWARE, null);

				ObjectAnimator mover = null;

				if (!isOpen) {
					// isOpen is toggled before the animation starts, so the listener below reads
					// the new state.
					isOpen = true;
					mover = ObjectAnimator.ofFloat(rl_menu, "translationX",
							0f, mActivity
									.getResources()
									.getDimension(R.dimen.layout_menu_with));
					showCount(false);
				} else {
					isOpen = false;
					mover = ObjectAnimator
							.ofFloat(rl_menu, "translationX", mActivity
									.getResources()
									.getDimension(R.dimen.layout_menu_with),
									0f);
				}
				mover.setDuration(500);
				mover.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						// When opening, the overlay is shown at the start; when closing, it is
						// hidden only at the end.
						if (isOpen) {
							bg_transparent.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {

					}

					@Override
					public void onAnimationEnd(Animator arg0) {
						btn_menu.setImageResource(isOpen ? R.drawable.icon_menu_close
								: R.drawable.live_menu_white);
						rl_menu.setLayerType(View.LAYER_TYPE_NONE, null);
						if (!isOpen) {
							bg_transparent.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
				mover.start();
				break;
		}
	}

	private void showVRMode() {
		// Any failure, including a missing currentLocation, is caught and only logged, so the
		// camera view is simply not opened.
		isOnVRMode = false;
		try {
			// Bearings 225 and 45 give the south-west and north-east corners of a box around the
			// user, 1500 from the centre along each diagonal.
			LatLng southwest = Utils.destinationPoint(225, 1500,
					currentLocation.getLatitude(),
					currentLocation.getLongitude());
			LatLng northeast = Utils.destinationPoint(45, 1500,
					currentLocation.getLatitude(),
					currentLocation.getLongitude());

			Intent intent = new Intent(mActivity, ARView.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("southwest", southwest);
			bundle.putParcelable("northeast", northeast);
			bundle.putParcelable("currentLocation", currentLocation);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String getIds(String XMLString) {
		String result = "";
		if (!TextUtils.isEmpty(XMLString)) {
			String[] ids = XMLString.split(",");
			if (ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {
					String tmp = ids[i];
					int index = tmp.indexOf("_");
					// Every entry must contain an underscore; only the part before the first one
					// is kept. For example "12_a,34_b" becomes "12,34".
					String id = tmp.substring(0, index);
					if (i < (ids.length - 1)) {
						result = result + id + ",";
					} else {
						result = result + id;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Rounds zoomLevel down to the nearest allowed step. With zoomLevel 17, publications get 16
	 * and other items get 14. Below 12 (publications) or 14 (others) the result is 0.
	 */
	private float getZoomLevel(boolean isPub) {
		float zoom = 18;
		if (isPub) {
			if (zoomLevel >= 20) {
				zoom = 20;
			} else if (zoomLevel >= 18) {
				// keeps the default level
			} else if (zoomLevel >= 16) {
				zoom = 16;
			} else if (zoomLevel >= 14) {
				zoom = 14;
			} else if (zoomLevel >= 12) {
				zoom = 12;
			} else {
				zoom = 0;
			}
		} else {
			if (zoomLevel >= 18) {
				// keeps the default level
			} else if (zoomLevel >= 14) {
				zoom = 14;
			} else {
				zoom = 0;
			}
		}
		return zoom;
	}
}
