/*
 * Shows an about screen and sends its buttons to outside actions. onCreate fills in the version,
 * app name and how-to text. The click handlers open the developer page, the store page, an email
 * chooser or a plain-text share. The popup menu dispatches by item id to the same buttons through
 * performClick.
 */
package com.bribenor.android.lwpfavorite.wallpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bribenor.android.lwpfavorite.R;
import com.bribenor.android.lwpfavorite.wallpaper.popup.MenuItem2;
import com.bribenor.android.lwpfavorite.wallpaper.popup.ActionMenu;
import com.bribenor.android.lwpfavorite.wallpaper.image.WallpaperUtils;

public class InfoActivity extends Activity implements ActionMenu.ActionListener {

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        try {
            // If the package lookup throws NameNotFoundException, the rest of this block is
            // skipped, so the app name and how-to text keep their layout values.
            String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            TextView txtVersion = (TextView) findViewById(R.id.txt_version);
            // Appends the version to the label text already in the layout, separated by a space.
            txtVersion.setText(txtVersion.getText().toString() + " " + versionName);

            TextView txtAppName = (TextView) findViewById(R.id.app_name);
            txtAppName.setText(getString(R.string.app_name));

            TextView txtHowToSet = (TextView) findViewById(R.id.how_to_set);
            // Only the prefix is followed by a space. The postfix is joined straight after the app
            // name, so any spacing it needs must be in the string resource.
            txtHowToSet
                    .setText(getString(R.string.how_to_set_prefix) + " " + getString(R.string.app_name)
                            + getString(R.string.how_to_set_postfix));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set outside the try so the contact line is filled even when the version lookup fails.
        TextView txtEmail = (TextView) findViewById(R.id.tv_email);
        txtEmail.setText("contact@developer.example");

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    // Home
    public void onHomeClick(View v) {
        finish();
    }

    // slide
    public void onSlideClick(View v) {
        Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class);
        intent.putExtra("id", 0);
        startActivity(intent);
    }

    public void onSearchClick(View v) {
        WallpaperUtils.openDeveloperPage(this);
    }
    public void onRateClick(View v) {
        WallpaperUtils.openAppStorePage(this);
    }

    public void onEmailClick(View v) {
        String appName = getString(R.string.app_name);
        try {
            Intent email = new Intent();
            // A mailto: URI with ACTION_SENDTO limits the targets to email apps. The recipient
            // goes in EXTRA_EMAIL as an array, as that extra requires.
            email.setData(Uri.parse("mailto:"));
            email.setAction(Intent.ACTION_SENDTO);
            email.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"contact@developer.example"});

            email.putExtra(Intent.EXTRA_SUBJECT, appName);
            email.putExtra(Intent.EXTRA_TEXT, "");
            // Any exception from starting the chooser is printed and otherwise ignored.
            startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds four entries with ids 1-4; onActionSelected must keep the same id-to-button mapping.
     */
    public void onListClick(View v) {

        MenuItem2 rate = new MenuItem2(1,
                getResources().getString(R.string.rate),
                getResources().getDrawable(R.drawable.rate));
        MenuItem2 shareLink = new MenuItem2(2,
                getResources().getString(R.string.share_link),
                getResources().getDrawable(R.drawable.share));
        MenuItem2 more = new MenuItem2(3,
                getResources().getString(R.string.more),
                getResources().getDrawable(R.drawable.search));
        MenuItem2 email = new MenuItem2(4,
                getResources().getString(R.string.email_to),
                getResources().getDrawable(R.drawable.email));
        ActionMenu menu = new ActionMenu(this);
        // Share is listed first but has id 2. onActionSelected switches on ids, not positions.
        menu.addItem(shareLink);

        menu.addItem(rate);
        menu.addItem(more);
        menu.addItem(email);

        menu.setActionListener(this);
        menu.show(v);


    }

    @Override
    public void onActionSelected(int actionId) {
        // Ids map to views as 1 rate, 2 share, 3 search and 4 email; each simulated click runs
        // that view's own onClick handler.
        switch (actionId) {
            case 1:
                findViewById(R.id.rate).performClick();
                break;
            case 2:
                findViewById(R.id.share).performClick();
                break;
            case 3:
                findViewById(R.id.search).performClick();
                break;
            case 4:
                findViewById(R.id.email).performClick();
                break;
            default:
                break;
        }
    }

    public void onShareClick(View v) {
        try {
            // The store address is built from the running package name, so it follows the
            // installed package id.
            String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.great) + "-" + getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.like_it) + "-" + appUrl);
            // Sent directly without a chooser; any exception, such as ActivityNotFoundException
            // when no app accepts text/plain, is printed and ignored.
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
