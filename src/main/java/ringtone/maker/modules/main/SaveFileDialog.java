/*
 * Shows a dialog for naming a saved file and choosing its type, and reports the choice through the
 * Message passed in. Checking a radio button sets selectedType to a value from 0 to 3 and
 * regenerates the name as "RTM_" plus a timestamp plus the type word. The stored preference
 * decides which button is checked at start. Save puts the name in obj and the type in arg1, sends
 * the message to its handler and logs analytics. Cancel only logs and dismisses.
 */
package ringtone.maker.modules.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.text.SimpleDateFormat;
import java.util.Date;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.util.AnalyticsUtil;
import ringtone.maker.util.SharedPrefs;

public class SaveFileDialog extends Dialog {
	/**
	 * Type sent in arg1: 0 ringtone, 1 notification, 2 alarm, 3 music.
	 */
	private int selectedType = 0;
	private EditText nameEditText;
	private Message resultMessage;
	private String defaultName;
	private Context context;

	public SaveFileDialog(Context context, String defaultName,
			final Message returnMsg) {
		super(context);

		this.context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_save);

		setCanceledOnTouchOutside(true);

		this.defaultName = defaultName;

		final RadioGroup radioGroup = findViewById(R.id.rg_type);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final RadioGroup group,
							final int checkedId) {
						String type = "Ringtone";
						switch (radioGroup.getCheckedRadioButtonId()) {
						case R.id.rb_ring:
							selectedType = 0;
							type = "Ringtone";
							break;
						case R.id.rb_notification:
							selectedType = 1;
							type = "Notification";
							break;
						case R.id.rb_alarm:
							selectedType = 2;
							type = "Alarm";
							break;
						case R.id.rb_music:
							selectedType = 3;
							type = "Music";
							break;
						default:
							type = "Ringtone";
							break;
						}
						updateFileName(type);
					}
				});
		nameEditText = findViewById(R.id.filename);
		// The yyyyMMdd_HHmmss pattern gives a 15-character timestamp. A default name is therefore
		// RTM_ followed by 8 date digits, an underscore, 6 time digits and _Ringtone.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String name = "RTM_" + time + "_Ringtone";
		nameEditText.setText(name);
		nameEditText.setSelection(name.length());

		// The stored preference is a child index, defaulting to 1, and must be an Integer. An
		// index outside the group gives null, leaving no button checked. It is checked once the
		// listener and the name field exist, so the type and the name follow the shown button.
		RadioButton radioButton = (RadioButton) radioGroup.getChildAt((Integer) SharedPrefs.getPref(
				getContext().getApplicationContext(), "pref_type_selected_item_key", 1));
		if (radioButton != null) {
			radioButton.setChecked(true);
		}

		findViewById(R.id.save).setOnClickListener(saveClickListener);
		findViewById(R.id.cancel).setOnClickListener(cancelClickListener);

		// Stored last. The save listener reads it only at click time.
		resultMessage = returnMsg;
	}

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// obj holds the field's Editable itself rather than a String.
			resultMessage.obj = nameEditText.getText();
			resultMessage.arg1 = selectedType;
			// A message with no target cannot be sent, so the dialog just closes without logging a
			// save.
			if (resultMessage.getTarget() != null) {
				resultMessage.sendToTarget();
				AnalyticsUtil.logEvent(context, "edit_save");
				logSaveEvent(selectedType);
				dismiss();
			} else {
				dismiss();
			}
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AnalyticsUtil.logEvent(context, "edit_nsave");
			dismiss();
		}
	};

	private void updateFileName(String type) {
		Editable oldText = nameEditText.getText();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String newName = "RTM_" + time + "_" + type;
		// Skipping an identical name leaves the cursor where it is. Otherwise any typed name is
		// replaced; for example, checking Alarm gives RTM_ plus the timestamp plus _Alarm.
		if (!newName.contentEquals(oldText)) {
			nameEditText.setText(newName);
			nameEditText.setSelection(newName.length());
		}
	}

	/**
	 * Types outside 0 to 3 log nothing.
	 */
	public void logSaveEvent(int type) {
		switch (type) {
			case 0:
				AnalyticsUtil.logEvent(context, "edit_save_ringtone");
				break;
			case 1:
				AnalyticsUtil.logEvent(context, "edit_save_notification");
				break;
			case 2:
				AnalyticsUtil.logEvent(context, "edit_save_alarm");
				break;
			case 3:
				AnalyticsUtil.logEvent(context, "edit_save_music");
				break;
			default:
				break;
		}
	}
}
