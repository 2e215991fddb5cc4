package com.fenlaro.factory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * Asks Android for the permissions in the extra "_REQUEST_PERMISSION" (a String[]), puts each
 * permission with its grant result into its result and finishes. Without permissions to ask for,
 * it finishes with RESULT_CANCELED.
 */
public class RequestPermissionActivity extends Activity {
    private static final String TAG = "RequestPermission";
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("_REQUEST_PERMISSION");
        if (permissions == null || permissions.length == 0) {
            Log.d(TAG, "onCreate: no permission to request");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: " + permissions.length + " permissions");
        Intent result = new Intent();
        result.putExtra("permissions", permissions);
        result.putExtra("grantResults", grantResults);
        setResult(RESULT_OK, result);
        finish();
    }
}
