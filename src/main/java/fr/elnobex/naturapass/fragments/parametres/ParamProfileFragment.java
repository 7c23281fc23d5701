/*
 * Edits the user's profile. onCreateView binds the form, installs the listeners and calls
 * displayData, which fills the fields from PreferenceManager. Each keystroke in the address field
 * starts a PlacesTask. Its JSON text feeds a ParserTask that installs the suggestion rows, and the
 * placesTask and parserTask fields mark the newest task so older results are dropped. The save
 * button checks the required fields and runs UpdateProfileDoInBackgrd, which PUTs the profile, may
 * log in again once after a 401, and on success writes the same values back to preferences.
 * courtesyIndex, statusIndex and birthDay are shared state: the popups, the date picker and
 * displayData set them, and the upload reads them.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * mActivity, the toast and progress helpers, the typefaces and the menu bar setup are inherited
 * from ParamBaseFragment. The callParam* methods below override its navigation hooks and still
 * call the base version first.
 */
public class ParamProfileFragment extends ParamBaseFragment {
    private final String TAG = ParamProfileFragment.class.getName();
	private EditText first_name_ediText, last_name_ediText, email_ediText, reg_phone_etxt, reg_organ_etxt;
	private TextView sex_spinner,statut_spinner , date_de_naissance_tv, top_title_txt, edit_birth_title_tv;
	private ImageView arrow_sex, arrow_status;
	private PlaceAutoCompleteTextView address_ediText;
	/**
	 * These hold the most recently launched tasks. Each task's onPostExecute compares itself with
	 * these fields and returns early when a newer task has replaced it, so only the latest input
	 * reaches the adapter.
	 */
	private ParserTask parserTask;
	private PlacesTask placesTask;

	private RelativeLayout whole_layout, layout_publier;

	/**
	 * Extra query parameter appended unchanged after "&" to every autocomplete request. It is
	 * drawn once per onCreateView.
	 */
	String key;
	/**
	 * These are the values uploaded by UpdateProfileDoInBackgrd. email is only set in displayData,
	 * and birthDay only in displayData and the date picker; the save button does not re-read them
	 * from the views.
	 */
	private String email, first_name, last_name, courtesy, birthDay, address, nameoforag, phone, password;

	/**
	 * Sent as strings. The popups set courtesy to 0 to 2 and status to 0 to 3. Both start at 0, so
	 * a profile with no stored value is uploaded as 0. A stored status that is not a number
	 * becomes -1.
	 */
	private int courtesyIndex, statusIndex;

	private String[] sexStrArray, statutArray;

	boolean isPasswordChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View rootView  	= inflater.inflate(R.layout.edit_profile_layout, container,false);
        setupMenuBar(rootView, 5);
		// Picks one entry uniformly from the resource array. For example, with three entries
		// nextInt(3) returns 0, 1 or 2.
		String[] keys = getResources().getStringArray(R.array.search_map_keys);
		Random random = new Random();
		int index = random.nextInt(keys.length);
		key = keys[index];

		
		reg_phone_etxt = (EditText) rootView.findViewById(R.id.reg_phone_etxt);
		reg_organ_etxt = (EditText) rootView.findViewById(R.id.reg_organ_etxt);
		
		
		
		arrow_sex = (ImageView) rootView.findViewById(R.id.arrow_sex);
		arrow_status = (ImageView) rootView.findViewById(R.id.arrow_statut);
		
