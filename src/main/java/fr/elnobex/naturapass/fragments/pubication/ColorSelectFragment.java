/*
 * Colour-picking step of the publication flow. Colours come from ColorDB; the colour of the edited
 * publication or favorite is preselected by id, and a grid lets the user toggle one colour. If the
 * local table is empty, a GetCacheDataInBackground fetch fills it and the grid is rebuilt. The
 * next button follows one of three paths depending on which of mEditPublication and
 * publicationFavorite was given: send the edit through UpdatePublicationDoInBackground and pop
 * back to the edit list; save the colour id on the favorite and go back; or store the colour on
 * the application-wide Publications and push SpecificationsFragment. NaturapassApplication holds
 * the in-progress publications shared across these screens.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.SerializationUtils;

public class ColorSelectFragment extends BaseFragment implements View.OnClickListener {

    private ExpandableHeightGridView gridView;
    private ColorAdapter adapter;
    private ArrayList<ColorItem> listColor;
    private TextView tvLine1;
    private RelativeLayout btnBack, btnCancel, btnSuivant;
    private int from = NPConstants.FROM_MUR;
    /**
     * Obtained in onCreate, then used in onCreateView both to load the whole list and to look up a
     * favorite's colour by id.
     */
    private ColorDB db;
    /**
     * Non-null means an existing publication is being edited, which selects the update path in
     * onClick.
     */
    private Publications mEditPublication;
    private PublicationFavorite publicationFavorite;
    private TextView txt_btn_suivant;

    public static ColorSelectFragment getInstance(Publications publication, PublicationFavorite publicationFavorite, int from) {
        final Bundle args = new Bundle();
        args.putInt("from", from);
        args.putParcelable("favorite", publicationFavorite);
        args.putParcelable("post", publication);

        ColorSelectFragment frag = new ColorSelectFragment();

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            mEditPublication = savedInstanceState.getParcelable("post");
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            mEditPublication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;

        }
        db = ColorDB.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("from", from);
        savedInstanceState.putParcelable("post", mEditPublication);
        savedInstanceState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pub_select_color_fragment, container, false);
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);
        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.gridView1);
        // Expanded so the grid measures its full content height and shows every colour.
        gridView.setExpanded(true);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);

        setupViews(rootView, true);

        tvLine1.setTypeface(helevita_bold);

        listColor = db.get();

        ColorItem color = null;
        // Edit and favorite modes both relabel the button to the upper-cased "valider" text; edit
        // takes the publication's own ColorItem, while favorite looks its stored id up in ColorDB.
        if (mEditPublication != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
            color = mEditPublication.getColor();
        } else if (publicationFavorite != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
            color = db.get(publicationFavorite.color);
        }

        // Final copy so the cache callback below can preselect the same colour after reloading.
        final ColorItem currentColor = color;
        // Preselect the current color
        if (color != null) {
            // Compared by id because the preselected item and the list entries are separate
            // objects; only the first match is marked.
            for (ColorItem item : listColor) {
                if (color.id == item.id) {
                    item.selected = true;
                    break;
                }
            }
        }


        // With no local colours, a spinner shows while the cache task fills ColorDB; on failure
        // the spinner is closed and the grid gets no adapter.
        if (listColor == null || listColor.size() == 0) {
            showProgressDialog(true);
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.COLOR, new GetCacheDataInBackground.GetDataListener() {

                @Override
                public void onCompleted(int pubCount, int shapeCount) {
                    showProgressDialog(false);
                    // The reload returns new items, so the preselection has to be applied again
                    // before the adapter is built.
                    listColor = db.get();
                    if (currentColor != null) {
                        for (ColorItem item : listColor) {
                            if (currentColor.id == item.id) {
                                item.selected = true;
                                break;
                            }
                        }
                    }
                    adapter = new ColorAdapter(mActivity, listColor);
                    gridView.setAdapter(adapter);
                }

                @Override
                public void onFailed(String message) {
                    showProgressDialog(false);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            adapter = new ColorAdapter(mActivity, listColor);
            gridView.setAdapter(adapter);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Once the confirmation alert finishes, the application's stored edit publication
                // is rebuilt into mEditPublication through a Parcel round trip; the position reset
                // lets createFromParcel read from the start.
                showAlertPublication(from, new AlertListener() {

                    @Override
                    public void finish(boolean isFinish) {
                        Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
                        if (publications != null) {
                            Parcel p = Parcel.obtain();
                            publications.writeToParcel(p, 0);
                            p.setDataPosition(0);
                            mEditPublication = Publications.CREATOR.createFromParcel(p);
                            p.recycle();
                        }
                    }
                });
                break;
            case R.id.btn_suivant:
                ColorItem coloritem = null;

                // Takes the first selected item and clones it, so later taps in the grid do not
                // change the colour handed on; with nothing selected coloritem stays null.
                for (ColorItem item : listColor) {
                    if (item.selected) {
                        coloritem = (ColorItem) SerializationUtils.clone(item);
                        break;
                    }
                }

                if (mEditPublication != null) {
                    // Edit path: the colour is set locally first, then sent with TYPE_COLOR so the
                    // task updates the colour.
                    mEditPublication.setColor(coloritem);

                    new UpdatePublicationDoInBackground(mActivity, mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {
                        @Override
                        public void finish(boolean isfinish, Publications pubs) {
                            // Only on success; the server's marker photo and pictogram are copied
                            // back, since the colour change may alter them.
                            if (isfinish) {

                                if (pubs != null) {
                                    mEditPublication.setMarkerPhoto(pubs.getMarkerPhoto());
                                    mEditPublication.setMarkerPicto(pubs.getMarkerPicto());
                                }

                                showAlertEditPublication(new AlertListener() {
                                    @Override
                                    public void finish(boolean isFinish) {
                                        // Pops from the top down to that index, inclusive: with 5
                                        // entries and index 2, i runs 4, 3, 2, giving three pops.
                                        // Afterwards the application's alert flag and both stored
                                        // publications are reset.
                                        int mainEditList = ColorSelectFragment.this.getIndex("EditListFragment");
                                        // Get count BackStack
                                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                                        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
                                        // Pop back down to the edit list
                                        for (int i = (backStackEntryCount - 1); i >= mainEditList; i--) {
                                            fragmentManager.popBackStack();
                                        }
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                    }
                                });
                            }
                        }
                    }, UpdatePublicationDoInBackground.TYPE_COLOR).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Creation path: the colour is written into the shared in-progress
                    // publication, which is stored back in the application for the next steps.
                    Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                    publications.setColor(coloritem);
                    ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(publications);
                    // A new publication moves on to SpecificationsFragment; a favorite returns to
                    // the previous screen instead.
                    if (publicationFavorite == null) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, SpecificationsFragment.createInstance(from), "SpecificationsFragment").commit();
                    } else {
                        // Update the favorite's color
                        publicationFavorite.color = coloritem != null ? coloritem.id : 0;
                        PreferenceUtils.saveBoolean("fav_color_change", true, mActivity);

                        onBackPress();
                    }
                }
                break;
            case R.id.btn_back:
                onBackPress();
                break;
        }
    }

    public class ColorAdapter extends BaseAdapter {

        private ArrayList<ColorItem> list;
        private Context context;

        public ColorAdapter(Context context, ArrayList<ColorItem> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // Backed by the list passed in, so it reflects the selected flags changed in the click
            // handler.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; the adapter does not use ColorItem.id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call, so selection state comes only from
            // obs.selected.
            View view = inflater.inflate(R.layout.color_view, null);
            final ColorItem obs = list.get(position);
            View view1 = view.findViewById(R.id.view);
            View selectedView = view.findViewById(R.id.ic_selected);
            // Colours are stored as hex without the leading '#', for example "FF0000" becomes
            // "#FF0000"; parseColor throws IllegalArgumentException on a malformed value.
            view1.setBackgroundColor(Color.parseColor("#" + obs.color));
            selectedView.setVisibility(obs.selected ? View.VISIBLE : View.GONE);
            // White colors get a distinct selection marker
            selectedView.setSelected((obs.color.equalsIgnoreCase("FFFFFF") || obs.name.equalsIgnoreCase("blanc")));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an unselected colour clears the first selected one and selects this
                    // one, so at most one stays selected; tapping the selected colour clears it
                    // and leaves none.
                    if (false == obs.selected) {

                        for (ColorItem item : list) {
                            if (item.selected) {
                                item.selected = false;
                                break;
                            }
                        }

                        obs.selected = true;
                    } else {
                        obs.selected = false;
                    }

                    // Redraws every row so the old and new selection markers update together.
                    notifyDataSetChanged();

                }
            });
            return view;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the action bar again on each resume and sets the toolbar colour and title.
        mActivity.getSupportActionBar().show();
        this.setToolbarColorTitle(R.color.mur_actionbar_background, R.string.mur);
    }
}
