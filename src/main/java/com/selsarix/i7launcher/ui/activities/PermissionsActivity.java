/*
 * Requests the runtime permissions passed in the EXTRA_PERMISSIONS string array and reports the
 * outcome through setResult. onResume finishes with RESULT_OK if all are already granted, and
 * otherwise asks the system to request them. onRequestPermissionsResult either finishes with
 * RESULT_OK or shows a rationale dialog for the denied ones. In that dialog, OK requests only the
 * denied permissions again and Cancel finishes with RESULT_CANCELED, while awaitingResult keeps
 * onResume from starting a new request as long as the dialog is up.
 */
package com.selsarix.i7launcher.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.PermissionChecker;
import com.selsarix.i7launcher.helpers.core.CrashReporter;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * True when the next onResume should check and request permissions; false while the rationale
     * dialog is handling a denial, in which case that resume only re-arms it.
     */
    private boolean awaitingResult;
    /**
     * Kept so that the dialog buttons and onDestroy can dismiss it.
     */
    private Dialog permissionDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set the name for crash reporting
        Crashlytics.setString("Activity", "PermissionsActivity");


        // Fails fast when the permission list is missing, because onResume reads it without a null
        // check.
        if (getIntent() == null || !getIntent().hasExtra("com.selsarix.i7launcher.EXTRA_PERMISSIONS")) {
            throw new RuntimeException("This Activity needs to be launched using the static startActivityForResult() method.");
        }

        setContentView(R.layout.activity_permissions);
        awaitingResult = true;
    }

    @Override
    protected void onDestroy() {
        // The rationale dialog goes with the activity, so its window does not leak.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the flag is false, this resume follows a denial that the rationale dialog is
        // handling, so the flag is only reset for the next resume.
        if (awaitingResult) {
            String[] permissions = getIntent().getStringArrayExtra("com.selsarix.i7launcher.EXTRA_PERMISSIONS");
            if (PermissionChecker.areAllPermissionsGranted(permissions)) { //no need to proceed
                setResult(RESULT_OK);
                finish();
            } else { //permissions are required,
                // Request code 0 is the only one onRequestPermissionsResult accepts as success.
                ActivityCompat.requestPermissions(this, permissions, 0); //show Android permission popup.
                //the end result will be handled in {@linkplain #onRequestPermissionsResult}.
            }
        } else {
            awaitingResult = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted or overlapping request answers with empty arrays, which decide nothing:
        // awaitingResult is left as it was.
        if (grantResults.length == 0) return;
        // Any other request code, or any denied entry, leads to the rationale branch.
        if (requestCode == 0 && allGranted(grantResults)) { //permissions were all granted
            awaitingResult = true;
            setResult(RESULT_OK);
            finish();
        } else { //permissions were denied. Show information why permissions are needed.
            awaitingResult = false;
            showPermissionRationale(permissions, grantResults); //show why
        }
    }

    /**
     * Returns true for an empty array; onRequestPermissionsResult returns before calling it in
     * that case.
     */
    private boolean allGranted(@NonNull int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A single denied permission gets its own title and message, while zero or several use the
     * generic texts; if only READ_SMS is denied, for example, the dialog uses the read-SMS title
     * and message.
     */
    private void showPermissionRationale(@NonNull String[] permissions, @NonNull int[] grantResults) {
        //these are the missing permissions.
        final String[] deniedPermissions = getDeniedPermissions(permissions, grantResults);

        //show alert why they are needed, and give the option to go back to the app or exit the app
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (deniedPermissions.length == 1) {
            builder.setTitle(getTitleResId(deniedPermissions[0]));
            builder.setMessage(getMessageResId(deniedPermissions[0]));
        } else {
            builder.setTitle(R.string.alert_default_title);
            builder.setMessage(R.string.alert_default_permissions);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //they want to go back to the app. re-request the permissions that were denied
                ActivityCompat.requestPermissions(PermissionsActivity.this, deniedPermissions, 0);
                // dismiss can throw IllegalArgumentException once the dialog's window is no longer
                // attached; the exception is logged and the flow continues.
                if (permissionDialog != null && permissionDialog.isShowing() && !PermissionsActivity.this.isFinishing()) {
                    try {
                        permissionDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        CrashReporter.logException(e);
                    }
                }

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result is set before finish so that the caller receives RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                if (permissionDialog != null && permissionDialog.isShowing() && !PermissionsActivity.this.isFinishing()) {
                    try {
                        permissionDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        CrashReporter.logException(e);
                    }
                }
                finish();
            }
        });
        // builder.show creates and displays the dialog in one step, and the returned dialog is
        // kept for later dismissal.
        permissionDialog = builder.show();


    }

    /**
     * Pairs each result with the permission at the same index: permissions A, B, C with results
     * granted, denied, denied give B and C. The loop follows grantResults, so permissions must be
     * at least as long.
     */
    private String[] getDeniedPermissions(String[] permissions, int[] grantResults) {
        List<String> deniedList = new ArrayList<>();

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedList.add(permissions[i]);
            }
        }

        return deniedList.toArray(new String[deniedList.size()]);
    }

    /**
     * Known permissions map to their own title, and any other permission gets the default title,
     * which is also used when several are denied.
     */
    private int getTitleResId(@NonNull String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.alert_location_title;

            case Manifest.permission.READ_CONTACTS:
                return R.string.alert_read_contacts_title;

            case Manifest.permission.READ_CALL_LOG:
                return R.string.alert_read_call_log_title;

            case Manifest.permission.READ_SMS:
                return R.string.alert_read_sms_title;

            default:
                return R.string.alert_default_title;
        }
    }

    /**
     * Mirrors getTitleResId for the message text, with the same kind of default.
     */
    private int getMessageResId(@NonNull String permission) {
        switch (permission) {

            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.alert_location_message_permissions;

            case Manifest.permission.READ_CONTACTS:
                return R.string.alert_read_contacts;

            case Manifest.permission.READ_CALL_LOG:
                return R.string.alert_read_call_log_permissions;

            case Manifest.permission.READ_SMS:
                return R.string.alert_read_sms_permissions;

            default:
                return R.string.alert_default_permissions;
        }
    }
}
