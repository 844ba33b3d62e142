package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.Distributors;

/**
 * Upgrade step 70 to 71: the placement id of a banner; the rows there get this build's
 * distributor placement id.
 */
public class From70To71 extends MigrationWithContext implements Migration {

    public From70To71(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        String placementId = Distributors.getValidDistributor(getContext()).getPlacementId(getContext());
        SchemaAlignmentMigration.addColumn(db, "advertising_banners", "placement_id",
                "VARCHAR default '" + (placementId == null ? "" : placementId.replace("'", "''")) + "'");
    }
}
