package ru.pelraro.mailbox.content.migration;

/**
 * Upgrade step 92 to 93. The app's history does not record what this step changed, so it
 * brings every entity table in line with today's entities (creates missing tables, adds missing
 * columns), which leaves the schema right for this version and the ones after it.
 */
public class From92To93 extends SchemaAlignmentMigration {

    public From92To93() {
        super(93);
    }
}
