/*
 * Holds one leaderboard entry: a user's names, rank position, nickname, avatar and points, filled
 * through setters or the four-argument constructor. It implements Parcelable so entries can be
 * carried in a Bundle or Intent. writeToParcel and the Parcel constructor handle the fields, and
 * CREATOR is what the platform calls to rebuild entries.
 */
package com.EvmeVan.ui.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;

public class PointsUser implements Parcelable{
    private String first_name;
    private String last_name;
    private int position;
    private String nickname;
    private String avatar;
    /**
     * Kept as text exactly as set, so no numeric parsing, formatting or sorting happens here.
     */
    private String points;
    private String resource_uri;
    private long id;


    public void setId(long id) {
        this.id = id;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public int getPosition() {
        return position;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPoints() {
        return points;
    }

    public String getResourceUri() {
        return resource_uri;
    }

    public void setResourceUri(String resource_uri) {
        this.resource_uri = resource_uri;
    }

    public long getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor exactly, because Parcel
        // data carries no field names; reordering either side would shift values into the wrong
        // fields.
        dest.writeString(this.first_name);
        dest.writeString(this.last_name);
        dest.writeInt(this.position);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
        dest.writeString(this.points);
    }

    public PointsUser() {
    }

    /**
     * Names and resource_uri stay null and id stays 0.
     */
    public PointsUser(int position, String nickname, String avatar, String points) {
        this.position = position;
        this.nickname = nickname;
        this.avatar = avatar;
        this.points = points;
    }

    protected PointsUser(Parcel in) {
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.position = in.readInt();
        this.nickname = in.readString();
        this.avatar = in.readString();
        this.points = in.readString();
    }

    /**
     * Used by the platform to rebuild single entries and arrays of entries from a Parcel.
     */
    public static final Parcelable.Creator<PointsUser> CREATOR = new Parcelable.Creator<PointsUser>() {
        @Override
        public PointsUser createFromParcel(Parcel source) {
            return new PointsUser(source);
        }

        @Override
        public PointsUser[] newArray(int size) {
            return new PointsUser[size];
        }
    };
}
