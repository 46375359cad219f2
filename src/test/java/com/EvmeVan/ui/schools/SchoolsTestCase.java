package com.EvmeVan.ui.schools;

import com.EvmeVan.StartedAppTestCase;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.UserSchool;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Content rows as a sync would bring them, and the user's choices. */
abstract class SchoolsTestCase extends StartedAppTestCase {

    /** A content row from its server JSON. */
    protected static void addContent(DbTable<?> table, String json) throws Exception {
        table.add(table.createElement(new JSONObject(json)), false);
    }

    /** An extra school (id 100 + n) with one program, as the content sync would bring it. */
    protected static School addSchool(int n) throws Exception {
        String uri = "/api/v1/school/" + (100 + n) + "/";
        addContent(School.table, "{\"resource_uri\": \"" + uri + "\", \"name\": \"Extra School " + n
                + "\", \"list_display_name\": \"Extra School " + n + "\", \"is_approved\": true, \"havePrograms\": true}");
        addContent(com.EvmeVan.db.content.Program.table, "{\"resource_uri\": \"/api/v1/program/" + (100 + n)
                + "/\", \"school\": \"" + uri + "\", \"name\": \"Program " + n + "\"}");
        return School.table.getById(uri);
    }

    /** Puts the school on the user's list as an active row of the given rank. */
    protected static UserSchool choose(School school, int rank) {
        UserSchool userSchool = new UserSchool(rank, school);
        UserSchool.table.add(userSchool);
        return userSchool;
    }

    protected static School school(int id) {
        return School.table.getById("/api/v1/school/" + id + "/");
    }

    /** yyyy-MM-dd, days from today. */
    protected static String day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    protected static <T extends DbElement> T only(java.util.List<T> list) {
        org.junit.Assert.assertEquals(1, list.size());
        return list.get(0);
    }
}
