/*
 * Lets the user pick email addresses from the device contacts, through a token autocomplete field
 * or a checkable list, and passes them as one semicolon-joined string to
 * AmisInviteByEmailFragment. GetContactsInBackround reads the contact email rows into emaiList off
 * the UI thread. It then binds the autocomplete adapter and the list adapter and enters selection
 * mode. currentStep drives the screen: selection, then a confirmation list of selectedEmails with
 * per-row remove buttons, then the hand-off; back from confirmation returns to selection. The same
 * Person objects sit in emaiList, selectedEmails and the token field, and their selected flag
 * drives both the list checkboxes and the autocomplete filter.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.jaldalia.widget.ContactsCompletionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AmisInvitePrepareEmailFragment extends AmisBaseFragment implements TokenCompleteTextView.TokenListener {
    private final String TAG = AmisInvitePrepareEmailFragment.class.getName();
    /**
     * Values held by currentStep; getView, checkAllListView, onBackPress and showNextStep all
     * branch on them.
     */
    private final int SELECT_CONTACT = 0;
    private final int PREVIEW_SELECTED_CONTACT = 1;
    private final int CONFIRM_SELECTED_CONTACT = 2;
    private View rootView;
    /**
     * Every contact email row found on the device, replaced as a whole by GetContactsInBackround
     * on each load and shown by the list in selection mode.
     */
    private ArrayList<Person> emaiList = new ArrayList<>();
    /**
     * Contacts picked so far. On entering confirmation it also receives the tokens typed in the
     * field, and the confirmation list adapter edits this same list in place.
     */
    private ArrayList<Person> selectedEmails = new ArrayList<>();
    private ArrayAdapter<Person> adapter;
    private ContactsCompletionView completionView;
    private TokenCompleteTextView.TokenListener listener;
    private RelativeLayout btn_suivant, select_all_layout, search_layout;
    private ListView contactsListView;
    /**
     * Starts at the preview step until contacts are loaded; runPostExecute then moves to
     * SELECT_CONTACT through showSelectionMode.
     */
    private int currentStep = PREVIEW_SELECTED_CONTACT;
    private ContactsListAdapter contactsAdapter;
    /**
     * Name of the screen to stack on top when this one opens; only "AmisAcceptInvitationFragment"
     * has an effect.
     */
    private String start;
    private TextView title_tv, continue_tv, intro_tv, select_all_tv, selected_contacts_tv;
    private ImageView checkbox_all;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param start the start param.
     * @return A new instance of fragment AmisInvitePrepareEmailFragment.
     */
    public static AmisInvitePrepareEmailFragment getInstance(String start) {
        // The value is stored in the arguments so it survives recreation; onCreate reads it back
        // from there or from saved state.
        Bundle args = new Bundle();
        args.putString("start", start);
        AmisInvitePrepareEmailFragment frag = new AmisInvitePrepareEmailFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments; with neither present, start becomes the
        // empty string and nothing is stacked on top.
        if (savedInstanceState != null) {
            start = savedInstanceState.getString("start");
        } else {
            start = getArguments() != null ? getArguments().getString("start") : "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("start", start);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.prepare_invite_email_layout, null);
        setupMenuBar(rootView, AMIS_ADD);

        completionView = (ContactsCompletionView) rootView.findViewById(R.id.receiver_ediitext);
        contactsListView = (ListView) rootView.findViewById(R.id.contacts_listview);
        intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
        title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        select_all_tv = (TextView) rootView.findViewById(R.id.select_all_tv);
        selected_contacts_tv = (TextView) rootView.findViewById(R.id.selected_contacts_tv);
        select_all_layout = (RelativeLayout) rootView.findViewById(R.id.select_all_layout);
        search_layout = (RelativeLayout) rootView.findViewById(R.id.search_layout);
        checkbox_all = (ImageView) rootView.findViewById(R.id.checkbox_all);

        // Kept in a field so runPostExecute can register this fragment as the token listener once
        // the autocomplete adapter exists.
        listener = this;

        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        // Launched with this start value, the accept-invitation screen is added above this one on
        // the back stack, so pressing back reveals the invite screen underneath.
        if (!TextUtils.isEmpty(start) && start.equals("AmisAcceptInvitationFragment")) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            // defining custom animation
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            ft.add(R.id.content_frame, new AmisAcceptInvitationFragment(), "AmisAcceptInvitationFragment");
            ft.addToBackStack(null);
            // Start the animated transition.
            ft.commit();
        }


        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state of the button serves as its enabled flag. It is set true only
                // when at least one contact or token is chosen, or unconditionally by
                // hideSelectionMode.
                if (btn_suivant.isSelected()) {
                    showNextStep();
                }
            }
        });

        checkbox_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // What this does depends on the step: it toggles select-all during selection and
                // reloads the whole screen during confirmation.
                checkAllListView();
            }
        });

        // The list and select-all row stay hidden until contacts are loaded, when
        // showSelectionMode reveals them.
        select_all_layout.setVisibility(View.GONE);
        contactsListView.setVisibility(View.GONE);
        setupViews(rootView, true);
        title_tv.setTypeface(helevita_bold);

        showRequestCount();

        PreferenceUtils.getBoolean("update_amis_value", false, mActivity);
        // Contacts load here only when READ_CONTACTS is already granted. Otherwise this only
        // issues the permission request, with PERMISSION_CONTACT_REQUEST_CODE.
        if (checkPermission(mActivity, Manifest.permission.READ_CONTACTS)) {
            new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {


            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSION_CONTACT_REQUEST_CODE);
        }
        // Clearing the flag here means onResume reacts only to a flag set after this view was
        // created, so a stale value cannot wipe a fresh selection.
        PreferenceUtils.saveBoolean("refresh_inviter_amis", false, mActivity);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_AMIS);

        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
        // When the refresh flag is set, the selection is fully reset: flags cleared,
        // selectedEmails emptied, tokens removed, and the full list rebound in selection mode. The
        // flag is cleared first so the reset runs once.
        boolean inviter_success = PreferenceUtils.getBoolean("refresh_inviter_amis", false, mActivity);
        if (inviter_success) {
            PreferenceUtils.saveBoolean("refresh_inviter_amis", false, mActivity);
            for (Person p : selectedEmails) {
                p.setSelected(false);
            }
            selectedEmails.clear();
            showSelectionMode();
            completionView.clear();
            contactsAdapter = new ContactsListAdapter(emaiList);
            contactsListView.setAdapter(contactsAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries one row per email address rather than per contact, so a contact with two addresses
     * yields two Person entries. It needs READ_CONTACTS and runs on the background thread of
     * GetContactsInBackround.
     */
    public ArrayList<Person> getNameEmailDetails() throws SecurityException {
        ArrayList<Person> emlRecs = new ArrayList<>();
        Context context = getActivity();
        ContentResolver cr = context.getContentResolver();
        Uri photo = null;


        // The column order fixes the indices read below: 1 display name, 2 photo thumbnail URI, 3
        // address.
        final String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID};

        String order = "CASE WHEN "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        // Empty-string addresses are dropped by the query; null addresses are skipped in the loop.
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);

        // An empty cursor skips the loop, and an empty list is returned.
        if (cur.moveToFirst()) {
            do {
                String name = cur.getString(1);
                String emlAddr = cur.getString(3);
                String photoUri = cur.getString(2);
                // photo is reset to null for rows without a thumbnail, so an earlier row's picture
                // is not carried over.
                if (!TextUtils.isEmpty(photoUri)) {
                    try {
                        photo = Uri.parse(photoUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    photo = null;
                }
                Logger.i(TAG, "photo =" + photo);

                // Create data model and add to emlRecs
                if (emlAddr == null) {
                    continue;
                }
                if (emlAddr.length() < 5) {
                    continue;
                }
                emlRecs.add(new Person(name, emlAddr, photo));
            }
            while (cur.moveToNext());
        }
        cur.close();
        return emlRecs;
    }

    @Override
    public void onTokenAdded(Object arg0) {
        Person p = (Person) arg0;
        if (p != null && !p.isSelected()) {
            p.setSelected(true);
            if (currentStep == CONFIRM_SELECTED_CONTACT) {
                selectedEmails.add(p);
                contactsAdapter.notifyDataSetChanged();
            }
        }
        updateTokenConfirmation();
    }

    @Override
    public void onTokenRemoved(Object arg0) {
        Person p = (Person) arg0;
        if (p != null && p.isSelected()) {
            p.setSelected(false);
        }
        updateTokenConfirmation();
    }

    /**
     * Switches to the selection step and enables the button when selectedEmails plus tokens is
     * non-zero. For example, 2 checked contacts and 1 token give 3, which enables it, while 0
     * disables it.
     */
    private void showSelectionMode() {
        continue_tv.setText(R.string.validate_contact_list);
        search_layout.setVisibility(View.VISIBLE);
        contactsListView.setVisibility(View.VISIBLE);
        select_all_layout.setVisibility(View.VISIBLE);
        currentStep = SELECT_CONTACT;
        List<Object> objects = completionView.getObjects();
        int size = selectedEmails.size();
        if (objects != null && objects.size() > 0) {
            size += objects.size();
        }
        btn_suivant.setVisibility(View.VISIBLE);
        if (size == 0) {
            btn_suivant.setSelected(false);
        } else {
            btn_suivant.setSelected(true);
        }
    }

    /**
     * Used at the start of the selection-to-confirmation move; showNextStep overwrites the step it
     * sets here with CONFIRM_SELECTED_CONTACT.
     */
    private void hideSelectionMode() {
        continue_tv.setText(R.string.suivant);
        btn_suivant.setSelected(true);//enable "suivant" button
        btn_suivant.setVisibility(View.VISIBLE);
        select_all_layout.setVisibility(View.GONE);
        contactsListView.setVisibility(View.GONE);
        search_layout.setVisibility(View.GONE);
        currentStep = PREVIEW_SELECTED_CONTACT;
    }

    /**
     * When any tokens exist, the count is the token count alone; otherwise it is the size of
     * selectedEmails. Only zero versus non-zero matters, as it enables or disables the button.
     */
    private void updateTokenConfirmation() {
        List<Object> objects = completionView.getObjects();
        int size = selectedEmails.size();
        if (objects != null && objects.size() > 0) {
            size = objects.size();
        }
        if (size == 0) {
            btn_suivant.setSelected(false);
        } else {
            btn_suivant.setSelected(true);
        }
    }

    @Override
    public void onBackPress() {
        switch (currentStep) {
            case CONFIRM_SELECTED_CONTACT:
                showSelectionMode();
                contactsAdapter = new ContactsListAdapter(emaiList);
                contactsListView.setAdapter(contactsAdapter);
                break;
            default:
                super.onBackPress();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showNextStep() {
        try {
            Logger.d(TAG, "showNextStep: " + currentStep);
            // From selection, tokens not already in selectedEmails are merged into it, and the
            // list is rebound to show only that list, with remove icons.
            if (currentStep == SELECT_CONTACT) {
                hideSelectionMode();
                if (completionView != null) {
                    List<Object> objects = completionView.getObjects();
                    if (objects != null && objects.size() > 0) {
                        for (Object o : objects) {
                            Person p = (Person) o;
                            if (!selectedEmails.contains(p)) {
                                selectedEmails.add(p);
                            }
                        }
                    }
                }
                // The adapter holds selectedEmails itself, so removeContact deletes from the
                // selection directly.
                contactsAdapter = new ContactsListAdapter(selectedEmails);
                contactsListView.setAdapter(contactsAdapter);
                contactsListView.setVisibility(View.VISIBLE);
                continue_tv.setText(R.string.suivant);
                intro_tv.setText(R.string.invite_vos_amiz_intro2);
                select_all_tv.setText(R.string.remove_all_contact);
                // The select-all checkbox is unchecked here; in confirmation its label reads
                // remove-all and its click reloads the screen through recallFragment.
                checkbox_all.setSelected(false);
                selected_contacts_tv.setVisibility(View.GONE);
                Logger.d(TAG, "objects number=" + selectedEmails.size());
                if (completionView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Available from KitKat onward; it drops input events still queued for the
                        // token field before the view changes.
                        completionView.cancelPendingInputEvents();
                    }
                } else {
                    completionView = (ContactsCompletionView) rootView.findViewById(R.id.receiver_ediitext);
                }
                currentStep = CONFIRM_SELECTED_CONTACT;
            } else if (currentStep == PREVIEW_SELECTED_CONTACT) {
                if (completionView != null) {
                    List<Object> objects = completionView.getObjects();
                    if (objects != null && objects.size() > 0) {
                        for (Object o : objects) {
                            selectedEmails.add((Person) o);
                        }
                    }
                }
                contactsAdapter = new ContactsListAdapter(selectedEmails);
                contactsListView.setAdapter(contactsAdapter);
                contactsListView.setVisibility(View.VISIBLE);
                continue_tv.setText(R.string.suivant);
                intro_tv.setText(R.string.invite_vos_amiz_intro2);
                select_all_tv.setText(R.string.remove_all_contact);
                // Unlike the selection branch, the select-all row stays hidden in this path.
                select_all_layout.setVisibility(View.GONE);
                selected_contacts_tv.setVisibility(View.GONE);
                Logger.d(TAG, "objects number=" + selectedEmails.size());
                if (completionView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        completionView.cancelPendingInputEvents();
                    }
                } else {
                    completionView = (ContactsCompletionView) rootView.findViewById(R.id.receiver_ediitext);
                }
                currentStep = CONFIRM_SELECTED_CONTACT;
            } else if (currentStep == CONFIRM_SELECTED_CONTACT) {
                if (selectedEmails.size() > 0) {
                    Bundle args = new Bundle();
                    StringBuilder sb = new StringBuilder();
                    int count = 0;
                    int size = selectedEmails.size();
                    for (Person p : selectedEmails) {
                        sb.append(p.getEmail());
                        count++;
                        if (count < size)
                            sb.append(";");
                    }
                    String selected_email = sb.toString();
                    Logger.d(TAG, "selected email: " + selected_email);
                    args.putString("emails", selected_email);

                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    AmisInviteByEmailFragment fg = new AmisInviteByEmailFragment();
                    fg.setArguments(args);
                    // Added on top with a back-stack entry, so back returns here still in the
                    // confirmation step.
                    ft.add(R.id.content_frame, fg, "AmisInviteByEmailFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        } catch (Exception e) {
            // Any failure during a step is logged and not rethrown.
            Logger.e(TAG, "", e);
        }
    }


    /**
     * During selection, a checked box clears everything and an unchecked one selects all contacts;
     * during confirmation, the row reloads the screen.
     */
    private void checkAllListView() {
        if (currentStep == SELECT_CONTACT) {
            if (checkbox_all.isSelected()) {
                new SelectAllContactsInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new SelectAllContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (currentStep == CONFIRM_SELECTED_CONTACT) {
            recallFragment();
        }
    }

    /**
     * Removes any fragment tagged with this class name, pops the top back-stack entry, and adds a
     * new instance. The new instance has no arguments, so start is empty and the accept screen is
     * not stacked again; contacts are re-read from scratch.
     */
    private void recallFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.findFragmentByTag("AmisInvitePrepareEmailFragment") != null)
            fm.beginTransaction().remove(fm.findFragmentByTag("AmisInvitePrepareEmailFragment")).commit();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
        AmisInvitePrepareEmailFragment fg = new AmisInvitePrepareEmailFragment();
        ft.add(R.id.content_frame, fg, "AmisInvitePrepareEmailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callAmisFragment() {
        super.callAmisFragment();
        AmisTagFragment fg = new AmisTagFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "AmisTagFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callAmisAcceptFragment() {
        AmisAcceptInvitationFragment fg = new AmisAcceptInvitationFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "AmisAcceptInvitationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callSearchAmisFragment() {
        super.callSearchAmisFragment();
        AmisSearchFragment fg = new AmisSearchFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fg, "AmisSearchFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Lists either the full contact list or selectedEmails, depending on which list is passed in.
     * Row behaviour is chosen by currentStep at bind time, and edits such as removeContact change
     * the caller's list itself.
     */
    public class ContactsListAdapter extends BaseAdapter {

        private ArrayList<Person> data;
        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ContactsListAdapter(ArrayList<Person> data) {
            super();
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Person; rows read their person from data
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflated rows cache their child views in a ViewHolder tag so recycled rows skip the
            // findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contacts_list_item, null);
                viewHolder = new ViewHolder();

                viewHolder.name_tv = (TextView) convertView
                        .findViewById(R.id.name);
                viewHolder.email_tv = (TextView) convertView
                        .findViewById(R.id.email);
                viewHolder.photo = (ImageView) convertView
                        .findViewById(R.id.photo);
                viewHolder.checkBox = (ImageView) convertView
                        .findViewById(R.id.checkbox);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Person p = data.get(position);

            viewHolder.name_tv.setTypeface(helevita_regular);
            viewHolder.email_tv.setTypeface(helevita_regular);

            String fullName = p.getName();
            String email = p.getEmail();
            if (!TextUtils.isEmpty(fullName)) {
                viewHolder.name_tv.setText(fullName);
            }
            if (!TextUtils.isEmpty(email)) {
                viewHolder.email_tv.setText(email);
            }
            if (p.getPhoto() != null) {
                viewHolder.photo.setImageURI(p.getPhoto());
            } else {
                viewHolder.photo.setImageResource(R.drawable.avatar_circle);
            }

            // During selection, the checkbox mirrors the selected flag, and each selected row
            // refreshes the summary label without changing any list. During confirmation, the
            // checkbox becomes a remove icon that deletes the row and then toggles the person
            // through selectContact.
            if (currentStep == SELECT_CONTACT) {
                viewHolder.checkBox.setSelected(p.isSelected());
                if (p.isSelected()) {
                    selectContact(p, false, true);
                }
            } else if (currentStep == CONFIRM_SELECTED_CONTACT) {
                viewHolder.checkBox.setImageResource(R.drawable.ic_remove_contact);
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        removeContact(position);
                        selectContact(p, true, false);
                    }
                });
            }

            // Tapping a row toggles the contact only during selection; in other steps it does
            // nothing.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentStep == SELECT_CONTACT) {
                        selectContact(p, true, true);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {

            TextView name_tv, email_tv;

            ImageView photo, checkBox;


        }

        /**
         * With isChangeData, the method toggles the selected flag and adds or removes the person
         * in selectedEmails. It then counts selectedEmails plus tokens to update the summary
         * label, shown only when isDisplayEmailSelected is true, and enables the button when the
         * count is non-zero.
         */
        private void selectContact(Person contact, boolean isChangeData, boolean isDisplayEmailSelected) {
            if (contact != null) {
                if (isChangeData) {
                    if (contact.isSelected()) {
                        selectedEmails.remove(contact);
                        contact.setSelected(false);
                    } else {
                        contact.setSelected(true);
                        selectedEmails.add(contact);
                    }
                    contactsAdapter.notifyDataSetChanged();
                }

                int selectedSize = selectedEmails.size();
                int size = selectedSize;
                List<Object> objects = completionView.getObjects();
                if (objects != null && objects.size() > 0) {
                    size += objects.size();
                }
                if (size >= 2) {
                    if (selectedSize > 0) {
                        selected_contacts_tv.setText(selectedEmails.get(0).getEmail() + "... + " + (size - 1) + " contacts");
                    } else if (objects.size() > 0) {
                        selected_contacts_tv.setText(((Person) objects.get(0)).getEmail() + "... + " + (size - 1) + " contacts");
                    }
                    selected_contacts_tv.setVisibility(isDisplayEmailSelected ? View.VISIBLE : View.GONE);
                } else if (size >= 1) {
                    if (selectedSize > 0) {
                        selected_contacts_tv.setText(selectedEmails.get(0).getEmail());
                    } else if (objects.size() > 0) {
                        selected_contacts_tv.setText(((Person) objects.get(0)).getEmail());
                    }
                    selected_contacts_tv.setVisibility(isDisplayEmailSelected ? View.VISIBLE : View.GONE);
                } else {
                    selected_contacts_tv.setVisibility(View.GONE);
                }
                if (size == 0) {
                    btn_suivant.setSelected(false);
                } else {
                    btn_suivant.setSelected(true);
                }
            }
        }

        /**
         * The position comes from the row's binding; the token is removed first, with any error
         * only logged, then the row is removed from data. An emptied list disables the button.
         */
        private void removeContact(int position) {
            try {
                Person p = data.get(position);
                completionView.removeObject(p);
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            data.remove(position);
            contactsAdapter.notifyDataSetChanged();

            if (data.size() == 0)
                btn_suivant.setSelected(false);
        }
    }

    /**
     * Reads contacts on a pool thread and binds the adapters on the UI thread; onPostExecute does
     * nothing once the fragment is no longer added.
     */
    private class GetContactsInBackround extends AsyncTask<Void, Void, Void> {

        private boolean isShowLoading = true;

        public GetContactsInBackround(boolean isShowLoading) {
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            if (isShowLoading) showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * Any exception from the query, such as a missing contacts permission, is printed and
         * leaves the previous emaiList in place.
         */
        public void getWebserviceDetails() {
            if (isAdded()) {
                try {
                    emaiList = getNameEmailDetails();
                } catch (Exception sx) {
                    sx.printStackTrace();
                }
            }
        }

        public void runPostExecute() {
            if (emaiList != null) {
                // Autocomplete suggestions drawn from emaiList, using the person_layout row.
                adapter = new FilteredArrayAdapter<Person>(getActivity(), R.layout.person_layout, emaiList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(R.layout.person_layout, parent, false);
                        }

                        Person p = getItem(position);
                        ((TextView) convertView.findViewById(R.id.name)).setText(p.getName());
                        ((TextView) convertView.findViewById(R.id.email)).setText(p.getEmail());

                        return convertView;
                    }

                    @Override
                    protected boolean keepObject(Person obj, String mask) {
                        mask = mask.toLowerCase(Locale.US);
                        return !obj.isSelected() && (obj.getName().toLowerCase(Locale.US).contains(mask) || obj.getEmail().toLowerCase(Locale.US).contains(mask));
                    }
                };

                // Existing tokens are cleared before the new adapter is set, since emaiList now
                // holds newly created Person objects.
                completionView.clear();
                completionView.setAdapter(adapter);
                completionView.setTokenListener(listener);


                contactsAdapter = new ContactsListAdapter(emaiList);
                contactsListView.setAdapter(contactsAdapter);
                // Both adapters are bound before entering the selection step, so the list shown is
                // the full contact list.
                showSelectionMode();
            }
        }
    }

    /**
     * Selects or clears all contacts. Selecting changes the lists in doInBackground, clearing
     * changes them in onPostExecute, and the views are updated in onPostExecute.
     */
    private class SelectAllContactsInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * True selects every contact; false clears the selection and reloads.
         */
        boolean mIsSelectAll = true;

        public SelectAllContactsInBackround(boolean isAddAll) {
            mIsSelectAll = isAddAll;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // The checkbox is set before the work starts, so the UI shows the new state right
            // away.
            checkbox_all.setSelected(mIsSelectAll);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mIsSelectAll) {
                    // Already-selected people are skipped so they are not added to selectedEmails
                    // twice.
                    for (Person p : emaiList) {
                        if (!p.isSelected()) {
                            p.setSelected(true);
                            selectedEmails.add(p);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                try {
                    if (mIsSelectAll) {
                        contactsAdapter.notifyDataSetChanged();
                        btn_suivant.setVisibility(View.VISIBLE);
                        int size = selectedEmails.size();
                        if (size >= 2) {
                            selected_contacts_tv.setText(selectedEmails.get(0).getEmail() + "... + " + (size - 1) + " contacts");
                            selected_contacts_tv.setVisibility(View.VISIBLE);
                        } else if (size >= 1) {
                            selected_contacts_tv.setText(selectedEmails.get(0).getEmail());
                            selected_contacts_tv.setVisibility(View.VISIBLE);
                        } else {
                            selected_contacts_tv.setVisibility(View.GONE);
                        }
                        if (size == 0) {
                            btn_suivant.setSelected(false);
                        } else {
                            btn_suivant.setSelected(true);
                        }
                    } else {
                        // Tokens are removed from the last index to the first.
                        List<Object> objects = completionView.getObjects();
                        if (objects != null && objects.size() > 0) {
                            for (int i = objects.size() - 1; i >= 0; i--) {
                                completionView.removeObject(objects.get(i));
                            }
                        }
                        // Both lists are emptied here, and the full contact list is reloaded
                        // below.
                        emaiList.clear();
                        selectedEmails.clear();
                        selected_contacts_tv.setVisibility(View.GONE);
                        continue_tv.setText(R.string.validate_contact_list);
                        intro_tv.setText(R.string.invite_vos_amiz_intro);
                        select_all_tv.setText(R.string.select_all_contact);
                        select_all_layout.setVisibility(View.GONE);
                        contactsListView.setVisibility(View.GONE);
                        btn_suivant.setVisibility(View.GONE);
                        // The step and views return to their pre-load state until the reload's
                        // runPostExecute re-enters selection with newly read, unselected people.
                        currentStep = PREVIEW_SELECTED_CONTACT;
                        new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // The box ends in the chosen state whichever branch ran.
                    checkbox_all.setSelected(mIsSelectAll);
                } catch (Exception e) {
                    Logger.e(TAG, "", e);
                }
            }
        }
    }

    @Override
    public void getContact() {
        super.getContact();
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }
}
