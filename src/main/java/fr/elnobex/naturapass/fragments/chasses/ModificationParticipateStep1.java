/*
 * Shows the first step of editing one member's participation in a hunt lounge. It reads the lounge
 * and member data from the fragment arguments and lets the user pick not participating,
 * participating or maybe. That choice and the member data are then handed to
 * ModificationParticipateStep2. Depending on the member's access value, it can also validate the
 * member through a PUT request or remove the entry through a DELETE request, each run on the
 * thread pool by an AsyncTask. Both tasks follow the same pattern: a 401 triggers a silent
 * re-login with stored Facebook or password credentials and one retry, a 503 switches to the
 * maintenance screen, and a 200 stores a refresh flag before the UI is updated.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

public class ModificationParticipateStep1 extends BaseFragment {

	private RelativeLayout btn_back, btn_cancel, non_participate_layout, participate_layout, perhap_participate, delete_non_member, rl_owner,
			valider_invitee;
	private MesLounges lounges;
	private LinearLayout participant_option_layout;
	private TextView non_participate_tv, perhap_participate_tv, participate_tv;
	/**
	 * Holds the participation choice: 0 is not participating, 1 participating and 2 maybe, as set
	 * by the three option click handlers; it defaults to 0 when the argument is absent.
	 */
	private int mParticipation;
	private String memberID = "";
	private String memberName, memberPhoto, memberComment;
	private String userTag;

	/**
	 * When true, the crown icon is shown and the delete button is hidden.
	 */
	boolean memberAdmin = false;
	/**
	 * -1 marks a non-member and is the default when the argument is missing; 0 shows the validate
	 * button instead of the participation options; any other value is handled as a regular member.
	 */
	private int memberAccess = -1;
	private DisplayImageOptions avatarOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.modify_participate_layout, container, false);

		participate_layout = (RelativeLayout) rootView.findViewById(R.id.participate_layout);
		perhap_participate = (RelativeLayout) rootView.findViewById(R.id.perhap_participate);
		participant_option_layout = (LinearLayout) rootView.findViewById(R.id.participant_option_layout);

		participate_tv = (TextView) rootView.findViewById(R.id.participate_tv);
		perhap_participate_tv = (TextView) rootView.findViewById(R.id.perhap_participate_tv);
		non_participate_tv = (TextView) rootView.findViewById(R.id.non_participate_tv);
		rl_owner = (RelativeLayout) rootView.findViewById(R.id.owner_layout);

		btn_cancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		delete_non_member = (RelativeLayout) rootView.findViewById(R.id.delete_non_member);
		valider_invitee = (RelativeLayout) rootView.findViewById(R.id.valider_invitee);

		btn_back = (RelativeLayout) rootView.findViewById(R.id.btn_previous);
		non_participate_layout = (RelativeLayout) rootView.findViewById(R.id.non_participate_layout);

		ImageView owner_avatar = (ImageView) rootView.findViewById(R.id.owner_avatar);
		ImageView img_crow = (ImageView) rootView.findViewById(R.id.img_crow);
		TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
		TextView owner_name = (TextView) rootView.findViewById(R.id.owner_name);

		// Avatar display options: the circle placeholder covers loading, empty and failed URLs,
		// and RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle)
				.cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(90))
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// Without arguments no member data is read, so the fields keep their defaults (access -1,
		// participation 0) and the owner row gets no click handler.
		if (getArguments() != null) {
			lounges = getArguments().getParcelable("chasseObject");
			memberID = getArguments().getString("MemberID");
			memberName = getArguments().getString("MemberName");
			memberPhoto = getArguments().getString("MemberPhoto");
			memberComment = getArguments().getString("Comment");
			memberAdmin = getArguments().getBoolean("MemberAdmin", false);
			memberAccess = getArguments().getInt("MemberAccess", -1);
			mParticipation = getArguments().getInt("MemberParticipate", 0);
			userTag = getArguments().getString("UserTag");
			// A non-member gets the non-member title and no avatar request; any other access value
			// loads the avatar from the base image URL followed by the stored photo path.
			if (memberAccess == -1) {
				etape_title_tv.setText(R.string.modify_non_member);

			} else {
				owner_name.setTextColor(Color.parseColor("#825e41"));
				imageLoader.displayImage(BaseWebService.getBaseImageUrl() + memberPhoto, owner_avatar, avatarOptions);
				// For access 0 the participation options stay hidden until
				// ValidateInviteeDoInBackground succeeds, after which its showDetails brings them
				// back.
				if (memberAccess == 0) {
					valider_invitee.setVisibility(View.VISIBLE);
					participant_option_layout.setVisibility(View.GONE);
					valider_invitee.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							new ValidateInviteeDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
				}
			}
			owner_name.setText(memberName);
			rl_owner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The profile wall opens only for entries with access other than -1 that are
					// not the logged-in user.
					if (memberAccess != -1 && !PreferenceManager.getUserId(mActivity).equals(memberID)) {
						Bundle args = new Bundle();
						args.putString("userId", memberID);
						args.putString("userName", memberName);
						args.putString("userPhoto", memberPhoto);
						args.putInt("mutualFriend", 0);
						args.putInt("totalFriend", 0);
						args.putString("state", "0");
						args.putBoolean("isNeedUpdate", true);
						args.putString("userTag", userTag);
						FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
						FriendMurFragment frag = FriendMurFragment.getInstance(args, null, loungeObject, NPConstants.FROM_CHASSE);
						ft.addToBackStack(null);
						ft.add(R.id.content_frame, frag, "FriendMurFragment").commit();
					}
				}
			});
		}

		if (memberAdmin) {
			img_crow.setVisibility(View.VISIBLE);
		} else {
			img_crow.setVisibility(View.GONE);
		}

		// Navigation, option and delete handlers are wired only when the lounge object arrived;
		// without it those views do nothing on click.
		if (lounges != null) {
			loungeID = lounges.getLoungeId();
			btn_back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPress();
				}
			});

			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPress();
				}
			});

			// Each option sets mParticipation before calling showNextStep, which reads that field
			// when it builds the next step's arguments.
			non_participate_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mParticipation = 0;
					showNextStep();
				}
			});

			participate_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mParticipation = 1;
					showNextStep();
				}
			});

			perhap_participate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mParticipation = 2;
					showNextStep();
				}
			});

			// Delete is offered only to non-admin entries that are either non-members or not the
			// lounge owner. For example, admin false, access 2 and a member id equal to the owner
			// id gives true && (false || false), so the button stays hidden.
			if (!memberAdmin && (memberAccess == -1 || !TextUtils.equals(memberID, lounges.getOwnerId()))) {
				delete_non_member.setVisibility(View.VISIBLE);
				delete_non_member.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String deleteMEssage = getString(R.string.delete_hunt_member_msg, memberName);
						String deleteTitle = getString(R.string.delete_hunt_member_title);
						// Access 0 and -1 share the invitee title; every other access value keeps
						// the member title.
						if (memberAccess == 0 || memberAccess == -1) {
							deleteTitle = getString(R.string.delete_hunt_invitee_title);
						}
						CommonMethods.showConfirmMessage(mActivity, deleteTitle, deleteMEssage, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// The delete request runs only when the user confirms in the
								// dialog.
								new DeleteMemberDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						});
					}
				});
			} else {
				delete_non_member.setVisibility(View.GONE);
			}
		}
		setupViews(rootView, true);
		etape_title_tv.setTypeface(helevita_bold);

		// Bolds the label of the current choice; values outside 0 to 2 leave all three labels
		// plain.
		switch (mParticipation) {
			case 0:
				non_participate_tv.setTypeface(helevita_bold);
				break;
			case 1:
				participate_tv.setTypeface(helevita_bold);
				break;
			case 2:
				perhap_participate_tv.setTypeface(helevita_bold);
				break;
		}

		return rootView;
	}

	/**
	 * Adds step 2 on top of this fragment in content_frame and puts it on the back stack, so going
	 * back returns to this view as it was.
	 */
	private void showNextStep() {
		Bundle args = new Bundle();
		args.putParcelable("chasseObject", lounges);
		args.putInt("Participation", mParticipation);
		args.putString("MemberID", memberID);
		args.putString("MemberName", memberName);
		args.putString("MemberPhoto", memberPhoto);
		args.putBoolean("MemberAdmin", memberAdmin);
		args.putString("Comment", memberComment);
		args.putInt("MemberAccess", memberAccess);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ModificationParticipateStep2 fg = new ModificationParticipateStep2();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "ModificationParticipateStep2");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Confirms the member's join with a PUT to lounges_url/loungeID/users_url/memberID/join_url1,
	 * and on success shows the participation options in place of the validate button.
	 */
	public class ValidateInviteeDoInBackground extends AsyncTask<Void, Integer, Void> {

		private WebResponse response;
		private WebResponse loginResponse;
		private boolean retried;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Preset to 400 so that, if the request throws before a response is assigned,
			// showDetails treats the run as failed.
			response.code = 400;

			showProgressDialog(true);
		};

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// isAdded keeps the task from touching dialogs and views once the fragment has been
			// detached while the request was running.
			if (isAdded()) {
				showProgressDialog(false);
				showDetails();
			}
		}

		/**
		 * Runs on the AsyncTask's worker thread, called from doInBackground; logout is posted to
		 * the UI thread through runOnUiThread.
		 */
		public void getWebserviceDetails() {

			try {
				String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.users_url) + "/" + memberID + "/"
						+ getString(R.string.join_url1);
				// The PUT is sent with a null body.
				response = BaseWebService.getInstance().put(url, null);

				switch (response.code) {

				case 200:

					break;
				case 401:
					// Without saved login, the session id is cleared and the user is logged out;
					// with saved login, the app signs in again using the Facebook id or the stored
					// email and password.
					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// If FB Login
						if (PreferenceManager.isFBLogin(mActivity)) {
							url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						} else {// If login with password
							url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
									+ URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						}

						// A 503 from the login endpoint closes this activity and opens the
						// maintenance screen in a cleared task, so going back cannot return here.
						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else {
							if (loginResponse.code == 200) {// Success

								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// retried limits the retry to one. If the second call also
									// gets a 401, it logs in again but does not repeat the
									// request, so recursion stops at depth two. The retried call
									// overwrites response, so showDetails sees its result.
									if (!retried) {
										retried = true;
										getWebserviceDetails();
									}
								}

							} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {// Invalid login
								// A 401, 403 or 404 from the login endpoint means the stored
								// credentials were rejected, so the session is dropped and the
								// user is logged out.
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {// Failure
								// Any other login status shows the server content as a toast;
								// response still holds 401, so showDetails changes nothing.
								showToast(loginResponse.content);
							}
						}
					}
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					break;
				default:
					// Other statuses show the server body as a toast and leave the UI unchanged.
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		public void showDetails() {
			try {
				if (response.code == 200) {
					// On success this stores member_chasse_refresh = true in preferences and swaps
					// the validate button for the participation options.
					PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
					participant_option_layout.setVisibility(View.VISIBLE);
					valider_invitee.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes the entry and, on success, leaves this screen; it follows the same status handling
	 * as ValidateInviteeDoInBackground and differs only in the request and the success step.
	 */
	public class DeleteMemberDoInBackground extends AsyncTask<Void, Integer, Void> {

		private WebResponse response;
		private WebResponse loginResponse;
		private boolean retried;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;

			showProgressDialog(true);
		};

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				showProgressDialog(false);
				showDetails();
			}
		}

		public void getWebserviceDetails() {

			try {

				String url = null;
				// Non-members are deleted by lounges_url/loungeId/notmembers/memberID; members by
				// lounges_url/memberID/joins/loungeId, with the member id placed before the lounge
				// id.
				if (memberAccess == -1) {
					url = getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/notmembers/" + memberID;
					response = BaseWebService.getInstance().delete(url);
				} else {

					url = getString(R.string.lounges_url) + "/" + memberID + "/joins/" + lounges.getLoungeId();
					response = BaseWebService.getInstance().delete(url);
				}

				switch (response.code) {

				case 200:

					break;
				case 401:
					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// If FB Login
						if (PreferenceManager.isFBLogin(mActivity)) {
							url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						} else {// If login with password
							url = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password="
									+ URLEncoder.encode(PreferenceManager.getLoginPassword(mActivity), "UTF-8") + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						}

						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else {
							if (loginResponse.code == 200) {// Success

								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									if (!retried) {
										retried = true;
										// Uses the same single retry as the validate task; the
										// recursive call runs the branch above again and rebuilds
										// the DELETE URL from the same fields.
										getWebserviceDetails();
									}
								}

							} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {// Invalid login
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							} else {// Failure
								showToast(loginResponse.content);
							}
						}
					}
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					break;
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		public void showDetails() {
			try {
				if (response.code == 200) {
					// Sets the refresh flag and then leaves step 1 through onBackPress, once the
					// server has confirmed the deletion.
					PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
					onBackPress();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
