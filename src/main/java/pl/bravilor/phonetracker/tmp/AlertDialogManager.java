package pl.bravilor.phonetracker.tmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import pl.bravilor.phonetracker.R;

public class AlertDialogManager {
	/**
	 * Shows a dialog with an OK button that closes it.
	 * @param status true for the success icon, false for the failure icon, null for none
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		// create first, since setButton with a listener is called on the dialog, not on the
		// Builder.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// Boolean rather than boolean, so that null can leave the icon off.
		if (status != null) alertDialog.setIcon(status ? R.drawable.shieldok : R.drawable.shieldblock);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK only closes the dialog; nothing else runs.
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
