/*
 * Describes a question row for the local database: each public Db field is one stored value, and
 * related rows such as its section, passage, question set and flashcards are held as element
 * fields tied to those classes' tables. The nested table class changes the base table in two ways.
 * It adds an extra name when a build resource flag is on, and it wipes downloaded data on upgrade
 * from an older schema. The enums name the kinds of source, question type, answer symbol and
 * answer type.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Question extends DbElement {

    public static final QuestionTable table = new QuestionTable();
    public static final DbParcelable<Question> CREATOR = new DbParcelable<Question>(Question.class);

    public static class QuestionTable extends DbTable<Question> {
        public QuestionTable() {
            super(Question.class);
        }

        @Override
        public String[] getNames() {
            // With the boolean resource on, the table answers to its own name and to
            // "producenumberresponsequestion"; with it off, it returns whatever the base class
            // gives.
            if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_have_open_questions))
                return new String[]{name, "producenumberresponsequestion"};
            else
                return super.getNames();
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            // The base upgrade runs first, so the wipe below acts on the already upgraded table; a
            // database at version 7011 or later keeps its rows.
            super.upgradeTable(db, oldVersion);
            if (oldVersion < 7011) {
                // reset the "last sync date" to delete all downloaded data
                LocalStorage storage = LocalStorage.getInstance();
                storage.remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }

    public enum SourceType {
        QuestionSet,
        StandardTest,
        InitialTest,
        Club700
    }

    public enum QuestionType {
        MultipleChoiceSelectOne,
        MultipleChoiceSelectOneOrMore,
        SelectInPassage,
        Blank1,
        Blank2,
        Blank3,
        NumericEntry
    }

    public enum AnswerSymbol {
        None,
        Dollar,
        Percentage,
        Degree
    }

    public enum AnswerType {
        Discrete,
        Range,
        GreaterThen,
        SmallerThen,
        Fraction
    }

    @DbElement.DbVersion(version = "7002")
    public DbString preface;

    public DbMultiLang explanation;

    public DbString body;

    /**
     * QuestionMeta.get(Question) uses this field's string form, together with the type value, as
     * its lookup key.
     */
    public DbElementField<Section> section = new DbElementField<Section>(Section.table);

    public DbElementField<Passage> passage = new DbElementField<Passage>(Passage.table);

    public DbElementField<QuestionSet> question_set = new DbElementField<QuestionSet>(QuestionSet.table);

    /**
     * QuestionSet's repair step reads these filter values by reflection to decide which questions
     * count toward a set.
     */
    @DbElement.DbFilter(debugValues = "6", values = "6")
    public DbInteger status;

    @DbOrder
    public DbInteger order;

    public DbElementField<Flashcard> primary_flashcard = new DbElementField<Flashcard>(Flashcard.table);

    @DbElement.DbId
    public DbString resource_uri;

    @DbElement.DbVersion(version = "7003")
    public DbElementListField<Flashcard> flashcards = new DbElementListField<Flashcard>(Flashcard.table);
    public DbElementListField<Xray> keywords = new DbElementListField<Xray>(Xray.table);

    @DbElement.DbVersion(version = "7013")
    public DbInteger symbol;
    public DbString uuid;
    @DbElement.DbVersion(value="0", version = "7013")
    public DbInteger type;
    @DbElement.DbVersion(version = "7013")
    public DbString answer;
    @DbElement.DbVersion(version = "7013")
    public DbInteger answer_type;
    public DbInteger source_type;
    public DbInteger estimated_difficulty;

}
