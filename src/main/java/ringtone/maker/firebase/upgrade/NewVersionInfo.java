/*
 * Carries an app update's version code, version name and what's-new text, and passes them between
 * components as a Parcelable. writeToParcel and the Parcel constructor share one order: the int,
 * then the name, then the text.
 */
package ringtone.maker.firebase.upgrade;

import android.os.Parcel;
import android.os.Parcelable;

public class NewVersionInfo implements Parcelable {

    private int versionCode;
    private String versionName;
    private String whatsNew;

    /**
     * Leaves versionCode at 0 and both strings null until the setters fill them.
     */
    public NewVersionInfo(){

    }

    /**
     * Must read in the order writeToParcel writes: code, name, then what's-new text.
     */
    public NewVersionInfo(Parcel pin){
        this.versionCode = pin.readInt();
        versionName = pin.readString();
        this.whatsNew = pin.readString();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName){
        this.versionName = versionName;
    }

    /**
     * UpgradeAppWithinActivity splits this text on semicolons and shows each entry on its own
     * line.
     */
    public String getWhatsNew() {
        return whatsNew;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.whatsNew);
    }

    /**
     * Lets Android rebuild instances from a Parcel; newArray returns an array of nulls.
     */
    public static final Creator<NewVersionInfo> CREATOR = new Creator<NewVersionInfo>() {
        @Override
        public NewVersionInfo createFromParcel(Parcel source) {
            return new NewVersionInfo(source);
        }

        @Override
        public NewVersionInfo[] newArray(int size) {
            return new NewVersionInfo[size];
        }
    };

    @Override
    public String toString() {
        // Prints all three fields, with the two strings in single quotes.
        return "NewVersionInfo{" +
                "versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", whatsNew='" + whatsNew + '\'' +
                '}';
    }
}
