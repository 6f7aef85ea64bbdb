package net.caldetra.mea.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions a screen needs; the answer arrives in the fragment's
 * onRequestPermissionsResult.
 */
public class PermissionHelper {

    public static final int REQUEST_EXTERNAL_STORAGE_AND_CAMERA = 11;

    /**
     * True when the camera and external storage may be used; otherwise the missing permissions are
     * requested through the fragment and false is returned.
     */
    public boolean requestExternalStorageAndCamera(Fragment fragment) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_EXTERNAL_STORAGE_AND_CAMERA);
        return false;
    }
}
