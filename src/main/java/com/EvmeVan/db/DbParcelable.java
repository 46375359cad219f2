/*
 * Parcelable creator for DbElement subclasses. It instantiates the class passed to the
 * constructor, reads the ContentValues that DbElement.writeToParcel wrote, and loads them through
 * getJsonObject and then setValues.
 */
package com.EvmeVan.db;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class DbParcelable<T extends DbElement> implements Parcelable.Creator<T>{

    private Class<T> elementType;

    public DbParcelable(Class<T> clazz) {
        elementType = clazz;
    }

    /**
     * The class needs an accessible no-argument constructor. On either reflection exception this
     * logs and returns null.
     */
    @Override
    public T createFromParcel(Parcel parcel) {
        try {
            T element = elementType.newInstance();
            ContentValues contentValues = ContentValues.CREATOR.createFromParcel(parcel);
            element.setValues(element.getJsonObject(contentValues));
            return element;
        } catch (InstantiationException e) {
            Log.e("LTG", "can't create from parcel: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("LTG", "can't create from parcel: " + e.getMessage());
        }
        return null;
    }

    @Override
    public T[] newArray(int i) {
        // The runtime array type is an array of the element type.
        return (T[])java.lang.reflect.Array.newInstance(elementType, i);
    }
}
