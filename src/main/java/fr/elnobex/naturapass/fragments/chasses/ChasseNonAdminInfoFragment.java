/*
 * Shows a hunt group's details to a member who is not its admin: name, access level, photo, start
 * and end date and time, meeting address and coordinates, and the user's own participation choice.
 * onCreateView binds the views, then fills them inside the parseArguments callback from the
 * inherited loungeObject. It also wires click handlers that start one of three AsyncTasks: asking
 * to join, accepting an invitation, or posting participation with a comment. Each task handles the
 * response the same way, including one re-login and retry after a 401, and writes its result back
 * into loungeObject before refreshing the join button or the checkboxes. A Socket.IO listener,
 * registered at the end of onCreateView and removed in onDestroyView, applies live permission
 * changes to loungeObject and redraws the tab header.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Relies on members inherited from BaseFragment: loungeObject, loungeID, mActivity, the chasse tab
 * views and helpers such as onBackPress, showToast and handleInsideChasseHeaderBar.
 */
public class ChasseNonAdminInfoFragment extends BaseFragment {

	private LinearLayout btn_view_by_natura, btn_view_by_gps_app;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private TextView share_tv, rejoin_tv;
	/**
	 * Participation code kept in step with loungeObject: 0 is set by non_participate_layout and
	 * ticks checkbox3, 1 by participate_layout and ticks checkbox1, 2 by perhap_participate and
	 * ticks checkbox2. Click handlers change it before posting, and showDetails reverts it when
	 * the post fails.
	 */
	private int mParticipation;
	/**
	 * Origin code read from the arguments; NPConstants.FROM_MAP switches the screen to the layout
	 * with the join button.
	 */
	private int from;
	private LinearLayout participant_layout, join_lounge_layout, public_comment_layout;
	private TextView chassename_tv;
	private ImageView checkbox1, checkbox2, checkbox3;
	private RelativeLayout participate_layout, perhap_participate, non_participate_layout;
	private RelativeLayout top_content, top_layout;
	private EditText comment_tv;
	private TextView debut_date, debut_time, address_tv, finle_date, finle_time, geo_tv;
	private ImageView profile_image;
	/**
	 * Kept as a field so the socket listener can redraw the header bar after onCreateView has
	 * returned.
	 */
	private View rootView;
	/**
	 * Starts from the arguments and is then overwritten in the callback from subscriber access 3.
	 * It is passed to every tab this screen opens and checked by the socket listener.
	 */
	private boolean isAdmin = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.chasse_non_admin_info_layout, container, false);

		participate_layout = (RelativeLayout) rootView.findViewById(R.id.participate_layout);
		perhap_participate = (RelativeLayout) rootView.findViewById(R.id.perhap_participate);
		non_participate_layout = (RelativeLayout) rootView.findViewById(R.id.non_participate_layout);
		top_layout = (RelativeLayout) rootView.findViewById(R.id.top_layout);

		join_lounge_layout = (LinearLayout) rootView.findViewById(R.id.join_lounge_layout);
		participant_layout = (LinearLayout) rootView.findViewById(R.id.participant_layout);
		top_content = (RelativeLayout) rootView.findViewById(R.id.top_content);

		rejoin_tv = (TextView) rootView.findViewById(R.id.rejoin_tv);
		chassename_tv = (TextView) rootView.findViewById(R.id.chassename_tv);
		share_tv = (TextView) rootView.findViewById(R.id.share_tv);
		public_comment_layout = (LinearLayout) rootView.findViewById(R.id.public_comment_layout);
		comment_tv = (EditText) rootView.findViewById(R.id.comment_tv);
		checkbox1 = (ImageView) rootView.findViewById(R.id.checkbox1);
		checkbox2 = (ImageView) rootView.findViewById(R.id.checkbox2);
		checkbox3 = (ImageView) rootView.findViewById(R.id.checkbox3);
		profile_image = (ImageView) rootView.findViewById(R.id.profile_image);
		debut_date = (TextView) rootView.findViewById(R.id.debut_date);
		debut_time = (TextView) rootView.findViewById(R.id.debut_time);
		address_tv = (TextView) rootView.findViewById(R.id.address_tv);
		finle_date = (TextView) rootView.findViewById(R.id.finle_date);
		finle_time = (TextView) rootView.findViewById(R.id.finle_time);
		geo_tv = (TextView) rootView.findViewById(R.id.geo_tv);
		btn_view_by_natura = (LinearLayout) rootView.findViewById(R.id.btn_view_by_natura);
		btn_view_by_gps_app = (LinearLayout) rootView.findViewById(R.id.btn_view_by_gps_app);

		imageLoader = ImageLoader.getInstance();

		// Renders the group photo as a rounded bitmap, uses the same placeholder while loading and
		// for an empty URI or a failure, and caches the image in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder)
				.displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Without arguments nothing is filled in, and only the header bar, fonts, tab styling and
		// socket setup below run.
		if (getArguments() != null) {

			isAdmin = getArguments().getBoolean("isAdmin");
			from = getArguments().getInt("from");

			// Opened from the map: hides the participation rows, the in-app map button and the
			// comment, and shows the join button plus a top bar whose back area leaves this
			// screen.
			if (from == NPConstants.FROM_MAP) {

				participant_layout.setVisibility(View.GONE);
				btn_view_by_natura.setVisibility(View.GONE);
				public_comment_layout.setVisibility(View.GONE);
				join_lounge_layout.setVisibility(View.VISIBLE);

				top_content.setVisibility(View.VISIBLE);
				top_layout.setVisibility(View.VISIBLE);

				RelativeLayout rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
				rl_back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPress();

					}
				});

			}

			// A non-null string is handed to parseObject. The block below then reads whatever
			// loungeObject holds and does nothing when it is null.
			parseArguments(0, new GetObjectListener() {

				@Override
				public void onCompleted(String jsonobj) {
					if (jsonobj != null) {
						parseObject(0, jsonobj);
					}

					if (loungeObject != null) {

						loungeID = loungeObject.getLoungeId();
						// Subscriber access 3 marks the user as admin of this group; any other
						// value clears isAdmin.
						isAdmin = loungeObject.getSubscriberAccess() == 3 ? true : false;
						chassename_tv.setText(loungeObject.getLoungeName());

						// Access 0, 1 and 2 pick the private, semi-private and public labels; any
						// other value leaves share_tv unchanged.
						if (loungeObject.getAccess() == 0) {
							share_tv.setText(getString(R.string.mes_private));
						} else if (loungeObject.getAccess() == 1) {
							share_tv.setText(getString(R.string.mes_semi_private));
						} else if (loungeObject.getAccess() == 2) {
							share_tv.setText(getString(R.string.mes_public));
						}

						System.out.println(loungeObject.getPhoto());

						// Skips the load when the photo path is empty or the literal text null, so
						// the view keeps its layout image.
						if (!TextUtils.isEmpty(loungeObject.getPhoto()) && !loungeObject.getPhoto().equals("null"))
							imageLoader.displayImage(BaseWebService.getBaseImageUrl() + loungeObject.getPhoto(), profile_image, options);

						String createdDate = loungeObject.getMeetingDate();
						String endDate = loungeObject.getEndDate();

						try {

							// The join button and its handler exist only in the FROM_MAP layout.
							// The tag set by updateRejoinButton decides what a click does, so
							// updateRejoinButton must run before any click.
							if (from == NPConstants.FROM_MAP) {
								updateRejoinButton();

								join_lounge_layout.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// Tag false means not a member, so a join request is sent.
										// Tag true means already joined, so the screen closes and
										// the group wall opens. Tag post lounge means an
										// invitation is waiting, so the user must confirm before
										// it is validated. Tag no action matches no branch, so
										// clicks do nothing.
										if (rejoin_tv.getTag().equals("false")) {

											// call API to join lounge
											if (InternetConnection.isConnected(mActivity)) {
												// Receives loungeObject itself, so the task's
												// changes to access and connection show up directly
												// in this screen's state.
												new AskToJoinLoungeAsyncTask(loungeObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											} else {
												showToastNoNetwork();
											}
										} else if (rejoin_tv.getTag().equals("true")) {
											// enter into group mur
											onBackPress();
											enterMurChasse(loungeObject, loungeObject.getLoungeId());
										} else if (rejoin_tv.getTag().equals("post lounge")) {
											AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
											builder.setTitle(getResources().getString(R.string.app_name));
											builder.setMessage(getString(R.string.a_valider_alert_text, loungeObject.getLoungeName()));
											builder.setCancelable(true);
											// Only Yes validates, and only when a network is
											// available; No just closes the dialog.
											builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (InternetConnection.isConnected(mActivity)) {
														new ValidateInvitationToLounge(loungeObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
													} else {
														showToastNoNetwork();
													}
												}
											});
											builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											});
											AlertDialog dialog = builder.create();
											dialog.show();
										}
									}
								});
							}
							// Both dates go from the input format to the hunt display format. If a
							// parse fails, the ParseException handler shows the current strings,
							// which are raw unless the start date had already been converted.
							Date d = DateUtils.sdf_input.parse(createdDate);
							createdDate = DateUtils.sdf_output_hunt_time.format(d);

							Date d1 = DateUtils.sdf_input.parse(endDate);
							endDate = DateUtils.sdf_output_hunt_time.format(d1);

							// The display string is split on spaces into date and time, and only a
							// two-part result fills the time view. For example, a time part of
							// 08:30 becomes the to text, a space, then 08, the h text and 30. Any
							// other count leaves the time view unchanged and shows the whole
							// string as the date.
							String[] date1 = createdDate.split(" ");
							String[] date2 = endDate.split(" ");

							if (date1.length == 2) {
								createdDate = date1[0];
								String createTime = getString(R.string.to) + " " + date1[1].replace(":", getString(R.string.h));
								debut_time.setText(createTime);
							}

							debut_date.setText(createdDate);

							if (date2.length == 2) {
								endDate = date2[0];
								String enTime = getString(R.string.to) + " " + date2[1].replace(":", getString(R.string.h));
								finle_time.setText(enTime);
							}

							finle_date.setText(endDate);

						} catch (ParseException e) {
							debut_date.setText(createdDate);
							finle_date.setText(endDate);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The address is shown, and made tappable to open the in-app map, only
						// when it is present and not the literal text null; otherwise its view is
						// removed.
						if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()) && !loungeObject.getMeetingAddress().equalsIgnoreCase("null")) {
							address_tv.setText(loungeObject.getMeetingAddress());
							address_tv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), true, loungeObject.getLoungeName());
								}
							});
						} else {
							address_tv.setVisibility(View.GONE);
						}

						// Coordinates are cut to their first 10 characters for display only. For
						// example, 48.85661234567 shows as 48.8566123, while the full strings are
						// still passed to openOnMap.
						String lat;
						if (loungeObject.getMeetingLat().length() > 10)
							lat = loungeObject.getMeetingLat().substring(0, 10);
						else
							lat = loungeObject.getMeetingLat();

						String lng = loungeObject.getMeetingLon().length() > 10 ? loungeObject.getMeetingLon().substring(0, 10) : loungeObject.getMeetingLon();
						
						geo_tv.setText("Lat. " + lat + " Lng. " + lng);

						// Each of the three rows posts only when its code differs from the current
						// choice. It sets mParticipation first because the task reads that field
						// when it builds the request.
						mParticipation = loungeObject.getSubscriberparticipation();
						non_participate_layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mParticipation != 0) {
									mParticipation = 0;
									new PostParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						});

						participate_layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mParticipation != 1) {
									mParticipation = 1;
									new PostParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						});

						perhap_participate.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mParticipation != 2) {
									mParticipation = 2;
									new PostParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						});

						// Both buttons map the meeting point: this one inside the app, the next
						// one through an external app via openOnMap.
						btn_view_by_natura.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), true, loungeObject.getLoungeName());
							}
						});

						btn_view_by_gps_app.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openOnMap(loungeObject.getMeetingLat(), loungeObject.getMeetingLon(), false, loungeObject.getLoungeName());
							}
						});

						// Prefills the user's public comment, which PostParticipateDoInBackground
						// sends along with every participation change.
						comment_tv.setText(loungeObject.getSubscriberPublicComment());
					}
				}

				@Override
				public void onFailed(String message) {

				}
			});
		}

		// Runs whether or not arguments were given; while loungeObject is still null, the header
		// falls back to the inherited loungeID.
		setupViews(rootView, true);
		if (loungeObject != null)
			handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());
		else
			handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
		overrideBoldFonts(rootView);

		debut_date.setTypeface(helevita_regular);
		finle_date.setTypeface(helevita_regular);
		address_tv.setTypeface(helevita_regular);

		// Shows the checkbox for the code currently in mParticipation. Once the callback has run,
		// the code matches loungeObject; codes outside 0 to 2 show no checkbox.
		switch (mParticipation) {
		case 0:
			checkbox3.setVisibility(View.VISIBLE);
			break;
		case 1:
			checkbox1.setVisibility(View.VISIBLE);
			break;
		case 2:
			checkbox2.setVisibility(View.VISIBLE);
			break;
		}

		// Marks the info tab as the active one in the shared tab bar, with its own icon and the
		// action bar color, while the other tabs get inactive icons and grey text.
		ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
		ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
		ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
		ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
		ic_chasse_info.setImageResource(R.drawable.ic_non_admin_info);
		ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);

		tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
		tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

		tv_chasse_mur.setTypeface(helevita_regular);
		tv_chasse_map.setTypeface(helevita_regular);
		tv_chasse_chat.setTypeface(helevita_regular);
		tv_chasse_info.setTypeface(helevita_regular);
		tv_chasse_setting.setTypeface(helevita_regular);

		// Done last, so any event the listener handles finds rootView and the header already
		// built.
		initSocketIO();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Unregisters the socket listener so it no longer updates this fragment's views once they
		// are gone.
		super.onDestroyView();
		destroySocketIO();
	}

	/**
	 * With isInApp true, adds a ViewMapFragment for the point over content_frame, with name as its
	 * address text and a back stack entry. With isInApp false, passes the coordinates as a
	 * destination address in an ACTION_VIEW intent to whichever app handles it.
	 */
	private void openOnMap(String Lat, String Lng, boolean isInApp, String name) {
		if (isInApp) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

			ViewMapFragment mapFrag = null;

			Publications pubs = new Publications();
			pubs.setLati(Lat);
			pubs.setLongi(Lng);
			pubs.setAddress(name);

			mapFrag = ViewMapFragment.createInstance(pubs, NPConstants.FROM_CHASSE);
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, mapFrag, "ViewMapFragment").commit();
		} else {
			Intent intent = null;

			intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + Lat + "," + Lng));

			startActivity(intent);
		}
	}

	@Override
	protected void showMurTab() {
		// If a wall fragment is already registered under its tag, only onBackPress is called;
		// otherwise a new wall is added for this group with the current isAdmin.
		ChasseMurFragment currFrag = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
		if (currFrag == null) {
			Bundle args = new Bundle();
			args.putInt("chasseID", loungeObject.getLoungeId());
			args.putBoolean("isAdmin", isAdmin);

			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			final ChasseMurFragment fg = new ChasseMurFragment();
			fg.setArguments(args);
			ft.add(R.id.content_frame, fg, "ChasseMurFragment");
			ft.addToBackStack(null);
			ft.commit();
		} else {
			onBackPress();
		}
	}

	@Override
	protected void showCarteTab() {
		// Leaves this screen first, clears the map instance of any map fragment found by tag, and
		// then adds a fresh ChasseMapFragment with loungeID, the lounge object and isAdmin.
		onBackPress();
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putString("from", "GroupInfoFragment");
		args.putBoolean("isAdmin", isAdmin);
		args.putParcelable("chasseObject", loungeObject);

		ChasseMapFragment currFrag = (ChasseMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
		if (currFrag != null)
			currFrag.clearMapInstance();

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		final ChasseMapFragment fg = new ChasseMapFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "ChasseMapFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showInsideChasseSetting() {

		// Follows the same pattern as the map tab: leave this screen, then add the settings
		// fragment with the lounge object and isAdmin.
		onBackPress();
		Bundle args = new Bundle();
		args.putString("from", "GroupMur");
		args.putParcelable("chasseObject", loungeObject);
		args.putBoolean("isAdmin", isAdmin);

		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		final ChasseSettings fg = new ChasseSettings();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "ChasseSettings");
		ft.addToBackStack(null);
		ft.commit();

	}

	@Override
	protected void showDiscussion() {

		// Leave this screen, then add the discussion fragment with loungeID, the lounge object and
		// isAdmin.
		onBackPress();
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putString("from", "GroupMur");
		args.putParcelable("chasseObject", loungeObject);
		args.putBoolean("isAdmin", isAdmin);

		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		final ChasseDiscussionFragment fg = new ChasseDiscussionFragment();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "ChasseDiscussionFragment");
		ft.addToBackStack(null);
		ft.commit();

	}

	/**
	 * Holds either the activity's shared socket or one created here. isNeedToReleaseSocket is true
	 * only in the second case, so destroySocketIO disconnects only a socket this fragment opened.
	 */
	private Socket mSocket;
	private boolean isNeedToReleaseSocket = false;

	/**
	 * Reuses the activity socket when there is one; otherwise it connects a new one to the chat
	 * URL. A malformed URL is logged, the socket stays null and no listener is registered.
	 */
	private void initSocketIO() {
		mSocket = mActivity.getSocketIO();
		if (mSocket == null)
			try {
				mSocket = IO.socket(BaseWebService.getBaseChatUrl());
				isNeedToReleaseSocket = true;
				mSocket.connect();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		if (mSocket != null)
			mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
	}

	/**
	 * Removes this fragment's listener in both cases and leaves a shared socket connected for its
	 * other users.
	 */
	private void destroySocketIO() {
		if (mSocket != null) {

			if (isNeedToReleaseSocket)
				mSocket.disconnect();

			mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
		}
	}

	/**
	 * Handles lounge permission change events. It reads the id and four allow flags from the first
	 * argument and, when the id is the displayed group's and the user is not admin, stores them in
	 * loungeObject and redraws the header bar. A payload that is not a JSONObject is ignored; a
	 * missing key or an empty argument list throws an exception that the catch logs.
	 */
	private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			try {
				Object data = args[0];
				Log.i("npevent-lounge:change ", data.toString());
				if (data instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) data;
					int id = jsonObject.getInt("id");
					int allow_add = jsonObject.getInt("allow_add");
					int allow_show_chat = jsonObject.getInt("allow_show_chat");
					int allow_show = jsonObject.getInt("allow_show");
					int allow_add_chat = jsonObject.getInt("allow_add_chat");

					if (id == loungeID && !isAdmin) {
						loungeObject.setAllowAdd(allow_add);
						loungeObject.setAllowAddChat(allow_add_chat);
						loungeObject.setAllowshow(allow_show);
						loungeObject.setAllowshowChat(allow_show_chat);

						// The header redraw is posted to the UI thread because socket callbacks do
						// not arrive on it.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Sets the join button from subscriber access. Access 0 shows the invitation text with tag
	 * post lounge, 1 a grey button with tag no action, 2 or 3 (or an isAdmin flag of 1) the joined
	 * text with tag true, and anything else the join text with tag false. The click handler in
	 * onCreateView dispatches on these exact tag strings, so the two must stay in step.
	 */
	private void updateRejoinButton() {
		if (loungeObject.getSubscriberAccess() == 0) {

			join_lounge_layout.setBackgroundResource(R.drawable.btn_view_rendez_vous_bg);
			rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
			rejoin_tv.setText(getString(R.string.tous_access_0_text));
			rejoin_tv.setTag("post lounge");

		} else if (loungeObject.getSubscriberAccess() == 1) {

			join_lounge_layout.setBackgroundResource(R.drawable.gray_btn_bg);
			rejoin_tv.setText(getString(R.string.tous_access_1_text));
			rejoin_tv.setTextColor(Color.parseColor("#787c7e"));
			rejoin_tv.setTag("no action");

		} else if (loungeObject.getSubscriberAccess() == 2 || loungeObject.getSubscriberAccess() == 3 || loungeObject.getIsAdmin() == 1) {

			join_lounge_layout.setBackgroundResource(R.drawable.btn_view_rendez_vous_bg);
			rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
			rejoin_tv.setText(getString(R.string.joined));
			rejoin_tv.setTag("true");

		} else {
			join_lounge_layout.setBackgroundResource(R.drawable.btn_view_rendez_vous_bg);
			rejoin_tv.setTextColor(Color.parseColor("#f3f3f3"));
			rejoin_tv.setText(getString(R.string.rejoindre));
			rejoin_tv.setTag("false");
		}
	}

	/**
	 * Accepts an invitation to the given lounge with a PUT on the lounge's users route. On success
	 * it marks the user as connected and stores the lounge in HuntDB.
	 */
	private class ValidateInvitationToLounge extends AsyncTask<Void, Void, Void> {
		WebResponse response, response1;
		JSONObject jsonObj;
		private MesLounges lounges;
		private Intent intent;
		private boolean retried;

		public ValidateInvitationToLounge(MesLounges lounges) {
			this.lounges = lounges;
		}

		@Override
		protected void onPreExecute() {
			// Preset to 400 so that, if the request throws before response is assigned,
			// runPostExecute treats the attempt as failed.
			response = new WebResponse();
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips all UI work if the fragment was detached while the request ran.
			if (isAdded()) {
				showProgressDialog(false);
				runPostExecute();
			}
		}

		/**
		 * Sends the request and handles the status. On a 401 it either logs out, when the login is
		 * not saved, or logs in again with the stored FB id or the saved email and password. A 200
		 * login with content saves the profile and repeats the request once, guarded by retried;
		 * that second call overwrites response, so onPostExecute sees its result. A 503 at either
		 * step closes the activity and opens MaintenanceActivity as a new task.
		 */
		public void getWebserviceDetails() {
			try {

				String url = getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
						+ getString(R.string.join_url1);
				response = BaseWebService.getInstance().put(url, null);

				switch (response.code) {
				case 200:
					break;
				case 401:
					// Without a saved login the session id is cleared and deConnect runs on the UI
					// thread.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							StringBuilder urlString = new StringBuilder();

							urlString.append(getString(R.string.getUserFacebookLoginAction_url)).append("facebookid=").append(PreferenceManager.getFBUserId(mActivity)).append("&device=")
									.append(getString(R.string.android)).append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity)).append("&authorized=1&name=")
									.append(PreferenceManager.getDeviceName(mActivity));
							response1 = BaseWebService.getInstance().getWithoutSession(urlString.toString());
						} else {
							StringBuilder urlString = new StringBuilder();

							urlString.append(getString(R.string.login_url)).append("email=").append(Uri.encode(PreferenceManager.getLoginUserName(mActivity))).append("&password=")
									.append(PreferenceManager.getLoginPassword(mActivity)).append("&device=").append(getString(R.string.android)).append("&identifier=")
									.append(PreferenceManager.getDeviceToken(mActivity)).append("&authorized=1&name=").append(PreferenceManager.getDeviceName(mActivity));
							response1 = BaseWebService.getInstance().getWithoutSession(urlString.toString());
						}
						if (response1.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							return;
						} else if (response1.code == 200) {
							// A 200 login with empty content neither saves nor retries, so
							// response keeps its 401 and runPostExecute does nothing.
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								if (!retried) {
									retried = true;
									getWebserviceDetails();
								}
							}
							break;
						}

						// Login errors 401, 403 and 404 clear the session and disconnect the user;
						// any other login code shows the login response text.
						if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});

						} else {
							showToast(response1.content);
						}
					}
					break;
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					return;
				// Other codes show the server's response text, and because response keeps that
				// code, runPostExecute changes nothing.
				default:
					showToast(response.content);
					break;
				}
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}

		}

		private void runPostExecute() {
			if (response.code == 200) {
				// lounges is the loungeObject passed from the confirm dialog, so this access is
				// what updateRejoinButton reads, and the button switches to joined with tag true.
				lounges.setSubscriberAccess(2);// user connected
				updateRejoinButton();
				PreferenceManager.setLoungeCreated(true, mActivity); // This set to true means data available in DB.
				HuntDB.getInstance().add(lounges);
			}

		}

	}

	/**
	 * Sends a join request for the given lounge with a POST on the user's join route. Its response
	 * handling matches ValidateInvitationToLounge, including the single re-login retry.
	 */
	public class AskToJoinLoungeAsyncTask extends AsyncTask<Void, Void, Void> {
		WebResponse response, response1;
		JSONObject jsonObj;

		private MesLounges lounges;
		private boolean retried;

		public AskToJoinLoungeAsyncTask(MesLounges lounges) {
			this.lounges = lounges;
		}

		private Intent intent;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;

			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// UI work runs only while the fragment is attached; here the result is applied before
			// the progress dialog closes.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {

				// The route takes the user id before the join segment and ends with the lounge id,
				// unlike the invitation route, which starts with the lounge id.
				String url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url) + "/" + lounges.getLoungeId();
				response = BaseWebService.getInstance().post(url, null);

				switch (response.code) {
				case 200:
					break;
				case 401:
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							StringBuilder urlString = new StringBuilder();

							urlString.append(getString(R.string.getUserFacebookLoginAction_url)).append("facebookid=").append(PreferenceManager.getFBUserId(mActivity)).append("&device=")
									.append(getString(R.string.android)).append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity)).append("&authorized=1&name=")
									.append(PreferenceManager.getDeviceName(mActivity));
							response1 = BaseWebService.getInstance().getWithoutSession(urlString.toString());
						} else {
							StringBuilder urlString = new StringBuilder();

							urlString.append(getString(R.string.login_url)).append("email=").append(Uri.encode(PreferenceManager.getLoginUserName(mActivity))).append("&password=")
									.append(PreferenceManager.getLoginPassword(mActivity)).append("&device=").append(getString(R.string.android)).append("&identifier=")
									.append(PreferenceManager.getDeviceToken(mActivity)).append("&authorized=1&name=").append(PreferenceManager.getDeviceName(mActivity));
							response1 = BaseWebService.getInstance().getWithoutSession(urlString.toString());
						}
						if (response1.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							return;
						} else if (response1.code == 200) {
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								if (!retried) {
									retried = true;
									getWebserviceDetails();
								}

							}
							break;
						}

						if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});

						} else {
							showToast(response1.content);
						}
					}
					break;
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					return;
				default:
					showToast(response.content);
					break;
				}

			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * On a 200, a lounge with access 1 that the user was not yet connected to records only a
		 * pending request: access 1, with no HuntDB insert, so the button turns grey with tag no
		 * action. Any other case counts as joined, with access 2, and the lounge is added to
		 * HuntDB. updateRejoinButton then reads the new access from the same loungeObject
		 * instance.
		 */
		public void runPostExecute() {
			try {
				if (response.code == 200) {

					if (!lounges.isConnected() && lounges.getAccess() == 1) {// semi private group: the join request is pending

						lounges.setSubscriberAccess(1);// join request sent
						lounges.setConnected(true);
					} else {
						lounges.setSubscriberAccess(2);// user connected
						lounges.setConnected(true);
						HuntDB.getInstance().add(lounges);
					}
					updateRejoinButton();

					// The alert and the preference depend on access alone: access 1 shows the
					// semi-private notice, and any other access shows the joined message and sets
					// the lounge-created flag.
					if (lounges.getAccess() == 1) {
						CommonMethods.showAlertMessage(mActivity, R.string.join_alert_semi_prive_title, R.string.join_alert_semi_prive, false);
					} else {

						CommonMethods.showAlertMessage(mActivity, getString(R.string.joined_alert_title), getString(R.string.joined_alert_text, lounges.getLoungeName()), false);

						PreferenceManager.setLoungeCreated(true, mActivity); // This set to true means data available in DB.
					}

				}

			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves the user's participation code and public comment for the current loungeObject, then
	 * ticks the matching checkbox on success or restores mParticipation on failure.
	 */
	private class PostParticipateDoInBackground extends AsyncTask<Void, Void, Void> {

		WebResponse response, response1;
		JSONObject jsonObj;
		private Intent intent;
		private boolean retried;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;

			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Errors are logged; response then keeps its preset 400, so showDetails reverts the
			// choice.
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Applies or reverts the choice before the progress dialog is hidden.
			showDetails();
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {
			try {
				// The body holds the numeric participation code and the trimmed comment text;
				// choosing maybe sends participation 2 together with whatever is typed in
				// comment_tv.
				JSONObject json = new JSONObject();
				json.put("participation", mParticipation);
				json.put("content", comment_tv.getText().toString().trim());

				// Sent as a PUT with the JSON body to the v2 hunts route, using the lounge id and
				// the user id.
				String url = "v2/hunts/" + loungeObject.getLoungeId() + "/subscribers/" + PreferenceManager.getUserId(mActivity) + "/participationcomment";
				response = BaseWebService.getInstance().put(url, json.toString());

				switch (response.code) {
				case 200:
					break;
				case 401:
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							StringBuilder urlString = new StringBuilder();

							urlString.append(getString(R.string.getUserFacebookLoginAction_url)).append("facebookid=").append(PreferenceManager.getFBUserId(mActivity)).append("&device=")
									.append(getString(R.string.android)).append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity)).append("&authorized=1&name=")
									.append(PreferenceManager.getDeviceName(mActivity));
							response1 = BaseWebService.getInstance().getWithoutSession(urlString.toString());
						} else {
							StringBuilder urlString = new StringBuilder();
							urlString.append(getString(R.string.login_url)).append("email=").append(Uri.encode(PreferenceManager.getLoginUserName(mActivity))).append("&password=")
									.append(PreferenceManager.getLoginPassword(mActivity)).append("&device=").append(getString(R.string.android)).append("&identifier=")
									.append(PreferenceManager.getDeviceToken(mActivity)).append("&authorized=1&name=").append(PreferenceManager.getDeviceName(mActivity));
							response1 = BaseWebService.getInstance().getWithoutSession(urlString.toString());
						}
						if (response1.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							return;
						} else if (response1.code == 200) {
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								// A successful re-login repeats this request once; the repeated
								// call reads mParticipation and the comment again, and its
								// response replaces the 401.
								if (!retried) {
									retried = true;
									getWebserviceDetails();
								}

							}
							break;
						}

						if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});

						} else {
							showToast(response1.content);
						}
					}
					break;
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					return;
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * On a 200, the new code is stored in loungeObject, exactly one of the three checkboxes
		 * stays visible and a preference flag records the change. Any other status puts
		 * mParticipation back to the stored value. For example, if choosing 2 fails while the
		 * stored code is 1, mParticipation returns to 1, checkbox1 stays shown and a later click
		 * on maybe posts again.
		 */
		public void showDetails() {
			try {
				if (response.code == 200) {
					loungeObject.setSubscriberparticipation(mParticipation);
					switch (mParticipation) {
					case 0:
						checkbox1.setVisibility(View.GONE);
						checkbox2.setVisibility(View.GONE);
						checkbox3.setVisibility(View.VISIBLE);
						break;
					case 1:
						checkbox1.setVisibility(View.VISIBLE);
						checkbox2.setVisibility(View.GONE);
						checkbox3.setVisibility(View.GONE);
						break;
					case 2:
						checkbox1.setVisibility(View.GONE);
						checkbox2.setVisibility(View.VISIBLE);
						checkbox3.setVisibility(View.GONE);
						break;
					}
					PreferenceManager.setSubscriberParticipationUpdated(true, mActivity);
				} else {
					mParticipation = loungeObject.getSubscriberparticipation();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
