package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;

import org.junit.Before;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A signed-up user with the bundled content in the local tables, brought to where the app opens
 * the dashboard (LtgApp.initBeforeGoDashboard), from where the matcher is reached.
 */
public abstract class MatcherTestCase extends LtgTestCase {

    @Before
    public void signUpWithContent() throws Exception {
        logIn("ann@example.com");
        final AtomicBoolean loaded = new AtomicBoolean();
        LtgDatabase.getInstance().loadStaticContent(new Runnable() {
            @Override
            public void run() {
                loaded.set(true);
            }
        });
        waitFor(loaded::get);
        LtgApp.getInstance().initBeforeGoDashboard(true);
    }

    /** The bundled answer of a type with the given enum_value. */
    protected static AppGeneralData answer(AppGeneralData.GeneralDataType type, String enumValue) {
        for (AppGeneralData data : AppGeneralData.table.getBy(AppGeneralData.table.getFields().type, type.ordinal())) {
            if (enumValue.equals(data.enum_value.getValue())) {
                return data;
            }
        }
        throw new AssertionError("no " + type + " answer " + enumValue);
    }

    /** Saves an active answer row as the questionnaire does. */
    protected static void saveAnswer(AppGeneralData.GeneralDataType type, String enumValue) {
        UserExtraInfo info = new UserExtraInfo();
        info.info_item.setElement(answer(type, enumValue));
        info.is_active.set(true);
        UserExtraInfo.table.add(info);
    }

    protected static void saveGenderAndAge() {
        User user = User.singleton.get();
        user.gender.set(User.Gender.Female.ordinal());
        user.age.set(27);
        User.singleton.save();
    }

    /**
     * Saves an answer to every question, as a finished run leaves them: the first answer of each
     * type but the open ones, Canada as the region (so no states), and the user's own fields.
     */
    protected static void saveAllAnswersBut(AppGeneralData.GeneralDataType... open) {
        saveGenderAndAge();
        User user = User.singleton.get();
        user.is_military_service.set(false);
        user.enrollment_date.set("2027-09-01T00:00:00");
        user.tuition.set(30000);
        User.singleton.save();
        for (AppGeneralData.GeneralDataType type : AppGeneralData.GeneralDataType.values()) {
            if (java.util.Arrays.asList(open).contains(type)) {
                continue;
            }
            if (type == AppGeneralData.GeneralDataType.WORLD_REGION) {
                saveAnswer(type, "CANADA");
            } else if (type != AppGeneralData.GeneralDataType.STATE) {
                saveAnswer(type, AppGeneralData.table.addOrder(AppGeneralData.table.getFields().order)
                        .getBy(AppGeneralData.table.getFields().type, type.ordinal()).get(0).enum_value.getValue());
            }
        }
    }
}