		statut_spinner = (TextView) rootView.findViewById(R.id.reg_statut_select);
		address_ediText = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.address_etxt);
		top_title_txt = (TextView) rootView.findViewById(R.id.edit_title_tv);
		sex_spinner 			= (TextView) rootView.findViewById(R.id.sex_select_tv);
		first_name_ediText 		= (EditText) rootView.findViewById(R.id.first_name_ediText);
		last_name_ediText 		= (EditText) rootView.findViewById(R.id.last_name_ediText);
		email_ediText			= (EditText) rootView.findViewById(R.id.email_ediText);
		whole_layout 	= (RelativeLayout) rootView.findViewById(R.id.whole_layout);
		layout_publier 		= (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

		date_de_naissance_tv 	= (TextView) rootView.findViewById(R.id.date_de_naissance_tv);
		edit_birth_title_tv 	= (TextView) rootView.findViewById(R.id.edit_birth_title_tv);

		// Keeps this fragment instance, and so its fields and running tasks, across configuration
		// changes instead of recreating it.
		setRetainInstance(true);

		sexStrArray = getResources().getStringArray(R.array.sex_dropdown);
		statutArray = getResources().getStringArray(R.array.arr_statut);
		
		// A threshold of 1 lets the dropdown open after the first typed character, matching the
		// listener below that queries on every change.
		address_ediText.setThreshold(1);

		address_ediText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A new task is made on every change, and earlier tasks are not cancelled.
				// Reassigning placesTask is what makes their results be ignored when they finish.
				placesTask = new PlacesTask();				
				placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		date_de_naissance_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int mYear, mMonth, mDay;

				// With no stored birthday the picker opens on today's date. Otherwise it opens on
				// the saved date, parsed with the same day/month/year order used when it is
				// written back.
				if(TextUtils.isEmpty(birthDay)){
					final Calendar c = Calendar.getInstance();
					mYear = c.get(Calendar.YEAR);
					mMonth = c.get(Calendar.MONTH);
					mDay = c.get(Calendar.DAY_OF_MONTH);				
				}
				else{

					long dateFromString = DateUtils.dateTimeStringToLong("dd/MM/yyyy", birthDay);

					final Calendar c = Calendar.getInstance();
					c.setTimeInMillis(dateFromString);

					mDay = c.get(Calendar.DAY_OF_MONTH);
					mMonth = c.get(Calendar.MONTH);
					mYear = c.get(Calendar.YEAR);

				}



				DatePickerDialog dpd = new DatePickerDialog(mActivity,
						new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// DatePicker months are zero-based, hence the +1. Fields are not
						// zero-padded: 5 March 2001 arrives as (2001, 2, 5) and becomes
						// "5/3/2001".
						birthDay = dayOfMonth + "/" + (monthOfYear + 1)+"/"+year;						
						date_de_naissance_tv.setText(birthDay);						
					}
				}, mYear, mMonth, mDay);
				dpd.show();


			}
		});


		sex_spinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				showSexDialog();
			}
		});
		
		statut_spinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showStatutDialog();	
			}
		});
		
		layout_publier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {							
				// Only these five fields are read from the views at save time. The sex and status
				// choices live in courtesyIndex and statusIndex, set by the popups.
				first_name 				= first_name_ediText.getText().toString();
				last_name 				= last_name_ediText.getText().toString();
			
				phone 					= reg_phone_etxt.getText().toString();
				nameoforag 				= reg_organ_etxt.getText().toString();
				address					= address_ediText.getText().toString();

				// Saving is refused when no courtesy is chosen: the label is blank or still shows
				// the placeholder string. It is also refused when the first or last name is empty.
				// Phone, organization and address may be empty.
				if ((TextUtils.isEmpty(sex_spinner.getText().toString().trim())) || sex_spinner.getText().equals(getString(R.string.register_cicilite)) || (TextUtils.isEmpty(first_name)|| (TextUtils.isEmpty(last_name))) )

				{					
					showToast(mActivity.getString(R.string.enter_all_fields));
				} else {											
					updateProfile();
				}
			}
		});

		setupViews(rootView, true);
		top_title_txt.setTypeface(helevita_bold);		
		edit_birth_title_tv.setTypeface(helevita_bold);

	
		statut_spinner.setTypeface(helevita_regular);
		
		displayData();
    	return rootView;
    }
    
	/**
	 * Starts the upload only when InternetConnection reports a connection. Otherwise it shows the
	 * no-network toast and nothing is sent.
	 */
	public void updateProfile() {			

		if (InternetConnection.isConnected(mActivity)) {
			new UpdateProfileDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToastNoNetwork();
		}		
	}	
    
	public void displayData() {		

		// Every value comes from PreferenceManager. Fields are only overwritten when a stored
		// value exists, so views keep their layout defaults otherwise.
		email 		= PreferenceManager.getEmail(mActivity);
		first_name 	= PreferenceManager.getFirstName(mActivity);
		last_name 	= PreferenceManager.getLastName(mActivity);
		courtesy 	= PreferenceManager.getCourtesy(mActivity);
		birthDay 	= PreferenceManager.getBirthday(mActivity);
		address     = PreferenceManager.getAddress(mActivity);
		phone     = PreferenceManager.getPhoneNumber(mActivity);
		String indexStatus      = PreferenceManager.getStatut(mActivity);
		// "2" gives 2 and "abc" gives -1. An empty value leaves statusIndex unchanged, which is 0
		// on a fresh fragment.
		if(!TextUtils.isEmpty(indexStatus)){
			try{
			
				statusIndex = Integer.valueOf(indexStatus);
			}catch(Exception e){
				statusIndex = -1;
			}
		}
		nameoforag     = PreferenceManager.getOrganization(mActivity);
		
		// The literal text "null" is treated like an empty value, so it is never shown in a field.
		if(!TextUtils.isEmpty(first_name) && !first_name.equals("null")){
			first_name_ediText.setText(first_name);
		}
		if(!TextUtils.isEmpty(phone) && !phone.equals("null")){
			reg_phone_etxt.setText(phone);
		}
		
		if(!TextUtils.isEmpty(address) && !address.equals("null")){
			address_ediText.setText(address);
		}
		
		if(!TextUtils.isEmpty(nameoforag) && !nameoforag.equals("null")){
			reg_organ_etxt.setText(nameoforag);
		}
		if(!TextUtils.isEmpty(last_name) && !last_name.equals("null")){
			last_name_ediText.setText(last_name);
		}	
		if(!TextUtils.isEmpty(email) && !email.equals("null")){
			email_ediText.setText(email);
		}      
		
		if(!TextUtils.isEmpty(courtesy) && !courtesy.equals("null")){
			// Only "0", "1" and "2" are recognized. Any other stored courtesy leaves the label and
			// courtesyIndex as they were.
			if (courtesy.equals("0")) {
				sex_spinner.setText(getString(R.string.sex0));
				courtesyIndex = 0;
			} else 
				if (courtesy.equals("1")) {
				sex_spinner.setText(getString(R.string.sex1));
				courtesyIndex = 1;
			} else
				if(courtesy.equals("2")){
				sex_spinner.setText(getString(R.string.sex2));
				courtesyIndex = 2;
			}		
		}
		
		// The indexes 0 to 3 follow the same order as the status popup. Any other non-negative
		// value clears the label, and -1 skips this block entirely.
		if(statusIndex > -1){
			switch(statusIndex){
			case 0:
				statut_spinner.setText(getString(R.string.txt_status_par));
				break;
			case 1:
				statut_spinner.setText(getString(R.string.txt_status_pri));
				break;
			case 2:
				statut_spinner.setText(getString(R.string.txt_status_col));
				break;
			case 3:
				statut_spinner.setText(getString(R.string.txt_status_org));
				break;
			default:
				statut_spinner.setText("");
				break;
			}

		}
		
		
		
		if(!TextUtils.isEmpty(birthDay) && !birthDay.equals("null")){
			date_de_naissance_tv.setText(birthDay);
		}
		
		// The form is made visible only after all fields have been filled.
		whole_layout.setVisibility(View.VISIBLE);

	}
    
	public void showSexDialog(){  
		// The popup is anchored to the arrow icon, not to the label, so it opens next to the
		// arrow.
		final PopupMenu popup = new PopupMenu(mActivity, arrow_sex);
		Menu popupMenu = popup.getMenu();
		popup.getMenuInflater().inflate(R.menu.popup_sex, popupMenu);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String text = "";
				// Each menu id selects the label at the same position in sexStrArray. The array
				// order must match these ids, or the shown text and the uploaded index will
				// disagree.
				switch (item.getItemId()) {
				case R.id.sex0:
					courtesyIndex = 0;
					text = sexStrArray[0];
					break;
				case R.id.sex1:
					courtesyIndex = 1;
					text = sexStrArray[1];
					break;
				case R.id.sex2:
					courtesyIndex = 2;
					text = sexStrArray[2];
					break;
				default:
					break;
				}
				
				// An unknown item leaves text empty, so the current label and courtesyIndex stay
				// unchanged.
				if(!TextUtils.isEmpty(text)){
					sex_spinner.setText(text);
				}
				
				// Returning false reports that the click was not consumed; the selection has
				// already been applied above.
				return false;
			}
		});
		popup.show();
	}
	
	public void showStatutDialog(){  
		final PopupMenu popup = new PopupMenu(mActivity, arrow_status);
		Menu popupMenu = popup.getMenu();
		popup.getMenuInflater().inflate(R.menu.popup_status, popupMenu);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String text = "";
				// The same mapping as the sex popup: each id gives statusIndex 0 to 3 and the
				// label at that position in statutArray.
				switch (item.getItemId()) {
				case R.id.status_par:
					statusIndex = 0;
					text = statutArray[0];
					break;
				case R.id.status_pri:
					statusIndex = 1;
					text = statutArray[1];
					break;
				case R.id.status_col:
					statusIndex = 2;
					text = statutArray[2];
					break;
				case R.id.status_org:
					statusIndex = 3;
					text = statutArray[3];
				default:
					break;
				}
				
				if(!TextUtils.isEmpty(text)){
					statut_spinner.setText(text);
				}
				
				return false;
			}
		});
		popup.show();
	}
    
	
	
	/**
	 * Reads the whole response body of a GET to strUrl into one string. Any failure while
	 * connecting or reading is printed and returns "" instead of throwing. The IOException in the
	 * signature can only come from closing the stream.
	 */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";
			// Lines are joined without separators. This does not matter for JSON, which does not
			// depend on line breaks.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iStream != null) {
				iStream.close();
			}
		}
		return data;
	}

	/** A class to parse the Google Places in JSON format */
	private class ParserTask extends
			AsyncTask<String, Integer, List<HashMap<String, String>>> {

		JSONObject jObject;

		@Override
		protected List<HashMap<String, String>> doInBackground(
				String... jsonData) {
			// If the text is not valid JSON, for example the "" returned after a failed download,
			// the constructor throws and places stays null.
			List<HashMap<String, String>> places = null;
			PlaceJSONParser placeJsonParser = new PlaceJSONParser();
			try {
				jObject = new JSONObject(jsonData[0]);
				places = placeJsonParser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return places;
		}

		// Executed after the complete execution of doInBackground() method
		@Override
		protected void onPostExecute(List<HashMap<String, String>> result) {
			// A parse that finished after a newer ParserTask was started is dropped, so its older
			// suggestions cannot replace newer ones.
			if (this != parserTask) return;
			String[] from = new String[] { "description" };
			int[] to = new int[] { android.R.id.text1 };

			// Creating a SimpleAdapter for the AutoCompleteTextView
			if (result != null) {
				// Each map's "description" value becomes the text of one row in the single-line
				// list layout. A null result leaves the previous adapter in place.
				SimpleAdapter adapter = new SimpleAdapter(mActivity, result,
						android.R.layout.simple_list_item_1, from, to);

				// Setting the adapter
				address_ediText.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** A class, to download Google Places */
	private class PlacesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... place) {
			// For storing data from web service
			String data = "";
			String output = "";
			String parameters = "";
			String input = "";
			try {

				// Encodes the typed text, so "Saint Malo" becomes "input=Saint+Malo". If encoding
				// failed, input would stay "" and the query would carry no input parameter.
				input = "input=" + URLEncoder.encode(place[0], "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// place type to be searched
			String types = "&types=(cities)";

			// Sensor disabled
			String sensor = "&sensor=false";

			// Building the components query
			String components = "&components=country:fr&language=fr";

			// Output format
			output = "json";

			// Building the parameters to the web service
			parameters = input + types + components + sensor + "&" + key;

			// Building the url to the web service
			String url = getString(R.string.places_server) + "autocomplete/"
					+ output + "?" + parameters;
			// Any error is logged and data stays "", which the ParserTask then turns into a null
			// result.
			try {
				// Fetching the data from the web service in background
				data = downloadUrl(url);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		// Executed after the complete execution of doInBackground() method
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the newest PlacesTask may start a parse. Its new ParserTask becomes the one
			// whose result is accepted.
			if (this != placesTask) return;
			parserTask = new ParserTask();
			// Start parsing the Google places in JSON format
			parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}

	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		// First returns to the fragment named "MyProfileListFragment", then adds the email
		// settings screen on top in content_frame. It is tagged and pushed on the back stack so
		// Back returns here.
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralEmailFragment fg = new GeneralEmailFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralEmailFragment");
		ft.addToBackStack("GeneralEmailFragment");
		ft.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment fg = new GeneralSmartPhoneFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "GeneralSmartPhoneFragment");
		ft.addToBackStack("GeneralSmartPhoneFragment");
		ft.commit();
	}

	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		// Same steps as callParamEmail, but the screen opened is ParamFavoriteFragment.
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamFavoriteFragment fg = new ParamFavoriteFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamFavoriteFragment");
		ft.addToBackStack("ParamFavoriteFragment");
		ft.commit();
	}

	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamPublicationFragment fg = new ParamPublicationFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, fg, "ParamPublicationFragment");
		// The back stack entry has no name, unlike the other three screens, so it cannot be popped
		// by name.
		ft.addToBackStack(null);
		ft.commit();
	}
    /**
     * Uploads the edited profile off the UI thread. It shows a progress dialog while running, and
     * on success saves locally and confirms with a dialog.
     */
    class UpdateProfileDoInBackgrd extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        WebResponse response1;
        /**
         * Limits re-login to one retry per task. Each save click creates a new task, so each click
         * gets its own retry.
         */
        boolean retried;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // A fresh WebResponse ensures runPostExecute always has a response to test, even if
            // postData throws before assigning one.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                postData();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            showProgressDialog(false);
            runPostExecute();
        }

        public  void postData() {
            try {
                String url = "users";
                // The body has the form
                // {"user":{"courtesy":"1","firstname":...,"status":"2",...}}. The two indexes are
                // sent as strings, not numbers.
                JSONObject user = new JSONObject();
                JSONObject userParam = new JSONObject();
                userParam.put("courtesy", Integer.toString(courtesyIndex));
                userParam.put("firstname", first_name);
                userParam.put("lastname", last_name);
                userParam.put("email", email);
                userParam.put("addresscomplete", address);
                userParam.put("businessname", nameoforag);
                userParam.put("phonenumber", phone);
                userParam.put("status", Integer.toString(statusIndex));
                
                // birthday is omitted when none was ever set, rather than sent empty.
                if(!TextUtils.isEmpty(birthDay)){
                	userParam.put("birthday", birthDay);
                }
                isPasswordChanged = false;

                user.put("user", userParam);

                // PUT to the relative path "users"; BaseWebService resolves the rest.
                response = BaseWebService.getInstance().put(url, user.toString());
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:

                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (mActivity != null && !mActivity.isFinishing()) {
                            // Without a saved login there are no stored credentials to retry with,
                            // so the session is cleared and deConnect runs on the UI thread.
                            if (!PreferenceManager.isSaveLogin(mActivity)) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                String url1;
                                // The user logs in again the same way they first did: by Facebook
                                // id, or by stored email and password, sent with the device token
                                // and name.
                                if (PreferenceManager.isFBLogin(mActivity)) {//fb login
                                    url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" +
                                            PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url1);
                                } else {
                                    url1 = getString(R.string.login_url) + "email=" + Uri.encode(PreferenceManager.getLoginUserName(mActivity)) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                    response1 = BaseWebService.getInstance().getWithoutSession(url1);

                                }
                                // 503 from the login means maintenance. The activity is closed and
                                // MaintenanceActivity is started in a new, cleared task.
                                if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else {
                                    if (response1.code == HttpURLConnection.HTTP_OK) {
                                        // After a successful re-login the returned profile is
                                        // saved and the PUT is sent once more. A second 401
                                        // reaches this branch again, but retried is now true, so
                                        // it stops there and response keeps that 401.
                                        if (!retried) {
                                            retried = true;
                                            DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                            // The recursive call replaces response, so
                                            // runPostExecute sees the result of the retried PUT.
                                            postData();
                                        }
                                    } else {
                                        // A failed re-login that is not a 503 is handled like a
                                        // missing saved login: the session is cleared and the user
                                        // is disconnected.
                                        PreferenceManager.setSessionID(null, mActivity);
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mActivity.deConnect();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Other status codes show the server's response body as the toast text.
                        showToast(response.content);

                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        public  void runPostExecute() {
            try {
                // Only a 200 writes the sent values to preferences. This keeps later displayData
                // calls in step with what the server accepted. Other codes were already handled in
                // postData.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    PreferenceManager.setFirstName(first_name, mActivity);
                    PreferenceManager.setLastName(last_name, mActivity);
                    PreferenceManager.setEmail(email, mActivity);
                    PreferenceManager.setBirthday(birthDay, mActivity);
                    PreferenceManager.setCourtesy(Integer.toString(courtesyIndex), mActivity);
                    PreferenceManager.setStatut(Integer.toString(statusIndex), mActivity);
                    PreferenceManager.setPhoneNumber(phone, mActivity);
                    PreferenceManager.setAddress(address, mActivity);
                    PreferenceManager.setOrganization(nameoforag, mActivity);
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.info_update_success));
                    builder.setCancelable(true);
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                    // Closing the confirmation also leaves this screen.
                                    onBackPress();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }
}
