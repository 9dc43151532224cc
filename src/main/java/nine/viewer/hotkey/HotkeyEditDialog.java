/*
 * Builds and shows, from its constructor alone, a scrolling dialog that edits one hotkey through a
 * key editor, a command editor and a label field. OK passes the key through both editors and sets
 * the label and current OS on the passed key. It then adds or updates the result in the database.
 * Delete removes the key by id. After OK or Delete, both editors hide their keyboards and the
 * result listener is called. Cancel only dismisses the dialog, and every dismissal hides the soft
 * keyboard.
 */
package nine.viewer.hotkey;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import nine.material.Device;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.PcPref;
import nine.viewer.pc.Profile;

class HotkeyEditDialog
{
	HotkeyEditDialog(final Context context, final View anchorView, final Hotkey key, final DialogResultListener resultListener, final View.OnClickListener onClickListener)
	{
		final ScrollView scroller = new ScrollView(context);

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 12 dp to pixels for the screen's density.
		final int padding = (int) Device.DpToPx(12);
		layout.setPadding(padding, padding, padding, padding);

		final EditorViewKey eView = new EditorViewKey(context);
		eView.init(key, false);

		final EditorViewCmd eCmd = new EditorViewCmd(context);
		eCmd.init(key);

		final EditText eLabel = new EditText(context);
		eLabel.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		eLabel.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		eLabel.setSelectAllOnFocus(true);
		eLabel.setHint("Label");
		eLabel.setText(key.label);
		eLabel.setOnClickListener(onClickListener);

		layout.addView(eView);
		layout.addView(eCmd);
		layout.addView(eLabel);
		scroller.addView(layout);

		final DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				// The key editor builds its result from the passed key, then the command editor
				// applies its fields to that result, so its values are applied last.
				Hotkey newKey = eView.saveKey(key);
				newKey = eCmd.saveKey(newKey);
				key.label = eLabel.getText().toString();

				// No OS set: fall back to the default
				int os = VncFragment.GetOS();
				if (os == Profile.OS_UNKNOWN) os = PcPref.DefaultOS;
				key.os = os;

				updateDB(context, newKey);

				eView.showKeyboard(false);
				eCmd.showKeyboard(false);

				if (resultListener != null)
					resultListener.onResult();
			}
		};

		final DialogInterface.OnClickListener onDelete = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				deleteHotkey(context, key);

				eView.showKeyboard(false);
				eCmd.showKeyboard(false);

				if (resultListener != null)
					resultListener.onResult();
			}
		};

		final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				// Falls back to the label field when no anchor view is given, so a window token is
				// still available to hide the keyboard.
				View v = anchorView;
				if (v == null) v = eLabel;
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		};

		new AlertDialog.Builder(context)
				.setView(scroller)
				.setPositiveButton("OK", onOk)
				.setNegativeButton("Cancel", null)
				.setNeutralButton("Delete", onDelete)
				.setOnDismissListener(onDismissListener)
				.show();
	}

	private void updateDB(Context context, Hotkey key)
	{
		Hotkey.DB db = Hotkey.DB.GetInstance(context);
		// An id already in the database is updated in place; any other key is added as new.
		if (db.contain(key.getID())) db.update(key);
		else db.add(key);
	}

	private void deleteHotkey(Context context, Hotkey key)
	{ Hotkey.DB.GetInstance(context).delete(key.id); }

	/**
	 * Called after OK or Delete only; Cancel does not call it.
	 */
	interface DialogResultListener
	{ void onResult(); }
}
