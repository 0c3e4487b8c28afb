package com.zalvidor.wave;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Utility class that shows a dialog with positive, negative and/or neutral responses.
 * Results will be returned via a ResultReceiver.
 */
public class FragmentDialogPrompt extends DialogFragment {

	/**
	 * Result codes sent to the ResultReceiver. This class itself only sends POSITIVE, NEGATIVE and
	 * NEUTRAL.
	 */
	public final static int RESULT_POSITIVE = 2;
	public final static int RESULT_NEGATIVE = 3;
	public final static int RESULT_NEUTRAL = 4;
	public final static int RESULT_CANCEL = 5;
	public final static int RESULT_DISMISS = 6;
	
	public static FragmentDialogPrompt newInstance(int resIdIcon, int resIdTitle, 
			int resIdBody, int resIdPositiveText, int resIdNegativeText, ResultReceiver receiver) {
		// The two-button form passes -1 as the neutral text, so no neutral button is shown.
		return newInstance(resIdIcon, resIdTitle, resIdBody, resIdPositiveText, resIdNegativeText, -1, receiver);
	}
	
	/**
	 * Creates a new instance of {@link FragmentDialogPrompt}. Any of the parameters that accept resource IDs 
	 * can be set to -1 to be ignored.
	 * @param resIdIcon		resource id for the icon to display
	 * @param resIdTitle	resource id for the title of the dialog
	 * @param resIdBody		resource id for the body text of the dialog
	 * @param resIdPositiveText		resource id for positive answer of the dialog
	 * @param resIdNegativeText		resource id for negative answer of the dialog
	 * @param resIdNeutralText		resource id for neutral answer of the dialog
	 * @param receiver				ResultReceiver to call later
	 * @return	new instance of FragmentDialogPrompt
	 */
	public static FragmentDialogPrompt newInstance(int resIdIcon, int resIdTitle, 
			int resIdBody, int resIdPositiveText, int resIdNegativeText, int resIdNeutralText, ResultReceiver receiver) {
		
		FragmentDialogPrompt f = new FragmentDialogPrompt();

		// Supply the resource ids and the receiver as arguments.
		Bundle args = new Bundle();
		// Values are kept in the argument bundle rather than in fields, so they survive the
		// fragment being recreated.
		args.putInt("resIdIcon", resIdIcon);
		args.putInt("resIdTitle", resIdTitle);
		args.putInt("resIdBody", resIdBody);
		args.putInt("resIdPositiveText", resIdPositiveText);
		args.putInt("resIdNegativeText", resIdNegativeText);
		args.putInt("resIdNeutralText", resIdNeutralText);
		args.putParcelable("receiver", receiver);
		
		f.setArguments(args);
		return f;
	}

	/**
	 * Creates a new {@link AlertDialog} with the arguments supplied to this
	 * fragment using {@link FragmentDialogPrompt#newInstance(int, int, int, int, int, int, ResultReceiver)}.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		// Every button press sends to this receiver, so it has to be non-null whenever any button
		// text is given.
		final ResultReceiver receiver = args.getParcelable("receiver");
		// -1 means "not set", both as the default for a missing key and as a value callers pass
		// in. For that reason a resource id of -1 can never be shown.
		int resIdIcon = args.getInt("resIdIcon", -1);
		int resIdTitle = args.getInt("resIdTitle", -1);
		int resIdBody = args.getInt("resIdBody", -1);
		int resIdPositiveText = args.getInt("resIdPositiveText", -1);
		int resIdNegativeText = args.getInt("resIdNegativeText", -1);
		int resIdNeutralText = args.getInt("resIdNeutralText", -1);		

		
		// The theme wrapper applies the app's dialog style to the built dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.AlertDialogBG));
		
		// Each part is added only when its id is set. With every id at -1 the dialog has no icon,
		// title, body or buttons.
		if (resIdIcon != -1) { builder.setIcon(resIdIcon); }
		if (resIdTitle != -1) { builder.setTitle(resIdTitle); }
		if (resIdBody != -1) { builder.setMessage(resIdBody); }
		if (resIdPositiveText != -1) {
			builder.setPositiveButton(resIdPositiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// No data bundle is sent; the result code alone tells which button was
					// pressed.
					receiver.send(RESULT_POSITIVE, null);
				}
			});
		}		
		
		if (resIdNegativeText != -1) {
			builder.setNegativeButton(resIdNegativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					receiver.send(RESULT_NEGATIVE, null);
				}
			});
		}
		
		if (resIdNeutralText != -1) {
			builder.setNeutralButton(resIdNeutralText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					receiver.send(RESULT_NEUTRAL, null);
				}
			});
		}
		
		return builder.create();
	}
}
