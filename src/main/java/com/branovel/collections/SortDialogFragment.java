/*
 * Shows a two-choice sort dialog preselecting the "position" argument; on OK, the checked row's
 * index goes to the Listener given to setListener, while Cancel just dismisses.
 */
package com.branovel.collections;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

public class SortDialogFragment extends DialogFragment {

	DialogInterface.OnClickListener clickListener;
	Listener listener;
	
	public SortDialogFragment() {
		clickListener = new PositiveClickHandler(this);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle state) {
		// Arguments must be set before showing; getInt gives 0, the date choice, when the key is
		// absent.
		int position = getArguments().getInt("position");
		String [] choices = new String[] { "Sort By Date", "Sort By Users" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Sort Items By");
		// No item listener: the list tracks the checked row, read back only on OK.
		builder.setSingleChoiceItems(choices, position, null);
		builder.setPositiveButton("OK", clickListener);
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
	
	// Passes the checked sort choice to the listener when OK is pressed
	class PositiveClickHandler implements DialogInterface.OnClickListener {
		final SortDialogFragment fragment;
		PositiveClickHandler(SortDialogFragment fragment) {
			this.fragment = fragment;
		}
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			AlertDialog dialog = (AlertDialog) dialogInterface;
			ListView listView = dialog.getListView();
			// 0 for date, 1 for users, -1 if nothing is checked.
			int position = listView.getCheckedItemPosition();
			// setListener must be called before OK is pressed.
			fragment.listener.onSortSelected(position);
		}
	}

	interface Listener {
		void onSortSelected(int position);
	}
	
}
