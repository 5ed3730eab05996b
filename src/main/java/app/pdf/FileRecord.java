/*
 * Plain data holder for one listed file (date, name, path, label and a checked flag) that can be
 * passed between Android components as a Parcelable.
 */
package app.pdf;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Parcelable file entry. Fields are written and read in the same order (date, name, path, label,
 * checked); change both methods together.
 */
public class FileRecord implements Parcelable {
    public final Calendar date;
    public String path;
    public String label;
    public String name = "";
    /**
     * New records start at 0; the parcel constructor restores the value that was written.
     */
    public int checked = 0;

    public FileRecord(Calendar date, String name, String path, String label)
    {
        this.name = name;
        this.path = path;
        this.label = label;
        this.date = date;
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public FileRecord(Parcel parcel)
    {
        // The Calendar travels as a Serializable and is read first, matching the first write in
        // writeToParcel.
        date = (Calendar) parcel.readSerializable();
        name = parcel.readString();
        path = parcel.readString();
        label = parcel.readString();
        checked = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(date);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(label);
        dest.writeInt(checked);
    }

    /**
     * Android looks up this static CREATOR field to rebuild records from a parcel.
     */
    public static final Parcelable.Creator<FileRecord> CREATOR =
            new Parcelable.Creator<FileRecord>() {
                @Override
                public FileRecord createFromParcel(Parcel in) {
                    return new FileRecord(in);
                }

                @Override
                public FileRecord[] newArray(int size) {
                    return new FileRecord[size];
                }
            };
}
