/*
 * An activity with no view of its own that hands the capture to the system camera app and passes
 * the outcome back. onCreate picks a file named after the current time and launches the capture
 * intent with that file as the output. onSaveInstanceState keeps the file reference across
 * recreation. onActivityResult checks that the file exists and then finishes with the matching
 * result.
 */
package com.syvatec.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lorrilia.gispolling.MainApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * 拍照: takes a photo with the device's camera (the system capture intent) into
 * BASE_FOLDER/photos/<time>.jpg and returns RESULT_OK with the photo's Uri in an ArrayList under
 * "results"; RESULT_CANCELED when no photo was taken.
 */
public class GcCamera extends Activity {
    private static final int CAPTURE = 1;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, such as after rotation or after the process was reclaimed during capture,
        // only the saved file is restored. The capture is not launched again, and the pending
        // result still arrives.
        if (savedInstanceState != null) {
            photo = (File) savedInstanceState.getSerializable("photo");
            return;
        }
        File folder = new File(MainApplication.BASE_FOLDER, "photos");
        folder.mkdirs();
        // The millisecond timestamp gives a fresh name on each launch, e.g. 1234567890123.jpg.
        photo = new File(folder, System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size image to this file, so the data Intent in
        // onActivityResult is not read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        startActivityForResult(intent, CAPTURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photo", photo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera app may report OK without writing the file, hence the exists check; requestCode
        // is not compared, since only one request is ever made.
        if (resultCode == RESULT_OK && photo.exists()) {
            ArrayList<Uri> results = new ArrayList<Uri>();
            results.add(Uri.fromFile(photo));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("results", results));
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes in both branches, so the caller always receives exactly one result.
        finish();
    }
}
