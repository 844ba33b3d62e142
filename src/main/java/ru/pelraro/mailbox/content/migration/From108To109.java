package ru.pelraro.mailbox.content.migration;

/**
 * Upgrade step 108 to 109. The app's history does not record what this step changed, so it
 * brings every entity table in line with today's entities (creates missing tables, adds missing
 * columns), which leaves the schema right for this version and the ones after it.
 */
public class From108To109 extends SchemaAlignmentMigration {

    public From108To109() {
        super(109);
    }
}
