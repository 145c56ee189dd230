/*
 * Hosts PixabayProfileFragment in the general_activity_fragment layout's R.id.fragment container.
 * The intent's ID extra is handed to the fragment, and it gets -1 when the extra is absent.
 */
package it.galremex.changer.act;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import it.galremex.changer.R;
import it.galremex.changer.fragments.PixabayProfileFragment;

/**
 * The Pixabay settings of the profile given as the extra ID.
 */
public class PixabayProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_fragment);
        // The fragment is built on each onCreate and replaces whatever the container holds.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, PixabayProfileFragment.newInstance(getIntent().getIntExtra("ID", -1))).commit();
    }
}
