/*
 * Stores one application round of a Program, linked through Program.table, with string start and
 * end dates ordered by start_date and an integer name.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

@DbElement.DbVersion(version = "7010")
public class ProgramRound extends DbElement {
    public static final DbTable<ProgramRound> table = new DbTable<>(ProgramRound.class);
    public static final DbParcelable<ProgramRound> CREATOR = new DbParcelable<>(ProgramRound.class);

    /**
     * Ordinals run from EarlyDecision 0 and InternationalRound 1 to Round5 6.
     */
    public enum RoundName {
        EarlyDecision,
        InternationalRound,
        Round1,
        Round2,
        Round3,
        Round4,
        Round5
    }

    public
    @DbId
    DbString resource_uri;
    public DbString uuid;
    public DbElementField<Program> program = new DbElementField<>(Program.table);
    public @DbOrder
    DbString start_date;
    public DbString end_date;
    /**
     * name is kept as a plain integer; this class does no conversion to or from RoundName.
     */
    public DbInteger name;
}
