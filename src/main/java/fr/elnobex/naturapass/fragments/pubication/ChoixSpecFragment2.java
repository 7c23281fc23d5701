/*
 * Lets the user walk down a tree of observation categories one level at a time and pick a leaf.
 * The root comes in through the arguments. The node on screen is a deep clone kept in
 * observationChild, and its children, filtered by group membership, fill the list. trees holds the
 * breadcrumb of names from the root down. Back climbs to the parent, which is found by id in the
 * root tree. Picking a leaf saves the breadcrumb, then either opens a cards screen or saves the
 * observation and finishes by sharing, by editing a favorite, or by updating an existing
 * publication in the background.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.commons.lang.SerializationUtils;

public class ChoixSpecFragment2 extends BaseFragment implements View.OnClickListener
{
	/**
	 * Footer row that opens the wider search; it is shown only when the current node's search flag
	 * is 1.
	 */
	private View	footerView;
	private RelativeLayout							btnBack;
	private RelativeLayout							btnCancel;
	private ExpandableHeightListView				lstSpecNIV2;
	/**
	 * Existing publication being edited; when null the choice feeds a new share or a favorite
	 * instead.
	 */
	private Publications							publication;
	/**
	 * Root of the category tree as received. It is never replaced, so getParent can always search
	 * from it.
	 */
	private Observation								observationParrent;
	/**
	 * Deep clone of the node whose children are listed. It is not saved in onSaveInstanceState, so
	 * a recreated view starts again at the root.
	 */
	private Observation								observationChild;
	private DisplayImageOptions						options;
	private ItemAdapter								adapter;
	/**
	 * Breadcrumb of node names from the root to the current level, seeded with the root name in
	 * onResume.
	 */
	private ArrayList<String>						trees;
	private int										from	= NPConstants.FROM_MUR;
	/**
	 * After onCreateView this is the same list object the adapter holds, so clearing and refilling
	 * it followed by notifyDataSetChanged redraws the list.
	 */
	private ArrayList<Observation>					values;
	private PublicationFavorite						publicationFavorite;

	/**
	 * The observation is stored as Serializable and the other two as Parcelables; the keys must
	 * match the ones read in onCreate.
	 */
	public static ChoixSpecFragment2 getInstance(Publications publications, PublicationFavorite publicationFavorite, Observation observation, int from)
	{
		Bundle args = new Bundle();
		args.putSerializable("observation", observation);
		args.putParcelable("post", publications);
		args.putParcelable("favorite", publicationFavorite);
		args.putInt("from", from);
		ChoixSpecFragment2 frag = new ChoixSpecFragment2();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments. Missing arguments leave the objects null
		// and from at FROM_MUR.
		if(savedInstanceState != null)
		{
			publication = (Publications) savedInstanceState.getParcelable("post");
			observationParrent = (Observation) savedInstanceState.getSerializable("observation");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			publicationFavorite = (PublicationFavorite) savedInstanceState.getParcelable("favorite");
		}else
		{
			publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
			observationParrent = getArguments() != null ? (Observation) getArguments().getSerializable("observation") : null;
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
			publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable("post", publication);
		outState.putSerializable("observation", observationParrent);
		outState.putInt("from", from);
		outState.putParcelable("favorite", publicationFavorite);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.choix_spec_niv2, container, false);
		btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
		lstSpecNIV2 = (ExpandableHeightListView) rootView.findViewById(R.id.lst_choix_spec_niv2);
		lstSpecNIV2.setExpanded(false);
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		lstSpecNIV2.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions map straight into values because the only footer comes after the rows.
				Observation obs = values.get(position);
				ArrayList<Observation> list = getCheckedObservation(obs.childs);
				// The name is added on both branches. For a leaf it is removed again once the
				// breadcrumb has been saved.
				trees.add(obs.name);
				// A node whose filtered children list is empty counts as a leaf, even if it had
				// children that were all filtered out.
				if((list != null) && (list.size() > 0))
				{
					// The node is cloned so the shown level is a separate copy from the tree
					// inside values.
					observationChild = (Observation) SerializationUtils.clone(obs);
					showHideSearchView(observationChild.search == 1);
					values.clear();
					values.addAll(list);
					adapter.notifyDataSetChanged();
				}
				else
				{
					// Joins the breadcrumb with "/". For example, trees ["Animal","Bird"] plus the
					// leaf "Owl" gives "Animal/Bird/Owl".
					StringBuilder strTrees = new StringBuilder();
					for (int i = 0; i < trees.size(); i++)
					{
						strTrees.append(trees.get(i));
						if(i < (trees.size() - 1))
						{
							strTrees.append("/");
						}
					}
					Logger.d(getClass().getName(), strTrees.toString());
					PreferenceUtils.saveString("obser_selected_parent", strTrees.toString(), mActivity);
					trees.remove(trees.size() - 1);
					
					noChildCase(obs);
				}
			}
		});
		// Corner radius is half the image size, so square icons display as circles.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading(R.drawable.empty_circle_placeholder)
				.showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Starts at the root. getCheckedObservation filters this clone's children in place and
		// returns that same list.
		observationChild = (Observation) SerializationUtils.clone(observationParrent);
		addSearchView();
		values = getCheckedObservation(observationChild.childs);
		// With no visible children no adapter is set, and the list stays empty apart from the
		// footer.
		if(values != null && values.size() > 0)
		{
			adapter = new ItemAdapter(mActivity, values);
			lstSpecNIV2.setAdapter(adapter);
		}
		
		setupViews(rootView, true);
		return rootView;
	}
	
	/**
	 * Adds the footer before setAdapter is called in onCreateView, an order that older ListView
	 * versions require. The footer is not selectable, so it never reaches onItemClick.
	 */
	private void addSearchView()
	{
		if(lstSpecNIV2 != null)
		{
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.choix_spec_niv4_row_footer, lstSpecNIV2, false);
			footerView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
					ft.addToBackStack(null);
					// Opens the wider search for the node currently shown, not for the root.
					ft.add(R.id.content_frame, ChoixSpecFragment4Elargi.getInstance(publication,publicationFavorite, observationChild,from), "ChoixSpecFragment4Elargi")
							.commit();
					
				}
			});
			lstSpecNIV2.addFooterView(footerView, null, false);
		}
	}
	
	/**
	 * Toggles only the footer's inner content view, so the footer row itself stays in the list.
	 */
	private void showHideSearchView(boolean isShow)
	{
		Logger.d("showHideSearchView", isShow+"");
		if (footerView!= null)
		{
			if (isShow)
			{
				footerView.findViewById(R.id.content).setVisibility(View.VISIBLE);
			}else
			{
				footerView.findViewById(R.id.content).setVisibility(View.GONE);
			}
		}
	}
	private void noChildCase(Observation obs)
	{
		// A leaf with a card id other than -1 goes on to the cards screen, and nothing is stored
		// here.
		if(obs.cardId != -1)
		{
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			ft.add(R.id.content_frame, ChoixSpecCardsFragment.getInstance(publication,publicationFavorite, obs, from, false, null), "ChoixSpecCardsFragment")
					.commit();
		}
		else
		{
			// The observation JSON is stored only when it is non-empty; navigation goes ahead
			// either way.
			String data = DataParseUtils.getObservationJson(null, obs,0, publication == null);
			
			if(!TextUtils.isEmpty(data))
			{
				Logger.d(getClass().getName(), data);
				PreferenceUtils.saveString("obser_value", data, mActivity);
			}
			
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			if(publication == null)
			{
				if(publicationFavorite == null)
				{
					ft.add(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment").commit();
				}else
				{
					// Reads back the breadcrumb that onItemClick saved just before calling this
					// method. It also clears the specific flag and card id, because a plain
					// category was chosen.
					publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
					publicationFavorite.specific = 0;
					publicationFavorite.card_id = -1;
					publicationFavorite.category_id = obs.id;
					PreferenceUtils.saveBoolean("fav_observation_change",true, mActivity);
					mActivity.returnFragmentByName("EditFavorisFragment");
				}
			}
			else
			{
				// Runs the update on the thread pool, so it does not queue behind other
				// AsyncTasks.
				new UpdatePublicationDoInBackground(mActivity,publication, new UpdatePublicationDoInBackground.UpdateListener()
				{
					
					@Override
					public void finish(boolean isfinish, Publications publicationEdited)
					{
						if(publicationEdited!=null)
						{
							// Copies the server's version of the observation back into the local
							// publication even when the update did not finish.
							publication.setObservation(publicationEdited.getObservation());
						}
						if(isfinish)
						{
							showAlertEditPublication(new BaseFragment.AlertListener()
							{
								@Override
								public void finish(boolean isFinish)
								{
									// Pops every back stack entry from the top down to the
									// EditListFragment index, that entry included. For example, 6
									// entries and index 2 give four pops (i = 5, 4, 3, 2).
									int mainEditList = getIndex("EditListFragment");
									FragmentManager manager = mActivity.getSupportFragmentManager();
									int fragmentCount = manager.getBackStackEntryCount();
									for (int i = fragmentCount - 1; i >= mainEditList ; --i)
									{
										manager.popBackStack();
									}
									((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(-1);
									((NaturapassApplication)mActivity.getApplicationContext()).setmEditPublications(null);
			        				((NaturapassApplication)mActivity.getApplicationContext()).setPublications(null);
								}
							});
						}
					}
				}, UpdatePublicationDoInBackground.TYPE_OBSERVATION).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Relies on onCreateView having set observationChild before the first resume.
		Logger.d(getClass().getName(), "search:" + observationChild.search);
		showHideSearchView(observationChild.search == 1);
		// First resume seeds the path with the root name. Later resumes keep the path as it is.
		if(trees == null)
		{
			trees = new ArrayList<String>();
			trees.add(observationParrent.name);
		}
		else if(trees.size() == 0)
		{
			trees.add(observationParrent.name);
		}
	}

	/**
	 * Passes -1 as the resource because getView inflates its own row layout. Rows show only the
	 * name, with the icon hidden.
	 */
	public class ItemAdapter extends ArrayAdapter<Observation>
	{
		private Context				context;
		private ArrayList<Observation>	values;

		public ItemAdapter(Context context, ArrayList<Observation> values)
		{
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		class ViewHolder
		{
			ImageView			ivIcon;
			TextView			tvTitle;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder kept in the tag instead of looking up their views
			// again.
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Observation obs = values.get(position);
			viewHolder.ivIcon.setVisibility(View.GONE);
			viewHolder.tvTitle.setText(obs.name);
			return convertView;
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_cancel:
				// The cancel confirmation's listener does nothing after it closes.
				showAlertPublication(from, new BaseFragment.AlertListener()
				{
					@Override
					public void finish(boolean isFinish)
					{
					}
				});
				break;
			case R.id.btn_back:
				// After onBackPress, control falls into default, which only breaks.
				onBackPress();

			default:
				break;
		}
	}
	
	@Override
	public void onBackPress()
	{
		// The parent is looked up by id in the original tree because observationChild is a clone
		// and cannot be matched by reference. The root has no parent, so back leaves the fragment.
		Observation obj = getParent(observationParrent, observationChild.id);
		if(obj != null)
		{
			Logger.d(getClass().getName(), "has parent");

			int index = trees.size() - 1;
			if(index >= 0)
			{
				trees.remove(trees.size() - 1);
				
				// Moving up clones the parent, matching how drilling down clones the chosen node.
				observationChild = (Observation) SerializationUtils.clone(obj);
				
				showHideSearchView(observationChild.search == 1);
				values.clear();
				ArrayList<Observation> list = getCheckedObservation(observationChild.childs);
				values.addAll(list);
				adapter.notifyDataSetChanged();
			}
			else
			{
				super.onBackPress();
			}
		}
		else
		{
			Logger.d(getClass().getName(), "dont has parent");
			super.onBackPress();
		}
	}
	

	/**
	 * Depth-first search for the node whose direct child has the given id. It returns the first
	 * match in child order, or null when the id is the root's or is absent. Every visited node's
	 * childs list must be non-null.
	 */
	public Observation getParent(final Observation parent, int id)
	{

		if(parent.childs.size() > 0)
		{

			for(Observation child : parent.childs)
			{
				if(child.id == id)
				{
					return parent;
				}
				Observation obj = getParent(child, id);
				if(obj != null)
				{
					return obj;
				}
			}
		}
		return null;
	}

	/**
	 * Removes from the list the observations restricted to groups the user is not a member of.
	 */
	public ArrayList<Observation> getCheckedObservation(ArrayList<Observation> tmp)
	{
		// A null or empty list is returned unchanged, so null stays null.
		if(tmp != null && tmp.size() > 0)
		{
			ArrayList<Integer> listMesGroup = DataParseUtils.getIdofMyGroup();
			int i = 0;
			// The list is filtered in place, and the caller's list is changed. The index advances
			// only when an item is kept, so no item is skipped after a removal.
			while(i < tmp.size())
			{
				Observation observation = tmp.get(i);
				ArrayList<Group> groups = observation.listGroups;
				boolean isRemoveObject = false;
				if(groups != null && groups.size() > 0)
				{
					// An item with groups survives only if the user belongs to at least one of
					// them. For example, groups [3,7] with the user in [7] is kept, but [3] alone
					// is removed. Items without groups are always kept.
					isRemoveObject = true;
					for(Group group : groups)
					{
						if(listMesGroup.contains(group.id))
						{
							isRemoveObject = false;
							break;
						}
					}
				}
				if(isRemoveObject)
				{
					tmp.remove(i);
				}
				else
				{
					i++;
				}
			}
		}
		return tmp;
	}
}
