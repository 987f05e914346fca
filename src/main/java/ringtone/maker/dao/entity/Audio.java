/*
 * Holds one audio item's metadata as public fields and lets it travel between Android components
 * as a Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so adding or moving a field means
 * changing both places. Equality is decided by audioId alone.
 */
package ringtone.maker.dao.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Audio implements Parcelable{
    public long audioId;
    public String url;
    public String name;
    public String type;
    public String description;
    public long size;
    public int duration;
    public long dateAdded;
    public long dateModified;
    public int deleted;
    public int favorite;
    public String field1;
    public String field2;
    public String field3;

    /**
     * A new item starts with audioId -1 and with size, duration, timestamps and both flags at
     * zero; every string field stays null.
     */
    public Audio(){
        audioId = -1;
        size = 0;
        duration = 0;
        dateAdded = 0;
        dateModified = 0;
        deleted = 0;
        favorite = 0;
    }

    /**
     * Reads each field in exactly the order writeToParcel writes it; reading out of order would
     * assign every later value to the wrong field.
     */
    public Audio(Parcel in){
        this.audioId = in.readLong();
        this.url = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.description = in.readString();
        this.size = in.readLong();
        this.duration = in.readInt();
        this.dateAdded = in.readLong();
        this.dateModified = in.readLong();
        this.deleted = in.readInt();
        this.favorite = in.readInt();
        this.field1 = in.readString();
        this.field2 = in.readString();
        this.field3 = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        // Two Audio objects are equal when their audioId values match, whatever their other fields
        // hold, so two fresh objects that both still have id -1 compare equal; null or any
        // non-Audio argument gives false.
        if(o instanceof Audio){
            Audio audio = (Audio)o;
            if(this.audioId == audio.audioId){
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Builds a one-line dump of every field, with each label after a single quote mark, in the
        // same order as the parcel layout.
        StringBuilder str = new StringBuilder();
        str.append("Audio{");
        str.append("ID = " + audioId);
        str.append("'url = " + url);
        str.append("'name = " + name);
        str.append("'type = " + type);
        str.append("'description = " + description);
        str.append("'size = " + size);
        str.append("'duration = " + duration);
        str.append("'date_added = " + dateAdded);
        str.append("'date_modified = " + dateModified);
        str.append("'delete = " + deleted);
        str.append("'favorite = " + favorite);
        str.append("'field_1 = " + field1);
        str.append("'field_2 = " + field2);
        str.append("'field_3 = " + field3);
        str.append("'}");
        return str.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the layout that the Parcel constructor depends on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.audioId);
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.description);
        dest.writeLong(this.size);
        dest.writeInt(this.duration);
        dest.writeLong(this.dateAdded);
        dest.writeLong(this.dateModified);
        dest.writeInt(this.deleted);
        dest.writeInt(this.favorite);
        dest.writeString(this.field1);
        dest.writeString(this.field2);
        dest.writeString(this.field3);
    }

    /**
     * Lets Android rebuild Audio objects from a Parcel; newArray only allocates, leaving every
     * slot null.
     */
    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {

        @Override
        public Audio createFromParcel(Parcel source) {
            return new Audio(source);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

}
