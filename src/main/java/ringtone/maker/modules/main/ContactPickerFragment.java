/*
 * Lists the device's contacts, filters them from the action-bar search field, and sets a picked
 * system ringtone as one contact's custom ringtone. Contacts are loaded in
 * requestContactPermission: once permission is granted, a background task reads them through
 * AudioDao and posts the list to ContactsHandler, which fills the adapter on the main thread. A
 * tap stores selectedContact and opens the system ringtone picker with request code 1.
 * onActivityResult writes the picked URI to the contacts provider and patches the in-memory
 * entries. clickEnabled blocks further taps while the picker is open.
 */
package ringtone.maker.modules.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Contact;
import ringtone.maker.modules.AppConstants;
import ringtone.maker.modules.BaseFragment;
import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.third.task.CustomAsyncTask;
import ringtone.maker.third.task.TaskManager;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.util.AnalyticsUtil;

public class ContactPickerFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {
    private ListView contactListView;
    private ContactAdapter adapter;
    private TaskManager taskExecutor;
    /**
     * Full contact list. It is created once in initViews and refilled in place by ContactsHandler,
     * so it stays null until the view exists.
     */
    private List<Contact> contacts;
    /**
     * Search results. It holds references taken from contacts and is created lazily on the first
     * filterContacts call.
     */
    private List<Contact> filteredContacts;
    private ContactsHandler contactsHandler;
    private SearchView searchView;

    private MainFragment.PageType currentPage = MainFragment.PageType.CONTACT_PAGE;
    public boolean loadPending = true;
    /**
     * Contact whose ringtone is being picked. It is set on tap and read again in onActivityResult,
     * so it must survive until the picker returns.
     */
    private Contact selectedContact;
    /**
     * Tap guard. A tap clears it, and it is set back when the picker returns, fails to start, or
     * the tapped row has no item.
     */
    private boolean clickEnabled = true;

    @Override
    protected int getLayoutId() {
        return R.layout.contacts_fragment_layout;
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        initViews(view);
    }

    private void initViews(View view) {
        contacts = new ArrayList<>();

        contactListView = view.findViewById(R.id.list_view);
        // Hidden until loaded data or a non-empty search result makes it visible.
        contactListView.setVisibility(View.INVISIBLE);
        // create the adapter
        adapter = new ContactAdapter(getContext());

        contactListView.setOnItemClickListener(this);
        contactListView.setAdapter(adapter);
    }

    public void requestContactPermission() {
        if (activity != null) {
            activity.requestPermissions(getString(R.string.permission_contact_des),
                    new BasePermissionActivity.PermissionCallback() {

                        @Override
                        public void onGranted() {
                            // The executor is created on the first grant and reused. onDestroy
                            // cancels it and nulls it, so a later grant builds a new one.
                            if (taskExecutor == null) {
                                taskExecutor = new TaskManager(1, 8, 10);
                            }
                            CustomAsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>() {
                                @Override
                                public Void doInBackground(Void... params) {
                                    ArrayList<Contact> temp = new ArrayList<>();
                                    temp.clear();
                                    temp.addAll(AudioDao.getContacts(activity.getApplication(), null));

                                    // Results go through the handler because this runs off the
                                    // main thread. A message posted after onDestroy is still
                                    // handled, but adapter is null by then, so handleMessage drops
                                    // it.
                                    if (contactsHandler != null) {
                                        Message msg = contactsHandler.obtainMessage();
                                        msg.what = 0;
                                        msg.obj = temp;
                                        contactsHandler.sendMessage(msg);
                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                }
                            };

                            taskExecutor.execute(task);

                        }

                        @Override
                        public void onDenied() {
                            ToastHelper.getInstance(activity).show(
                                    getString(R.string.permission_no_contact_des));
                        }
                    },
                    AppConstants.CONTACTS_PERMISSIONS);
        }
    }

    /**
     * SearchView reports iconified while collapsed, so a non-iconified view means the search field
     * is open.
     */
    public boolean isSearchExpanded() {
        return searchView != null && !searchView.isIconified();
    }

    public void collapseSearch() {
        if (searchView != null) {
            searchView.onActionViewCollapsed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The guard is reopened for every result, including a cancel, so the list accepts taps
        // again.
        clickEnabled = true;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 1 matches startRingtonePicker. A null picked URI makes saveContactRingtone
                // return false, so nothing is refreshed.
                case 1:
                    Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (saveContactRingtone(uri)) {
                        refreshAfterRingtoneChange(uri);
                    }
                    break;
            }
        }
    }

