// Stand-in for TedPermission 2.x (com.gun0912.tedpermission): checks the permissions the app holds
// and reports granted or denied (with the denied message) without asking the user.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PermissionListener mListener;
        private CharSequence mDeniedMessage;
        private String[] mPermissions = new String[0];

        Builder(Context context) {
            mContext = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setDeniedMessage(int stringRes) {
            mDeniedMessage = mContext.getText(stringRes);
            return this;
        }

        public Builder setDeniedMessage(CharSequence message) {
            mDeniedMessage = message;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        /**
         * Unlike TedPermission, which asks the user for each permission not yet held through its
         * own screen, this stub never prompts; it only checks what is already granted and reports
         * at once.
         */
        public void check() {
            List<String> denied = new ArrayList<String>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            if (mListener == null) {
                return;
            }
            if (denied.isEmpty()) {
                mListener.onPermissionGranted();
            } else {
                if (mDeniedMessage != null) {
                    // TedPermission shows the denied message in a dialog that can lead to the app
                    // settings; this stub only shows it as a toast.
                    Toast.makeText(mContext, mDeniedMessage, Toast.LENGTH_LONG).show();
                }
                mListener.onPermissionDenied(denied);
            }
        }
    }
}
