/*
 * Lets the user choose who a publication is shared with: a share level (0, 1 or 3), specific
 * groups, hunts and federation receivers, and individual users found by a server search. onCreate
 * restores the publication, the favorite and the origin from saved state or arguments.
 * onCreateView then preselects choices from an edited publication, from a favorite, or from
 * preferences left by an earlier run, and starts GetGroupesDoInBackroundOffline to build the group
 * and hunt list. User search runs PlacesTask (HTTP) and then ParserTask (JSON to dropdown), and
 * picked users go into listPerson. On "suivant", saveData writes every choice back into the
 * publication or favorite and into preferences before the fragment navigates onward or sends an
 * update.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground.UpdateListener;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works in one of three modes, chosen by which object is non-null: editing an existing
 * publication, editing a favorite, or building a new publication when both are null. Toggle state
 * for the share level lives in PreferenceManager, not in a field, so onCreateView seeds it and the
 * click handlers read it back.
 */
public class ChoixPartageFragment extends BaseFragment implements OnClickListener {

	private final String TAG = getClass().getName();

	private RelativeLayout btnSuivant, btnCancel, btnBack;

	private TextView tvLine1, txt_btn_suivant;

	private ExpandableHeightListView listview;
	private ExpandableHeightListView lst_person;

	private RelativeLayout amisView, membresView, other_people_layout, people_content;
	private RelativeLayout group_layout;
	private ImageView checkbox1, checkbox2, checkbox3;

	/**
	 * Adapter over listData; each row's checked state is kept on the GroupHunt itself.
	 */
	private GroupListAdapater adapater;
	private Publications publication;
	private PublicationFavorite publicationFavorite;
	/**
	 * Holds SectionItem headers (type 0) and GroupHunt rows (type 1) in display order; filled only
	 * by runPostExecute and read by saveData.
	 */
	private ArrayList<Item> listData = new ArrayList<Item>();

	/**
	 * Ids to tick when the list is built, compared as strings by isExistedGroup and isExistedHunt;
	 * they stay null when no source supplies any.
	 */
	private String[] groupIds, huntIds;

	private HuntDB huntDB;
	private GroupDB groupDB;

	/**
	 * Passed through to showAlertPublication and ValidationFragment unchanged.
	 */
	private int from = NPConstants.FROM_MUR;
	
	/**
	 * Values of GroupHunt.type; saveData turns each type into a different bean (MesGroupItem,
	 * MesLounges, Receiver).
	 */
	private final int TYPE_GROUP = 0, TYPE_CHASSES = 1, TYPE_FEDERATION = 2;

	// for other people
	private ImageView imgsearch;
	/**
	 * Each entry is "id_name", split at the first underscore wherever it is read. The field can be
	 * replaced in onCreateView, and SearchAdapter reads the field on every call, so it picks up
	 * the new list.
	 */
	private ArrayList<String> listPerson;
	private PlaceAutoCompleteTextView search_editext;
	private SearchAdapter personAdapter;
	
	/**
	 * Mirrors checkbox3; the other_people_layout click handler reads it to decide whether a tap
	 * checks or clears.
	 */
	private boolean peopleSelected = false;

