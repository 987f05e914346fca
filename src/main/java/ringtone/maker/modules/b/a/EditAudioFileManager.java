package ringtone.maker.modules.b.a;

import android.util.Log;

/**
 * Process-wide holder for the source path, temp copy path and edit type of the audio being
 * edited. Callers share it through getInstance().
 */
public class EditAudioFileManager {

    private String sourcePath;

    private String tempCopyFile;

    /**
     * -1 means no edit type has been set. reset() restores this value.
     */
    private int editType  = -1;

    private EditAudioFileManager() {
        reset();
    }

    /**
     * Double-checked locking. It relies on instance being volatile so that other threads see a
     * fully built object.
     */
    public static EditAudioFileManager getInstance() {
        if (instance == null) {
            synchronized (EditAudioFileManager.class) {
                if (instance == null) {
                    instance = new EditAudioFileManager();
                    Log.d("sss", "EditAudioFileManager mInstance : " + instance.hashCode());
                }
            }
        }
        return instance;
    }


    private static volatile EditAudioFileManager instance;

    public void setEditType(int editType) {
        this.editType = editType;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * Clears fields to -1 and empty strings rather than null.
     */
    public void reset() {
        editType = -1;

        sourcePath = "";

        tempCopyFile = "";
    }

    public void setTempCopyFile(String tempCopyFile) {
        this.tempCopyFile = tempCopyFile;
    }

    public int getEditType() {
        return editType;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getTempCopyFile() {
        Log.d("sss", "getTempCopyFile()  mTempCopyFile : " + tempCopyFile);
        return tempCopyFile;
    }
}
