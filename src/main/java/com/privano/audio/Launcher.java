package com.privano.audio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/** The app's start: lists the playlist screens and the store link, and opens the one tapped. */
public class Launcher extends SherlockListActivity {

    /** The playlist screens, in the order of R.array.launcher_entries; the store link follows them. */
    static final Class<?>[] SCREENS = {Audio60990.class, Audio60993.class, Audio60995.class, Audio60998.class, Audio61000.class, Audio61001.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_entries)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market53053().runIntent(this);
        }
    }
}