	/**
	 * The bundle keys "post", "from" and "favorite" are the ones onCreate and onSaveInstanceState
	 * read and write; either parcelable may be null.
	 */
	public static ChoixPartageFragment getInstance(Publications publication, PublicationFavorite favorite, int from) {
		Bundle args = new Bundle();
		args.putParcelable("post", publication);
		args.putInt("from", from);
		args.putParcelable("favorite", favorite);
		ChoixPartageFragment frag = new ChoixPartageFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments because onSaveInstanceState stores the objects as
		// mutated by the toggles and saveData, not as first passed in.
		if (savedInstanceState != null) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			publicationFavorite = savedInstanceState.getParcelable("favorite");
		} else {
			// Without arguments both objects end up null and from falls back to FROM_MUR, which
			// sends onCreateView down the preferences branch.
			publication = (getArguments() != null ? (Publications) getArguments().getParcelable("post") : null);
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
			publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
		}
		groupDB = GroupDB.getInstance();
		huntDB = HuntDB.getInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable("post", publication);
		savedInstanceState.putInt("from", from);
		savedInstanceState.putParcelable("favorite", publicationFavorite);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.choix_partage, container, false);

		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		tvLine1 = (TextView) rootView.findViewById(R.id.pub_un_msg);

		checkbox1 = (ImageView) rootView.findViewById(R.id.checkbox1);
		checkbox2 = (ImageView) rootView.findViewById(R.id.checkbox2);
		checkbox3 = (ImageView) rootView.findViewById(R.id.checkbox3);
		group_layout = (RelativeLayout) rootView.findViewById(R.id.group_layout);
		// Hidden until runPostExecute finds at least one row to show.
		group_layout.setVisibility(View.GONE);
		amisView = (RelativeLayout) rootView.findViewById(R.id.amis_layout);
		membresView = (RelativeLayout) rootView.findViewById(R.id.natura_layout);
		btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		listview = (ExpandableHeightListView) rootView.findViewById(R.id.listGroup);
		txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);

		// for other people
		other_people_layout = (RelativeLayout) rootView.findViewById(R.id.other_people_layout);
		people_content = (RelativeLayout) rootView.findViewById(R.id.people_content);
		search_editext = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.search_editext);
		imgsearch = (ImageView) rootView.findViewById(R.id.imgsearch);
		lst_person = (ExpandableHeightListView) rootView.findViewById(R.id.listPeople);
		lst_person.setExpanded(true);
		listPerson = new ArrayList<String>();
		// The adapter reads listPerson on every call, so the list can be swapped below and only
		// needs a notifyDataSetChanged.
		personAdapter = new SearchAdapter();
		lst_person.setAdapter(personAdapter);

		search_editext.setThreshold(1);
		search_editext.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a lookup; returning false for any other
				// action leaves it to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					final PlacesTask placesTask = new PlacesTask();
					placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search_editext.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		search_editext.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The dropdown adapter is the SimpleAdapter set in ParserTask.onPostExecute, whose
				// items are maps with "_id" and "description".
				final HashMap<String, String> items = (HashMap<String, String>) search_editext.getAdapter().getItem(position);
				String key = items.get("_id");
				final String value = items.get("description");
				// For example, id "42" and name "Ann Lee" give "42_Ann Lee"; the contains check
				// stops the same user from being added twice.
				String person = key + "_" + value;
				if (!listPerson.contains(person)) {
					listPerson.add(key + "_" + value);
					personAdapter.notifyDataSetChanged();
				}

			}
		});

		// The search icon runs the same lookup as the keyboard search action.
		imgsearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				final PlacesTask placesTask = new PlacesTask();
				placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search_editext.getText().toString());
			}
		});

		listview.setExpanded(true);
		adapater = new GroupListAdapater();
		listview.setAdapter(adapater);
		
		// Stays 0 when no source gives a share level, which falls to the default case and leaves
		// both boxes unchecked.
		int share = 0;
		if (publication != null) {
			// Publications keeps the share level as a string, so it is parsed here; an empty value
			// keeps 0.
			if (!TextUtils.isEmpty(publication.getShare()))
				share = Integer.parseInt(publication.getShare());
			groupIds = publication.getGroupIDs();
			huntIds = publication.getHuntIDs();
			// Both edit modes relabel the button as "valider"; only a new publication keeps the
			// default label.
			txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
			// The publication's user list replaces the empty list made above; the null check below
			// covers either case.
			listPerson = publication.getUserIDs();
		} else if (publicationFavorite != null) {
			share = publicationFavorite.share;
			
			// The favorite stores ids as a bracketed comma list; stripping the brackets and
			// splitting turns "[12,15]" into {"12","15"}.
			String groups = publicationFavorite.groups;
			if (!TextUtils.isEmpty(groups)) {
				groups = groups.replaceAll("\\[|\\]", "");
				groupIds = groups.split(",");
			}
			
			String hunts = publicationFavorite.hunts;
			if (!TextUtils.isEmpty(hunts)) {
				hunts = hunts.replaceAll("\\[|\\]", "");
				huntIds = hunts.split(",");
			}
			
			String shareUsers = publicationFavorite.shareUsers;
			if (!TextUtils.isEmpty(shareUsers)) {
				shareUsers = shareUsers.replaceAll("\\[|\\]", "");
				String[] userIds = shareUsers.split(",");
				listPerson = new ArrayList<String>(Arrays.asList(userIds));
			}
			txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
		} else {
			// A new publication reuses the plain comma lists that saveData last stored under these
			// keys.
			String gIds = PreferenceUtils.getString("publication_group_ids", null, mActivity);
			if (!TextUtils.isEmpty(gIds)) {
				groupIds = gIds.split(",");
			}
			
			String cIds = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
			if (!TextUtils.isEmpty(cIds)) {
				huntIds = cIds.split(",");
			}
		}
		
		// Any preset users open the people section already checked, so the click handler's first
		// tap clears them.
		if (listPerson != null && listPerson.size() > 0) {
			peopleSelected = true;
			checkbox3.setImageResource(R.drawable.check_active);
			people_content.setVisibility(View.VISIBLE);
			personAdapter.notifyDataSetChanged();
		} else {
			peopleSelected = false;
			checkbox3.setImageResource(R.drawable.check);
		}
		
		// Stored so the amis and membres click handlers can read the current level back from
		// preferences.
		PreferenceManager.setPublicationSettingShareOption(String.valueOf(share), mActivity);
		// 1 ticks amis; 3 ticks membres and shows amis as inactive; any other value clears both.
		switch (share) {
		case 1:
			checkbox1.setImageResource(R.drawable.check_active);
			checkbox2.setImageResource(R.drawable.check);
			break;
		case 3:
			checkbox1.setImageResource(R.drawable.check_inactive);
			checkbox2.setImageResource(R.drawable.check_active);
			break;
		default:
			checkbox1.setImageResource(R.drawable.check);
			checkbox2.setImageResource(R.drawable.check);
			break;
		}

		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		amisView.setOnClickListener(this);
		membresView.setOnClickListener(this);
		other_people_layout.setOnClickListener(this);
		btnSuivant.setOnClickListener(this);

		setupViews(rootView, true);
		tvLine1.setTypeface(helevita_bold);

		// Builds the list off the UI thread; the task shows a progress dialog until
		// runPostExecute.
		new GetGroupesDoInBackroundOffline().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	/**
	 * Called from the "suivant" click before any navigation or upload. It works in three passes
	 * (people, then groups and hunts, then federation receivers), and each pass clears its target
	 * when nothing is chosen.
	 */
	public void saveData() {
		// Joins the entries, so ["42_Ann","7_Bob"] becomes "42_Ann,7_Bob".
		if (listPerson.size() > 0) {
			String personIds = "";
			for (String id : listPerson) {
				if (!TextUtils.isEmpty(personIds)) {
					personIds += ("," + id);
				} else {
					personIds = id;
				}
			}
			
			// convert person ids
			String userIds = "";
			ArrayList<ShareUser> shareUsers = new ArrayList<ShareUser>();
			if (!TextUtils.isEmpty(personIds)) {
				// Splits the joined string again and cuts each part at its first underscore:
				// "7_Bob" gives id "7" and name "Bob". The ids join into userIds, here "42,7".
				String[] ids = personIds.split(",");
				if (ids.length > 0) {
					ShareUser shareUser = null;
					for (int i = 0; i < ids.length; i ++) {
						shareUser = new ShareUser();
						String tmp = ids[i];
						int index = tmp.indexOf("_");
						String id = tmp.substring(0, index);
						String name = tmp.substring(index + 1, tmp.length());
						shareUser.id = id;
						shareUser.name = name;
						
						if (TextUtils.isEmpty(userIds)){
							userIds += id;
						} else {
							userIds += "," + id;
						}
						shareUsers.add(shareUser);
					}
				}
			}
			
			// Two keys are written: the first keeps names ("42_Ann,7_Bob"), the second only ids
			// ("42,7").
			PreferenceUtils.saveString("publication_person_favorite_ids", personIds, mActivity);
			PreferenceUtils.saveString("publication_person_ids", userIds, mActivity);
			
			// The favorite keeps the id_name form, which onCreateView later reads back straight
			// into listPerson.
			if (publicationFavorite != null) {
				publicationFavorite.shareUsers = personIds;
			}
			
			if (publication != null) {
				publication.setUsers(shareUsers);
			}
			
		} else {
			// With no people chosen, the id-only key and both objects are emptied.
			PreferenceUtils.saveString("publication_person_ids", "", mActivity);
			if (publicationFavorite != null)
				publicationFavorite.shareUsers = "";
			if (publication != null)
				publication.setUsers(new ArrayList<ShareUser>());
		}
		
		ArrayList<MesGroupItem> mesGroupItems = new ArrayList<MesGroupItem>();
		ArrayList<MesLounges> mesLounges = new ArrayList<MesLounges>();
		ArrayList<Receiver> receivers = new ArrayList<Receiver>();
		
		GroupHunt gh;
		// Headers (type 0) are skipped, and only ticked rows are collected.
		for (Item item : listData) {
			if (item.getItemType() == 1) {
				gh = (GroupHunt) item;
				if (gh.isSelected) {
					switch (gh.type) {
					case TYPE_GROUP:
						MesGroupItem group = new MesGroupItem();
						// Group and hunt ids were made with String.valueOf from ints, so they
						// parse back to the same numbers.
						group.setGroupID(Integer.parseInt(gh.id));
						group.setGroupName(gh.name);
						mesGroupItems.add(group);
						break;
					case TYPE_CHASSES:
						MesLounges hunt = new MesLounges();
						hunt.setLoungeId(Integer.parseInt(gh.id));
						hunt.setLoungeName(gh.name);
						mesLounges.add(hunt);
						break;
					case TYPE_FEDERATION:
						// Receivers are collected only when no publication is being edited; in
						// edit mode federation rows cannot be toggled and are left out here.
						if (publication == null) {
							Receiver receiver = new Receiver();
							receiver.id = Integer.parseInt(gh.id);
							receiver.name = gh.name;
							receivers.add(receiver);
						}
						break;
					}
				}
			}
		}

		// Ids join as "12,15", the same form onCreateView splits from "publication_group_ids" on
		// the next new publication.
		if (mesGroupItems.size() > 0) {
			if (publication != null) {
				publication.setGroupes(mesGroupItems);
			}
			
			String groups = "";
			for (MesGroupItem groupItem : mesGroupItems) {
				if (!TextUtils.isEmpty(groups)) {
					groups += ("," + groupItem.getGroupID());
				} else {
					groups = groupItem.getGroupID() + "";
				}
			}
			
			if (publicationFavorite != null) {
				publicationFavorite.groups = groups;
			}
			Logger.d(TAG, "List Group:" + groups);
			PreferenceUtils.saveString("publication_group_ids", groups, mActivity);
		} else {
			// The empty list is still set, so an edited publication loses any groups that were
			// unticked.
			if (publication != null)
				publication.setGroupes(mesGroupItems);
			if (publicationFavorite != null)
				publicationFavorite.groups = "";
			PreferenceUtils.saveString("publication_group_ids", "", mActivity);
		}

		// Hunts follow the same pattern as groups, under the "publication_hunt_ids" key.
		if (mesLounges.size() > 0) {
			if (publication != null) {
				publication.setHunts(mesLounges);
			}
			String hunts = "";
			for (MesLounges item : mesLounges) {
				if (!TextUtils.isEmpty(hunts)) {
					hunts += ("," + item.getLoungeId());
				} else {
					hunts = item.getLoungeId() + "";
				}
			}
			
			if (publicationFavorite != null) {
				publicationFavorite.hunts = hunts;
			}
			Logger.d(TAG, "List Hunt:" + hunts);
			PreferenceUtils.saveString("publication_hunt_ids", hunts, mActivity);
		} else {
			if (publication != null)
				publication.setHunts(mesLounges);
			if (publicationFavorite != null)
				publicationFavorite.hunts = "";
			PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
		}

		// When at least one receiver is ticked, the favorite gets the list, and the "receivers"
		// array inside "observation" in the stored "obser_value" JSON is rebuilt as
		// [{"receiver":id},...]. Any JSON error leaves the stored value unsaved. With none ticked,
		// neither the favorite's receivers nor the stored JSON is touched.
		if (receivers.size() > 0) {
			if (publicationFavorite != null) {
				publicationFavorite.receivers = receivers;
			}
			try {
				String observation = PreferenceUtils.getString( "obser_value", null, mActivity);
				if (!TextUtils.isEmpty(observation)) {
					JSONObject jsonObject = new JSONObject(observation);
					if (jsonObject.has("observation")) {
						JSONObject jsonObservation = jsonObject.getJSONObject("observation");
						if (jsonObservation.has("receivers"))
							jsonObservation.remove("receivers");

						Receiver rec;
						JSONObject object;
						JSONArray arr = new JSONArray();
						for (int i = 0; i < receivers.size(); i++) {
							rec = receivers.get(i);
							object = new JSONObject();
							object.put("receiver", rec.id);
							arr.put(object);
						}
						jsonObservation.put("receivers", arr);
						PreferenceUtils.saveString("obser_value", jsonObject.toString(), mActivity);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// On confirmation, the application's edit copy is written to a Parcel and read back, so
		// publication becomes a separate object rather than the one the application holds.
		case R.id.btn_cancel: {
			showAlertPublication(from, new AlertListener() {

				@Override
				public void finish(boolean isFinish) {
					if (isFinish) {
						Publications pubs =  ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
						if (pubs != null) {
							Parcel p = Parcel.obtain();
							pubs.writeToParcel(p, 0);
							p.setDataPosition(0);
							publication = Publications.CREATOR.createFromParcel(p);
							p.recycle();
						}
					}
				}
			});
			break;
		}
		case R.id.btn_suivant: {
			// saveData runs first so the publication or favorite holds the current choices before
			// the branch below uses it.
			saveData();
			if (publication == null) {
				if (publicationFavorite == null) {
					// New publication: ValidationFragment goes on the back stack above this
					// fragment.
					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					ft.addToBackStack("ValidationFragment");
					ft.add(R.id.content_frame, ValidationFragment.createInstance(null, from), "ValidationFragment").commit();
				} else {
					// Favorite: a preference flag marks the share choice as changed, then the
					// fragment goes back.
					PreferenceUtils.saveBoolean("fav_partage_change", true, mActivity);
					onBackPress();
				}
			} else {
				(new UpdatePublicationDoInBackground(mActivity, publication, new UpdateListener() {

					@Override
					public void finish(boolean isfinish, Publications publications) {
						if (isfinish) {
							showAlertEditPublication(new AlertListener() {
								@Override
								public void finish(boolean isFinish) {
									// Pops from the newest entry down to the index getIndex
									// returns; for example, with 5 entries and index 2 it pops
									// three times (i = 4, 3, 2). The application's alert and edit
									// state is then reset.
									int mainEditList = getIndex("EditListFragment");
									FragmentManager manager = mActivity.getSupportFragmentManager();
									int fragmentCount = manager.getBackStackEntryCount();
									for (int i = fragmentCount - 1; i >= mainEditList; i--)
										manager.popBackStack();

									((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
									((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
									((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
								}
							});
						}
					}
				}, UpdatePublicationDoInBackground.TYPE_SHARE)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		}
		case R.id.btn_back: {
			onBackPress();
			break;
		}
		case R.id.amis_layout: {
			// Amis toggles between "1" and "0"; the preference, the publication and the favorite
			// are kept in step.
			if (PreferenceManager.getPublicationSettingShareOption(mActivity).equals("1")) {
				PreferenceManager.setPublicationSettingShareOption("0", mActivity);
				if (publication != null)
					publication.setShare("0");
				if (publicationFavorite != null)
					publicationFavorite.share = 0;
				checkbox1.setImageResource(R.drawable.check);
				checkbox2.setImageResource(R.drawable.check);
			} else {
				PreferenceManager.setPublicationSettingShareOption("1", mActivity);
				if (publication != null)
					publication.setShare("1");
				if (publicationFavorite != null)
					publicationFavorite.share = 1;
				checkbox1.setImageResource(R.drawable.check_active);
				checkbox2.setImageResource(R.drawable.check);
			}
			break;
		}
		case R.id.natura_layout: {
			// Membres toggles between "3" and "0". Since one value holds the level, choosing 3
			// replaces 1 and shows amis as inactive.
			if (PreferenceManager.getPublicationSettingShareOption(mActivity).equals("3")) {
				PreferenceManager.setPublicationSettingShareOption("0", mActivity);
				if (publication != null)
					publication.setShare("0");
				if (publicationFavorite != null)
					publicationFavorite.share = 0;
				checkbox1.setImageResource(R.drawable.check);
				checkbox2.setImageResource(R.drawable.check);
			} else {
				PreferenceManager.setPublicationSettingShareOption("3", mActivity);
				if (publication != null)
					publication.setShare("3");
				if (publicationFavorite != null)
					publicationFavorite.share = 3;
				checkbox1.setImageResource(R.drawable.check_inactive);
				checkbox2.setImageResource(R.drawable.check_active);
			}
			break;
		}
		case R.id.other_people_layout: {
			// Unchecking empties the chosen people and the search text; checking only reveals the
			// search area.
			if (peopleSelected) {
				peopleSelected = false;
				checkbox3.setImageResource(R.drawable.check);
				people_content.setVisibility(View.GONE);
				
				listPerson.clear();
				personAdapter.notifyDataSetChanged();
				search_editext.setText("");
			} else {
				peopleSelected = true;
				checkbox3.setImageResource(R.drawable.check_active);
				people_content.setVisibility(View.VISIBLE);
			}
			break;
		}
		}
	}

	/**
	 * Non-selectable header row that carries only a title; item type 0.
	 */
	class SectionItem implements Item {

		public String title;

		public SectionItem(final String title) {
			this.title = title;
		}

		@Override
		public int getItemType() {
			return 0;
		}
	}

	/**
	 * Selectable row for a group, hunt or federation receiver, tagged by type; isSelected is
	 * flipped by a tap and read by saveData. Item type 1.
	 */
	public class GroupHunt implements Item {
		public String id;
		public String name;
		public String image;
		public int type;
		public boolean isSelected;

		@Override
		public int getItemType() {
			return 1;
		}
	}

	/**
	 * Exact string match against the preselected ids; false when there are none.
	 */
	private boolean isExistedGroup(String groupId) {
		return (groupIds != null) ? Arrays.asList(groupIds).contains(groupId) : false;
	}
	
	private boolean isExistedHunt(String huntId) {
		return (huntIds != null) ? Arrays.asList(huntIds).contains(huntId) : false;
	}

	/**
	 * Renders two row kinds from listData, and the ViewHolder class in a recycled view's tag tells
	 * which layout it has.
	 */
	public class GroupListAdapater extends BaseAdapter {
		private LayoutInflater inflater;

		public GroupListAdapater() {
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Item i = listData.get(position);
			if (i != null) {
				if (i.getItemType() == 0) {
					HeaderViewHolder header;
					// A recycled view is reused only when its tag is a HeaderViewHolder; an item
					// row's view has a different layout, so it is inflated afresh.
					if (convertView == null || convertView.getTag() instanceof ItemViewHolder) {
						convertView = inflater.inflate(R.layout.discussion_list_header, null);
						header = new HeaderViewHolder();
						header.tvTitle = (TextView) convertView.findViewById(R.id.text);
						convertView.setTag(header);
					} else
						header = (HeaderViewHolder) convertView.getTag();

					SectionItem si = (SectionItem) i;
					// Headers get no click or long-click handling.
					convertView.setOnClickListener(null);
					convertView.setOnLongClickListener(null);
					convertView.setLongClickable(false);

					header.tvTitle.setText(si.title);
					header.tvTitle.setTextColor(mActivity.getResources().getColor(R.color.partager_gray));
				} else if (i.getItemType() == 1) {
					ItemViewHolder itemViewHolder;
					if (convertView == null || convertView.getTag() instanceof HeaderViewHolder) {
						convertView = inflater.inflate(R.layout.share_group_list_item, parent, false);
						itemViewHolder = new ItemViewHolder();
						itemViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.text_tv);
						itemViewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.logo_image);
						itemViewHolder.cbState = (ImageView) convertView.findViewById(R.id.chkState);
						itemViewHolder.mRelativeLayoutMain = (RelativeLayout) convertView.findViewById(R.id.text_layout);
						convertView.setTag(itemViewHolder);
					} else
						itemViewHolder = (ItemViewHolder) convertView.getTag();

					final GroupHunt gh = (GroupHunt) i;
					// Federation rows use a different icon from group and hunt rows.
					itemViewHolder.ivLogo.setImageResource(gh.type == TYPE_FEDERATION ? R.drawable.ic_chasses : R.drawable.soucia_icon);
					itemViewHolder.tvTitle.setTypeface(helevita_regular);
					itemViewHolder.tvTitle.setTextColor(getResources().getColor(R.color.partager_gray));
					// Names that are empty or the literal text "null" are not written to the
					// title.
					if (!TextUtils.isEmpty(gh.name) && !gh.name.equals("null"))
						itemViewHolder.tvTitle.setText(Html.fromHtml(gh.name));

					// The checkbox image shows the row's isSelected through the view's selected
					// state.
					itemViewHolder.cbState.setSelected(gh.isSelected);

					final ItemViewHolder holder = itemViewHolder;
					itemViewHolder.mRelativeLayoutMain.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// In edit mode federation rows are locked. Otherwise a tap flips both
							// the model flag and the view, so no notifyDataSetChanged is needed.
							if (publication == null || gh.type != TYPE_FEDERATION) {
								if (gh.isSelected) {
									holder.cbState.setSelected(false);
									gh.isSelected = false;
								} else {
									holder.cbState.setSelected(true);
									gh.isSelected = true;
								}
							}
						}
					});
				}
			}
			return convertView;
		}

		public class HeaderViewHolder {
			TextView tvTitle;
		}

		class ItemViewHolder {
			TextView tvTitle;
			ImageView ivLogo;
			ImageView cbState;
			RelativeLayout mRelativeLayoutMain;
		}

	}

	/**
	 * Fills tmp on a worker thread and swaps it into listData on the UI thread, so the adapter
	 * never sees a half-built list.
	 */
	private class GetGroupesDoInBackroundOffline extends AsyncTask<Void, Void, Void> {
		
		private ArrayList<Item> tmp;

		@Override
		protected void onPreExecute() {
			tmp = new ArrayList<Item>();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(final Void... arg0) {
			try {
				// Nothing is loaded unless the group or the hunt table has rows; when both are
				// empty, federation receivers are skipped too.
				if (groupDB.getTotalRowsinTable() != 0 || huntDB.getTotalRowsinTable() != 0) {
					getWebserviceDetails();
				}
			} catch (final Exception e) {
				Logger.e(TAG, "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Skips UI work if the fragment was detached while the task ran.
			if (isAdded()) {
				runPostExecute();
			}
		}

		/**
		 * Adds sections in a fixed order: federation receivers, then groups, then hunts. An
		 * exception stops the build but keeps the rows added so far.
		 */
		public void getWebserviceDetails() {

			try {
				tmp.clear();
				if (publication == null) {
					if (publicationFavorite != null) {
						// Favorite: its receivers are listed but start unticked.
						ArrayList<Receiver> receivers = publicationFavorite.receivers;
						if (receivers != null && receivers.size() > 0) {
							tmp.add(new SectionItem(mActivity.getString(R.string.partager_federation)));
							GroupHunt federation;
							for (Receiver receiver : receivers) {
								federation = new GroupHunt();
								federation.type = TYPE_FEDERATION;
								federation.id = String.valueOf(receiver.id);
								federation.name = receiver.name;
								federation.isSelected = false;
								tmp.add(federation);
							}
						}
					} else {
						// New publication: receivers come from the stored observation JSON and
						// start ticked. Both "id" and "receiver" keys are accepted, because
						// saveData writes "receiver".
						String observation = PreferenceUtils.getString( "obser_value", null, mActivity);
						if (!TextUtils.isEmpty(observation)) {
							JSONObject jsonObject = new JSONObject(observation);
							if (jsonObject.has("observation")) {
								JSONObject jsonObservation = jsonObject.getJSONObject("observation");
								if (jsonObservation.has("receivers")) {
									JSONArray array = jsonObservation.getJSONArray("receivers");
									int size = array.length();
									if (size > 0) {
										JSONObject currentObj;
										tmp.add(new SectionItem(mActivity.getString(R.string.partager_federation)));
										GroupHunt federation;
										for (int i = 0; i < size; i++) {
											currentObj = array.getJSONObject(i);
											federation = new GroupHunt();
											federation.type = TYPE_FEDERATION;
											if (currentObj.has("id"))
												federation.id = currentObj.getString("id");
											else if (currentObj.has("receiver"))
												federation.id = currentObj.getString("receiver");

											if (currentObj.has("name"))
												federation.name = currentObj.getString("name");

											federation.isSelected = true;
											tmp.add(federation);
										}
									}
								}
							}
						}
					}
				} else {
					ArrayList<Observation> listObs = publication.getObservation();
					if (listObs != null && listObs.size() > 0) {
						Observation observation = listObs.get(0);
						ArrayList<Receiver> receivers = observation.listReceiver;
						if (receivers != null && receivers.size() > 0) {
							tmp.add(new SectionItem(mActivity.getString(R.string.partager_federation)));
							GroupHunt federation;
							for (Receiver receiver : receivers) {
								federation = new GroupHunt();
								federation.type = TYPE_FEDERATION;
								federation.id = String.valueOf(receiver.id);
								federation.name = receiver.name;
								federation.isSelected = false;
								tmp.add(federation);
							}
						}
					}
				}
				
				ArrayList<MesGroupItem> groupItems = groupDB.get(true);
				if (groupItems != null && groupItems.size() > 0) {
					tmp.add(new SectionItem(mActivity.getString(R.string.partager_mes_groups)));
					GroupHunt group;
					boolean isAdmin;
					for (MesGroupItem item : groupItems) {
						isAdmin = (item.getIsAdmin() == 1);
						// Only groups where the user is admin or allowAdd is 1 are offered.
						if (isAdmin || item.getAllowAdd() == 1) {
							group = new GroupHunt();
							group.type = TYPE_GROUP;
							group.id = String.valueOf(item.getGroupID());
							group.name = item.getGroupName();
							// Ticks the row when its id was preselected from the publication, the
							// favorite or preferences.
							if (isExistedGroup(String.valueOf(group.id))) {
								group.isSelected = true;
							} else {
								group.isSelected = false;
							}
							tmp.add(group);
						}
					}
				}

				ArrayList<MesLounges> mesLounges = huntDB.get();
				if (mesLounges != null && mesLounges.size() > 0) {
					tmp.add(new SectionItem(mActivity.getString(R.string.partager_mes_chasses)));
					GroupHunt hunt;
					boolean isAdmin;
					for (MesLounges item : mesLounges) {
						isAdmin = (item.getIsAdmin() == 1);
						// Hunts use the same admin or allowAdd filter and preselection as groups.
						if (isAdmin || item.getAllowAdd() == 1) {
							hunt = new GroupHunt();
							hunt.type = TYPE_CHASSES;
							hunt.id = String.valueOf(item.getLoungeId());
							hunt.name = item.getLoungeName();
							if (isExistedHunt(String.valueOf(hunt.id))) {
								hunt.isSelected = true;
							} else {
								hunt.isSelected = false;
							}
							tmp.add(hunt);
						}
					}
				}
			} catch (final Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Closes the dialog from onPreExecute; listData is replaced only when rows were found,
		 * otherwise the section stays hidden.
		 */
		public void runPostExecute() {
			showProgressDialog(false);
			if (tmp != null && tmp.size() > 0) {
				listData.clear();
				listData.addAll(tmp);
				adapater.notifyDataSetChanged();
				group_layout.setVisibility(View.VISIBLE);
			} else {
				group_layout.setVisibility(View.GONE);
			}
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
	}

	// search person
	private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

		JSONObject jObject;

		/**
		 * Expects {"users":[{"id":..,"fullname":..}]} and maps each user to "_id" and
		 * "description". On any parse error, including the empty string PlacesTask returns on
		 * failure, it returns what was collected so far.
		 */
		@Override
		protected List<HashMap<String, String>> doInBackground(final String... jsonData) {

			final List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

			try {
				jObject = new JSONObject(jsonData[0]);
				if (jObject != null) {
					if (jObject.has("users")) {
						final JSONArray jUserArr = new JSONArray(jObject.getString("users"));
						String id, fullName;
						for (int i = 0; i < jUserArr.length(); i++) {
							id = jUserArr.getJSONObject(i).getString("id");
							fullName = jUserArr.getJSONObject(i).getString("fullname");
							final HashMap<String, String> people = new HashMap<String, String>();
							people.put("_id", id);
							people.put("description", fullName);
							results.add(people);
						}
					}
				}
			} catch (final Exception e) {
				Log.d("Exception", e.toString());
			}

			return results;
		}

		@Override
		protected void onPostExecute(final List<HashMap<String, String>> result) {
			// Closes the dialog PlacesTask opened. The local from is the column array and shadows
			// the field; each result shows its description in a one-line list item, and the
			// dropdown opens. Result is never null, because doInBackground always returns a list.
			showProgressDialog(false);
			String[] from = new String[] { "description" };
			int[] to = new int[] { android.R.id.text1 };
			SimpleAdapter adapter = null;
			if (result != null) {
				adapter = new SimpleAdapter(getContext(), result, android.R.layout.simple_list_item_1, from, to);
				search_editext.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				search_editext.showDropDown();
			}
		}
	}

	private class PlacesTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
		}

		@Override
		protected String doInBackground(final String... place) {
			String result = "";
			String url = mActivity.getString(R.string.users_url) + "/" + mActivity.getString(R.string.search_user_url) + "q=" + Uri.encode(place[0]);
			try {
				WebResponse response = BaseWebService.getInstance().get(url);
				switch (response.code) {
				case 200:
					result = response.content;
					break;
				default:
					break;
				}
			} catch (final Exception e) {
				Logger.e(TAG, "Exception", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			// Parsing runs as a second task so that JSON work also stays off the UI thread.
			final ParserTask parserTask = new ParserTask();
			parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}
	
	/**
	 * Lists the chosen people from listPerson, each with a remove button.
	 */
	public class SearchAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public SearchAdapter() {
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listPerson.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder itemViewHolder;
			String i = listPerson.get(position);
			if (!TextUtils.isEmpty(i)) {
				// Cuts at the first underscore, so "42_Ann Lee" shows "Ann Lee"; the id part is
				// not displayed.
				int index = i.indexOf("_");
				String id = i.substring(0, index);
				String name = i.substring(index + 1, i.length());

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.filter_qui_item, parent, false);
					itemViewHolder = new ItemViewHolder();
					itemViewHolder.title = (TextView) convertView.findViewById(R.id.text);
					itemViewHolder.rl_remove = (RelativeLayout) convertView.findViewById(R.id.delete);
					itemViewHolder.line1 = convertView.findViewById(R.id.line1);
					itemViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(itemViewHolder);
				} else {
					itemViewHolder = (ItemViewHolder) convertView.getTag();
				}
				
				itemViewHolder.title.setTypeface(helevita_regular);
				itemViewHolder.title.setText(name);
				itemViewHolder.rl_remove.setVisibility(View.VISIBLE);
				itemViewHolder.icon.setImageResource(R.drawable.map_filter_remove_icon);
				
				itemViewHolder.rl_remove.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Removes by the position captured when the row was bound;
						// notifyDataSetChanged rebinds every row so the positions stay current.
						listPerson.remove(position);
						
						// Removing the last person collapses the people section the same way
						// unchecking it does.
						if (listPerson.size() == 0) {
							peopleSelected = false;
							checkbox3.setImageResource(R.drawable.check);
							people_content.setVisibility(View.GONE);
							search_editext.setText("");
						}
						
						SearchAdapter.this.notifyDataSetChanged();
					}
				});
				
				// The divider is hidden on the last row only.
				itemViewHolder.line1.setVisibility(position == listPerson.size() - 1 ? View.GONE : View.VISIBLE);
				
			}
			return convertView;
		}

		class ItemViewHolder {
			TextView title;
			RelativeLayout rl_remove;
			ImageView icon;
			View line1;
		}
	}
}
