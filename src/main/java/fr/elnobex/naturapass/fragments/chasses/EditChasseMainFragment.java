/*
 * Builds the edit screen for an existing chasse: a hub of rows, each of which opens one editing
 * sub-screen on top of this one. onCreateView reads the chasse id and object from the arguments
 * into inherited fields, then wires each row either to an inline listener or to a private show
 * method. Every show method builds the same Bundle (chasseID, chasseObject and the from tag) and
 * adds the target fragment to the back stack over R.id.content_frame. The application-wide alert
 * flag is set to NPConstants.FROM_CHASSE while this screen is created and set back to -1 in
 * onBackPress.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;

/**
 * Reuses the inherited state of CreateChasseBaseFragment (mActivity, loungeID, loungeObject,
 * helevita_bold) rather than declaring its own, so every sub-screen opened from here receives the
 * values held in those fields.
 */
public class EditChasseMainFragment extends CreateChasseBaseFragment {

	private TextView etape_title_tv;
	private RelativeLayout info_layout;
	private RelativeLayout access_layout; // Mode d'accès
	private RelativeLayout geo_layout;
	private RelativeLayout invite_layout;
	private RelativeLayout import_layout;
	private RelativeLayout add_agenda_layout;
	private RelativeLayout manage_admin_layout;
	private RelativeLayout limit_pub_layout;
	private RelativeLayout limit_discussion_layout;

	private TextView publier_tv;
	private RelativeLayout layout_publier;

	private View rootView;
	/**
	 * Sent as the "from" argument to every child fragment, so each child is told which screen
	 * opened it.
	 */
	private final String from = "EditChasseMainFragment";

	public EditChasseMainFragment() {
	}

