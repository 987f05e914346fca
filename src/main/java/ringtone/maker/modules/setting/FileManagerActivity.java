/*
 * Browses the file system, starting at the app's save path, to pick an audio file for editing. The
 * folder's entries live in files, which is shared with FileListAdapter: loadFiles refills it, and
 * each caller then calls notifyDataSetChanged. A tapped folder becomes currentDir and is listed,
 * and a tapped file opens in RingtoneEditActivity as an Audio. The up button moves to the parent
 * until the root is reached. The first listing waits for the storage permission.
 */
package ringtone.maker.modules.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mp3.cutter.ringtone.maker.mp3.R;

import ringtone.maker.dao.audio.MediaStoreQuery;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.AppConstants;
import ringtone.maker.modules.BasePermissionActivity;
import ringtone.maker.modules.main.RingtoneEditActivity;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.util.AppUtil;
import ringtone.maker.util.FileUtil;

public class FileManagerActivity extends BasePermissionActivity implements
		View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * navigateUp stops moving up once currentDir's absolute path equals this.
	 */
	private static String ROOT_PATH = "/";
	private String defaultPath;
	/**
	 * The folder being shown; pathText is set to its absolute path after each move.
	 */
	private File currentDir;
	private ListView fileList;
	private List<File> files = new ArrayList<>();
	private FileListAdapter adapter;
	private TextView pathText;

	private void initViews() {
		findViewById(R.id.back_up).setOnClickListener(this);
		findViewById(R.id.back_title).setOnClickListener(this);
		pathText = findViewById(R.id.audio_file_path);
		pathText.setText(currentDir.getAbsolutePath());
		fileList = findViewById(R.id.show_file_list);
		adapter = new FileListAdapter(getApplicationContext(), files);
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(this);
	}

	/**
	 * Replaces the list's contents with the folder's subfolders and the files whose extension
	 * FileUtil supports; folders are always kept. listFiles returns null for an unreadable path or
	 * a non-directory, which leaves the list empty. The adapter is not notified here.
	 */
	private void loadFiles(File path) {
		try {
			files.clear();
			File[] filePaths = path.listFiles();
			if (filePaths != null) {
				for (int i = 0; i < filePaths.length; i++) {
					File file = filePaths[i];
					if (!file.isFile() || FileUtil.isSupportedExtension(file.getAbsolutePath())) {
						files.add(file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the MediaStore entry for the path when there is one, otherwise an Audio holding only
	 * the path. A file that no longer exists is removed from the list and passed to
	 * AppUtil.deleteAudio instead of being opened.
	 */
	private void openAudio(String audioPath) {
		if (!TextUtils.isEmpty(audioPath)) {
			Audio audio = MediaStoreQuery.getInstance(getApplicationContext()).findAudioByPath(audioPath);
			if (audio == null) {
				audio = new Audio();
				audio.url = audioPath;
			}
			File file = new File(audio.url);
			if (file == null || !file.exists()) {
				files.remove(file);
				adapter.notifyDataSetChanged();
				AppUtil.deleteAudio(this, audio);
			} else {
				// The name passed to the editor comes from the file name and replaces any name the
				// MediaStore entry had.
				audio.name = file.getName();
				Intent intent = new Intent(this, RingtoneEditActivity.class);
				intent.putExtra("audio_file", audio);
				intent.putExtra("edit_mode_by_soundfile", false);
				startActivity(intent);
			}
		}
	}

	/**
	 * Lists the parent before moving currentDir to it, for example from /storage/emulated/0 to
	 * /storage/emulated. At / getParent is null, so nothing moves, though the adapter is still
	 * notified.
	 */
	private void navigateUp() {
		if (currentDir != null && currentDir.getParent() != null) {
			if (!currentDir.getAbsolutePath().equals(FileManagerActivity.ROOT_PATH)) {
				loadFiles(currentDir.getParentFile());
				currentDir = currentDir.getParentFile();
				pathText.setText(currentDir.getAbsolutePath());
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_up:
				navigateUp();
				break;
			case R.id.back_title:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager);
		defaultPath = FileUtil.getSavePath(this);
		currentDir = new File(defaultPath);
		// The views come first: a grant given at once calls onGranted before this method returns.
		initViews();
		requestPermissions(getString(R.string.permission_sd_des), new PermissionCallback() {
			@Override
			public void onGranted() {
				loadFiles(currentDir);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onDenied() {
				ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.permission_no_sd_des));
			}
		}, AppConstants.STORAGE_PERMISSIONS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fileList != null) {
			fileList.setOnItemClickListener(null);
		}
		if (files != null) {
			files.clear();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = (File) adapter.getItem(position);
		if (file != null) {
			if (file.isFile()) {
				openAudio(file.getAbsolutePath());
			} else {
				currentDir = file;
				// A folder the app cannot write is not entered: a toast is shown and the view
				// returns to the save path instead.
				if (currentDir != null && !currentDir.canWrite()) {
					ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.select_save_path_error));
					String path = FileUtil.getSavePath(getApplicationContext());
					currentDir = new File(path);
				}
				pathText.setText(currentDir.getAbsolutePath());
				loadFiles(currentDir);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
