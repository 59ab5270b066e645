/*
 * Edits the RSS address and the number of items for the rss settings name. onCreateView fills both
 * fields from storage, and onDestroyView writes them back before requesting a backup, so edits are
 * saved only when the view is torn down.
 */
package com.cyrovik.wecker.dataprovider.fragment;

import android.app.backup.BackupManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;

/**
 * A simple fragment with the RSS settings.
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SettingsRssFragment extends SettingsFragment {

	private EditText addressEdit;
	private EditText itemCountEdit;

	public static SettingsRssFragment newInstance() {
		SettingsRssFragment fragment = new SettingsRssFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.settings_layout_rss, container, false);
		addressEdit = (EditText)view.findViewById(R.id.editText1);
		itemCountEdit = (EditText)view.findViewById(R.id.editText3);
		// Shows ERROR when no address has been stored; the default item count comes from
		// Var.DEFAULT_RSS_BEITRAEGE.
		addressEdit.setText(readString("RssAdresse","ERROR"));
		itemCountEdit.setText(String.valueOf(readInt("RssBeitraege", Var.DEFAULT_RSS_BEITRAEGE)));
		return view;
	}

	@Override
	public void onDestroyView() {
		try {
			// An empty address is not written, so clearing the field keeps the old value. Storing
			// a new address also writes -1 under RssTime.
			if( addressEdit != null && addressEdit.getText().toString() != null
					&& !addressEdit.getText().toString().equals("")) {
				writeString("RssAdresse", addressEdit.getText().toString());
				writeLong("RssTime", -1L);
			}
			if( itemCountEdit != null && itemCountEdit.getText().toString() != null
					&& !itemCountEdit.getText().toString().equals("")) {
				// For "-" or "0", only the field text becomes 1 and no count is written; any other
				// text is parsed.
				if(itemCountEdit.getText().toString().equals("-") || itemCountEdit.getText().toString().equals("0")) { // Default too low
					itemCountEdit.setText("1");
				}
				else {
					// Text such as "12a", or a number beyond int range, throws
					// NumberFormatException, which is caught below after the address has already
					// been written.
					writeInt("RssBeitraege", Integer.valueOf(itemCountEdit.getText().toString()));
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// Reports the parse failure with a short toast run on the UI thread; the backup
			// request below still happens.
			getActivity().runOnUiThread(new ItemCountErrorToast(this));
		}
		BackupManager bm = new BackupManager(getActivity());
		bm.dataChanged();
		super.onDestroyView();
	}

	@Override
	public String getSettingsName() {
		return "rss";
	}

	static class ItemCountErrorToast implements Runnable {

		ItemCountErrorToast(SettingsRssFragment outerFragment) {
			this.outerFragment = outerFragment;
		}

		final SettingsRssFragment outerFragment;

		@Override
		public void run() {
			Toast.makeText(outerFragment.getActivity(), outerFragment.getResources().getString(R.string.ie), Toast.LENGTH_SHORT).show();
		}
	}
}
