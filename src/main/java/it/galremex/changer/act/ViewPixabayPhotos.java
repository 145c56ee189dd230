/*
 * Shows the photos a profile has already used, in a PixabayFragment built from the USED extra, and
 * lets the user erase that record. The remove button asks for confirmation, then blanks the
 * used_photos column of the profile row whose id came in the ID extra, and closes the activity.
 * Without extras the activity finishes at once.
 */
package it.galremex.changer.act;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import it.galremex.changer.R;
import it.galremex.changer.fragments.PixabayFragment;
import it.galremex.changer.utils.MyDatabase;

public class ViewPixabayPhotos extends AppCompatActivity {

    int profileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_fragment);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // -1 is used when the ID extra is missing.
            profileId = bundle.getInt("ID", -1);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, PixabayFragment.newRecentPhotos(bundle.getString("USED"))).commit();
        }
        else finish();

        Button button = findViewById(R.id.remove_recent_photos);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ViewPixabayPhotos.this).setMessage(R.string.pixabay_profile_remove_used_photos_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = new MyDatabase(ViewPixabayPhotos.this).getWritableDatabase();
                        ContentValues content = new ContentValues();
                        content.put( "used_photos", "" );
                        // Only the row whose id equals profileId is changed; the column is set to
                        // an empty string rather than cleared to null.
                        db.update("profile", content, "id="+ profileId, null);
                        db.close();
                        finish();
                    }
                }).setNegativeButton(R.string.no, null).show();
            }
        });
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }
}
