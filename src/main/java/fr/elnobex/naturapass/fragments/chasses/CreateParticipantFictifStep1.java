/*
 * Collects a fictitious participant's first name, last name and comment, then opens
 * CreateParticipantFictifStep2. onCreateView reads chasseID and from from the arguments. It
 * selects the next button only while the first-name field holds non-blank text. A click is acted
 * on only when the button is selected; showNextStep then packs the trimmed fields into a Bundle
 * and adds step 2 in content_frame.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * For creating participant fictif Step 1
 * 
 */
public class CreateParticipantFictifStep1 extends CreateChasseBaseFragment {

	private TextView name_tv;
	private RelativeLayout layout_send;
	private String from = "";
	private EditText prename_tv, message_edt;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.create_participant_fictif_step1, container, false);
		TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
		TextView etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
		name_tv = (TextView) rootView.findViewById(R.id.name_tv);
		prename_tv = (EditText) rootView.findViewById(R.id.prename_tv);
		message_edt = (EditText) rootView.findViewById(R.id.message_edt);
		layout_send = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

		if (getArguments() != null) {
			// A missing chasseID gives 0, so handleHeaderBotton then receives false.
			loungeID = getArguments().getInt("chasseID", 0);
			from = getArguments().getString("from");
		}

		layout_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selected state serves as the validation flag: with a blank first name it
				// stays false, and the click does nothing.
				if (layout_send.isSelected()) {
					showNextStep();
				}
			}
		});

		prename_tv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming makes a first name of only spaces, such as "   ", count as empty, which
				// leaves the button unselected.
				if(prename_tv.getText().toString().trim().length() > 0){
					layout_send.setSelected(true);
				}else{
					layout_send.setSelected(false);
				}
			}
		});

		handleHeaderBotton(rootView, loungeID > 0);

		setupViews(rootView, true);

		etape_title_tv.setTypeface(helevita_bold);
		
		return rootView;
	}

	private void showNextStep() {
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putString("from", from);
		args.putString("firstname", prename_tv.getText().toString().trim());
		// The last name comes from name_tv, which is read like the two EditText fields.
		args.putString("lastname", name_tv.getText().toString().trim());
		args.putString("comment", message_edt.getText().toString().trim());
		
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

		CreateParticipantFictifStep2 fg = new CreateParticipantFictifStep2();
		fg.setArguments(args);

		// add rather than replace leaves this fragment under step 2, and addToBackStack lets back
		// navigation reverse the transaction.
		ft.add(R.id.content_frame, fg, "CreateParticipantFictifStep2");
		ft.addToBackStack(null);
		ft.commit();

	}


	@Override
	protected void onCancelClick() {
		// Cancel goes back a single time from this first step.
		onBackPress();
	}
}
