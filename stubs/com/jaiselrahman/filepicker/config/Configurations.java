// Stand-in for the jaiselrahman FilePicker Configurations: which media types the picker lists.
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaiselrahman.filepicker.model.MediaFile;

public class Configurations implements Parcelable {
    // Indexed by media type (MediaFile.getMediaType()): 1 image, 2 audio, 3 video.
    private final boolean[] types;

    private Configurations(boolean[] types) {
        this.types = types;
    }

    public boolean lists(int type) {
        return types[type];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBooleanArray(types);
    }

    public static final Creator<Configurations> CREATOR = new Creator<Configurations>() {
        @Override
        public Configurations createFromParcel(Parcel in) {
            return new Configurations(in.createBooleanArray());
        }

        @Override
        public Configurations[] newArray(int size) {
            return new Configurations[size];
        }
    };

    public static class Builder {
        private final boolean[] types = new boolean[4];

        public Builder setShowImages(boolean images) {
            types[1] = images;
            return this;
        }

        public Builder setShowAudios(boolean audios) {
            types[2] = audios;
            return this;
        }

        public Builder setShowVideos(boolean videos) {
            types[3] = videos;
            return this;
        }

        // The other options do not change what this picker lists.
        public Builder v(boolean value) {
            return this;
        }

        public Builder setSelectedMediaFile(MediaFile selected) {
            return this;
        }

        public Builder A(boolean value) {
            return this;
        }

        public Builder B(boolean value) {
            return this;
        }

        public Configurations build() {
            return new Configurations(types.clone());
        }
    }
}
