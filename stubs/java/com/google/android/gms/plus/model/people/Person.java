/*
 * Stand-in for the Google+ person (com.google.android.gms.plus.model.people.Person): the parts of
 * the profile the sign-in reads. See Plus.
 */
package com.google.android.gms.plus.model.people;

public interface Person {
    Name getName();

    Image getImage();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }

    interface Image {
        String getUrl();
    }
}
