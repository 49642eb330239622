/*
 * A form fragment that collects a trail's name, description, activity type, difficulty, language
 * and status, and returns them to its host activity as a result. onCreate reads the host intent's
 * "trail.toSend" extra, which decides whether the status can be changed. onCreateView inflates the
 * layout and hands it to initControls, which fills the spinners and wires the buttons. OK returns
 * RESULT_OK with "trail.*" string extras, but only once the name is not blank. Cancel returns
 * RESULT_CANCELED. Both buttons finish the host activity.
 */
package com.fenvelin.main.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.managers.MessagesManager;
import com.sity.R;

import java.util.ArrayList;

public class EditTrailFragment extends Fragment{
	
	private TextView txtName, txtDescription;
	private Spinner spiActivity, spiDifficulty, spiLanguage, spiStatus;
	private Button btnOK, btnCancel;
	
	/**
	 * True only when the host intent carries "trail.toSend" as true; getBoolean yields false when
	 * the key is absent.
	 */
	private boolean mToSend = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
   	super.onCreate(savedInstanceState);
   	ACRAUtils.reportOnCreate(getActivity());
   	Bundle extras = getActivity().getIntent().getExtras();
   	mToSend = extras.getBoolean("trail.toSend");
	}
	
	
	
	/**
	 * Needs the freshly inflated view, because every field lookup is done on it; the buttons'
	 * listeners call back into this fragment's methods.
	 */
	private void initControls(View parentContainer)
	{
		txtName = (TextView) parentContainer.findViewById(R.id.trail_name);
		txtDescription = (TextView) parentContainer.findViewById(R.id.trail_description);
		spiActivity = (Spinner) parentContainer.findViewById(R.id.spiActivity);
		spiDifficulty = (Spinner) parentContainer.findViewById(R.id.spiDifficulty);
		spiLanguage = (Spinner) parentContainer.findViewById(R.id.spiLanguage);
		spiStatus = (Spinner) parentContainer.findViewById(R.id.spiStatus);
		btnOK = (Button) parentContainer.findViewById(R.id.btnOK);
		btnCancel = (Button) parentContainer.findViewById(R.id.btnCancel);
		
		// The label for "any" is added first, so it always heads the activity list.
		ArrayList<String> activitytypes = new ArrayList<String>();
		activitytypes.add(getString(R.string.any));

       	for (int activitytypeid : S.mTypeStrings)
       	{
       		String activitytypestring = getString(activitytypeid);
   			// Compares the resolved text and not the resource id, so a type whose label equals
   			// "any" is skipped and "any" appears once; with types labelled any, walk and bike the
   			// list is any, walk, bike.
   			if (!activitytypestring.equals(getString(R.string.any)))
   				activitytypes.add(getString(activitytypeid));
       	}

       	
		ArrayAdapter<String> spinnerActivityAdapter = new ArrayAdapter<String>(getActivity(),
	            android.R.layout.simple_spinner_item);
		spinnerActivityAdapter.addAll(activitytypes);
		spinnerActivityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiActivity.setAdapter(spinnerActivityAdapter);
		
		
		ArrayAdapter<String> spinnerDifficultyAdapter = new ArrayAdapter<String>(getActivity(),
	            android.R.layout.simple_spinner_item);
		// Index 0 is "unknown". The result carries the chosen label, not its position.
		String[] difficulties = {getString(R.string.unknown), getString(R.string.veryeasy), getString(R.string.easy),
				getString(R.string.medium), getString(R.string.difficult), getString(R.string.verydifficult)};
		spinnerDifficultyAdapter.addAll(difficulties);
		spinnerDifficultyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiDifficulty.setAdapter(spinnerDifficultyAdapter);
		
		ArrayAdapter<String> spinnerLangAdapter = new ArrayAdapter<String>(getActivity(),
	            android.R.layout.simple_spinner_item);
		String[] languages = {getString(R.string.frPOI), getString(R.string.enPOI), getString(R.string.nlPOI),
				getString(R.string.dePOI), getString(R.string.itPOI)};
		spinnerLangAdapter.addAll(languages);
		spinnerLangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiLanguage.setAdapter(spinnerLangAdapter);
		
		ArrayAdapter<String> spinnerStatusAdapter = new ArrayAdapter<String>(getActivity(),
	            android.R.layout.simple_spinner_item);
		// Index 0 is private and is selected up front, so a trail not meant to be sent keeps the
		// private status.
		String[] status = {getString(R.string.status_private), getString(R.string.status_public)};
		spinnerStatusAdapter.addAll(status);
		spinnerStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiStatus.setAdapter(spinnerStatusAdapter);
		spiStatus.setSelection(0);
		
    	// Status can be changed only when the trail is to be sent; otherwise the spinner is locked
    	// on private.
    	if (mToSend) {
    		spiStatus.setEnabled(true);
    	}
    	else {
    		spiStatus.setEnabled(false);
    	}
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A blank name shows a message and leaves the form open.
				if (checkForm())
					okButtonPressed();
				else MessagesManager.showSimpleMessage(getActivity(), R.string.please_enter_trail_name);
				
			}
		});
	
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				cancelButtonPressed();
				
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is not attached to container here; v is returned for the framework to attach.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_trail, container, false);
		initControls(v);
		return v;
	}

	/**
	 * Every extra is the text shown to the user, so the receiver gets labels in the current
	 * language rather than codes. getSelectedItem has a value because each adapter is filled with
	 * at least two entries.
	 */
	private void okButtonPressed()
	{
		Intent data = new Intent();
		data.putExtra("trail.name", txtName.getText().toString());
		data.putExtra("trail.description", txtDescription.getText().toString());
		data.putExtra("trail.activity_type", spiActivity.getSelectedItem().toString());
		data.putExtra("trail.difficulty", spiDifficulty.getSelectedItem().toString());
		data.putExtra("trail.language", spiLanguage.getSelectedItem().toString());
		data.putExtra("trail.status", spiStatus.getSelectedItem().toString());
		
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();

		
	}
	
	private void cancelButtonPressed()
	{
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();

	}
	
	private boolean checkForm()
	{
		// Trims first, so a name of only spaces counts as empty.
		boolean res = !txtName.getText().toString().trim().equals("") ;
		
		return res;
	}
	
}