	/**
	 * Sets the application-level alert flag before inflating; onBackPress below clears it to -1,
	 * so the two must stay paired or the flag outlives this screen.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(NPConstants.FROM_CHASSE);

		rootView = inflater.inflate(R.layout.edit_chasse_main_layout, container, false);
		etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
		info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
		access_layout = (RelativeLayout) rootView.findViewById(R.id.access_layout);
		geo_layout = (RelativeLayout) rootView.findViewById(R.id.geo_layout);
		invite_layout = (RelativeLayout) rootView.findViewById(R.id.invite_layout);
		import_layout = (RelativeLayout) rootView.findViewById(R.id.import_layout);
		add_agenda_layout = (RelativeLayout) rootView.findViewById(R.id.add_agenda_layout);
		manage_admin_layout = (RelativeLayout) rootView.findViewById(R.id.manage_admin_layout);

		limit_pub_layout = (RelativeLayout) rootView.findViewById(R.id.limit_pub_layout);
		limit_discussion_layout = (RelativeLayout) rootView.findViewById(R.id.limit_discussion_layout);

		publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
		layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

		// Without arguments, loungeID and loungeObject keep whatever values the base class holds,
		// and the handlers below forward those values as they are.
		if (getArguments() != null) {
			loungeID = getArguments().getInt("chasseID");
			loungeObject = (MesLounges) getArguments().getParcelable("chasseObject");
		}

		// The two limit rows use inline listeners that repeat the pattern of the show methods,
		// opening CreateChasseFragmentStep1_1 and CreateChasseFragmentStep1_2 respectively.
		limit_pub_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt("chasseID", loungeID);
				args.putParcelable("chasseObject", loungeObject);
				args.putString("from", from);

				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				CreateChasseFragmentStep1_1 fg = new CreateChasseFragmentStep1_1();
				fg.setArguments(args);
				// add rather than replace keeps this fragment in the container under the child,
				// and the back-stack entry lets Back pop the child and show this hub again.
				ft.add(R.id.content_frame, fg, "CreateChasseFragmentStep1_1");
				ft.addToBackStack(null);
				ft.commit();

			}
		});

		limit_discussion_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt("chasseID", loungeID);
				args.putParcelable("chasseObject", loungeObject);
				args.putString("from", from);

				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				CreateChasseFragmentStep1_2 fg = new CreateChasseFragmentStep1_2();
				fg.setArguments(args);
				ft.add(R.id.content_frame, fg, "CreateChasseFragmentStep1_2");
				ft.addToBackStack(null);
				ft.commit();

			}
		});

		// The remaining rows delegate to the private show methods below, one row to each method.
		info_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEditInfo();
			}
		});

		access_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEditType();

			}
		});

		geo_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEditGeo();

			}
		});

		invite_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEditInvitation();

			}
		});

		import_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEditImportGeoGroup();

			}
		});

		add_agenda_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showSelectGroupAgenda();

			}
		});

		manage_admin_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showEditAdmin();

			}
		});

		// The publish button is drawn in its selected state from the start, so it never depends on
		// a prior step being completed.
		layout_publier.setSelected(true);
		layout_publier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Publishing does no work here; it only leaves the screen through the activity's
				// back handling.
				mActivity.onBackPressed();
			}
		});

		// Header and footer setup are inherited; both calls get the same root view and the flag
		// true.
		handleHeaderBotton(rootView, true);
		setupViews(rootView, true);

		etape_title_tv.setTypeface(helevita_bold);
		publier_tv.setTypeface(helevita_bold);

		// Runs every time the view is created, so the file passed to Utils.deleteFile under the
		// name "new_tree" does not survive from one visit of this screen to the next.
		Utils.deleteFile(mActivity, "new_tree");

		return rootView;
	}

	/**
	 * Opens CreateChasseFragmentStep1 for the info row; the tag string equals the class name, so
	 * the fragment can later be looked up by that name in the fragment manager.
	 */
	private void showEditInfo() {

		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putString("from", from);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		CreateChasseFragmentStep1 fg = new CreateChasseFragmentStep1();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "CreateChasseFragmentStep1");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Opens CreateChasseFragmentStep2 for the access-mode row, with the same arguments and
	 * back-stack behaviour as showEditInfo.
	 */
	private void showEditType() {

		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putString("from", from);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		CreateChasseFragmentStep2 fg = new CreateChasseFragmentStep2();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "CreateChasseFragmentStep2");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Opens CreateChasseFragmentStep3 for the geo row; setting the arguments before beginning the
	 * transaction has the same effect as the order used in the other methods.
	 */
	private void showEditGeo() {

		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putString("from", from);

		CreateChasseFragmentStep3 gf = new CreateChasseFragmentStep3();

		gf.setArguments(args);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, gf, "CreateChasseFragmentStep3");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Opens ChasseInvitationFragment for the invite row.
	 */
	private void showEditInvitation() {

		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putString("from", from);

		ChasseInvitationFragment gf = new ChasseInvitationFragment();

		gf.setArguments(args);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, gf, "ChasseInvitationFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Opens CreateChasseChoiceGroupStep1 for the import row.
	 */
	private void showEditImportGeoGroup() {

		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putString("from", from);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		CreateChasseChoiceGroupStep1 fg = new CreateChasseChoiceGroupStep1();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "CreateChasseChoiceGroupStep1");
		ft.addToBackStack(null);
		ft.commit();

	}

	/**
	 * Opens CreateChasseSelectGroupAgendaStep2 for the agenda row.
	 */
	private void showSelectGroupAgenda() {

		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putString("from", from);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		CreateChasseSelectGroupAgendaStep2 fg = new CreateChasseSelectGroupAgendaStep2();
		fg.setArguments(args);
		ft.add(R.id.content_frame, fg, "CreateChasseSelectGroupAgendaStep2");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Unlike the other show methods, this one reads from loungeObject itself instead of only
	 * forwarding it, and adds two booleans for the admin screen.
	 */
	private void showEditAdmin() {
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putString("from", from);
		args.putBoolean("isShowAdmin", true);
		// isAdmin is true only when getSubscriberAccess() returns exactly 3; any other value, for
		// example 2, gives false.
		args.putBoolean("isAdmin", loungeObject.getSubscriberAccess() == 3);
		ChasseAdminBannirManagement gf = new ChasseAdminBannirManagement();

		gf.setArguments(args);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, gf, "ChasseAdminBannirManagement");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onBackPress() {
		super.onBackPress();
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
	}

}
