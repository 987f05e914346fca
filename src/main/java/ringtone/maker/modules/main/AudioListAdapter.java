/*
 * Shows a list of audio entries as rows with name, duration, size, a type label and a type-colored
 * border, and drives the actions a user can take on each row. The play button of a row goes
 * through the shared PlayerController, and the menu button opens a dialog for share, rename,
 * delete, details, setting the audio as default ringtone, notification or alarm, assigning it to a
 * contact, and changing its type. Every dialog reuses the single dialog field and swaps its
 * content view, so only one of them is visible at a time. The page type set through setPageType
 * decides which storage a rename or delete touches, which analytics names are logged and which
 * EventBus refresh events are posted. The adapter never redraws its own rows: after replaceItems
 * the caller must notify the list, and after a change the pages listening for the posted events
 * reload the data.
 */
package ringtone.maker.modules.main;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mp3.cutter.ringtone.maker.mp3.R;

import org.greenrobot.eventbus.EventBus;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.c.PlayerController;
import ringtone.maker.modules.event.RefreshEditedPageEvent;
import ringtone.maker.modules.event.RefreshMainPageEvent;
import ringtone.maker.modules.event.ResetIsRefreshData;
import ringtone.maker.modules.event.SetActualDefaultRingtoneUri;
import ringtone.maker.modules.setting.ContactActivity;
import ringtone.maker.third.toast.ToastHelper;
import ringtone.maker.util.AnalyticsUtil;
import ringtone.maker.util.AppUtil;
import ringtone.maker.util.FileUtil;

/**
 * Serves one list page; the same class backs the audio page and the edited page, told apart only
 * by pageType.
 */
