/*
 * Gates app features behind Android runtime permissions and reports each outcome through an
 * MCPermissionListener. Each check method compares the running API level with the level where its
 * permissions became runtime ones, and below that level it reports a grant at once. Otherwise it
 * tests each permission with ContextCompat.checkSelfPermission; if any is missing it passes the
 * set to TedPermission, whose PermissionListener result is forwarded to the caller's listener. The
 * validate methods answer synchronously with a boolean, fall back to MobileCare.app when no
 * context is given, and log a false answer through LogAdapter. displayOverlayDetectDialog keeps
 * its last dialog in static state so that a later call can replace it.
 */
package com.fenranex.aconyx.mc.util;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;

/**
 * Holds only static members, so all shared state lives in the two static fields below and is
 * visible to every caller in the process.
 */
public class PermissionHelper {


    /**
     * Replaced with a fresh builder each time displayOverlayDetectDialog runs; package-private and
     * static, so it keeps pointing at that call's context until the next call.
     */
    static AlertDialog.Builder builder;

    /**
     * The dialog most recently shown by displayOverlayDetectDialog, kept so the next call can
     * dismiss it before showing a replacement; being static, it outlives the screen that created
     * it.
     */
    private static AlertDialog overlayDialog;

    /**
     * Callback the check methods use to report their result, synchronously when the answer is
     * known at once, or later from TedPermission's listener when a request has to be made.
     */
    public interface MCPermissionListener {

        /**
         * Called when every permission the check needs is held: already held, granted by the
         * request, or implied by an API level without runtime permissions.
         */
        void onPermissionGranted();

        /**
         * Called when the user refuses a request or declines one of the explanation dialogs; some
         * paths, such as the missing-network return in the call checks, call neither method.
         */
        void onPermissionReject();
    }

