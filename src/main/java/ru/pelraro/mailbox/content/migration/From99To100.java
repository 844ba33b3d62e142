package ru.pelraro.mailbox.content.migration;

/**
 * Upgrade step 99 to 100. The app's history does not record what this step changed, so it
 * brings every entity table in line with today's entities (creates missing tables, adds missing
 * columns), which leaves the schema right for this version and the ones after it.
 */
public class From99To100 extends SchemaAlignmentMigration {

    public From99To100() {
        super(100);
    }
}
