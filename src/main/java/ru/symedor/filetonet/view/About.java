/*
 * Dialog-styled screen that MainActivity's menu opens; it shows the app's name and its version.
 */
package ru.symedor.filetonet.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import ru.symedor.filetonet.R;
import ru.prpaha.utilcommons.Utils;

public class About extends Activity {
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Holo light dialog theme is applied only on API 11 and later, where it exists; older
        // devices keep the activity's current theme. It must be set before setContentView so the
        // layout inflates with its styles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Light_Dialog);
        }
        setContentView(R.layout.about_layout);
        TextView version = (TextView) findViewById(R.id.version);
        // Fills the about_version format with the version number that Utils reads from the app's
        // context; MainActivityTest expects 7007 here.
        version.setText(getString(R.string.about_version, Utils.getProgramVersion(getApplicationContext())));
    }
}
