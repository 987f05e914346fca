/*
 * Supplies contact rows to a ListView. Each row shows the contact's name, the title of its custom
 * ringtone when that URI resolves, and the photo loaded through Glide with a circle crop, or a
 * default head icon. setContacts copies the given list into an internal one that getView reads.
 * The adapter does not call notifyDataSetChanged itself.
 */
package ringtone.maker.modules.main;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.util.ArrayList;
import java.util.List;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.dao.entity.Contact;
import ringtone.maker.third.CircleCrop;

public class ContactAdapter extends BaseAdapter {
	
	private Context context;
	private List<Contact> contacts;

	public ContactAdapter(Context context) {
		this.context = context;
	}

	/**
	 * A null argument keeps the current contents. Otherwise the internal list is created once and
	 * its contents are replaced, so the caller's own list is never held.
	 */
	public void setContacts(List<Contact> list) {
		if (null != list) {
			if (null == contacts) {
				contacts = new ArrayList<Contact>();
			}
			contacts.clear();
			contacts.addAll(list);
		}
	}

	@Override
	public int getCount() {
		// Before the first setContacts the adapter reports no rows.
		return contacts != null ? contacts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return contacts != null ? contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled through a ViewHolder kept in the view's tag. Title, description
		// visibility and icon are set on every call, so a recycled row shows the right data.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.list_item_layout, null);
			holder = new ViewHolder();
			holder.icon = convertView.findViewById(R.id.iv_content);
			holder.title = convertView.findViewById(R.id.tv_title);
			holder.desc = convertView.findViewById(R.id.tv_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contact contact = contacts.get(position);
		holder.title.setText(contact.name);

		// The description shows only when the contact's custom ringtone URI resolves to a
		// Ringtone. Otherwise it is hidden but keeps its space, also on a recycled row.
		Ringtone ringtone = null;
		if (null != contact.customRingtone && contact.customRingtone.length() > 0) {
			ringtone = RingtoneManager.getRingtone(context, Uri.parse(contact.customRingtone));
		}
		if (ringtone != null) {
			holder.desc.setVisibility(View.VISIBLE);
			holder.desc.setText(ringtone.getTitle(context));
		} else {
			holder.desc.setVisibility(View.INVISIBLE);
		}

		if (!TextUtils.isEmpty(contact.photoUri)) {
			// An exception while setting up the load is printed and leaves the icon as it was.
			// Load errors inside Glide show the default head instead.
			try {
				Glide.with(context).load(contact.photoUri)
						.placeholder(R.drawable.ic_default_head)
						.error(R.drawable.ic_default_head).transform(new BitmapTransformation[]{new CircleCrop(context)}).into(holder.icon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			holder.icon.setImageResource(R.drawable.ic_default_head);
		}

		return convertView;
	}
	
	class ViewHolder {
		ImageView icon;
		TextView title;
		TextView desc;
	}

}
