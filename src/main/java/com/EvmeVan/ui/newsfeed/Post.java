package com.EvmeVan.ui.newsfeed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A news feed post (blogpost) as the server sends it. The field names match the JSON keys, so Gson
 * fills them directly; the category arrives as its number. Two posts are equal when they have the
 * same resource_uri, so a post handed back from the post screen replaces its list entry.
 */
public class Post implements Parcelable {
    String resource_uri;
    String title;
    String body;
    String url;
    String intro_image;
    String publication_date;
    int likes;
    NewsFeedCategory category;
    UserPostActivity user_post_activity;

    public NewsFeedCategory getCategory() {
        return category;
    }

    public UserPostActivity getUserPostActivity() {
        return user_post_activity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Post)) return false;
        Post post = (Post) o;
        return resource_uri != null ? resource_uri.equals(post.resource_uri) : post.resource_uri == null;
    }

    @Override
    public int hashCode() {
        return resource_uri != null ? resource_uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields back in this same order.
        dest.writeString(this.resource_uri);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.url);
        dest.writeString(this.intro_image);
        dest.writeString(this.publication_date);
        dest.writeInt(this.likes);
        dest.writeInt(this.category == null ? -1 : this.category.ordinal());
        dest.writeParcelable(this.user_post_activity, flags);
    }

    public Post() {
    }

    protected Post(Parcel in) {
        this.resource_uri = in.readString();
        this.title = in.readString();
        this.body = in.readString();
        this.url = in.readString();
        this.intro_image = in.readString();
        this.publication_date = in.readString();
        this.likes = in.readInt();
        int category = in.readInt();
        this.category = category == -1 ? null : NewsFeedCategory.values()[category];
        this.user_post_activity = in.readParcelable(UserPostActivity.class.getClassLoader());
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