public class AudioListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Owned by the adapter: replaceItems copies entries into it, so later changes to the caller's
     * list do not show up here.
     */
    private List<Audio> audioList;
    /**
     * Defaults to the audio page, so an adapter whose page type is never set renames through the
     * media store and deletes the media store row and the file.
     */
    private MainFragment.PageType pageType = MainFragment.PageType.AUDIO_PAGE;

    /**
     * The four dialog views below are inflated lazily on first use and then kept, so each later
     * call only rebinds texts and listeners for the current audio.
     */
    private View renameDialogView;
    private View deleteDialogView;
    private View detailsDialogView;
    private View settingsDialogView;
    /**
     * One dialog instance is shared by the menu and by every follow-up dialog; each show path
     * either creates it on first use or replaces its content view.
     */
    private Dialog dialog;

    /**
     * Obtained through getInstance, so the play state read in getView is the same one that
     * togglePlayback changes.
     */
    private PlayerController player;
    /**
     * Written by the radio group listener and read by the OK button of the type dialog, so the
     * last checked button decides the saved type.
     */
    private int selectedTypeIndex;


    /**
     * The list starts empty and the player is fetched once, so getView can read the play state
     * without any setup call.
     */
    public AudioListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        audioList = new ArrayList<>();
        player = PlayerController.getInstance(context);
    }

    /**
     * A null argument leaves the current entries untouched; otherwise the list is cleared and
     * refilled. There is no notifyDataSetChanged call here, so the list view redraws only when the
     * caller triggers it.
     */
    public void replaceItems(List<Audio> audios) {
        if (audios != null) {
            if (audioList == null) {
                audioList = new ArrayList<>();
            }
            audioList.clear();
            audioList.addAll(audios);
        }
    }

    public void setPageType(MainFragment.PageType pageType) {
        this.pageType = pageType;
    }

    @Override
    public int getCount() {
        return audioList != null ? audioList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return audioList != null ? audioList.get(position) : null;
    }

    /**
     * The position doubles as the id, so ids are not stable across a replaceItems call that
     * reorders entries.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled: the holder is built once per inflated view and stored as its tag, and
     * every call rebinds all texts, icons, the border and both click listeners, so no value from a
     * previous audio is left on a reused row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Audio audio = audioList.get(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_audio_list, parent, false);

            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.tv_title);
            holder.durationView = convertView.findViewById(R.id.tv_time_size);
            holder.sizeView = convertView.findViewById(R.id.tv_size);
            holder.previewIcon = convertView.findViewById(R.id.iv_preview);
            holder.menuButton = convertView.findViewById(R.id.tv_menu);
            holder.playView = convertView.findViewById(R.id.tv_play);
            holder.typeView = convertView.findViewById(R.id.tv_type);
            holder.container = convertView.findViewById(R.id.item_container);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(audio.name);

        // A row counts as the one in the player only when the player has a current audio with a
        // non-empty url equal to this row's url; it then shows stop while playing and play while
        // paused or stopped. All other rows show play.
        if (player.getCurrentAudio() != null && !TextUtils.isEmpty(player.getCurrentAudio().url) && TextUtils.equals(player.getCurrentAudio().url, audio.url)) {
            if (player.isPlaying()) {
                holder.playView.setText(context.getResources().getText(R.string.stop));
            } else {
                holder.playView.setText(context.getResources().getText(R.string.play));
            }
        } else {
            holder.playView.setText(context.getResources().getText(R.string.play));
        }

        holder.durationView.setText(AppUtil.formatDuration(audio.duration));
        holder.sizeView.setText(FileUtil.formatFileSize(audio.size));
        holder.typeView.setText(typeLabel(audio));

        // New listeners are set on each bind so that a recycled row acts on the audio it now
        // shows, not on the one it showed before.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(audio);
            }
        });

        bindTypeIcon(holder, audio);

        holder.playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(audio);
            }
        });

        return convertView;
    }

    /**
     * Maps the stored type string to a localized label. A null type gives the untranslated literal
     * shown, and any type outside the five known strings falls back to the music label, matching
     * the music icon chosen by bindTypeIcon.
     */
    private String typeLabel(Audio audio) {
        String typeStr;
        if (audio.type == null) {
            typeStr = "UnKnown";
        } else {
            switch (audio.type) {
                case "Ringtone":
                    typeStr = context.getResources().getString(R.string.type_ringtone);
                    break;
                case "Alarm":
                    typeStr = context.getResources().getString(R.string.type_alarm);
                    break;
                case "Notification":
                    typeStr = context.getResources().getString(R.string.type_notification);
                    break;
                case "Music":
                    typeStr = context.getResources().getString(R.string.type_music);
                    break;
                case "Record":
                    typeStr = context.getResources().getString(R.string.type_record);
                    break;
                default:
                    typeStr = context.getResources().getString(R.string.type_music);
                    break;
            }
        }
        return typeStr;
    }

    /**
     * Sets the row icon from the type and, for non-null types, the border stroke; an unknown type
     * string gets the music icon and the green music border.
     */
    private void bindTypeIcon(ViewHolder holder, Audio audio) {
        if (audio.type == null) {
            holder.previewIcon.setImageResource(R.drawable.ic_edit_play);
        } else {
            // The container's background must be a GradientDrawable or this cast throws. With a
            // null type this branch is skipped and the stroke is left as it was. mutate() gives
            // this row its own drawable state, so the stroke does not reach the other rows.
            GradientDrawable gd = (GradientDrawable) holder.container.getBackground().mutate();
            switch (audio.type) {
                case "Ringtone":
                    holder.previewIcon.setImageResource(R.drawable.ic_ringtones);
                    applyTypeStroke(gd, audio.url, R.color.purple);
                    break;
                case "Alarm":
                    holder.previewIcon.setImageResource(R.drawable.ic_alarm);
                    applyTypeStroke(gd, audio.url, R.color.pink);
                    break;
                case "Notification":
                    holder.previewIcon.setImageResource(R.drawable.ic_notifications);
                    applyTypeStroke(gd, audio.url, R.color.n_yellow);
                    break;
                case "Music":
                    holder.previewIcon.setImageResource(R.drawable.ic_music);
                    applyTypeStroke(gd, audio.url, R.color.m_green);
                    break;
                // Recordings always get the orange border, whatever folder they are in, unlike the
                // other types, which go through applyTypeStroke.
                case "Record":
                    holder.previewIcon.setImageResource(R.drawable.ic_callrecorder);
                    gd.setStroke(context.getResources().getDimensionPixelSize(R.dimen.item_size), context.getResources().getColor(R.color.orange));
                    break;
                default:
                    holder.previewIcon.setImageResource(R.drawable.ic_music);
                    applyTypeStroke(gd, audio.url, R.color.m_green);
                    break;
            }
        }
    }

    // Files in the app's own audio folder get the type color as border, all others a white one.
    private void applyTypeStroke(GradientDrawable gd, String path, int colorRes) {
        if (path.contains("RingtoneMaker/Audio")) {
            gd.setStroke(context.getResources().getDimensionPixelSize(R.dimen.item_size), context.getResources().getColor(colorRes));
        } else {
            gd.setStroke(context.getResources().getDimensionPixelSize(R.dimen.item_size), context.getResources().getColor(R.color.white));
        }
    }

    /**
     * Play button logic: with no current audio the tapped one is opened; tapping the current audio
     * pauses it while playing, resumes it while paused and reopens it in any other state; tapping
     * a different audio stops the current one before opening the new one.
     */
    private void togglePlayback(Audio audio) {
        Audio currentAudio = player.getCurrentAudio();
        if (currentAudio == null) {
            player.open(audio);
        } else {
            // Compared by url, so two entries pointing at the same file count as the same track.
            if (audio.url.equals(currentAudio.url)) {
                if (player.isPlaying()) {
                    player.pause();
                } else if (player.isPaused()) {
                    player.start();
                } else {
                    player.open(audio);
                }
            } else {
                player.stop();
                player.open(audio);
            }
        }
        // Only playback taps are logged, with a name that depends on the page; a page type other
        // than these two logs nothing.
        if (MainFragment.PageType.AUDIO_PAGE == pageType) {
            AnalyticsUtil.logEvent(context, "RTMaker_main_list_play");
        } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
            AnalyticsUtil.logEvent(context, "RTMaker_edited_list_play");
        }
    }

    /**
     * Posts the refresh event for the page this adapter serves, so only that page reloads its list
     * after a rename or delete.
     */
    private void postRefreshEvent() {
        if (MainFragment.PageType.AUDIO_PAGE == pageType) {
            EventBus.getDefault().post(new RefreshMainPageEvent());
        }
        else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
            EventBus.getDefault().post(new RefreshEditedPageEvent());
        }
    }

    /**
     * Posts a reset aimed at the other page: a delete on the audio page marks the edited page, and
     * a delete on the edited page marks the audio page, since a removed file may appear on both
     * lists.
     */
    private void postResetRefresh() {
        if (MainFragment.PageType.AUDIO_PAGE == pageType) {
            ResetIsRefreshData event = new ResetIsRefreshData();
            event.setReset(true);
            event.setResetPage(MainFragment.PageType.EDITEDAUDIO_PAGE);
            EventBus.getDefault().post(event);
        }
        else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
            ResetIsRefreshData event = new ResetIsRefreshData();
            event.setReset(true);
            event.setResetPage(MainFragment.PageType.AUDIO_PAGE);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Refreshes both pages at once; used after a type change, because the type label and border
     * show on both lists.
     */
    private void postRefreshAll() {
        EventBus.getDefault().post(new RefreshMainPageEvent());
        EventBus.getDefault().post(new RefreshEditedPageEvent());
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView titleView;
        TextView durationView;
        TextView sizeView;
        ImageView menuButton;
        ImageView previewIcon;
        TextView playView;
        TextView typeView;

        FrameLayout container;
    }

    /**
     * The menu layout is inflated anew on every call and bound to the audio passed in; one shared
     * listener switches on the tapped view's id.
     */
    private void showItemMenu(final Audio audio) {

        // Inflated with the application context instead of the adapter's context.
        View root = View.inflate(context.getApplicationContext(), R.layout.dialog_item_menu, null);
        if (root != null) {
            TextView renameView = root.findViewById(R.id.tv_rename);
            // Rename is offered on both pages: the edited page renames the stored name, the audio
            // page the media title (see showRenameDialog).
            if (pageType == MainFragment.PageType.AUDIO_PAGE) {
                renameView.setVisibility(View.VISIBLE);
            } else {
                renameView.setVisibility(View.VISIBLE);
            }

            // Creating the dialog also shows it through AppUtil; later calls reuse the instance
            // and only swap in the menu content.
            if (dialog == null) {
                dialog = AppUtil.showCenteredDialog(context, root);
            } else {
                dialog.setContentView(root);
            }

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // Share and the follow-up dialogs for delete, details and settings do not dismiss the
            // menu first: share leaves it open, and the others replace the menu content inside the
            // same dialog.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tv_share:
                            AppUtil.shareAudioFile(context, audio.url);
                            if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "main_shared");
                            } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "edited_shared");
                            }
                            break;
                        // Rename dismisses the menu before showRenameDialog shows the same dialog
                        // again with the rename content.
                        case R.id.tv_rename:
                            dialog.dismiss();
                            showRenameDialog(audio);
                            if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "main_rename");
                            } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "edited_rename");
                            }
                            break;
                        case R.id.tv_delete:
                            showDeleteConfirm(audio);
                            if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "main_delete");
                            } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "edited_delete");
                            }
                            break;

                        case R.id.tv_details:
                            showDetails(audio);
                            break;

                        // The three default-sound actions only post a SetActualDefaultRingtoneUri
                        // event carrying the audio and the RingtoneManager type; the actual
                        // setting is done by whoever subscribes to that event.
                        case R.id.tv_ringtone:
                            dialog.dismiss();
                            SetActualDefaultRingtoneUri ringtoneEvent = new SetActualDefaultRingtoneUri();
                            ringtoneEvent.setAudio(audio);
                            ringtoneEvent.setType(RingtoneManager.TYPE_RINGTONE);
                            EventBus.getDefault().post(ringtoneEvent);
                            if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "main_set_default_ringtone");
                            } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "edited_set_default_ringtone");
                            }
                            break;

                        case R.id.tv_notification:
                            dialog.dismiss();
                            SetActualDefaultRingtoneUri notificationEvent = new SetActualDefaultRingtoneUri();
                            notificationEvent.setAudio(audio);
                            notificationEvent.setType(RingtoneManager.TYPE_NOTIFICATION);
                            EventBus.getDefault().post(notificationEvent);
                            if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "main_set_default_nf");
                            } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "edited_set_default_nf");
                            }
                            break;

                        case R.id.tv_alarm:
                            dialog.dismiss();
                            SetActualDefaultRingtoneUri alarmEvent = new SetActualDefaultRingtoneUri();
                            alarmEvent.setAudio(audio);
                            alarmEvent.setType(RingtoneManager.TYPE_ALARM);
                            EventBus.getDefault().post(alarmEvent);
                            if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "main_set_default_alarm");
                            } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                                AnalyticsUtil.logEvent(context, "edited_set_default_alarm");
                            }
                            break;

                        // The menu is dismissed first; when no content URI can be built for the
                        // audio, nothing else happens and no analytics event is logged.
                        case R.id.tv_contact_list:
                            dialog.dismiss();
                            Uri audioUri = AudioDao.buildContentUri(audio.url, String.valueOf(audio.audioId));
                            // The contact screen receives the URI as a string plus the file
                            // extension taken from the url.
                            if (audioUri != null) {
                                Intent intent = new Intent(context, ContactActivity.class);
                                intent.putExtra("audio_uri", audioUri.toString());
                                intent.putExtra("audio_format", FileUtil.getFileExtension(audio.url));
                                context.startActivity(intent);
                                if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                                    AnalyticsUtil.logEvent(context, "main_set_ac");
                                } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                                    AnalyticsUtil.logEvent(context, "edited_set_ac");
                                }
                            }
                            break;

                        case R.id.tv_setting:
                            showAdvancedSettings(audio);
                            break;
                        default:
                            break;
                    }
                }
            };
            // Each menu entry must be wired here; an entry present in the layout but missing from
            // this list does nothing when tapped.
            root.findViewById(R.id.tv_rename).setOnClickListener(listener);
            root.findViewById(R.id.tv_share).setOnClickListener(listener);
            root.findViewById(R.id.tv_delete).setOnClickListener(listener);

            root.findViewById(R.id.tv_details).setOnClickListener(listener);

            root.findViewById(R.id.tv_ringtone).setOnClickListener(listener);
            root.findViewById(R.id.tv_notification).setOnClickListener(listener);
            root.findViewById(R.id.tv_alarm).setOnClickListener(listener);

            root.findViewById(R.id.tv_contact_list).setOnClickListener(listener);

            root.findViewById(R.id.tv_setting).setOnClickListener(listener);

        }
    }

    /**
     * Shows the rename dialog with the current name pre-filled and the cursor at its end, and on
     * save writes the new name to the store that matches the page.
     */
    private void showRenameDialog(final Audio audio) {
        // The cached view keeps its last text and listeners; both are overwritten below on each
        // call, so the save button always acts on the audio passed in.
        if (renameDialogView == null) {
            renameDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rename, null);
        }

        if (renameDialogView != null) {
            if (dialog == null) {
                dialog = AppUtil.showCenteredDialog(context, renameDialogView);
            } else {
                dialog.setContentView(renameDialogView);
            }

            dialog.show();

            final EditText editText = renameDialogView.findViewById(R.id.filename);
            editText.setText(audio.name);
            if (!TextUtils.isEmpty(audio.name)) {
                editText.requestFocus();
                editText.setSelection(audio.name.length());
            }

            renameDialogView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.hideKeyboard(editText);
                    String name = editText.getText().toString().trim();
                    // A name that is empty after trimming shows a toast and leaves the dialog
                    // open; an unchanged name closes the dialog without writing anything or
                    // refreshing the page.
                    if (TextUtils.isEmpty(name)) {
                        ToastHelper.getInstance(context).show(context.getString(R.string.edit_empty));
                    } else if (TextUtils.equals(name, audio.name)) {
                        dialog.dismiss();
                    } else {
                        // On the edited page only the name column of the app's own Audio table is
                        // updated, matched by audio_id. On the audio page the file is renamed
                        // through FileUtil with the media store URI, and a false result only shows
                        // a toast.
                        if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            AudioDao.updateRows(context,
                                    "Audio",
                                    values,
                                    "audio_id=?",
                                    new String[]{String.valueOf(audio.audioId)});
                        } else if (!FileUtil.renameAudioFile(context, String.valueOf(audio.audioId), AudioDao.buildContentUri(audio.url, String.valueOf(audio.audioId)), name)) {
                            ToastHelper.getInstance(context).show(context.getString(R.string.rename_failed_tip));
                        }
                        // Runs after both branches, so the dialog closes and the page refreshes
                        // even when the rename failed.
                        dialog.dismiss();
                        postRefreshEvent();
                    }
                }
            });

            renameDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.hideKeyboard(editText);
                    dialog.dismiss();
                }
            });

            // The keyboard is shown 100 ms later, after the dialog show call above has been
            // handled, with focus already on the text field.
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtil.showKeyboard(editText);
                }
            }, 100);
        }
    }

    /**
     * The confirm dialog only deletes when OK is tapped; cancel just closes it. Both outcomes are
     * logged per page.
     */
    private void showDeleteConfirm(final Audio audio) {
        if (deleteDialogView == null) {
            deleteDialogView = LayoutInflater.from(context).inflate(R.layout.delete_confirm_dialog, null);
        }

        if (deleteDialogView != null) {
            if (dialog == null) {
                dialog = AppUtil.showCenteredDialog(context, deleteDialogView);
            } else {
                dialog.setContentView(deleteDialogView);
            }

            dialog.show();

            // The dialog is dismissed before the delete runs, so the result toast appears with no
            // dialog left on screen.
            deleteDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    deleteAudio(audio);
                    if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                        AnalyticsUtil.logEvent(context, "main_delete_yes");
                    } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                        AnalyticsUtil.logEvent(context, "edited_delete_yes");
                    }
                }
            });

            deleteDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                        AnalyticsUtil.logEvent(context, "main_delete_no");
                    } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                        AnalyticsUtil.logEvent(context, "edited_delete_no");
                    }
                }
            });
        }
    }


    /**
     * On the audio page the media store row is deleted through the content resolver, then the file
     * on disk. It succeeds when a row was deleted or the file is gone. Any exception, for example
     * a refused delete, ends as the failure toast.
     */
    private void deleteAudio(Audio audio) {
        if (MainFragment.PageType.AUDIO_PAGE == pageType) {
            try {
                int deleteCount = context.getContentResolver().delete(AudioDao.buildContentUri(audio.url, String.valueOf(audio.audioId)), null, null);
                // The file is deleted even when the resolver removed no row, so a file missing
                // from the media store can still be removed from disk.
                File file = new File(audio.url);
                if (file != null && file.exists()) {
                    file.delete();
                }
                // Success needs only one of the two: for example, a count of 0 with the file gone,
                // or a count of 1 with the file still on disk, both show the success toast and
                // post the refresh and reset events.
                if (deleteCount != 0 || !file.exists()) {
                    ToastHelper.getInstance(context).show(context.getString(R.string.record_completed_dialog_delete_success_tip));
                    postRefreshEvent();
                    postResetRefresh();
                } else {
                    ToastHelper.getInstance(context).show(context.getString(R.string.record_completed_dialog_delete_failed_tip));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.getInstance(context).show(context.getString(R.string.record_completed_dialog_delete_failed_tip));
            }
        } else {
            // On the edited page the whole delete is left to AppUtil.deleteAudio, and its boolean
            // result picks the toast; refresh and reset are posted only on success.
            if (AppUtil.deleteAudio(context, audio)) {
                postRefreshEvent();
                postResetRefresh();
                ToastHelper.getInstance(context).show(context.getString(R.string.record_completed_dialog_delete_success_tip));
            } else {
                ToastHelper.getInstance(context).show(context.getString(R.string.record_completed_dialog_delete_failed_tip));
            }
        }
    }

    /**
     * Fills the details dialog with labelled name, type, duration, size and path; the type line
     * shows the raw stored string with its label, or only the untranslated literal when the type
     * is null.
     */
    private void showDetails(Audio audio) {
        if (detailsDialogView == null) {
            detailsDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_details, null);
        }

        if (detailsDialogView != null) {
            if (dialog == null) {
                dialog = AppUtil.showCenteredDialog(context, detailsDialogView);
            } else {
                dialog.setContentView(detailsDialogView);
            }

            ImageView closeButton = detailsDialogView.findViewById(R.id.iv_close);
            TextView titleView = detailsDialogView.findViewById(R.id.tv_title);
            TextView typeView = detailsDialogView.findViewById(R.id.tv_type);
            TextView durationView = detailsDialogView.findViewById(R.id.tv_duration);
            TextView sizeView = detailsDialogView.findViewById(R.id.tv_size);
            TextView pathView = detailsDialogView.findViewById(R.id.tv_path);
            titleView.setText(context.getResources().getString(R.string.title_text) + audio.name);
            if (audio.type == null) {
                typeView.setText("UnKnown");
            } else {
                typeView.setText(context.getResources().getString(R.string.type_text) + audio.type);
            }
            durationView.setText(context.getResources().getString(R.string.duration_text) + AppUtil.formatDuration(audio.duration));
            sizeView.setText(context.getResources().getString(R.string.size_text) + FileUtil.formatFileSize(audio.size));
            pathView.setText(context.getResources().getString(R.string.path_text) + audio.url);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The dialog is shown after all texts are bound, then the view is logged per page.
            dialog.show();
            if (MainFragment.PageType.AUDIO_PAGE == pageType) {
                AnalyticsUtil.logEvent(context, "main_edited_dinfo");
            } else if (MainFragment.PageType.EDITEDAUDIO_PAGE == pageType) {
                AnalyticsUtil.logEvent(context, "edited_edited_dinfo");
            }
        }
    }

    /**
     * Shows the type chooser preselected with the audio's current type and saves the choice only
     * when OK is tapped.
     */
    private void showAdvancedSettings(final Audio audio) {
        if (settingsDialogView == null) {
            settingsDialogView = View.inflate(context, R.layout.advanced_setting_dialog, null);
        }

        // The listener is set before the preselection at the end of the method, so checking the
        // current type's button also runs it and stores the matching index.
        RadioGroup radioGroup = settingsDialogView.findViewById(R.id.rg_count);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The four button ids map to the same indices as typeToIndex and updateAudioType:
                // 0 music, 1 ringtone, 2 notification, 3 alarm. A checked id outside these keeps
                // the previous index.
                int id = group.getCheckedRadioButtonId();
                switch (id) {
                    case R.id.rb_music:
                        selectedTypeIndex = 0;
                        break;
                    case R.id.rb_ringtone:
                        selectedTypeIndex = 1;
                        break;
                    case R.id.rb_notification:
                        selectedTypeIndex = 2;
                        break;
                    case R.id.rb_alarm:
                        selectedTypeIndex = 3;
                        break;
                }
            }
        });

        settingsDialogView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Passes the index as it stands when OK is tapped, so an untouched dialog saves the type
        // it was opened with.
        settingsDialogView.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAudioType(audio, selectedTypeIndex);
                dialog.dismiss();
            }
        });

        if (dialog == null) {
            dialog = AppUtil.showCenteredDialog(context, settingsDialogView);
        } else {
            dialog.setContentView(settingsDialogView);
        }

        dialog.show();

        // The preselected button is taken by its position in the group, so the order of the
        // group's children must match the index mapping; when no child exists at that position
        // nothing is checked.
        selectedTypeIndex = typeToIndex(audio.type);
        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(selectedTypeIndex);
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
    }


    /**
     * Any type that is null, empty or not one of the four, for example a recording, maps to 0, so
     * the dialog opens with music selected.
     */
    private int typeToIndex(String type) {
        int index = 0;
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "Music":
                    index = 0;
                    break;
                case "Ringtone":
                    index = 1;
                    break;
                case "Notification":
                    index = 2;
                    break;
                case "Alarm":
                    index = 3;
                    break;
            }
        }
        return index;
    }

    /**
     * Writes the chosen type to two places: the type column of the app's Audio table, matched by
     * url, and the four is_ flags of the media store row, exactly one of them true. An index
     * outside 0 to 3 sets no flags and writes no type.
     */
    private void updateAudioType(Audio audio, int index) {
        ContentValues values = new ContentValues();
        switch (index) {
        case 0:
            values.put("is_music", true);
            values.put("is_ringtone", false);
            values.put("is_notification", false);
            values.put("is_alarm", false);
            saveTypeToDb(audio, "Music");
            break;
        case 1:
            values.put("is_music", false);
            values.put("is_ringtone", true);
            values.put("is_notification", false);
            values.put("is_alarm", false);
            saveTypeToDb(audio, "Ringtone");
            break;
        case 2:
            values.put("is_music", false);
            values.put("is_ringtone", false);
            values.put("is_notification", true);
            values.put("is_alarm", false);
            saveTypeToDb(audio, "Notification");
            break;
        case 3:
            values.put("is_music", false);
            values.put("is_ringtone", false);
            values.put("is_notification", false);
            values.put("is_alarm", true);
            saveTypeToDb(audio, "Alarm");
            break;
        }
        // The app table is updated inside the switch before this point; when no content URI can be
        // built, the media store flags are not written and neither page is refreshed.
        Uri uri = AudioDao.buildContentUri(audio.url, String.valueOf(audio.audioId));
        if (uri != null) {
            context.getContentResolver().update(uri, values, null, null);
            postRefreshAll();
        }
    }

    /**
     * Matches rows by url, so every row of the Audio table that points at the same file gets the
     * new type.
     */
    private void saveTypeToDb(Audio audio, String type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        AudioDao.updateRows(context,
                "Audio",
                values,
                "url=?",
                new String[]{String.valueOf(audio.url)});
    }

}