    private boolean saveContactRingtone(Uri uri) {
        boolean result = false;
        try {
            if (selectedContact != null && uri != null) {
                // The row URI is the provider base from AudioDao with the contact id appended.
                // CUSTOM_RINGTONE takes the ringtone URI as a string.
                Uri contactUri = Uri.withAppendedPath(AudioDao.contactsUri(),
                        selectedContact.contactId);
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
                int rows = activity.getContentResolver().update(contactUri, values, null, null);
                // Zero updated rows means no row was changed. The user sees a toast and the method
                // returns false.
                if (rows == 0) {
                    AnalyticsUtil.logEvent(activity, "set_contact_fail");
                    ToastHelper.getInstance(activity).show(
                            getString(R.string.main_operation_contact_ringtone_failed_tip));
                } else {
                    AnalyticsUtil.logEvent(activity, "set_contact_success");
                }
                result = rows != 0;
            }
        } catch (Throwable t) {
            // An exception from the provider is logged as a failure too, but shows no toast, and
            // result stays false.
            AnalyticsUtil.logEvent(activity, "set_contact_fail");
            t.printStackTrace();
        }
        return result;
    }

    private void refreshAfterRingtoneChange(Uri uri) {
        if (adapter == null || contactListView == null) {
            return;
        }

        // Entries are found by equals. Because filteredContacts is filled from contacts, both
        // blocks often change the same object. The second block still matters after a reload, when
        // the two lists can hold different instances.
        if (selectedContact != null && contacts != null && contacts.contains(selectedContact)
                && uri != null) {
            int index = contacts.indexOf(selectedContact);
            Contact c = contacts.get(index);
            c.customRingtone = uri.toString();
        }

        if (selectedContact != null && filteredContacts != null && filteredContacts.contains(
                selectedContact) && uri != null) {
            int index = filteredContacts.indexOf(selectedContact);
            Contact c = filteredContacts.get(index);
            c.customRingtone = uri.toString();
        }

        // Rebinds whichever list is on screen. An expanded search with a query keeps showing its
        // filtered results; with none it shows the whole list, as filterContacts does.
        if (isSearchExpanded() && !TextUtils.isEmpty(searchView.getQuery())) {
            adapter.setContacts(filteredContacts);
            adapter.notifyDataSetChanged();
        } else {
            adapter.setContacts(contacts);
            adapter.notifyDataSetChanged();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            currentPage = (MainFragment.PageType) args.getSerializable("current_page");
        }

        // The handler is bound to the looper of the thread running onCreate, the main thread, so
        // the loader's messages are handled there.
        contactsHandler = new ContactsHandler();
        clickEnabled = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_contact_fragment, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_search);
        if (menuItem != null) {
            // Each keystroke refilters. Returning false leaves the default SearchView handling in
            // place.
            searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filterContacts(newText);
                    return false;
                }
            });
        }
    }

    /**
     * Rebuilds filteredContacts from contacts using a case-sensitive substring match on name or
     * number. An empty query shows the full list instead. With no contacts loaded, or before the
     * view exists, it only clears the results. Example: a stored number "138 0013-8000" is
     * normalised to "13800138000", so the query "0013800" matches it.
     */
    private void filterContacts(String newText) {
        if (filteredContacts == null) {
            filteredContacts = new ArrayList<>();
        }

        if (contacts == null || contacts.size() <= 0 || adapter == null || contactListView == null) {
            filteredContacts.clear();
            return;
        }

        filteredContacts.clear();

        if (TextUtils.isEmpty(newText)) {
            contactListView.setVisibility(View.VISIBLE);
            adapter.setContacts(contacts);
            adapter.notifyDataSetChanged();
        } else {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                if (!TextUtils.isEmpty(contact.number)) {
                    // The normalisation writes back into the shared Contact, so the list shows the
                    // stripped number from then on.
                    contact.number = contact.number.replaceAll(" ", "").replaceAll("-", "");
                }
                if ((!TextUtils.isEmpty(contact.name) && contact.name.contains(newText))
                        || (!TextUtils.isEmpty(contact.number) && contact.number.contains(newText))) {
                    filteredContacts.add(contact);
                }
            }

            // An empty result hides the list rather than showing it empty.
            if (filteredContacts.size() <= 0) {
                contactListView.setVisibility(View.INVISIBLE);
            } else {
                contactListView.setVisibility(View.VISIBLE);
            }

            adapter.setContacts(filteredContacts);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued messages keeps a late contact load from reaching a torn-down list.
        if (contactsHandler != null) {
            contactsHandler.removeCallbacksAndMessages(null);
        }
        if (taskExecutor != null) {
            // Cancels the running loader. Nulling the field makes a later permission grant create
            // a fresh executor.
            taskExecutor.cancelAll(true);
            taskExecutor = null;
        }

        if (contactListView != null) {
            contactListView.setOnItemClickListener(null);
        }

        if (contacts != null) {
            contacts.clear();
        }

        if (filteredContacts != null) {
            filteredContacts.clear();
        }

        adapter = null;
        clickEnabled = true;
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Closing the menu ends the search: the listener is detached, the results are cleared, and
        // refreshList puts the full list back.
        super.onDestroyOptionsMenu();
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }

        if (filteredContacts != null) {
            filteredContacts.clear();
        }

        refreshList();
    }

    private void refreshList() {
        if (contacts != null && adapter != null) {
            adapter.setContacts(contacts);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        // With no contact selected the guard is reopened, so the first tap always passes it.
        if (selectedContact == null) {
            clickEnabled = true;
        }

        if (clickEnabled) {
            // Later taps return early until onActivityResult or a failure path sets the flag back.
            clickEnabled = false;
        } else {
            return;
        }

        Contact contact = (Contact) adapter.getItem(position);
        if (contact == null) {
            clickEnabled = true;
            return;
        }

        selectedContact = contact;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // empty update on the contacts provider before opening the picker
                Uri contactUri = Uri.withAppendedPath(AudioDao.contactsUri(), "0");
                ContentValues values = new ContentValues();
                activity.getContentResolver().update(contactUri, values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        startRingtonePicker(contact);
    }

    private void startRingtonePicker(Contact contact) {
        try {
            // The picker opens on the contact's stored custom ringtone if there is one, else on
            // the system default ringtone URI.
            Uri existing = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (!TextUtils.isEmpty(contact.customRingtone)) {
                existing = Uri.parse(contact.customRingtone);
            }
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_RINGTONE);
            // Hiding silent leaves out the entry that would return no URI.
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
            startActivityForResult(i, 1);
        } catch (Exception e) {
            // If the picker cannot start, the guard and the selection are reset so the next tap
            // works.
            e.printStackTrace();
            clickEnabled = true;
            selectedContact = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stores the page type under "current_page", the key onCreate reads back.
     */
    public static ContactPickerFragment newInstance(String title, int iconResId,
                                                    MainFragment.PageType pageType) {
        ContactPickerFragment fragment = new ContactPickerFragment();
        fragment.setTitle(title);
        fragment.setIconResId(iconResId);

        Bundle args = new Bundle();
        args.putSerializable("current_page", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    private class ContactsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The same contacts instance is cleared and refilled. The update is skipped if
                    // the view is not built yet or onDestroy has dropped the adapter. An empty
                    // load hides the list.
                    ArrayList<Contact> list = (ArrayList<Contact>) msg.obj;
                    if (list != null && contacts != null && adapter != null
                            && contactListView != null) {
                        contacts.clear();
                        contacts.addAll(list);
                        if (contacts.size() <= 0) {
                            contactListView.setVisibility(View.INVISIBLE);
                        } else {
                            contactListView.setVisibility(View.VISIBLE);
                        }
                        adapter.setContacts(contacts);
                        adapter.notifyDataSetChanged();
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
