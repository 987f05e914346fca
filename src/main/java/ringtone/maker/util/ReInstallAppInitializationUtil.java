/*
 * Rebuilds audio entries in the database from files left on storage, on a named background thread.
 * InitializationAudioFile checks that the root folder exists, lists its Audio and Record
 * subfolders and passes each non-empty listing to findAudioByName. That method keeps visible,
 * non-empty files whose name contains "RTM_", fetches their media store record by path, sets type
 * and name from the file name through analysisAudioFileName and inserts the result through
 * AudioDao. After a scan that found at least one file, a RefreshEditedPageEvent is posted on the
 * default EventBus.
 */
package ringtone.maker.util;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import ringtone.maker.dao.audio.AudioDao;
import ringtone.maker.dao.audio.MediaStoreQuery;
import ringtone.maker.dao.entity.Audio;
import ringtone.maker.modules.event.RefreshEditedPageEvent;

public class ReInstallAppInitializationUtil {

    /**
     * Markers are searched anywhere in the file name, not only at its end, and
     * analysisAudioFileName tests them in this order.
     */
    private static final String RINGTONE_SUFFIX = "_Ringtone";
    private static final String NOTIFICATION_SUFFIX = "_Notification";
    private static final String ALARM_SUFFIX = "_Alarm";
    private static final String MUSIC_SUFFIX = "_Music";
    private static final String RECORD_SUFFIX = "_Record";



    /**
     * 初始化数据库中的音乐文件
     */

    public static void InitializationAudioFile(final Context context) {


        // The scan runs off the calling thread, so the method returns before any insert happens.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    //存在Ringtone Maker文件夹的时候
                    if (isExistRingtoneMakerFolder()) {


                        File file_music = new File(FileUtil.rootPath + "/Audio");
                        File file_record = new File(FileUtil.rootPath + "/Record");
                        // listFiles gives null when a folder is missing or cannot be read, and the
                        // checks below treat that like an empty folder.
                        File[] fileAudiolist = file_music.listFiles();
                        File[] fileRecordlist = file_record.listFiles();


                        // Net effect of these branches: each non-empty listing is scanned, Audio
                        // before Record, and when both are null or empty the thread ends without
                        // posting the refresh event.
                        if (fileAudiolist != null && fileAudiolist.length > 0) {
                            if (fileRecordlist != null && fileRecordlist.length > 0) {
                                findAudioByName(fileAudiolist, context);
                                findAudioByName(fileRecordlist, context);

                            } else {
                                findAudioByName(fileAudiolist, context);
                            }
                        } else if (fileRecordlist != null && fileRecordlist.length > 0) {
                            if (fileAudiolist != null && fileAudiolist.length > 0) {
                                findAudioByName(fileAudiolist, context);
                                findAudioByName(fileRecordlist, context);

                            } else {
                                findAudioByName(fileRecordlist, context);
                            }

                        } else {
                            return;
                        }

                        //更新Edited&Importing中的audio
                        EventBus.getDefault().post(new RefreshEditedPageEvent());

                    }
                } catch (Exception e) {
                    // An exception stops the scan where it happened; rows already inserted stay,
                    // and no refresh event is posted.
                    e.printStackTrace();
                }

            }
        };
        thread.setName("ReInstallApp->InitializationAudioFile");


        thread.start();


    }

    /**
     * 根据文件名设置音频的类型和名字
     */
    private static Audio analysisAudioFileName(Audio audio, String fileName, Context context) {

        //先在文件名里检测类型
        if (fileName.contains(RINGTONE_SUFFIX)) {
            audio.type = "Ringtone";
        } else if (fileName.contains(NOTIFICATION_SUFFIX)) {
            audio.type = "Notification";
        } else if (fileName.contains(ALARM_SUFFIX)) {
            audio.type = "Alarm";
        } else if (fileName.contains(MUSIC_SUFFIX)) {
            audio.type = "Music";
        } else if (fileName.contains(RECORD_SUFFIX)) {
            audio.type = "Record";
        } else {
            // Default when no marker matches; because the checks run in order,
            // "RTM_Song_Ringtone_Alarm.mp3" is typed Ringtone, not Alarm.
            audio.type = "Music";
        }

        //在分离音频名字
        // Takes the second and third "_" fields. For example, "RTM_Song_Ringtone.mp3" gives
        // "Song_Ringtone.mp3". With fewer than three fields the name read from the media store
        // is kept.
        String[] fields = fileName.split("_");
        //设置新名字
        if (fields.length > 2) {
            // Fields past the third are dropped, so "RTM_My_Song_Alarm.mp3" becomes "My_Song".
            audio.name = fields[1] + "_" + fields[2];
        }

        return audio;

    }

    /**
     * 查找文件名含有RTM_的音频并插入数据库
     */
    public static void findAudioByName(File[] files, Context context) {

        // Reassigned for each matching file, so a null lookup skips that file's insert rather than
        // reusing the previous record.
        Audio audio = null;
        MediaStoreQuery audioQueryUtil = MediaStoreQuery.getInstance(context);

        for (int i = 0; i < files.length; i++) {

            File file = files[i];
            //		1.判断音频路径是否存在   2.判断是否是文件   3.判断是否是隐藏音频（.开头）  4.判断音频的长度是否大于0
            if (file.exists()) {
                if (file.exists() && file.isFile() && !file.isHidden() && file.length() > 0) {
                    String absolutePath = file.getAbsolutePath();
                    String filename = file.getName();
                    // Case-sensitive match anywhere in the name, so "xRTM_a.mp3" also qualifies.
                    if (filename.contains("RTM_")) {
                        //获得原音频的属性
                        audio = audioQueryUtil.findAudioByPath(absolutePath);
                        if (audio != null) {

                            //分析音频文件名赋值
                            audio = analysisAudioFileName(audio, filename, context);
                        }
                        //插入audio
                        if (audio != null) {
                            AudioDao.insertAudio(context, audio);
                        }

                    }
                }

            }


        }
    }

    /**
     * 检测是否存在Rington Maker文件夹
     *
     * @return true—存在 false---不存在
     */
    public static boolean isExistRingtoneMakerFolder() {

        boolean isExist = false;
        try {

            // A path that exists as a plain file also counts; a null root path makes the File
            // constructor throw, which is caught and gives false.
            File file = new File(FileUtil.rootPath);
            if (file.exists()) {
                isExist = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

}
