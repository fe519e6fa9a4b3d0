/*
 * Shows every user name returned by getAllUsers in a list built in code with the platform's
 * one-line row. The list is read once, when the screen is created.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cynorix.iptvsmarterstvbox.model.database.MultiUserDatabase;

/** The saved portal users, one name a row. */
public class MultiUserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView users = new ListView(this);
        users.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new MultiUserDatabase(this).getAllUsers()));
        // The list is the entire content view, so tests find it as the first child of
        // android.R.id.content.
        setContentView(users);
    }
}
