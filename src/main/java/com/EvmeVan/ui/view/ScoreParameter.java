/*
 * Parcelable holder for a score range's minimum, maximum and default value, so the three can
 * travel in a Bundle or Intent. Nothing checks that the default lies between the bounds.
 */
package com.EvmeVan.ui.view;

import android.os.Parcel;
import android.os.Parcelable;

public class ScoreParameter implements Parcelable {

    int minNumber;
    int maxNumber;
    int defaultNumber;

    public ScoreParameter(int minNumber, int maxNumber, int defaultNumber) {
        this.minNumber = minNumber;
        this.maxNumber = maxNumber;
        this.defaultNumber = defaultNumber;
    }

    /**
     * Reads the ints in the same order writeToParcel writes them: min, max, default. Changing one
     * order without the other swaps the fields silently.
     */
    protected ScoreParameter(Parcel in) {
        minNumber = in.readInt();
        maxNumber = in.readInt();
        defaultNumber = in.readInt();
    }

    public static final Creator<ScoreParameter> CREATOR = new Creator<ScoreParameter>() {
        @Override
        public ScoreParameter createFromParcel(Parcel in) {
            return new ScoreParameter(in);
        }

        @Override
        public ScoreParameter[] newArray(int size) {
            return new ScoreParameter[size];
        }
    };

    public int getMinNumber() {
        return minNumber;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public int getDefaultNumber() {
        return defaultNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minNumber);
        dest.writeInt(maxNumber);
        dest.writeInt(defaultNumber);
    }
}
