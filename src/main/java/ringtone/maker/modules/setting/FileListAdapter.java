/*
 * Renders a list of File objects as rows, each showing the file's name and an icon: regular files
 * get the audio icon, anything else gets the folder icon. The adapter keeps the caller's list
 * reference rather than a copy, so the owner changes the list and then calls notifyDataSetChanged.
 */
package ringtone.maker.modules.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import mp3.cutter.ringtone.maker.mp3.R;

public class FileListAdapter extends BaseAdapter {
	private List<File> files;
	private LayoutInflater inflater;
	private Context context;

	private class ViewHolder {
		TextView fileNameText;
		ImageView fileTypeIcon;
	}

	public FileListAdapter(Context context, List<File> files) {
		this.files = files;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows rather than an exception.
		return files != null ? files.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are inflated and their views looked up only once; recycled rows reuse the
		// ViewHolder stored in their tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.item_file_list,
					parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.fileNameText = (TextView) convertView
					.findViewById(R.id.file_name);
			viewHolder.fileTypeIcon = (ImageView) convertView
					.findViewById(R.id.file_type);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		File file = (File) this.getItem(position);
		viewHolder.fileNameText.setText(file.getName());
		// isFile is false both for directories and for paths that no longer exist, so both show
		// the folder icon.
		if (file.isFile()) {
			viewHolder.fileTypeIcon
					.setImageResource(R.drawable.ic_bottom_original_audio_normal);
		} else {
			viewHolder.fileTypeIcon
					.setImageResource(R.drawable.ic_setting_file);
		}
		return convertView;
	}
}
