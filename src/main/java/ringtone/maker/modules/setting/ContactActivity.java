/*
 * Lets the user pick a contact and sets the audio passed in the intent as that contact's custom
 * ringtone. onCreate reads the audio_uri and audio_format extras, binds the contacts list to a
 * SimpleAdapter and asks for contact permission; only a grant runs loadContacts, which fills the
 * shared list. A tap writes the stored uri into the contact's CUSTOM_RINGTONE column and posts
 * RefreshContactPageEvent on the default EventBus on success. Either outcome is reported with a
 * toast and an analytics event carrying the format.
 */
package ringtone.maker.modules.setting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import mp3.cutter.ringtone.maker.mp3.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.modules.AppConstants;
import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.modules.event.RefreshContactPageEvent;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.util.AnalyticsUtil;

public class ContactActivity extends BasePermissionActivity implements AdapterView.OnItemClickListener {
	private ListView contactList;
	/**
	 * The same list object backs contactAdapter, so rows appear after adding to it and calling
	 * notifyDataSetChanged, and tap positions index it directly.
	 */
	private List<Map<String, String>> contacts = new ArrayList<>();
	private SimpleAdapter contactAdapter;
	private ContentResolver contentResolver;
	/**
	 * Written unchanged as the contact's custom ringtone value in onItemClick.
	 */
	private String audioUri;
	private String audioFormat;

	private Toolbar toolbar;

	private void initToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.main_contacts_page));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		// Alpha 0 makes the toolbar background fully transparent while the title and navigation
		// icon stay visible.
		toolbar.getBackground().setAlpha(0);
		toolbar.setNavigationIcon(R.drawable.ic_return);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * For each contact, sorted by sort_key, queries that contact's data rows and builds a map with
	 * name, phone and _id keys. Rows are read in cursor order, so a contact with several phone
	 * rows keeps the last one: numbers A then B leave phone = B.
	 */
	public void loadContacts() {
		Cursor contactsCursor = contentResolver.query(AudioDao.contactsUri(), null, null, null, "sort_key");
		if (contactsCursor != null) {
			while (contactsCursor.moveToNext()) {
				int contactId = contactsCursor.getInt(contactsCursor.getColumnIndex("_id"));
				Uri dataUri = Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + contactId + "/data");
				Cursor dataCursor = contentResolver.query(dataUri, null, null, null, null, null);
				Map<String, String> map = new HashMap<>();
				if (dataCursor == null) {
					return;
				}
				while (dataCursor.moveToNext()) {
					String data = dataCursor.getString(dataCursor.getColumnIndex("data1"));
					String mimeType = dataCursor.getString(dataCursor.getColumnIndex("mimetype"));
					// The part after "/" tells which kind of data the row holds
					String type = mimeType.substring(mimeType.indexOf("/") + 1, mimeType.length());
					// For example, a type of vnd.android.cursor.item/name yields name and
					// vnd.android.cursor.item/phone_v2 yields phone_v2; any other kind of row is
					// ignored.
					if (("name").equals(type)) {
						map.put("name", data);
					}
					if (("phone_v2").equals(type)) {
						map.put("phone", data);
					}
				}
				// Every contact gets a row even without name or phone data, shown with empty text.
				// This id string is what onItemClick appends to the contacts uri.
				map.put("_id",String.valueOf(contactId));
				dataCursor.close();
				contacts.add(map);
			}
			// Notified once after the whole loop, so the list updates in one step after all
			// contacts are read.
			contactAdapter.notifyDataSetChanged();
			contactsCursor.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		Intent intent = getIntent();
		// Without an intent the screen closes before any field or view is set up.
		if (intent == null) {
			finish();
		} else {
			audioUri = intent.getStringExtra("audio_uri");
			audioFormat = intent.getStringExtra("audio_format");
			contentResolver = getContentResolver();
			contactList = findViewById(R.id.ls_contact);
			contactAdapter = new SimpleAdapter(this, contacts, R.layout.list_item_layout,
					new String[]{"name", "phone"},
					new int[]{R.id.tv_title, R.id.tv_desc});
			contactList.setAdapter(contactAdapter);
			contactList.setOnItemClickListener(this);
			initToolbar();
			// The contact list loads only after a grant; on denial it stays empty and a toast
			// explains why.
			requestPermissions(getString(R.string.permission_contact_des), new PermissionCallback() {
				@Override
				public void onGranted() {
					loadContacts();
				}

				@Override
				public void onDenied() {
					ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.permission_no_contact_des));
				}
			}, AppConstants.CONTACTS_PERMISSIONS);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		contactList.setOnItemClickListener(null);
		contacts.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The format goes into the analytics bundle for both the success and the failure events.
		Bundle bundle = new Bundle();
		bundle.putString("audio_format", audioFormat);
		try {
		// An id that is empty or absent from the map counts as a failure without touching the
		// provider.
		String contactId = contacts.get(position).get("_id");
		if (TextUtils.isEmpty(contactId)) {
			ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.main_operation_contact_ringtone_failed_tip));
		} else {
			Uri contactUri = Uri.withAppendedPath(AudioDao.contactsUri(), contactId);
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, audioUri);

			// update returns the number of rows changed; 0 means the contact was not updated and
			// is reported like the exception case below.
			if (contentResolver.update(contactUri, values, null, null) == 0) {
				AnalyticsUtil.logEventWithParams(this.getApplicationContext(), "set_contact_direct_fail", bundle);
				ToastHelper.getInstance(this.getApplicationContext()).show(getString(R.string.main_operation_contact_ringtone_failed_tip));
			} else {
				// Posted only after a successful update, so subscribers refresh their contact
				// views.
				EventBus.getDefault().post(new RefreshContactPageEvent());
				ToastHelper.getInstance(this.getApplicationContext()).show(getString(R.string.main_operation_default_assign_contact_tip));
				AnalyticsUtil.logEventWithParams(this.getApplicationContext(), "set_contact_direct_success", bundle);
			}
		}
	} catch (Exception e) {
		// Any exception in the lookup or update, such as an out-of-range position, gets the same
		// failure event and toast as a zero-row update.
		AnalyticsUtil.logEventWithParams(this.getApplicationContext(), "set_contact_direct_fail", bundle);
		ToastHelper.getInstance(this.getApplicationContext()).show(getString(R.string.main_operation_contact_ringtone_failed_tip));
	}
	}
}
