/*
 * Holds timing, instruction and answer-limit settings for one question type within one section,
 * and serves them through a static two-level map keyed first by section id string, then by type
 * number. The map is filled from the whole table on the first get while it is empty. The shown
 * code never clears it, so later table changes are not seen by lookups. The instruction enum takes
 * its titles from a string-array resource.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

import java.util.ArrayList;
import java.util.HashMap;

@DbElement.DbVersion(version = "7013")
public class QuestionMeta extends DbElement {

    public static final DbTable<QuestionMeta> table = new DbTable<QuestionMeta>(QuestionMeta.class);
    public static final DbParcelable<QuestionMeta> CREATOR = new DbParcelable<QuestionMeta>(QuestionMeta.class);

    // used for fast access
    public static HashMap<String, HashMap<Integer, QuestionMeta>> fromSectionAndTypeToMeta = new HashMap<String, HashMap<Integer, QuestionMeta>>();

    public static QuestionMeta get(Question question) {
        // The keys come from the question's section field and its type value, the same pair that
        // each meta row is filed under.
        return get(question.section.toString(), question.type.getValue());
    }

    public static QuestionMeta get(Section section, int questionMetaType) {
        return get(section.getId().toString(), questionMetaType);
    }

    public static QuestionMeta get(String sectionId, int questionMetaType) {
        if(fromSectionAndTypeToMeta.isEmpty()) {
            // create hashmaps for fast access of section.type to its meta
            ArrayList<QuestionMeta> questionMetaList = QuestionMeta.table.getAll();
            for (QuestionMeta questionMeta : questionMetaList) {
                // Reuses the inner map already made for this section so that several types share
                // it; e.g. rows (S,1) and (S,2) end up in one map holding 1 and 2, and a second
                // row with the same section and type replaces the first.
                HashMap<Integer, QuestionMeta> fromTypeToMeta = fromSectionAndTypeToMeta.get(questionMeta.section.toString());
                if (fromTypeToMeta == null)
                    fromTypeToMeta = new HashMap<Integer, QuestionMeta>();
                fromTypeToMeta.put(questionMeta.type.getValue(), questionMeta);

                fromSectionAndTypeToMeta.put(questionMeta.section.toString(), fromTypeToMeta);
            }
        }

        // A type that is not filed under a known section returns null.
        return fromSectionAndTypeToMeta.get(sectionId).get(questionMetaType);
    }

    public enum QuestionInstruction {
        /**
         * Each constant reads its title from index 0 through 7 of the instructions array when the
         * enum loads, so that array needs at least eight items and the app instance must already
         * exist.
         */
        Instruction1(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[0]),
        Instruction2(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[1]),
        Instruction3(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[2]),
        Instruction4(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[3]),
        Instruction5(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[4]),
        Instruction6(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[5]),
        Instruction7(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[6]),
        Instruction8(LtgApp.getInstance().getResources().getStringArray(R.array.instructions)[7]);

        private String title;
        QuestionInstruction(String title) {
            this.title = title;
        }
        public String getTitle() {
            return title;
        }
    }

    @DbId
    public DbString resource_uri;

    public DbElementField<Section> section = new DbElementField<Section>(Section.table);

    public DbInteger type;

    public DbInteger duration;

    public DbInteger instruction;

    public DbInteger max_selectable_answers;

}
