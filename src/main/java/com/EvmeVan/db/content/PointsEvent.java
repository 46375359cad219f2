/*
 * Stores how many points are awarded per kind of event, one row per event integer, kept unique by
 * DbUniqueIndex. PointsEvents enumerates the event kinds, from usage milestones to school-matcher
 * answers.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

@DbElement.DbVersion(version = "7006")
public class PointsEvent extends DbElement {
    public static final DbTable<PointsEvent> table = new DbTable<>(PointsEvent.class);
    public static final DbParcelable<PointsEvent> CREATOR = new DbParcelable<>(PointsEvent.class);

    public @DbId
    DbElement.DbString resource_uri;

    /**
     * The trailing comments give each ordinal from 0 to 25. The uncommented constants continue
     * from SCHOOL_MATCHER_GENDER at 26 to SCHOOL_MATCHER_SELECTIVITY at 50, making 51 in all. Any
     * code that stores these ordinals as integers would see its numbers shift if a constant were
     * inserted or reordered.
     */
    public enum PointsEvents {
        NEW_USER_EVENT // 0
        , SHARING_EVENT // 1
        , RATING_EVENT // 2
        , QUESTIONS_COMPLETED // 3
        , QUESTIONS_REDONE // 4
        , FINISHED_PRACTICE // 5
        , PRACTICE_REDONE // 6
        , FINISHED_LESSON_SET // 7
        , CORRECT_ANSWERS_LOW  //8
        , CORRECT_ANSWERS_LOW_REDONE // 9
        , CORRECT_ANSWERS_MEDIUM // 10
        , CORRECT_ANSWERS_MEDIUM_REDONE // 11
        , CORRECT_ANSWERS_HIGH // 12
        , CORRECT_ANSWERS_HIGH_REDONE // 13
        , PACE_BONUS // 14
        , PACE_BONUS_REDO // 15
        , EXTRA_PACE_BONUS // 16
        , EXTRA_PACE_BONUS_REDO // 17
        , SUPER_PACE_BONUS // 18
        , SUPER_PACE_BONUS_REDO // 19
        , FINISHED_TEST // 20
        , TEST_REDONE // 21
        , SET_QUESTIONS_REVIEWED // 22
        , QUESTIONS_REVIEWED // 23
        , FLASHCARDS_STUDIED // 24
        , FINISHED_FLASHCARD // 25
        , SCHOOL_MATCHER_GENDER
        , SCHOOL_MATCHER_AGE
        , SCHOOL_MATCHER_COUNTRY
        , SCHOOL_MATCHER_LANGUAGE
        , SCHOOL_MATCHER_ETHNICITY
        , SCHOOL_MATCHER_GPA
        , SCHOOL_MATCHER_UNDERGRADUATE_MAJOR
        , SCHOOL_MATCHER_UNDERGRADUATE_INSTITUTE
        , SCHOOL_MATCHER_EDUCATIONAL_BACKGROUND
        , SCHOOL_MATCHER_WORK_EXPERIENCE
        , SCHOOL_MATCHER_MILITARY
        , SCHOOL_MATCHER_ENROLLMENT_DATE
        , SCHOOL_MATCHER_TEACHING_FORMAT
        , SCHOOL_MATCHER_FINANCIAL_AID
        , SCHOOL_MATCHER_CONCENTRATION
        , SCHOOL_MATCHER_POST_MBA
        , SCHOOL_MATCHER_REGION
        , SCHOOL_MATCHER_INTENDED_MAJOR
        , SCHOOL_MATCHER_SCHOOL_SIZE
        , SCHOOL_MATCHER_SCHOOL_SETTINGS
        , SCHOOL_MATCHER_SCHOOL_TYPE
        , SCHOOL_MATCHER_SCHOOL_PUBLIC_PRIVATE
        , SCHOOL_MATCHER_EXTRA_SCHOOL_PREF
        , SCHOOL_MATCHER_TUITION
        , SCHOOL_MATCHER_SELECTIVITY

    }

    /**
     * The unique index allows at most one row for each event value, and points holds that event's
     * award.
     */
    public @DbUniqueIndex DbInteger event;
    public DbInteger points;
}
