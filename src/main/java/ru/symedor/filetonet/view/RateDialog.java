/*
 * Dialog-styled prompt asking the user to rate the app; its buttons write the LocalContext flag
 * and date that MainActivity.onResume checks before opening it again.
 */
package ru.symedor.filetonet.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import java.util.Date;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.service.LocalContext;

public class RateDialog extends Activity {
    /**
     * Store page that onRate opens.
     */
    private static final String APP_URL = "market://details?id=ru.symedor.filetonet";
    /**
     * The same page on the web, opened when no store app handles APP_URL.
     */
    private static final String APP_WEB_URL = "https://play.google.com/store/apps/details?id=ru.symedor.filetonet";
    private CheckBox dontShowCheck;
    private LocalContext lContext;

    @Override
    public void onBackPressed() {
        // Back and Later act the same way: if the box is checked the prompt is turned off for
        // good; otherwise the rate date is reset to now, which delays the next prompt by three
        // days.
        if (dontShowCheck.isChecked()) {
            lContext.setShowRate(true);
        } else {
            lContext.setRateDate(new Date());
        }
        super.onBackPressed();
    }

    public void onLater(View v) {
        if (dontShowCheck.isChecked()) {
            lContext.setShowRate(true);
        } else {
            lContext.setRateDate(new Date());
        }
        finish();
    }

    public void onRate(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_WEB_URL)));
        }
        // Rating turns the prompt off as soon as the store page is launched.
        lContext.setShowRate(true);
        finish();
    }

    /**
     * Sharing leaves the dialog open and changes neither flag nor date.
     */
    public void onShare(View v) {
        Intent socialIntent = new Intent(Intent.ACTION_SEND);
        socialIntent.setType("text/plain");
        socialIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
        startActivity(socialIntent);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Light_Dialog);
        }
        lContext = LocalContext.getInstance(getApplicationContext());
        setContentView(R.layout.rate_layout);
        dontShowCheck = (CheckBox) findViewById(R.id.dont_show);
    }
}