    /**
     * Ensures CALL_PHONE. The system request goes out directly with no explanation dialog first,
     * and any refusal from TedPermission becomes onPermissionReject.
     */
    public static void checkNativeCallPermission(final Context context, final MCPermissionListener permissionListener) {

        // Runtime permissions start at API 23 (M); on older versions permissions are granted at
        // install, so the outer else reports a grant without checking anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String message = "";
            // Used as a flag: it stays 1 while every permission checked so far is held and drops
            // to 0 as soon as one is missing; it is never set back to 1.
            int permissionsGranted = 1;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.read_call_phone);
                permissionsGranted = 0;
            }

            if (permissionsGranted == 0) {
                // Adapts TedPermission's callback to the caller's interface. The list of denied
                // permissions is not examined, so any denial maps to a single reject.
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                        permissionListener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // TedPermission asks only for the permissions in the list that are not yet held,
                // reports through the listener above, and after a denial shows the
                // setDeniedMessage text together with a way to reach the app settings.
                TedPermission.with(context)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(R.string.reject_permission_message_setting_storage)
                        .setPermissions(Manifest.permission.CALL_PHONE)
                        .check();
            } else {

                // CALL_PHONE is already held, so the caller hears of the grant synchronously,
                // before this method returns.
                permissionListener.onPermissionGranted();
            }

        } else {

            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Ensures READ_CONTACTS. On a fresh grant it may also import the device address book and watch
     * the contacts provider before the caller is told, depending on app mode and licence state.
     */
    public static void checkReadContactsPermission(final Context context, final MCPermissionListener permissionListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String message = "";
            int permissionsGranted = 1;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The message is built only for the explanation text; if READ_CONTACTS is held,
                // the branch is skipped and the message stays empty.
                message += context.getString(R.string.read_contact_permission_message);
                permissionsGranted = 0;
            }

            if (permissionsGranted == 0) {
                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {

                                        permissionListener.onPermissionGranted();
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        permissionListener.onPermissionReject();
                                    }

                                };

                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting_contact)
                                        .setPermissions(Manifest.permission.READ_CONTACTS)
                                        .check();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        });

                // Unlike the other checks, this grant handler does more than forward the result:
                // it decides from app mode and licence whether the address book must be loaded
                // before the caller hears of the grant.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                        // App mode 0, or a unified mixed setup, falls through to the licence check
                        // below; any other mode is settled here. For example, mode 1 with
                        // isMCUnifyMixed false loads the address book, and mode 2 reports the
                        // grant straight away.
                        if (MobileCare.getAppMode() != 0 && !MobileCare.isMCUnifyMixed()) {
                            if (MobileCare.getAppMode() == 1) {
                                // The grant reaches the caller only when the load ends, through
                                // either save callback, so the caller runs after the import
                                // attempt whether it succeeded or failed.
                                NativeAddrBookUtil loadAddrBook = new NativeAddrBookUtil(MobileCare.app, new NativeAddrBookUtil.OnSaveToDbListener() {
                                    @Override
                                    public void onSuccess() {
                                        dismissDialog();
                                    }

                                    @Override
                                    public void onFailure() {
                                        dismissDialog();
                                    }
                                });
                                loadAddrBook.loadNativeAddrBook();
                                // Registers MCController's observer on the contacts URI with
                                // descendants included, so changes to any contact row notify it.
                                // This runs right after the load starts, not after it finishes.
                                MobileCare.app.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, MCController.getInstance().getObserver());
                            } else {
                                // Non-zero modes other than 1 need no import, so the grant passes
                                // straight through.
                                permissionListener.onPermissionGranted();
                            }
                        } else if (MCLicenseManager.isAnyDocEnabled() && !MCLicenseManager.isAnyDocExpired()) {
                            // load the native address book while AnyDoc is licensed and not expired
                            NativeAddrBookUtil loadAddrBook = new NativeAddrBookUtil(MobileCare.app, new NativeAddrBookUtil.OnSaveToDbListener() {
                                @Override
                                public void onSuccess() {
                                    dismissDialog();
                                }

                                @Override
                                public void onFailure() {
                                    dismissDialog();
                                }
                            });
                            // Same import as in mode 1, started from the licence branch; the
                            // caller again hears of the grant only after the save listener fires.
                            loadAddrBook.loadNativeAddrBook();
                            // Starts observing contact changes as soon as the import has started,
                            // so edits made during or after the load reach the observer.
                            MobileCare.app.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, MCController.getInstance().getObserver());
                        } else {
                            // Neither a non-zero unmixed mode nor a live AnyDoc licence applies,
                            // so no import is needed and the grant is forwarded directly.
                            permissionListener.onPermissionGranted();
                        }

                    }

                    // Closes no dialog. It posts the caller's grant to the main looper with a 1 ms
                    // delay, so the callback runs on the main thread after the current message,
                    // whichever thread invoked the save listener.
                    private void dismissDialog() {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                permissionListener.onPermissionGranted();
                            }
                        }, 1L);
                    }

                    // A refused READ_CONTACTS skips the import and the observer entirely and
                    // rejects.
                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // Requests READ_CONTACTS with the handler above, so a grant goes through the mode
                // and licence logic, while a denial rejects after TedPermission's settings hint.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting_contact)
                        .setPermissions(Manifest.permission.READ_CONTACTS)
                        .check();
            } else {

                // When READ_CONTACTS is already held, the caller is told at once, and no import or
                // observer registration happens in this call.
                permissionListener.onPermissionGranted();
            }

        } else {

            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Ensures ACCESS_COARSE_LOCATION only; fine location is neither checked nor requested here.
     */
    public static void checkLocationPermission(final Context context, final MCPermissionListener permissionListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String message = "";
            int permissionsGranted = 1;
            // Only the flag is updated in this branch; no explanation text is appended for
            // location.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = 0;
            }

            if (permissionsGranted == 0) {
                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {

                                        permissionListener.onPermissionGranted();
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        permissionListener.onPermissionReject();
                                    }

                                };

                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting)
                                        .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                                        .check();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        });

                // Forwards the location request result to the caller unchanged.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                        permissionListener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // Requests coarse location; the denied-message text is shown by TedPermission if
                // the user refuses.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting)
                        .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .check();
            } else {

                // Coarse location is already held, so the grant is reported synchronously.
                permissionListener.onPermissionGranted();
            }

        } else {

            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Check for all audio call permissions
     *
     * @param context
     */
    public static void checkAudioCallPermissions(final Context context, final MCPermissionListener permissionListener) {
        // Without a network connection the method shows a long toast and returns without calling
        // either listener method, so a caller waiting on the callback gets nothing in that case.
        final boolean networkConnected = MCUtil.isNetworkConnected();
        if (!networkConnected) {
            Toast.makeText(context, context.getString(R.string.please_check_internet_connection), Toast.LENGTH_LONG).show();
            return;
        }

        // From API 28 (P) the audio check is replaced by the full video-call check, so camera and
        // the overlay setting are also required for audio calls there; the return stops the older
        // path below from running as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            checkVideoCallPermission(context, permissionListener);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String message = "";
            int permissionsGranted = 1;
            // The microphone text comes first. If only READ_PHONE_STATE is missing, the message is
            // just its text with no leading blank line.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.mic_permission_message);
                permissionsGranted = 0;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // A blank-line separator is added only after earlier text. Example: mic and phone
                // state both missing gives mic text, "\n\n", then phone-state text.
                if (!message.equalsIgnoreCase("")) {
                    message += "\n\n";
                }
                message += context.getString(R.string.read_phone_state_permission_message);
                permissionsGranted = 0;
            }


            if (permissionsGranted == 0) {

                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {

                                        permissionListener.onPermissionGranted();
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        permissionListener.onPermissionReject();
                                    }

                                };

                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting_calls)
                                        .setPermissions(Manifest.permission.READ_PHONE_STATE,
                                                Manifest.permission.RECORD_AUDIO,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .check();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        });

                // Forwards the combined microphone and phone-state result; one refusal in the set
                // is enough for a reject.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                        permissionListener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // Requests READ_PHONE_STATE and RECORD_AUDIO together; TedPermission reports a
                // grant only when both end up held.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting_calls)
                        .setPermissions(Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.RECORD_AUDIO)
                        .check();
            } else {

                // Both permissions are already held on API 23 to 27, so the grant is reported
                // immediately.
                permissionListener.onPermissionGranted();
            }

        } else {

            // Below API 23 only the network test applies before the grant.
            permissionListener.onPermissionGranted();
        }

    }

    /**
     * Check which permissions is not permitted needed for video call
     *
     * @param context
     */
    public static void checkVideoCallPermission(final Context context, final MCPermissionListener permissionListener) {
        // Same network gate as the audio check: a toast and an early return with no callback.
        final boolean networkConnected = MCUtil.isNetworkConnected();
        if (!networkConnected) {
            Toast.makeText(context, context.getString(R.string.please_check_internet_connection), Toast.LENGTH_LONG).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String message = "";
            int permissionsGranted = 1;
            // Texts are gathered in the order phone state, camera, microphone. For example, camera
            // and microphone missing gives camera text, a blank line, then microphone text.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.read_phone_state_permission_message);
                permissionsGranted = 0;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!message.equalsIgnoreCase("")) {
                    message += "\n\n";
                }
                message += context.getString(R.string.camera_permission_message);
                permissionsGranted = 0;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!message.equalsIgnoreCase("")) {
                    message += "\n\n";
                }
                message += context.getString(R.string.mic_permission_message);
                permissionsGranted = 0;
            }

            // The overlay setting takes precedence: while the app may not draw over other apps,
            // only the overlay dialog appears, and the runtime permissions gathered above are not
            // requested in this call.
            if (!Settings.canDrawOverlays(context)) {
                getAlertDialogBuilder(context)
                        .setTitle(R.string.overlay_deteched)
                        .setMessage(R.string.overlay_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system screen for this package's overlay setting,
                                // using a URI of the form package:<package name>. Neither listener
                                // method is called on this path, so the caller learns the outcome
                                // only by checking again.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the overlay dialog closes it and rejects, so the call
                                // does not proceed without the overlay.
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        })
                        .show();

            } else {
                // Overlay drawing is allowed, so the decision rests on the three runtime
                // permissions checked above.
                if (permissionsGranted == 0) {

                    PermissionHelper.getAlertDialogBuilder(context)
                            .setTitle(R.string.application_need_permission)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PermissionListener permissionlistener = new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted() {

                                            permissionListener.onPermissionGranted();
                                        }

                                        @Override
                                        public void onPermissionDenied(List<String> deniedPermissions) {
                                            permissionListener.onPermissionReject();
                                        }

                                    };

                                    TedPermission.with(context)
                                            .setPermissionListener(permissionlistener)
                                            .setDeniedMessage(R.string.reject_permission_message_setting_calls)
                                            .setPermissions(Manifest.permission.READ_PHONE_STATE,
                                                    Manifest.permission.CAMERA,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.RECORD_AUDIO)
                                            .check();

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    permissionListener.onPermissionReject();
                                }
                            });

                    // Forwards the result of the three-permission request; a single refusal
                    // produces a reject.
                    PermissionListener dialogListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {

                            permissionListener.onPermissionGranted();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            permissionListener.onPermissionReject();
                        }

                    };

                    // Requests phone state, camera and microphone in one system flow; a grant
                    // needs all three.
                    TedPermission.with(context)
                            .setPermissionListener(dialogListener)
                            .setDeniedMessage(R.string.reject_permission_message_setting_calls)
                            .setPermissions(Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.RECORD_AUDIO)
                            .check();
                } else {

                    // All three runtime permissions and the overlay setting are in place, so the
                    // call may proceed at once.
                    permissionListener.onPermissionGranted();
                }
            }

        } else {

            // Below API 23 neither runtime permissions nor the overlay setting are checked.
            permissionListener.onPermissionGranted();
        }

    }

    /**
     * Check permission for storage
     *
     * @param context
     * @param permissionListener
     */
    public static void checkStoragePermission(final Context context, final MCPermissionListener permissionListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permissions;
            // API 33 (TIRAMISU) split storage access into per-media permissions, so image access
            // uses READ_MEDIA_IMAGES there and READ_EXTERNAL_STORAGE below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            } else {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            }
            String message = "";
            int permissionsGranted = 1;

            // Tests the same permission that was put in the array above, so the check and the
            // request always agree on the API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.write_storage_permission_message);
                permissionsGranted = 0;
            }
            if (permissionsGranted == 0) {

                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        permissionListener.onPermissionGranted();
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        permissionListener.onPermissionReject();
                                    }

                                };

                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting_storage)
                                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .check();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        });

                // Wraps the caller's listener so a fresh grant also starts file logging before the
                // caller is told.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Starts the LogAdapter file logger on MobileCare.log; the second argument
                        // is passed through as it stands.
                        LogAdapter.initializeLogger("MobileCare.log", 10240);
                        permissionListener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // Requests the one API-dependent permission chosen above, with the
                // setDeniedMessage text shown on refusal.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting_storage)
                        .setPermissions(permissions)
                        .check();
            } else {
                // Access is already held, so only the listener is called; the logger is not
                // initialized on this path.
                permissionListener.onPermissionGranted();
            }

        } else {
            // Permission auto grant for previous API
            LogAdapter.initializeLogger("MobileCare.log", 10240);
            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Check for Camera and store permission
     *
     * @param context
     */
    public static void checkCameraPermission(final Context context, final MCPermissionListener permissionListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String message = "";
            int permissionsGranted = 1;
            // The camera text comes first, so with both permissions missing the message reads
            // camera text, a blank line, then storage text.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.camera_permission_message);
                permissionsGranted = 0;
            }

            // The whole array is requested, including a permission that is already held;
            // TedPermission still reports a single combined result.
            String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
            } else {
                permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            }

            // Chooses the image-read permission by API level in the same way as the array above,
            // so the check matches what is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!message.equalsIgnoreCase("")) {
                    message += "\n\n";
                }
                message += context.getString(R.string.write_storage_permission_message);
                permissionsGranted = 0;
            }
            if (permissionsGranted == 0) {

                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        permissionListener.onPermissionGranted();
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        permissionListener.onPermissionReject();
                                    }

                                };

                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting_storage)
                                        .setPermissions(Manifest.permission.CAMERA,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .check();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        });

                // Forwards the combined camera and image-read result; refusing either one rejects.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        permissionListener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // Requests camera and the API-dependent image permission together, showing the
                // setDeniedMessage text after a refusal.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting_storage)
                        .setPermissions(permissions)
                        .check();
            } else {
                // Both are already held, so the grant is synchronous.
                permissionListener.onPermissionGranted();
            }

        } else {

            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Ensures microphone plus image read access, with the same API 33 split between
     * READ_MEDIA_IMAGES and READ_EXTERNAL_STORAGE as the storage check.
     */
    public static void checkRecordAudioPermissionWithStorage(final Context context, final MCPermissionListener permissionListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{android.Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES};
            } else {
                permissions = new String[]{android.Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};
            }
            String message = "";

            int permissionsGranted = 1;

            // Microphone text first, then storage text after a blank line when both are missing; a
            // single missing permission gives just its own text.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.mic_permission_message);
                permissionsGranted = 0;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!message.equalsIgnoreCase("")) {
                    message += "\n\n";
                }
                message += context.getString(R.string.write_storage_permission_message);
                permissionsGranted = 0;
            }

            if (permissionsGranted == 0) {

                // Copies the array into an effectively final local so the anonymous click listener
                // can capture it; permissions is assigned in two branches and so cannot be
                // captured directly.
                String[] finalPermissions = permissions;
                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        permissionListener.onPermissionGranted();
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        permissionListener.onPermissionReject();
                                    }

                                };

                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting)
                                        .setPermissions(finalPermissions)
                                        .check();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        });

                // Forwards the microphone and image-read result; one refusal is enough to reject.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        permissionListener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // Requests both permissions in the API-dependent array at once.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting)
                        .setPermissions(permissions)
                        .check();
            } else {
                // Microphone and image access are already held, so no request is made.
                permissionListener.onPermissionGranted();
            }
        } else {
            permissionListener.onPermissionGranted();
        }
    }

    /**
     * This method is to check for bluetooth permission.
     *
     * @param context
     */
    public static void checkBlueToothPermission(final Context context, final MCPermissionListener permissionListener) {
        // BLUETOOTH_CONNECT exists only from API 31 (S), so earlier versions report a grant
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String message = "";
            int permissionsGranted = 1;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.bluetooth_connect_permission_message);
                permissionsGranted = 0;
            }
            if (permissionsGranted == 0) {
                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        permissionListener.onPermissionGranted();
                                    } // on permission granted

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        permissionListener.onPermissionReject();
                                    } // on permission denied

                                };
                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting)
                                        .setPermissions(Manifest.permission.BLUETOOTH_CONNECT)
                                        .check();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        }); // dialog block
                // Forwards the Bluetooth request result; the denied list is ignored.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        permissionListener.onPermissionGranted();
                    } // on permission granted

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    } // on permission denied

                };
                // Requests BLUETOOTH_CONNECT, with TedPermission showing the setDeniedMessage text
                // after a refusal.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting)
                        .setPermissions(Manifest.permission.BLUETOOTH_CONNECT)
                        .check();
            } else {
                // BLUETOOTH_CONNECT is already held, so the grant is immediate.
                permissionListener.onPermissionGranted();
            }
        } else {
            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Answers synchronously whether BLUETOOTH_CONNECT is held and never requests it. Below API 31
     * the answer is true; from 31 a null context falls back to MobileCare.app, and if that is also
     * null the answer is false.
     */
    public static boolean validateBluetoothPermission(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context == null) {
                context = MobileCare.app;
            } // end if
            if (context == null) {
                result = false;
            } // end if
            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            } // end else if
        } // end if

        // Every false answer is logged at debug level, whether it came from a missing context or a
        // missing permission.
        if (!result) {
            LogAdapter.debug("Permission not granted", ":-->" + "BLUETOOTH_CONNECT");
        } // end if
        return (result);
    }

    /**
     * Check for primary permissions like phone state, read and write external storage.
     *
     * @param context
     * @param permissionListener
     */
    public static void checkPrimaryPermissions(final Context context, final MCPermissionListener permissionListener) {

        // Builds one text per missing permission among phone state, storage write and contacts.
        // For example, storage and contacts missing gives storage text, a blank line, then
        // contacts text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String message = "";
            int permissionsGranted = 1;

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.read_phone_state_permission_message);
                permissionsGranted = 0;
            }

            // WRITE_EXTERNAL_STORAGE is tested directly, without the API 33 switch to media
            // permissions used by the storage methods.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!message.equalsIgnoreCase("")) {
                    message += "\n\n";
                }
                message += context.getString(R.string.write_storage_permission_message);
                permissionsGranted = 0;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!message.equalsIgnoreCase("")) {
                    message += "\n\n";
                }
                message += context.getString(R.string.read_contact_permission_message);
                permissionsGranted = 0;
            }

            if (permissionsGranted == 0) {

                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {

                                        permissionListener.onPermissionGranted();
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                    }

                                };

                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting)
                                        .setPermissions(Manifest.permission.READ_PHONE_STATE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_CONTACTS)
                                        .check();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        });

                // Forwards the combined result; all three permissions must be granted for
                // onPermissionGranted, and refusing any one gives onPermissionReject.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                        permissionListener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // Requests phone state, storage write and contacts in one system flow, each held
                // one being passed along with the rest.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting)
                        .setPermissions(Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_CONTACTS)
                        .check();
            } else {

                // All three primary permissions are already held, so the caller is told at once.
                permissionListener.onPermissionGranted();
            }

        } else {

            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Get permission for READ_PHONE_STATE permission.
     *
     * @param context
     * @param permissionListener
     */
    public static void checkPhoneStatePermissions(final Context context, final MCPermissionListener permissionListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String message = "";
            int permissionsGranted = 1;
            // Only READ_PHONE_STATE decides whether a request is needed here.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                message += context.getString(R.string.read_phone_state_permission_message);
                permissionsGranted = 0;
            }

            if (permissionsGranted == 0) {

                PermissionHelper.getAlertDialogBuilder(context)
                        .setTitle(R.string.application_need_permission)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {

                                        permissionListener.onPermissionGranted();
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                    }

                                };

                                TedPermission.with(context)
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage(R.string.reject_permission_message_setting)
                                        .setPermissions(Manifest.permission.READ_PHONE_STATE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_CONTACTS)
                                        .check();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                permissionListener.onPermissionReject();
                            }
                        });

                // Forwards the phone-state result unchanged to the caller.
                PermissionListener dialogListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                        permissionListener.onPermissionGranted();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionListener.onPermissionReject();
                    }

                };

                // Requests READ_PHONE_STATE alone, with the setDeniedMessage text shown on
                // refusal.
                TedPermission.with(context)
                        .setPermissionListener(dialogListener)
                        .setDeniedMessage(R.string.reject_permission_message_setting)
                        .setPermissions(Manifest.permission.READ_PHONE_STATE)
                        .check();
            } else {

                // Phone state is already held, so the grant is synchronous.
                permissionListener.onPermissionGranted();
            }

        } else {

            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Method to validate only storage permission is available or not
     */
    public static boolean validateStoragePermission() {
        // Checks against MobileCare.app, since no context is passed in. From API 23 a missing app
        // object counts as not granted, and below 23 the answer is true; unlike the other validate
        // methods, a false answer is not logged.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The null test comes first so that checkSelfPermission is never handed a null
            // context.
            if (MobileCare.app == null) {
                result = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    ContextCompat.checkSelfPermission(MobileCare.app, Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(MobileCare.app, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Post notification permission
     */
    public static boolean checkPostNotificationPermission(final MCPermissionListener permissionListener) {
        // Starts false, so a null MobileCare.app gives false on every API level, whereas the
        // validate methods start true.
        boolean result = false;
        if (MobileCare.app != null) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; below that,
            // notifications count as allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result = ContextCompat.checkSelfPermission(MobileCare.app, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED;

                // When the permission is missing, a request starts and the method still returns
                // false at once; a later grant reaches the caller only through the listener.
                if (!result) {
                    PermissionListener dialogListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            permissionListener.onPermissionGranted();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                        }

                    };

                    // Uses the application object as the request context, since no context is
                    // passed in.
                    TedPermission.with(MobileCare.app)
                            .setPermissionListener(dialogListener)
                            .setDeniedMessage(R.string.reject_permission_message_setting)
                            .setPermissions(Manifest.permission.POST_NOTIFICATIONS)
                            .check();
                }

            } else {
                result = true;
            }
        }
        // Logs both the missing-app case and a missing permission at debug level.
        if (!result) {
            LogAdapter.debug("Permission not granted", ":-->" + "Post Notification");
        }
        return result;
    }

    /**
     * Read Phone State Permission
     */
    public static boolean validateReadPhoneStatePermission(Context context) {
        // Same pattern as the Bluetooth validator, but gated at API 23: true on older versions,
        // false from 23 when no context is available or READ_PHONE_STATE is not held.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context == null) {
                context = MobileCare.app;
            } // end if
            if (context == null) {
                result = false;
            } // end if
            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                result = false;
            } // end else if
        } // end if

        if (!result) {
            // A false answer is logged with the permission name so it can be traced without a
            // request dialog.
            LogAdapter.debug("Permission not granted", ":-->" + "READ_PHONE_STATE");
        } // end if
        return result;
    }

    /**
     * Read Contacts Permission
     */
    public static boolean validateReadContacsPermission(Context context) {
        // Returns true below API 23; from 23 it falls back to MobileCare.app for a null context
        // and returns false if that is also null or READ_CONTACTS is not held.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context == null) {
                context = MobileCare.app;
            } // end if
            if (context == null) {
                result = false;
            } // end if
            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            } // end else if
        } // end if

        // Logs only failures; a true answer is silent.
        if (!result) {
            LogAdapter.debug("Permission not granted", ":-->" + "READ_CONTACTS");
        } // end if
        return result;
    }

    /**
     * Checks whether the app may draw over other apps
     */
    public static boolean validateDrawOverOtherApps(Context context) {
        // Reports whether the app may draw over other apps, without showing any dialog; below API
        // 23 the answer is true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null context falls back to MobileCare.app, and a null fallback short-circuits
            // before canDrawOverlays is called.
            context = context == null ? MobileCare.app : context;
            if (context == null || !Settings.canDrawOverlays(context)) {
                result = false;
            }
        } // end if

        // Logs a false answer under the OVERLAY label.
        if (!result) {
            LogAdapter.debug("Permission not granted", ":-->" + "OVERLAY");
        } // end if
        return result;
    }

    /**
     * Creates a new alert dialog builder for the given context.
     *
     * @param context
     * @return
     */
    private static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        // Returns a new builder on every call, so dialogs built here never share configuration.
        return new AlertDialog.Builder(context);
    }

    /**
     * Shows the overlay-needed dialog, first dismissing the previous one if it is still attached,
     * and stores the new one in overlayDialog. Yes opens the system overlay setting for this
     * package; No only closes the dialog, and no callback is made in either case.
     */
    public static void displayOverlayDetectDialog(final Context context) {

        // A dialog left by a destroyed screen still says it is showing but has left its window;
        // dismissing it would throw.
        if (overlayDialog != null && overlayDialog.getWindow().getDecorView().isAttachedToWindow()) {
            overlayDialog.dismiss();
        }

        // Keeps this builder in the static field; it is replaced on the next call.
        builder = PermissionHelper.getAlertDialogBuilder(context);
        // show() both displays the dialog and returns it, so overlayDialog refers to the visible
        // instance that the next call may dismiss.
        overlayDialog = builder.setTitle(R.string.overlay_deteched)
                .setMessage(R.string.overlay_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a package:<package name> URI so the settings screen opens on this
                        // app's overlay entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the dialog; the caller is not told that the user declined.
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
