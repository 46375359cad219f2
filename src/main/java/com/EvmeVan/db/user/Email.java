/*
 * Plain record of an email's to and from addresses, subject and HTML body, with a table and parcel
 * creator built from the class and a class-level version of 7004.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

@DbElement.DbVersion(version = "7004")
public class Email extends DbElement {
    public DbString to_email;
    public DbString from_email;
    public DbString html;
    public DbString subject;

    public Email() {
    }

    public static final DbTable<Email> table = new DbTable<Email>(Email.class);
    public static final DbParcelable<Email> CREATOR = new DbParcelable<Email>(Email.class);
}
