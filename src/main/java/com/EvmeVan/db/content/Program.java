/*
 * Stores a school program row linked to a School, with descriptive strings, booleans and many
 * integer figures. Its enums turn fixed positions in app resources into display titles.
 * WorkExperience, AcceptanceRate and Tuition read their titles from string-array resources, and
 * ProgramLength reads its titles from single strings. All four fetch their titles once, when the
 * enum is first initialised. The plain enums for delivery format, type and degree carry only their
 * ordinals.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

@DbElement.DbVersion(version = "7010")
public class Program extends DbElement {
    public static final DbTable<Program> table = new DbTable<>(Program.class);
    public static final DbParcelable<Program> CREATOR = new DbParcelable<>(Program.class);

    public @DbId DbString resource_uri;
    public DbString uuid, website_url, video_url;
    public DbElementField<School> school = new DbElementField<>(School.table);
    public DbString overview;
    /**
     * order is the DbOrder field for this table's ordering, the same marker used on index,
     * start_date and order in the sibling classes.
     */
    @DbOrder public DbInteger order;
    public DbBoolean is_joint_degree;
    public DbBoolean is_financial_aid;
    public DbBoolean is_rolling;
    public DbString location;
    public DbString name;
    /**
     * length, median_score and class_size are stored as raw integers; nothing in this class
     * converts them into ProgramLength or other enums.
     */
    public DbInteger length, median_score, class_size;
    public DbInteger average_work_experience, acceptance_rate;
    public DbString score_range, phone_number;
    public DbInteger delivery_format;
    public DbString areas_of_study, additional_areas_of_study, admission_email;
    public DbInteger minimum_work_experience, work_experience,  type, degree;
    public DbInteger tuition, in_state_tuition;

    /**
     * Each constant is built from one position in R.array.work_experience through the LtgApp
     * singleton when the enum class is first loaded. That requires the application instance to
     * exist by then and the array to have at least three entries. A shorter array throws during
     * class initialisation, and a language change after loading does not refresh the titles.
     */
    public enum WorkExperience{
        NotRequiredNoRecommendation(LtgApp.getInstance().getResources().getStringArray(R.array.work_experience)[0]),
        Recommended(LtgApp.getInstance().getResources().getStringArray(R.array.work_experience)[1]),
        Required(LtgApp.getInstance().getResources().getStringArray(R.array.work_experience)[2]);

        private String title;

        WorkExperience(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Value1 to Value14 take positions 0 to 13 of R.array.acceptance_rate, so Value5 gets the
     * entry at index 4. Each constant fetches the whole array again. The array needs at least 14
     * entries or initialising the enum fails.
     */
    public enum AcceptanceRate{
        Value1(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[0]),
        Value2(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[1]),
        Value3(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[2]),
        Value4(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[3]),
        Value5(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[4]),
        Value6(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[5]),
        Value7(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[6]),
        Value8(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[7]),
        Value9(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[8]),
        Value10(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[9]),
        Value11(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[10]),
        Value12(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[11]),
        Value13(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[12]),
        Value14(LtgApp.getInstance().getResources().getStringArray(R.array.acceptance_rate)[13]);

        private String title;

        AcceptanceRate(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Value1 to Value20 map to indexes 0 to 19 of R.array.tuition_values, so Value20 reads index
     * 19 and the array must hold at least 20 entries. Like the other titled enums, the strings are
     * fixed at first use.
     */
    public enum Tuition{
        Value1(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[0]),
        Value2(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[1]),
        Value3(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[2]),
        Value4(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[3]),
        Value5(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[4]),
        Value6(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[5]),
        Value7(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[6]),
        Value8(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[7]),
        Value9(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[8]),
        Value10(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[9]),
        Value11(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[10]),
        Value12(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[11]),
        Value13(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[12]),
        Value14(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[13]),
        Value15(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[14]),
        Value16(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[15]),
        Value17(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[16]),
        Value18(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[17]),
        Value19(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[18]),
        Value20(LtgApp.getInstance().getResources().getStringArray(R.array.tuition_values)[19]);

        private String title;

        Tuition(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Titles come from three separate string resources instead of an array, so there is no index
     * to keep in step, but they are still read once through LtgApp at enum initialisation.
     */
    public enum ProgramLength{
        SHORT (LtgApp.getInstance().getString(R.string.program_length_short)),
        MEDIUM(LtgApp.getInstance().getString(R.string.program_length_meduim)),
        LONG(LtgApp.getInstance().getString(R.string.program_length_long));

        private String title;

        ProgramLength(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Has no titles; the ordinals are Classroom 0, Online 1 and Hybrid 2.
     */
    public enum ProgramDeliveryFormat{
        Classroom,
        Online,
        Hybrid
    }

    /**
     * Ordinals run from FullTime 0 to Other 5.
     */
    public enum ProgramType{
        FullTime,
        PartTime,
        PartTimeEvening,
        PartTimeWeekend,
        Executive,
        Other
    }
    /**
     * Ordinals run from MA 0 to Other 4, with MBA at 2.
     */
    public enum ProgramDegree{
        MA,
        MS,
        MBA,
        PhD,
        Other
    }
}
