package ru.pelraro.mailbox.content.migration;

/**
 * Upgrade step 104 to 105. The app's history does not record what this step changed, so it
 * brings every entity table in line with today's entities (creates missing tables, adds missing
 * columns), which leaves the schema right for this version and the ones after it.
 */
public class From104To105 extends SchemaAlignmentMigration {

    public From104To105() {
        super(105);
    }
}
