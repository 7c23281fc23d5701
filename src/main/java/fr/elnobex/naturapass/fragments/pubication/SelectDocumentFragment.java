/*
 * Lists PDF, Word and Excel files from the device's external media store, thirty per query, and
 * lets the user pick one of them. onCreate restores the current pick from saved state or the
 * arguments and keeps its id in selectedIds. onCreateView builds the list and starts the first
 * GetFiles load, and each pull past the bottom of the list starts another load. Each query uses
 * the current size of albums as its offset, so pages are appended in date-added order, newest
 * first. Tapping a row copies that file's fields into selected, sets the "param_album_change"
 * preference and goes back.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.parametres.ParamBaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class SelectDocumentFragment extends ParamBaseFragment {

    private TextView tvTitle;
    private RelativeLayout rl_back;
    private PullToRefreshListView gvAlbum;
    private WeaponAdapter adapter;
    private DisplayImageOptions imageOptions;

    private ArrayList<WeaponAlbum> albums;
    private WeaponAlbum selected;
    private String selectedIds;

    /**
     * Stores the current pick under "document", the same key that onCreate reads and
     * onSaveInstanceState writes.
     */
    public static SelectDocumentFragment getInstance(WeaponAlbum selected) {
        Bundle args = new Bundle();
        args.putParcelable("document", selected);
        SelectDocumentFragment frag = new SelectDocumentFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a pick made by tapping a row and then saved
        // survives recreation instead of reverting to the value it was created with.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getParcelable("document");
        } else {
            selected = getArguments() != null ? (WeaponAlbum) getArguments().getParcelable("document") : null;
        }
        // selectedIds is never null, so the contains() test in doInBackground can run even when
        // nothing was picked.
        selectedIds = "";
        if (selected != null && !TextUtils.isEmpty(selected.id)) {
            selectedIds = selected.id;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden each time the fragment resumes; the layout supplies its own
        // title and back row.
        mActivity.getSupportActionBar().hide();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("document", selected);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.select_document_fragment, container, false);
        rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        tvTitle = (TextView) rootView.findViewById(R.id.edit_title_tv);
        gvAlbum = (PullToRefreshListView) rootView.findViewById(R.id.gv_album);
        // Only pulling past the end triggers onRefresh, which loads the next page rather than
        // reloading from the start.
        gvAlbum.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gvAlbum.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Paging loads pass false, so no progress dialog appears; the pull indicator is
                // stopped in onPostExecute.
                new GetFiles(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }); imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg).showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // albums is the list shared by the click handler and GetFiles; its size is the offset of
        // the next query.
        albums = new ArrayList<WeaponAlbum>();
        adapter = new WeaponAdapter(mActivity, albums);
        gvAlbum.setAdapter(adapter);

        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        gvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The click position is shifted down by one against albums, so the first file
                    // is expected at position 1; position 0 gives index -1, and the exception is
                    // caught and printed below.
                    WeaponAlbum album = albums.get(position - 1);
                    if (selected == null) {
                        selected = new WeaponAlbum();
                    }
                    // Fields are copied into the existing selected object instead of replacing it;
                    // a new object is created only when nothing was picked before.
                    selected.id = album.id;
                    selected.title = album.title;
                    selected.data = album.data;
                    selected.mediaType = album.mediaType;
                    selected.mineType = album.mineType;
                    selected.dateAdd = album.dateAdd;

                    PreferenceUtils.saveBoolean("param_album_change", true, mActivity);
                    onBackPress();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        setupViews(rootView, true);
        // The first load runs after setupViews and shows the progress dialog.
        new GetFiles(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        tvTitle.setTypeface(helevita_bold);
        return rootView;
    }


    /**
     * Passes -1 as the row resource to ArrayAdapter because getView inflates select_document_item
     * itself.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
        private Context context;
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // Counts values, not the list given to super, so the rows shown follow the last
            // refill.
            return values.size();
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }

        /**
         * Copies newData, so later changes to albums show only after the next refill.
         */
        public void refill(ArrayList<WeaponAlbum> newData) {
            values = new ArrayList<WeaponAlbum>(newData);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = (((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_document_item, parent, false));
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.document_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.document_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            WeaponAlbum weapon = values.get(position);
            if (weapon != null) {
                String name = weapon.title;
                // Titles of 50 or more characters are cut to their first 25 and last 25 characters
                // around "....."; for example, a 60-character title becomes 55 characters.
                if (!TextUtils.isEmpty(name) && name.length() >= 50) {
                    name = name.substring(0, 25) + "....." + name.substring(name.length() - 25, name.length());
                }
                // The icon and the appended extension follow mineType; any value other than the
                // four Office types shows the PDF icon and ".pdf".
                if (weapon.mineType.equalsIgnoreCase("application/msword")) {
                    viewHolder.icon.setImageResource(R.drawable.pub_ic_doc);
                    viewHolder.name.setText(name + ".doc");
                } else if (weapon.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                    viewHolder.icon.setImageResource(R.drawable.pub_ic_doc);
                    viewHolder.name.setText(name + ".docx");
                } else if (weapon.mineType.equalsIgnoreCase("application/vnd.ms-excel")) {
                    viewHolder.icon.setImageResource(R.drawable.pub_ic_xls);
                    viewHolder.name.setText(name + ".xls");
                } else if (weapon.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                    viewHolder.icon.setImageResource(R.drawable.pub_ic_xls);
                    viewHolder.name.setText(name + ".xlsx");
                } else {
                    viewHolder.icon.setImageResource(R.drawable.pub_ic_pdf);
                    viewHolder.name.setText(name + ".pdf");
                }
            }
            return convertView;
        }

        @Override
        public WeaponAlbum getItem(int position) {
            // Returns null for positions outside values instead of throwing.
            return position >= 0 && position < values.size() ? values.get(position) : null;
        }
    }


    /**
     * Queries one page of documents on a thread-pool thread and appends it to albums on the UI
     * thread.
     */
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
        protected ArrayList<WeaponAlbum> doInBackground(Void... params) {
            ArrayList<WeaponAlbum> tmp = new ArrayList<WeaponAlbum>();
            ContentResolver cr = mActivity.getContentResolver();
            Uri uri = MediaStore.Files.getContentUri("external");
            // The "limit" parameter is written as "offset,count"; for example, with 30 files
            // already loaded it is "30,30", which asks for rows 31 to 60.
            uri = uri.buildUpon().appendQueryParameter("limit", albums.size() + "," + 30).build();
            // The five MIME types come from MimeTypeMap by extension and fill the five
            // placeholders in selection, in this order.
            String mimeTypePDF = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
            String mimeTypeDOC = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
            String mimeTypeDOCX = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
            String mimeTypeXLS = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
            String mimeTypeXLSX = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");

            // Files larger than 104857600 bytes (100 × 1024 × 1024) are left out.
            String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN (?,?,?,?,?) AND " + MediaStore.Files.FileColumns.SIZE + "<=104857600";

            String[] selectionArgs = new String[]{mimeTypePDF, mimeTypeDOC, mimeTypeDOCX, mimeTypeXLS, mimeTypeXLSX};
            // getString indexes 0 to 5 below rely on this column order.
            String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE};
            final Cursor cursor = cr.query(uri, projection, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            // An empty result or a null cursor yields an empty list, which onPostExecute ignores.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    WeaponAlbum album = new WeaponAlbum();
                    album.id = cursor.getString(0);
                    album.data = cursor.getString(1);
                    album.dateAdd = cursor.getString(2);
                    album.mediaType = cursor.getString(3);
                    album.mineType = cursor.getString(4);
                    album.title = cursor.getString(5);
                    // This is a substring test on the stored id, so a stored id of "123" also
                    // marks "12" and "23" as selected.
                    if (selectedIds.contains(album.id)) {
                        album.selected = true;
                    } else {
                        album.selected = false;
                    }
                    tmp.add(album);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<WeaponAlbum> weaponAlbums) {
            super.onPostExecute(weaponAlbums);
            // An empty page leaves the list unchanged, but the dialog and the refresh indicator
            // are still stopped.
            if (weaponAlbums != null && weaponAlbums.size() > 0) {
                // Appends the page to albums, then hands the adapter a fresh copy of the whole
                // list.
                albums.addAll(weaponAlbums);
                adapter.refill(albums);
            }
            showProgressDialog(false);
            gvAlbum.onRefreshComplete();
        }
    }
}
