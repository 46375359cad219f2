/*
 * A user's like and bookmark state for one post, plus the resource_uri of the server record that
 * holds it. Ion parses server replies into it through Gson, matching the snake_case field names.
 * It is Parcelable, so it can travel with its post between activities.
 */
package com.EvmeVan.ui.newsfeed;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPostActivity implements Parcelable {
    boolean is_bookmarked;
    boolean is_liked;
    /**
     * Null or empty means the record is not yet saved, which makes NewsFeedUserAction send a POST.
     */
    String resource_uri;

    public boolean isBookmarked(){
        return is_bookmarked;
    }
    public void setIsBookmarked(boolean bookmarked){is_bookmarked = bookmarked;}
    public boolean isLiked(){
        return is_liked;
    }
    public void setIsLiked(boolean liked){is_liked = liked;}
    public String getResourceUri(){
        return resource_uri;
    }
    public void setResourceUri(String uri){resource_uri = uri;}


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here, bookmarked then liked then URI, must match the read order in the
        // Parcel constructor.
        dest.writeByte(is_bookmarked ? (byte) 1 : (byte) 0);
        dest.writeByte(is_liked ? (byte) 1 : (byte) 0);
        dest.writeString(this.resource_uri);
    }

    public UserPostActivity() {
    }

    /**
     * The CREATOR below uses this constructor, which reads fields in the order writeToParcel wrote
     * them.
     */
    protected UserPostActivity(Parcel in) {
        this.is_bookmarked = in.readByte() != 0;
        this.is_liked = in.readByte() != 0;
        this.resource_uri = in.readString();
    }

    public static final Creator<UserPostActivity> CREATOR = new Creator<UserPostActivity>() {
        public UserPostActivity createFromParcel(Parcel source) {
            return new UserPostActivity(source);
        }

        public UserPostActivity[] newArray(int size) {
            return new UserPostActivity[size];
        }
    };
}
