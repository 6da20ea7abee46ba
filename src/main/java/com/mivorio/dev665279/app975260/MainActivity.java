/*
 * Builds the home list from the package's declared activities: each one except this screen becomes
 * a row labelled with its manifest label, and one extra last row runs the email action. classNames
 * and titles share indexes, so a clicked position maps straight to a class name. Any position past
 * them is the email row.
 */
package com.mivorio.dev665279.app975260;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the station screens the manifest declares, by their titles, then the
 * Email30609 action, and opens or runs the one chosen. It is the parent the station screens go Up
 * to (R.array.activity_000_classes).
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    private final List<String> classNames = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> titles = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        try {
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skips this screen so it does not list itself; classNames and titles always grow
                // together, which keeps their indexes aligned.
                if (!info.name.equals(getClass().getName())) {
                    classNames.add(info.name);
                    titles.add(info.loadLabel(pm).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
        // The email action comes after the stations.
        titles.add(getString(R.string.Email30609_title));

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: with 3 stations, positions 0 to 2 start them and position 3 runs the email
        // action.
        if (position < classNames.size()) {
            // setClassName with this context resolves the class within this app's own package.
            startActivity(new Intent().setClassName(this, classNames.get(position)));
        } else {
            new Email30609().runIntent(this);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The home screen has a toolbar but keeps the default isParentReachable() of false, so it
        // shows no Up arrow.
        return true;
    }

    @Override
    protected void setContentView() {
        // The base onCreate calls this first; R.layout.main must hold R.id.list and, because the
        // toolbar is on, R.id.toolbar.
        setContentView(R.layout.main);
    }
}
