/*
 * Shows the signed-in user's account details and lets the user edit them. The details are name,
 * department, phone, shift length, name display order, last-seen privacy and avatar. Views come
 * from the host activity in onStart, and onResume reloads the app user and fills them in, so
 * initViews must run before setAccountValue. Each edit opens a dialog, changes the shared
 * mUserProfile and starts an AsyncTask on the thread pool that calls MCController; its
 * onPostExecute then refreshes the views and, on success, stores the profile as the app user.
 * Avatar changes go camera or gallery, then performCropping, then the CropImage activity, then
 * onActivityResult, then saveCroppedAvtar, which sets the old file aside, saves the new one and
 * starts an upload task.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.util.UploadAvtarPictureAsynTask;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.menu.OnProfileMenuSelectListener;
import com.fenranex.aconyx.mc.view.menu.OnStatusChangeListener;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.fenranex.aconyx.mcf.userprofile.updateShiftTime.response.UpdateShiftTimeResponse;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

/**
 * user account fragment which shows user's detail information
 */
@SuppressWarnings("deprecation")
public class UserAccountFragment extends Fragment implements View.OnClickListener, OnProfileMenuSelectListener
{
    private static final String TAG = "UserAccountFragment";
    
    private TextView mName, mDepartment;
    private TextView mPhone, mShiftLength;
    private TextView mDisplayOrder;
    private TextView mTakePicture, mOpenGallery;
    private TextView mRemovePicture;
    private LinearLayout mNameLayout;
    private LinearLayout mDepartmentLayout;
    private LinearLayout mPhoneLayout;
    private LinearLayout mShiftLengthLayout;
    private LinearLayout mDisplayOrderLayout, privacyLayout;
    private TextView privacyText;
    private FrameLayout mChangePwdLayout, mChangePinLayout;
    private RelativeLayout mAccountImageLayout;
    
    /**
     * Shift length section, shown only when staff assignment is enabled and not expired.
     */
    private RelativeLayout mParentShiftLength;
    
    private ImageView mAccountIcon;
    private MCAttechmentController mAttechmentContoller;
    private OnEditProfileListener mEditProfileCallback;
    private OnProfilePicUpdateListener mProfilePicCallBack;
    private OnStatusChangeListener mStatusChangeCallback;
    /**
     * Name and URI of the image being captured, picked or cropped. Both are saved in
     * onSaveInstanceState and restored in onCreateView, so a camera result can still be found if
     * the fragment is recreated while another app is in front.
     */
    private String mImageName = "";
    private Uri mImageUri;
    /**
     * Host activity captured in onAttach. It is used for every view lookup, dialog, toast and
     * string in this class, so it must be set before onStart runs.
     */
    private Activity actContext;
    private UserProfile mUserProfile;
    /**
     * Index into displayOrderArray. The value matches the profile's name mode: 0 selects the t_f_l
     * label and 1 the l_f_t label.
     */
    private int mSelectedOrder = 0;
    /**
     * Written by the password and shift-time tasks from background threads and by
     * updateChangedPassword on the UI thread; each writer reads it fresh from the app user before
     * use.
     */
    private String userId;
    /**
     * Preference key under which a successfully saved shift length is written by
     * UpdateShiftTimeTask.
     */
    public static final String SHIFT_LENGTH="shiftLength";
    
    /**
     * Index into lastSeenArray that mirrors the profile's last-seen value: 0 is nobody and 1 is
     * everyone.
     */
    private int mPrivacyType = 0;
    
    /**
     * The order of this array is a rule. showDisplayOrderDialog uses the name mode directly as the
     * checked index, so entry 0 must stay the mode-0 label and entry 1 the mode-1 label. The
     * strings are resolved from the application when the fragment is constructed.
     */
    private String[] displayOrderArray = {MobileCare.app.getString(R.string.t_f_l),
            MobileCare.app.getString(R.string.l_f_t)};
    
    /**
     * Same index rule as displayOrderArray: showLastSeenStatusOrderDialog checks the entry at the
     * profile's last-seen value, so entry 1 must stay the every_one label that
     * updateLastSeenStatus maps back to 1.
     */
    private String[] lastSeenArray = {MobileCare.app.getString(R.string.nobody),
            MobileCare.app.getString(R.string.every_one)};
    
    public static final String RETURN_DATA = "return-data";
    public static final String IMG_NAME = "IMG_NAME";
    public static final String IMG_URI = "IMG_URI";
    
    /**
     * Request codes that onActivityResult uses to tell results apart. The CropImage library uses
     * its own request code, which is handled as a separate branch.
     */
    private static final int CAMERA_REQUEST = 103;
    private static final int GALLERY_REQUEST = 104;
    private static final int CROP_REQUEST = 105;
    /**
     * tempImageUri holds the gallery image URI so deleteTempImage can remove it after the avatar
     * is saved. tempCropURI is the crop output URI that performCropping builds when a system crop
     * activity exists.
     */
    private Uri tempImageUri;
    private Uri tempCropURI;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Restores the capture state saved in onSaveInstanceState. A camera result can arrive
        // after the fragment has been recreated, and performCropping needs mImageName and
        // mImageUri to find the photo.
        if (savedInstanceState != null)
        {
            mImageName = savedInstanceState.getString(IMG_NAME);
            mImageUri = savedInstanceState.getParcelable(IMG_URI);
        }
        
        // Child views are not looked up from this root. initViews finds them through the activity
        // once the view is attached.
        View v = inflater.inflate(R.layout.user_account, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.secondary_toolbar);
        toolbar.setTitle(R.string.my_account);
        // On phones the toolbar gets a back arrow that finishes the whole host activity. Tablets
        // get no navigation icon.
        if(!MobileCare.sIsTablet){
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    actContext.finish();
                }
            });
        }
        
        LogAdapter.debug(TAG, "In UserAccountFragment");
        return v;
    }
    
    /**
     * Each listener cast sits in its own try, so a host that implements only some of the
     * interfaces still supplies those. A missing one stays null, and mProfilePicCallBack and
     * mStatusChangeCallback are null-checked wherever they are called.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        actContext = activity;
        try
        {
            mEditProfileCallback = (OnEditProfileListener) activity;
        }
        catch (ClassCastException e)
        {
            // the hosting activity does not implement this interface
        }
        try
        {
            mProfilePicCallBack = (OnProfilePicUpdateListener) actContext;
        }
        catch (ClassCastException e)
        {
            // the hosting activity does not implement this interface
        }
        try
        {
            mStatusChangeCallback = (OnStatusChangeListener) actContext;
        }
        catch (ClassCastException e)
        {
            // the hosting activity does not implement this interface
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Views are bound here, before onResume calls setAccountValue, because by onStart the
        // fragment's layout is part of the activity hierarchy that initViews searches.
        initViews();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The app user is re-read on every resume, so a change made while another screen was in
        // front shows up here.
        mAttechmentContoller = MCAttechmentController.getInstance();
        mUserProfile = MobileCare.getAppUser();
        setAccountValue(mUserProfile);
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(IMG_NAME, mImageName);
        outState.putParcelable(IMG_URI, mImageUri);
    }
    
    /**
     * Looks up every view through actContext.findViewById rather than the fragment's root. Click
     * listeners are attached here, and onClick dispatches on view id.
     */
    private void initViews()
    {
        mParentShiftLength = (RelativeLayout) actContext.findViewById(R.id.parent_shift_length);
        mNameLayout = (LinearLayout) actContext.findViewById(R.id.name_layout);
        mDepartmentLayout = (LinearLayout) actContext.findViewById(R.id.dept_layout);
        mPhoneLayout = (LinearLayout) actContext.findViewById(R.id.phone_layout);
        mChangePwdLayout = (FrameLayout) actContext.findViewById(R.id.change_pwd_layout);
        mChangePinLayout = (FrameLayout) actContext.findViewById(R.id.change_pin_layout);
        mShiftLengthLayout = (LinearLayout) actContext.findViewById(R.id.shift_length_layout);
        mDisplayOrderLayout = (LinearLayout) actContext.findViewById(R.id.display_order_layout);
        mDisplayOrder = (TextView) actContext.findViewById(R.id.display_order);
        mDisplayOrder.setOnClickListener(this);
        mDisplayOrderLayout.setOnClickListener(this);
        mChangePwdLayout.setOnClickListener(this);
        mChangePinLayout.setOnClickListener(this);
        mPhoneLayout.setOnClickListener(this);
        mShiftLengthLayout.setOnClickListener(this);
        // Hides the change-password entry when the user signs in only through LDAP, meaning LDAP
        // is enabled and the app's own authentication is off.
        if(MobileCare.getAppUser().isLdapAuthenticationEnabled() && !MobileCare.getAppUser().isMCAuthEnabled()){
            mChangePwdLayout.setVisibility(View.GONE);
        }
        
        mAccountIcon = (ImageView) actContext.findViewById(R.id.account_profile_pic);
        /**
         * mAccountImageLayout is used to set background of username initials.
         */
        if(!MobileCare.sIsTablet) {
            mAccountImageLayout = (RelativeLayout) actContext.findViewById(R.id.account_profile_pic_layout);
        }
        mTakePicture = (TextView) actContext.findViewById(R.id.take_picture);
        mTakePicture.setOnClickListener(this);
        // The click listener is still attached, but the view is hidden when the controller reports
        // the camera option unavailable.
        if(!MCController.isCameraOptionAvailableForView()){
            mTakePicture.setVisibility(View.GONE);
        }
        mOpenGallery = (TextView) actContext.findViewById(R.id.open_gallery);
        mOpenGallery.setOnClickListener(this);
        mRemovePicture = (TextView) actContext.findViewById(R.id.remove_picture);
        mRemovePicture.setOnClickListener(this);
        mName = (TextView) actContext.findViewById(R.id.name);
        mDepartment = (TextView) actContext.findViewById(R.id.account_department);
        mPhone = (TextView) actContext.findViewById(R.id.account_phone);
        mShiftLength = (TextView) actContext.findViewById(R.id.shift_length);
        privacyLayout = (LinearLayout) actContext.findViewById(R.id.privacyLayout);
        privacyText = (TextView) actContext.findViewById(R.id.privacyText);
        privacyLayout.setOnClickListener(this);
    }
    
    /**
     * Chooses the avatar source in a fixed order: the upload directory first, then the download
     * directory, and otherwise an initials drawable. imageDownloaded decides whether Remove
     * Picture is enabled. For example, with no file in either directory, the initials are shown,
     * Remove is disabled and the host is told through mProfilePicCallBack.
     */
    public void setAccountValue(UserProfile profile)
    {
        // This starts at 1, so if sanitizeImagePath or openAttachment throws before any branch
        // finishes, Remove Picture is left enabled.
        int imageDownloaded = 1;
        String displayName =
                MCUtil.formatName(profile.getTitle(), profile.getFirstName(),
                        profile.getLastName());
        try
        {
            mAttechmentContoller = MCAttechmentController.getInstance();
            File f =
                    new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.UPLOAD_FILE_PATH, profile.getAvtarFileName()));
            if (f.exists())
            {
                imageDownloaded = 1;
                Drawable avtar = 
                        MCUtil.roundImage(mAttechmentContoller.openAttachment(
                                MCConstants.UPLOAD_FILE_PATH, profile.getAvtarFileName()));
                mAccountIcon.setImageDrawable(avtar);
                if(!MobileCare.sIsTablet){
                    // On phones the full bitmap, not the rounded copy, also becomes the background
                    // of the image layout behind the icon.
                    mAccountImageLayout.setBackgroundDrawable(new BitmapDrawable(getResources(),
                            mAttechmentContoller.openAttachment(
                                    MCConstants.UPLOAD_FILE_PATH, profile.getAvtarFileName())));
                }
            }
            else
            {
                f =
                        new File(mAttechmentContoller.sanitizeImagePath(
                                MCConstants.DOWNLOAD_FILE_PATH, profile.getAvtarFileName()));
                if (f.exists())
                {
                    imageDownloaded = 1;
                    mAccountIcon.setImageDrawable(MCUtil.roundImage(mAttechmentContoller.openAttachment(
                            MCConstants.DOWNLOAD_FILE_PATH, profile.getAvtarFileName())));
                    if(!MobileCare.sIsTablet){
                        mAccountImageLayout.setBackgroundDrawable(new BitmapDrawable(getResources(),
                                mAttechmentContoller.openAttachment(
                                        MCConstants.DOWNLOAD_FILE_PATH, profile.getAvtarFileName())));
                    }
                }
                else
                {
                    // No local avatar file exists, so an initials drawable is built from the
                    // formatted display name instead.
                    mAccountIcon.setImageDrawable(MCUtil.getTextDrawable(actContext, displayName));
                    if(!MobileCare.sIsTablet){
                        mAccountImageLayout.setBackgroundResource(R.color.account_image_background);
                    }
                    imageDownloaded = 0;
                    // Tells the host that the user has no local avatar image.
                    if(mProfilePicCallBack != null) {
                        mProfilePicCallBack.onProfilePicUpdateListener();
                    }
                }
            }
        }
        catch (IOException e)
        {
            LogAdapter.trace("setAccountValue",e);
        }
        
        if (imageDownloaded == 1)
        {
            mRemovePicture.setEnabled(true);
        }
        else
        {
            mRemovePicture.setEnabled(false);
        }
        
        mName.setText(displayName);
        mDepartment.setText(profile.getDepartment());
        // These read the mUserProfile field rather than the profile argument. Every caller in this
        // class passes mUserProfile itself, so both refer to the same object.
        mSelectedOrder = mUserProfile.getNameMode();
        mPrivacyType = mUserProfile.getLastSeenInfo();
        // Name mode 1 shows the l_f_t label, and any other value shows t_f_l.
        if (mSelectedOrder == 1)
        {
            mDisplayOrder.setText(R.string.l_f_t);
        }
        else
        {
            mDisplayOrder.setText(R.string.t_f_l);
        }
        if (mPrivacyType == 1)
        {
            privacyText.setText(R.string.every_one);
        }
        else
        {
            privacyText.setText(R.string.nobody);
        }
        
        // Beyond the licence checks, the section also requires app mode 0. Any other mode hides
        // it.
        if ((MobileCare.getAppMode() == 0)
                && MCLicenseManager.isStaffAssignmentEnabled()
                && !MCLicenseManager.isStaffAssignmentExpired())
        {
            mParentShiftLength.setVisibility(View.VISIBLE);
        }
        else
        {
            mParentShiftLength.setVisibility(View.GONE);
        }
        
        // A null shift length leaves the text view as the layout set it, without a "hours" suffix.
        String shiftLength = mUserProfile.getShiftLength();
        if (shiftLength != null)
        {
            mShiftLength.setText(shiftLength + " " + actContext.getString(R.string.hours));
        }
        
        // A blank phone number shows the not_available text. showChangePhNoDialog compares against
        // that same text so it does not prefill the placeholder.
        if (profile.getPhoneNumber().trim().equalsIgnoreCase(""))
        {
            mPhone.setText(actContext.getString(R.string.not_available));
        }
        else
        {
            mPhone.setText(profile.getPhoneNumber());
        }
    }
    
    /**
     * Opens the shift-length editor, prefilled from the displayed value. The Save button's
     * listener is replaced after show() so that a failed validation keeps the dialog open, because
     * AlertDialog's own positive handler always dismisses.
     */
    private void showShiftLengthDialog()
    {
        View view = actContext.getLayoutInflater().inflate(R.layout.shift_length_dialog, null);
        
        final EditText mUnionShiftLength = (EditText) view.findViewById(R.id.et_number);
        String shiftLength = mShiftLength.getText().toString().trim();
        // The text comes from toString().trim(), so it is never null. An empty value shows a hint
        // instead of prefilled text.
        if (shiftLength == null || shiftLength.isEmpty())
        {
            mUnionShiftLength.setHint(R.string.shift_length);
        }
        else
        {
            // Keeps only the digits of the displayed text. For example, "8 hours" becomes "8",
            // which is what validateShiftLength parses.
            String updatedValue = "" + shiftLength.replaceAll("[^0-9]", "");
            mUnionShiftLength.setText(updatedValue);
        }
        
        final AlertDialog dialog =
                new AlertDialog.Builder(actContext)
                        .setTitle(
                                getString(R.string.shift_length) + " " + "(In hours)")
                        .setView(view)
                        .setPositiveButton(R.string.save, null)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                }).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // getButton returns the button only after show(), so this call must follow show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MCUtil.performClickVibrate();
                        if (validateShiftLength(view))
                        {
                            updateShiftLength(view);
                            dialog.dismiss();
                        }
                    }
                });
    }
    
    /**
     * Resets mSelectedOrder from the profile each time the dialog opens, so a choice made and
     * cancelled earlier is not reused. Tapping an item only updates the field, and Save passes the
     * chosen label to updateDisplayOrder.
     */
    private void showDisplayOrderDialog()
    {
        mSelectedOrder = mUserProfile.getNameMode();
        AlertDialog dialog =
                new AlertDialog.Builder(actContext)
                        .setTitle(R.string.select_display_order)
                        .setSingleChoiceItems(displayOrderArray, mSelectedOrder,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        mSelectedOrder = whichButton;
                                    }
                                })
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Passes the label, not the index. updateDisplayOrder maps it back
                                // to a mode by comparing strings.
                                updateDisplayOrder(displayOrderArray[mSelectedOrder]);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Save and Cancel live inside the custom layout, not as AlertDialog buttons. The dialog
     * therefore stays open until changePwd dismisses it after valid input, or the user cancels.
     */
    private void showChangePasswordDialog()
    {
        View view = actContext.getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        final AlertDialog dialog =
                new AlertDialog.Builder(actContext)
                        .setTitle(R.string.change_password)
                        .setView(view).create();
        
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changePwd(view, dialog);
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * The old-PIN field and its layout are hidden when no passcode is stored. changePin reads only
     * the new and confirm values.
     */
    private void showChangePinDialog()
    {
        View view = actContext.getLayoutInflater().inflate(R.layout.dialog_change_pin, null);
        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        final EditText userOldPinEd = (EditText) view.findViewById(R.id.user_old_pin);
        TextInputLayout oldPinLayout = (TextInputLayout) view.findViewById(R.id.oldPin_layout);
        String pinCode = PINSecurityAdapter.getPasscode(actContext);
        if (pinCode == null || pinCode.equalsIgnoreCase(""))
        {
        	userOldPinEd.setVisibility(View.GONE);
        	oldPinLayout.setVisibility(View.GONE);
        }
        final AlertDialog dialog =
                new AlertDialog.Builder(actContext)
                        .setTitle(R.string.reset_pin)
                        .setView(view).create();
        
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changePin(view, dialog);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Prefills the current number unless the view shows the not_available placeholder. The Save
     * button is a standard AlertDialog button, so the dialog closes before updatePhNumber
     * validates, and an invalid number is reported by toast afterwards.
     */
    private void showChangePhNoDialog()
    {
        View view = actContext.getLayoutInflater().inflate(R.layout.phone_number_dialog, null);
        EditText phoneNumber = (EditText) view.findViewById(R.id.et_number);
        String phoneNo = mPhone.getText().toString();
        if (phoneNo != null)
        {
            if (!phoneNo.trim().equalsIgnoreCase(actContext.getString(R.string.not_available)))
            {
                phoneNumber.setText(phoneNo);
            }
        }
        phoneNumber.setHint(R.string.personal_reach_hint);
        AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.change_phone_number)
                        .setView(view)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                updatePhNumber(view);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Maps the label to name mode: the l_f_t label gives 1 and anything else gives 0. The phone is
     * copied from the displayed text because EditProfileAsyncTask sends the whole profile, so the
     * request carries whatever phone text is on screen.
     */
    private void updateDisplayOrder(String displayOrderName)
    {
        if (displayOrderName.equalsIgnoreCase(getResources().getString(R.string.l_f_t)))
        {
            mUserProfile.setNameMode(1);
        }
        else
        {
            mUserProfile.setNameMode(0);
        }
        
        mUserProfile.setPhoneNumber(mPhone.getText().toString());
        EditProfileAsyncTask editProfileAsyncTask = new EditProfileAsyncTask();
        editProfileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUserProfile);
    }
    
    /**
     * Accepts whole hours from 1 to 24 inclusive. Text that cannot be parsed shows a toast, such
     * as "abc", an empty field or a value too large for an int. Parsed values outside the range
     * set an error on the input layout. For example, 0 and 25 are rejected and 24 is accepted.
     */
    private boolean validateShiftLength(View view)
    {
        int shiftLen;
        TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.til_et);
        EditText unionShiftLength = (EditText) view.findViewById(R.id.et_number);
        String input = unionShiftLength.getText().toString().trim();
        try {
            shiftLen = Integer.valueOf(input);
        } catch (NumberFormatException e) {
            Toast.makeText(actContext, getResources().getString(R.string.data_not_valid),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!(shiftLen > 0 && shiftLen < 25)) {
            layout.setError(getString(R.string.shift_length_1_24));
            return false;
        }
        return true;
    }
    
    /**
     * Reads the trimmed text again and hands it to the task both in its constructor and as a
     * parameter. doInBackground uses only the constructor copy.
     */
    private void updateShiftLength(View view)
    {
        EditText unionShiftLength = (EditText) view.findViewById(R.id.et_number);
        String shiftTime = unionShiftLength.getText().toString().trim();
        UpdateShiftTimeTask task = new UpdateShiftTimeTask(shiftTime);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shiftTime);
    }
    
    /**
     * Sends the new shift length to the server. Only on a success response does it write the value
     * to the database, the profile, the screen, the shared preferences and the app user.
     */
    private class UpdateShiftTimeTask extends AsyncTask<String, Void, UpdateShiftTimeResponse>
    
    {
        private static final String TAG = "UpdateShiftTimeTask";
        private String shiftLength;
        
        public UpdateShiftTimeTask(String shiftTime)
        {
            this.shiftLength = shiftTime;
        }
        
        @Override
        protected UpdateShiftTimeResponse doInBackground(String... params)
        {
            // A network or IO failure is logged and leaves the response null, which onPostExecute
            // treats as a failure.
            userId = MobileCare.getAppUser().getUserId();
            UpdateShiftTimeResponse updateShiftTimeResponse = null;
            try
            {
                updateShiftTimeResponse =
                        MCController.getInstance().updateShiftTime(userId, shiftLength);
            }
            catch (NetworkException | IOException ne)
            {
                LogAdapter.trace(TAG,ne);
            }
            return updateShiftTimeResponse;
        }
        
        @Override
        protected void onPostExecute(UpdateShiftTimeResponse response)
        {
            super.onPostExecute(response);
            // Success needs a non-null response, a non-null message body and a status equal to
            // "Success", ignoring case. Anything else shows the failure toast and changes nothing
            // locally.
            if (response != null && response.getMessageBody()!= null && response.getMessageBody().getStatus().equalsIgnoreCase("Success"))
            {
                // Saves to the database first, then the in-memory profile. The preference write
                // uses commit(), which writes synchronously on the UI thread before the profile is
                // stored as the app user.
                updateShiftTime(shiftLength);
                mUserProfile.setShiftLength(shiftLength);
                if(shiftLength!=null){
                    mShiftLength.setText(shiftLength + " " + actContext.getString(R.string.hours));
                    SharedPreferences.Editor edit = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();
                    edit.putString(SHIFT_LENGTH, ""+shiftLength);
                    edit.commit();
                    MobileCare.setAppUser(mUserProfile);
                }
            }
            else
            {
                Toast.makeText(actContext, R.string.shift_updated_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Validates the typed number with MCUtil.validatePhone. On success, it rebuilds the name mode
     * from the displayed display-order label, so the profile sent matches what the screen shows,
     * and then starts EditProfileAsyncTask.
     */
    private void updatePhNumber(View view)
    {
        EditText phoneNumber = (EditText) view.findViewById(R.id.et_number);
        boolean validatePhone = MCUtil.validatePhone(phoneNumber.getText().toString());
        if (!validatePhone)
        {
            Toast.makeText(actContext, R.string.phone_number_not_valid, Toast.LENGTH_LONG).show();
        }
        else
        {
            mUserProfile.setPhoneNumber(phoneNumber.getText().toString());
            if (mDisplayOrder.getText().toString()
                    .equalsIgnoreCase(getResources().getString(R.string.l_f_t)))
            {
                mUserProfile.setNameMode(1);
            }
            else
            {
                mUserProfile.setNameMode(0);
            }
            EditProfileAsyncTask editProfileAsyncTask = new EditProfileAsyncTask();
            editProfileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mUserProfile);
        }
    }
    
    /**
     * Runs on each Save press of the password dialog. The watchers clear a field's error as soon
     * as its text changes, so any error set below disappears on the user's next edit.
     */
    public void changePwd(View view, final AlertDialog dialog)
    {
        EditText passwordEd = (EditText) view.findViewById(R.id.user_old_password_value);
        EditText newPwdEd = (EditText) view.findViewById(R.id.user_new_password_value);
        EditText confirmPwdEd = (EditText) view.findViewById(R.id.user_repassword_value);
        
        final TextInputLayout oldpassLayout = (TextInputLayout) view.findViewById(R.id.oldpass_layout);
        final TextInputLayout newPassLayout = (TextInputLayout) view.findViewById(R.id.newPass_layout);
        final TextInputLayout confirmPassLayout = (TextInputLayout) view.findViewById(R.id.confirmPass_layout);
        
        passwordEd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				oldpassLayout.setError("");
				oldpassLayout.setErrorEnabled(false);
			}
		});

        newPwdEd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				newPassLayout.setError("");
				newPassLayout.setErrorEnabled(false);
			}
		});

        confirmPwdEd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				confirmPassLayout.setError("");
				confirmPassLayout.setErrorEnabled(false);
			}
		});
        
        String newPassword = newPwdEd.getText().toString();
        String confirmPwd = confirmPwdEd.getText().toString();
        
        // Element 1 of the saved user info is treated as the stored password, and it is read only
        // when the array is non-empty.
        String[] userInfo = MCController.getInstance().getSavedUserInfo();
        String userPassword = null;
        if (userInfo.length > 0)
        {
            userPassword = userInfo[1];
        }
        
        if (MCController.getInstance().isUserInfoStored())
        {
        	String oldPassword = passwordEd.getText().toString().trim();
        	
        	// The old-password check runs only while that field is visible. An empty entry or a
        	// mismatch sets an error and returns before the new-password checks. A null stored
        	// password skips the match test.
        	if (passwordEd.getVisibility() == View.VISIBLE) {
				if (oldPassword.equalsIgnoreCase("")) {
					oldpassLayout.setErrorEnabled(true);
					oldpassLayout.setError(actContext.getString(R.string.old_pass_));
					return;
				} else if (userPassword != null && !passwordMatches(userPassword, oldPassword)) {
					oldpassLayout.setError(actContext.getString(R.string.old_pass_not_matched));
					return;
				}
			}
        } else{
        	newPwdEd.setVisibility(View.GONE);
        }
        
        // Checks run in order: empty new password, then empty confirmation, then exact equality.
        // Emptiness is judged on trimmed text but equality is not, so "abc " and "abc" count as
        // not matching. On a match the task receives the confirmation plus OTP status "0" and two
        // empty OTP times.
        if (newPassword.trim().equals("")) {
			newPassLayout.setErrorEnabled(true);
			newPassLayout.setError(actContext.getString(R.string.enter_new_pswd));
		} else if (confirmPwd.trim().equals("")) {
			confirmPassLayout.setErrorEnabled(true);
			confirmPassLayout.setError(actContext.getString(R.string.enter_re_pswd));
		} else if (confirmPwd.equals(newPassword)) {
				String otpStatus = "0";
				String otpValidTIll = "";
				String otpExpireTime = "";
				ChangePasswordAsynctask task = new ChangePasswordAsynctask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, confirmPwd, otpStatus,
						otpValidTIll, otpExpireTime);
				// The dialog closes as soon as the task starts. The result appears later as a
				// toast from onPostExecute.
				dialog.dismiss();
        } else {
			confirmPassLayout.setErrorEnabled(true);
			confirmPassLayout.setError(actContext.getString(R.string.pswds_donot_match));
        }
    }
    
    /**
     * params[0] is the new password, and params[1] to params[3] are the OTP status, valid-till and
     * expiry values, passed unchanged to changePassword. newPwd keeps params[0] so onPostExecute
     * can store it.
     */
    private class ChangePasswordAsynctask extends AsyncTask<String, Void, Integer>
    {
        private String newPwd = null;
        
        @Override
        protected Integer doInBackground(String... params)
        {
            userId = MobileCare.getAppUser().getUserId();
            // Stays 0 when the call throws, which lands in the failure branches of onPostExecute.
            int statusRes = 0;
            newPwd = params[0];
           
            try
            {
                statusRes =
                		MCController.getInstance().changePassword(userId, params[0],
                                params[1], params[2], params[3]);
            }
            catch (NetworkException | IOException ne)
            {
            	LogAdapter.trace("ChangePasswordAsynctask",ne);
            }
            
            return statusRes;
        }
        
        @Override
        protected void onPostExecute(Integer statusRes)
        {
            super.onPostExecute(statusRes);
            // Status 1 stores the new password locally and shows success, and 2 shows the
            // matches-previous message. Otherwise the controller's failure reason is appended only
            // when it is non-null, non-empty and not the literal text "null".
            if (statusRes == 1)
            {
                updateChangedPassword(newPwd);
                Toast.makeText(actContext, R.string.pswd_chngd_successfully, Toast.LENGTH_LONG)
                        .show();
            }
            else if (statusRes == 2)
            {
                Toast.makeText(actContext, R.string.pswd_mtchs_prev_pswd, Toast.LENGTH_LONG)
                        .show();
            }
            else if (MCController.getInstance().getPwdChangeFailureReason() != null
                    && !(MCController.getInstance().getPwdChangeFailureReason().isEmpty())
                    && !(MCController.getInstance().getPwdChangeFailureReason().equals("null")))
            {
                Toast.makeText(actContext,
                		actContext.getString(R.string.pswd_chng_faild)
                                + "\n"
                                + MCController.getInstance().getPwdChangeFailureReason(),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(actContext, R.string.pswd_chng_faild,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Stores the shift length through the controller as a one-entry map under the key
     * "shift-length".
     */
    private void updateShiftTime(String shiftTime)
    {
        HashMap<String, String> userPref = new HashMap<String, String>(1);
        userPref.put("shift-length", shiftTime);
        MCController.getInstance().saveShiftTimeInDB(userPref);
    }
    
    /**
     * The argument passed by ChangePasswordAsynctask is its newPwd. In unify mode with OTP flag
     * "1", the password is saved with otp-status "1". In MC mode it is saved with "0". Any other
     * mode and flag combination saves nothing.
     */
    private void updateChangedPassword(String oldPassword)
    {
        userId = MobileCare.getAppUser().getUserId();
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY && (MCController.getInstance().getOTPFlag() != null) && (MCController.getInstance().getOTPFlag().equalsIgnoreCase("1")))
        {
            HashMap<String, String> userPref = new HashMap<String, String>(3);
            userPref.put("user-id", userId);
            userPref.put("password", oldPassword);
            userPref.put("otp-status", "1");
            MCController.getInstance().saveUserInfoInDB(userPref);
        }
        else if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC)
        {
            HashMap<String, String> userPref = new HashMap<String, String>(3);
            userPref.put("user-id", userId);
            userPref.put("password", oldPassword);
            userPref.put("otp-status", "0");
            MCController.getInstance().saveUserInfoInDB(userPref);
        }
    }
    
    /**
     * Uses the same validation order as changePwd: empty new PIN, then empty confirmation, then
     * exact untrimmed equality. Only the new PIN is sent, and the dialog is dismissed once the
     * task starts.
     */
    public void changePin(View view, final AlertDialog dialog)
    {
    	EditText userOldPinEd = (EditText) view.findViewById(R.id.user_old_pin);
    	EditText userNewPinEd = (EditText) view.findViewById(R.id.user_new_pin);
    	EditText userConfirmPinEd = (EditText) view.findViewById(R.id.confirm_pin);

        TextInputLayout oldPinLayout = (TextInputLayout) view.findViewById(R.id.oldPin_layout);
        TextInputLayout newPinLayout = (TextInputLayout) view.findViewById(R.id.newPin_layout);
        TextInputLayout confirmPinLayout = (TextInputLayout) view.findViewById(R.id.confirmPin_layout);

        userOldPinEd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				oldPinLayout.setError("");
				oldPinLayout.setErrorEnabled(false);
			}
		});

		userNewPinEd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				newPinLayout.setError("");
				newPinLayout.setErrorEnabled(false);
			}
		});

		userConfirmPinEd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				confirmPinLayout.setError("");
				confirmPinLayout.setErrorEnabled(false);
			}
		});

        String newPin = userNewPinEd.getText().toString();
        String confirmPin = userConfirmPinEd.getText().toString();
        if (newPin.trim().equals("")) {
			newPinLayout.setErrorEnabled(true);
			newPinLayout.setError(actContext.getString(R.string.enter_new_pscode));
		} else if (confirmPin.trim().equals("")) {
			confirmPinLayout.setErrorEnabled(true);
			confirmPinLayout.setError(actContext.getString(R.string.enter_re_pscode));
		} else if (confirmPin.equals(newPin)) {
			ChangePINAsynctask task = new ChangePINAsynctask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newPin);
			dialog.dismiss();
		} else {
			confirmPinLayout.setErrorEnabled(true);
			confirmPinLayout.setError(actContext.getString(R.string.PIN_donot_match));
		}
    }
    
    /**
     * Sends the new passcode. Any network or IO exception is mapped to status 3, which matches
     * neither success code and so shows the failure toast.
     */
    public class ChangePINAsynctask extends AsyncTask<String, Void, Integer>
    {
        @Override
        protected Integer doInBackground(String... params)
        {
            int status = 0;
            try
            {
                status = MCController.getInstance().changePasscode(params[0]);
            }
            catch (NetworkException e)
            {
                status = 3;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                status = 3;
                e.printStackTrace();
            }
            return status;
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            // Result 4 shows success and 5 shows the matches-previous message. Every other value
            // shows failure with the controller's reason appended.
            if (result == 4)
            {
                Toast.makeText(actContext, R.string.pscode_chngd_successfully, Toast.LENGTH_LONG)
                        .show();
            }
            else if (result == 5)
            {
                Toast.makeText(actContext, R.string.pscode_mtchs_prev_pscode, Toast.LENGTH_LONG)
                        .show();
            }
            else
            {
                Toast.makeText(actContext,
                		actContext.getString(R.string.pscode_chng_faild)
                                + "\n" + MCController.getInstance().getPINChangeFailureReason(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Routes each result by request code. A camera result is used only on RESULT_OK, and during a
     * call it shows a warning instead of cropping. For the gallery, the call-mode check comes
     * before the result code, so the warning also appears when the pick was cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CAMERA_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (MCController.getInstance().isCallMode())
                {
                    Toast.makeText(actContext, R.string.camera_warning_during_call,
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    performCropping(CAMERA_REQUEST);
                }
            }
        }
        else if (requestCode == GALLERY_REQUEST)
        {
            if (MCController.getInstance().isCallMode())
            {
                Toast.makeText(actContext, R.string.gallery_warning_during_call,
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                if ((resultCode == Activity.RESULT_OK) && (data.getData() != null))
                {
                    // The picked URI is normalised through MCUtil and kept twice: mImageUri as the
                    // crop source and tempImageUri so deleteTempImage can remove it once the
                    // avatar is saved.
                    tempImageUri = MCUtil.getImageUrlWithAuthority(actContext, data.getData());
                    mImageUri = tempImageUri;
                    performCropping(GALLERY_REQUEST);
                }
            }
        }
        else if (requestCode == CROP_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Result of a system crop activity: its output was written to tempCropURI, which
                // becomes the image to save.
                mImageUri = tempCropURI;
                saveCroppedAvtar(null);
                deleteTempImage();
            }
        } else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
        	// On RESULT_OK the library's result URI replaces the tempCropURI value set on the line
        	// before. An error result is logged and reported by toast. Any other result, such as a
        	// cancel, is ignored.
        	CropImage.ActivityResult result = CropImage.getActivityResult(data);
        	if(resultCode == Activity.RESULT_OK)
            {
                mImageUri= tempCropURI;
                mImageUri = result.getUri();
                saveCroppedAvtar(null);
                // Deletion happens only after saveCroppedAvtar has read the image, and only when a
                // gallery URI was recorded.
                deleteTempImage();
            }else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
        	{
            	LogAdapter.trace(TAG, result.getError());
            	showToast(R.string.err_msg_crop_avtar);
        	}
        }
    }
    
    /**
     * Deletes the recorded gallery image through the content resolver. Any exception is logged, so
     * a failed delete never interrupts the avatar flow.
     */
    private void deleteTempImage()
    {
        if (tempImageUri != null)
        {
            try
            {
                actContext.getContentResolver().delete(tempImageUri, null, null);
            }
            catch (Exception e)
            {
                LogAdapter.trace(TAG,e);
            }
        }
    }
    
    /**
     * The capture file is named after the current time in milliseconds and lives in the upload
     * directory. mImageName keeps that name so performCropping can rotate the saved photo. Below
     * Android M a file URI is passed. From M on, a FileProvider content URI is used, with read and
     * write granted to the package named here.
     */
    private void openCameraToCaptureImage()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = null;
        try
        {
            mImageName = System.currentTimeMillis() + "";
            if (mAttechmentContoller == null)
            {
                mAttechmentContoller = MCAttechmentController.getInstance();
            }
            String path =
                    mAttechmentContoller.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mImageName);
            f = new File(path);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                mImageUri = Uri.fromFile(f);
            }
            else
            {
                mImageUri = FileProvider.getUriForFile(actContext, "com.fenranex.aconyx.mc.fileprovider", f);
                actContext.grantUriPermission("com.android.camera",
                        mImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The camera writes the full image to mImageUri instead of returning a thumbnail. The
            // file can be located again by mImageName later.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            cameraIntent.putExtra(RETURN_DATA, true);
            try
            {
                // A missing camera app is reported by toast. An IOException from building the path
                // is only logged, and no camera opens.
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
            catch (ActivityNotFoundException anfe)
            {
                Toast.makeText(actContext, R.string.access_to_camera_unavailable,
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch (IOException e)
        {
            LogAdapter.trace("openCameraToCaptureImage",e);
        }
    }
    
    /**
     * Decodes the image at mImageUri and compresses it. If decoding fails it returns before
     * touching any file. The new avatar is always named userId + ".png".
     */
    private void saveCroppedAvtar(Bundle extras)
    {
        ByteArrayOutputStream baos = null;
        if (mAttechmentContoller == null)
        {
            mAttechmentContoller = MCAttechmentController.getInstance();
        }
        
        try
        {
            Bitmap thePic =
                    MediaStore.Images.Media.getBitmap(actContext.getContentResolver(),
                            mImageUri);
            baos = mAttechmentContoller.compressPhoto(thePic);
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        
        mImageName = MobileCare.getAppUser().getUserId() + ".png";
        File f = null;
        String croppedImagePath = null;
        // needsServerDeletion is set when an old avatar exists in either directory, and
        // deleteNetworkImage only when it was in the upload directory. For example, user "42" with
        // an avatar only in the download directory gets it renamed to "_42.png" there, with flags
        // true and false.
        boolean needsServerDeletion = false;
        boolean deleteNetworkImage = false;
        
        try
        {
            f =
                    new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.UPLOAD_FILE_PATH, MobileCare.getAppUser()
                                    .getAvtarFileName()));
            if (f.exists())
            {
                // The old avatar is renamed aside, not deleted. The upload task receives flags
                // describing where the old copy was.
                f.renameTo(new File(mAttechmentContoller.sanitizeImagePath(
                        MCConstants.UPLOAD_FILE_PATH, "_"
                                + mImageName)));
                needsServerDeletion = true;
                deleteNetworkImage = true;
            }
            else
            {
                f =
                        new File(mAttechmentContoller.sanitizeImagePath(
                                MCConstants.DOWNLOAD_FILE_PATH, MobileCare.getAppUser()
                                        .getAvtarFileName()));
                if (f.exists())
                {
                    f.renameTo(new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.DOWNLOAD_FILE_PATH, "_"
                                    + mImageName)));
                    needsServerDeletion = true;
                }
                else
                {
                    needsServerDeletion = false;
                }
            }
            
            MCAttechmentController.getInstance().saveAvtarPicture(baos, mImageName);
            
            f =
                    new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.UPLOAD_FILE_PATH, mImageName));
            croppedImagePath = f.getAbsolutePath();
            // The app user's avatar name changes before the upload finishes, so a later
            // setAccountValue looks for the new local file.
            MobileCare.getAppUser().setAvtarFileName(mImageName);
            UploadAvtarPictureAsynTask uploadAvtarPictureAsynTask = new UploadAvtarPictureAsynTask(
                    needsServerDeletion, deleteNetworkImage, mProfilePicCallBack);
            uploadAvtarPictureAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    croppedImagePath);
        }
        catch (IOException e)
        {
            LogAdapter.trace("saveCroppedAvtar",e);
        }
    }
    
    /**
     * For camera captures it first rotates and re-saves the photo named by mImageName. With a
     * non-null URI, both branches start the CropImage library activity from this fragment, so the
     * result returns to onActivityResult under the library's request code. A null URI shows an
     * attachment-error toast.
     */
    private void performCropping(int captureType)
    {
        if (captureType == CAMERA_REQUEST)
        {
            try
            {
                if (mAttechmentContoller == null)
                {
                    mAttechmentContoller = MCAttechmentController.getInstance();
                }
                mAttechmentContoller.RotateAndSaveBitmap(MCConstants.UPLOAD_FILE_PATH, mImageName);
            }
            catch (IOException e)
            {
                LogAdapter.trace("performCropping",e);
            }
        }
        // Builds a system crop intent to ask the package manager whether any app can handle
        // cropping. The answer selects the branch below.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");
        PackageManager packageManager = actContext.getPackageManager();
        String manufacturer = Build.MANUFACTURER;
        List<ResolveInfo> list = packageManager.queryIntentActivities(cropIntent, 0);
        // For camera captures on devices from manufacturers other than the two named here, the
        // newest DCIM entry is deleted through MCUtil.
        if (captureType == CAMERA_REQUEST
                && !(manufacturer.equalsIgnoreCase("samsung") || manufacturer
                        .equalsIgnoreCase("zte")))
        {
            MCUtil.deleteLastFromDCIM(actContext);
        }
        if (list.size() == 0)
        {
            if (mImageUri == null)
            {
            	showToast(R.string.err_msg_crop_avtar);
                saveAvtarwithoutCropping(captureType);
                Toast.makeText(actContext, R.string.err_msg_camera_attachment,
                        Toast.LENGTH_LONG).show();
            } else {
            	CropImage.activity(mImageUri).start(getView().getContext(), this);
            }
        }
        else
        {
            if (mImageUri == null)
            {
                Toast.makeText(actContext, R.string.err_msg_camera_attachment,
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                cropIntent.setData(mImageUri);
                // Asks for a 200 by 200 square crop, scaled, with the output written to a file
                // rather than returned in the intent.
                cropIntent.putExtra("outputX", 200);
                cropIntent.putExtra("outputY", 200);
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("return-data", false);
                File f = null;
                try
                {
                    // The crop output name is the current time in milliseconds in the upload
                    // directory. If building the path throws, the trace is printed and tempCropURI
                    // keeps its previous value.
                    String cropImagePath =
                            mAttechmentContoller.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH,
                                    "" + System.currentTimeMillis());
                    f = new File(cropImagePath);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        tempCropURI = Uri.fromFile(new File(cropImagePath));
                    }
                    else
                    {
                        tempCropURI = FileProvider.getUriForFile(actContext, "com.fenranex.aconyx.mc.fileprovider", f);
                    }
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempCropURI);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                CropImage.activity(mImageUri).start(getView().getContext(), this);
            }
        }
    }
    
    /**
     * Saves the image without cropping, after resizing it to 200 by 200. A gallery URI is resolved
     * to a file path through the MediaStore DATA column. If no path comes back, a toast is shown
     * and nothing is saved. Any other URI uses its own path directly. Renaming, saving and
     * uploading then follow the same steps and flags as saveCroppedAvtar.
     */
    @SuppressWarnings( "resource" )
    private void saveAvtarwithoutCropping(int captureType)
    {
        if (mImageUri == null)
        {
            return;
        }
        ByteArrayOutputStream baos = null;
        if (mAttechmentContoller == null)
        {
            mAttechmentContoller = MCAttechmentController.getInstance();
        }
        
        if (captureType == GALLERY_REQUEST && mImageUri != null)
        {
            String path = null;
            String projection[] = { MediaStore.Images.Media.DATA };
            Cursor thumbCursor =
                    actContext.getContentResolver().query(mImageUri, projection, null, null, null);
            if (thumbCursor != null)
            {
                // Reads the path from the first row only, then closes the cursor.
                thumbCursor.moveToFirst();
                int columnIndex = thumbCursor.getColumnIndex(projection[0]);
                path = thumbCursor.getString(columnIndex);
                thumbCursor.close();
            }
            if (path == null)
            {
            	showToast(R.string.err_msg_picasa_upload_avtar);
                 return;
            }
            baos = mAttechmentContoller.resizeGalleryImage(path, 200, 200);
        }
        
        else
        {
            baos =
                    mAttechmentContoller.resizeGalleryImage(mImageUri.getPath(), 200, 200);
        }
        mImageName = MobileCare.getAppUser().getUserId() + ".png";
        File f = null;
        String resizeImagePath = null;
        boolean needsServerDeletion = false;
        boolean deleteNetworkImage = false;
        try
        {
            f =
                    new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.UPLOAD_FILE_PATH, MobileCare.getAppUser()
                                    .getAvtarFileName()));
            if (f.exists())
            {
                f.renameTo(new File(mAttechmentContoller.sanitizeImagePath(
                        MCConstants.UPLOAD_FILE_PATH, "_"
                                + mImageName)));
                needsServerDeletion = true;
                deleteNetworkImage = true;
            }
            else
            {
                f =
                        new File(mAttechmentContoller.sanitizeImagePath(
                                MCConstants.DOWNLOAD_FILE_PATH, MobileCare.getAppUser()
                                        .getAvtarFileName()));
                if (f.exists())
                {
                    f.renameTo(new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.DOWNLOAD_FILE_PATH, "_"
                                    + mImageName)));
                    needsServerDeletion = true;
                }
                else
                {
                    needsServerDeletion = false;
                }
            }
            
            MCAttechmentController.getInstance().saveAvtarPicture(baos, mImageName);
            
            f =
                    new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.UPLOAD_FILE_PATH, mImageName));
            resizeImagePath = f.getAbsolutePath();
            MobileCare.getAppUser().setAvtarFileName(mImageName);
            UploadAvtarPictureAsynTask uploadAvtarPictureAsynTask = new UploadAvtarPictureAsynTask(
                    needsServerDeletion, deleteNetworkImage, mProfilePicCallBack);
            uploadAvtarPictureAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    resizeImagePath);
        }
        catch (IOException e)
        {
            LogAdapter.trace("saveAvtarwithoutCropping",e);
        }
    }
    
    /**
     * Asks the server to remove the avatar, and logs any failure as a false result. On success it
     * clears cached and stored avatar data, deletes the local files in both directories, then
     * blanks the avatar name and refreshes the screen. The screen then shows initials and Remove
     * Picture is disabled.
     */
    public class RemoveAvatarPictureAsyncTask extends AsyncTask<String, Void, Boolean>
    {
        boolean status = false;
        
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                status = MCController.getInstance().removeUserAvatarPicture();
            }
            catch (IOException | NetworkException e)
            {
            	LogAdapter.trace("RemoveAvatarPictureAsyncTask",e);
            }
            return status;
        }
        
        @Override
        protected void onPostExecute(Boolean status)
        {
            super.onPostExecute(status);
            if (status)
            {
                try
                {
                    // This local userId hides the fragment's field of the same name. The field is
                    // not changed here.
                    String userId = MobileCare.getAppUser().getUserId();
                    UserAvtarDownloader.getInstance().removeAvtarFromCache(userId);
                    MobileCare.getMCAvtarStorage().removeAvatar(userId);
                    MobileCare.getMCStorage().resetAvtarLUT(userId);
                    
                    if (mAttechmentContoller == null)
                    {
                        mAttechmentContoller = MCAttechmentController.getInstance();
                    }
                    
                    /** DELETE OLD FILE HERE **/
                    try
                    {
                        // The files must be deleted before the avatar name is cleared below,
                        // because both paths are built from that name.
                        String path =
                                mAttechmentContoller.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH,
                                        MobileCare.getAppUser().getAvtarFileName());
                        File f = new File(path);
                        if (f.exists())
                        {
                            f.delete();
                        }
                        path =
                                mAttechmentContoller.sanitizeImagePath(
                                        MCConstants.DOWNLOAD_FILE_PATH, MobileCare.getAppUser()
                                                .getAvtarFileName());
                        f = new File(path);
                        if (f.exists())
                        {
                            f.delete();
                        }
                    }
                    catch (IOException e)
                    {
                    	LogAdapter.trace("RemoveAvatarPictureAsyncTask",e);
                    }
                }
                catch (UnavailableStorageException e)
                {
                	LogAdapter.trace("RemoveAvatarPictureAsyncTask",e);
                }
                // Runs even when the storage cleanup threw UnavailableStorageException, since the
                // server removal already succeeded.
                showToast(R.string.success_msg_remove_avtar);
                mUserProfile = MobileCare.getAppUser();
                mUserProfile.setAvtarFileName("");
                setAccountValue(mUserProfile);
            }
            else
            {
            	showToast(R.string.err_msg_remove_avtar);
            }
        }
    }
    
    /**
     * Returns false if either value is null. Otherwise it compares the UTF-8 bytes exactly, so
     * "Abc" and "abc" differ. MessageDigest.isEqual takes time that does not depend on where the
     * first differing byte is.
     */
    private static boolean passwordMatches(String stored, String entered)
    {
        if (stored == null || entered == null)
        {
            return false;
        }
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                entered.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Posts the toast to the UI thread, so it can be called from any thread. It uses the
     * application context, so it does not depend on this fragment's state.
     */
    private void showToast(final int msgId){
    	actContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				  Toast.makeText(MobileCare.app, msgId, Toast.LENGTH_SHORT).show();
			}
		});
      
    }
    
    /**
     * Sends the mUserProfile field to the server. The varargs argument is ignored, and every
     * caller passes that same object. A network or IO failure is logged and leaves status false.
     */
    public class EditProfileAsyncTask extends AsyncTask<UserProfile, Void, Boolean>
    {
        boolean status = false;
        
        @Override
        protected Boolean doInBackground(UserProfile... profile)
        {
            try
            {
                status = MCController.getInstance().editProfile(mUserProfile);
            }
            catch (NetworkException | IOException e)
            {
            	LogAdapter.trace("EditProfileAsyncTask",e);
            }
            return status;
        }
        
        @Override
        protected void onPostExecute(Boolean status)
        {
            super.onPostExecute(status);
            // Returns before anything else when the fragment is not visible. A result that arrives
            // after the fragment is hidden updates neither the app user nor the views, and shows
            // no toast.
            if(!isVisible()){
                return;
            }
            if (status)
            {
                // The edited profile becomes the app user only after the server accepts it.
                MobileCare.setAppUser(mUserProfile);
                
                if (mUserProfile.getNameMode() == 0)
                {
                    mDisplayOrder.setText(getResources().getString(R.string.t_f_l));
                }
                else
                {
                    mDisplayOrder.setText(getResources().getString(R.string.l_f_t));
                }
                
                mPhone.setText(mUserProfile.getPhoneNumber());
                if(mProfilePicCallBack !=null) {
                    mProfilePicCallBack.onProfilePicUpdateListener();
                }
                // Without a status-change host, the fragment refreshes its own views. With one,
                // the host is notified instead, passing false.
                if (mStatusChangeCallback == null)
                {
                    setAccountValue(mUserProfile);
                }
                else
                {
                    mStatusChangeCallback.onStatusChange(false);
                }
                
                if (mUserProfile.getLastSeenInfo() == 1)
                {
                    privacyText.setText(R.string.every_one);
                }
                else
                {
                    privacyText.setText(R.string.nobody);
                }
                Toast.makeText(actContext, R.string.user_profile_updated, Toast.LENGTH_LONG)
                        .show();
            }
            else
            {
                Toast.makeText(actContext, R.string.err_msg_update_profile, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
    
    /**
     * Host callbacks looked up in onAttach. A host that does not implement this interface leaves
     * the field null.
     */
    public interface OnEditProfileListener
    {
        void onEditProfileListener();
        
        void onChangedPwdListener();
        
        void onChangedPasscode();
    }
    
    /**
     * Implemented by the host to hear when the avatar changes or is found missing. It is called
     * from setAccountValue, from EditProfileAsyncTask and through the upload task.
     */
    public interface OnProfilePicUpdateListener
    {
        void onProfilePicUpdateListener();
    }
    
    /**
     * Every click vibrates first, then dispatches on the view id. Several entries accept either
     * the layout or its text view.
     */
    @Override
    public void onClick(View view)
    {
        MCUtil.performClickVibrate();
        int id = view.getId();
        if (id == R.id.take_picture) // Take Picture
        {
            // Camera and gallery are refused while a call is active. Otherwise the matching
            // permission is checked first, and a rejected permission does nothing.
            if (MCController.getInstance().isCallMode()) {
                Toast.makeText(actContext, R.string.camera_warning_during_call,
                        Toast.LENGTH_SHORT).show();
            } else {//Permit
                PermissionHelper.checkCameraPermission(actContext, new PermissionHelper.MCPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        openCameraToCaptureImage();
                    }

                    @Override
                    public void onPermissionReject() {

                    }
                });
            }
        }
        else if (id == R.id.open_gallery) // Open Gallery
        {
            if (MCController.getInstance().isCallMode()) {
                Toast.makeText(actContext, R.string.gallery_warning_during_call,
                        Toast.LENGTH_SHORT).show();
            } else {//Permit
                PermissionHelper.checkStoragePermission(actContext, new PermissionHelper.MCPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            // Opens a picker over external images. The chosen image returns to
                            // onActivityResult under GALLERY_REQUEST.
                            Intent imagePickerIntent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(imagePickerIntent, GALLERY_REQUEST);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(actContext, R.string.gallery_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onPermissionReject() {

                    }
                });
            }
        }
        else if (id == R.id.remove_picture) // Remove Picture
        {
            PermissionHelper.checkStoragePermission(actContext, new PermissionHelper.MCPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // Removal needs storage permission and then a yes/no confirmation. Only Yes
                    // starts RemoveAvatarPictureAsyncTask, which takes no parameters.
                    final MCCustomDialog dialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false, R.string.title_delete_picture, R.string.msg_delete_picture);
                    dialog.setConfirmationText(R.string.yes);
                    dialog.setCancelText(R.string.no);
                    dialog.setOnConfirmationListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MCUtil.performClickVibrate();
                            dialog.dismiss();
                            RemoveAvatarPictureAsyncTask removeAvatarPictureAsyncTask = new RemoveAvatarPictureAsyncTask();
                            removeAvatarPictureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    dialog.setOnCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MCUtil.performClickVibrate();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                @Override
                public void onPermissionReject() {

                }
            });
        }
        else if (id == R.id.phone_layout || id == R.id.account_phone) // Phone
        {
            showChangePhNoDialog();
        }
        else if (id == R.id.display_order || id == R.id.display_order_layout) // Display Order
        {
            showDisplayOrderDialog();
        }
        else if (id == R.id.change_pwd_layout || id == R.id.change_pwd) // Change Password
        {
            showChangePasswordDialog();
        }
        else if (id == R.id.change_pin_layout || id == R.id.change_pin) // Change PIN
        {
            // When user info is stored, the account password must be confirmed before the PIN
            // dialog opens. An empty entry or a mismatch sets an error on the field and keeps this
            // dialog open. Otherwise the PIN dialog opens directly.
            if (MCController.getInstance().isUserInfoStored())
            {
                LayoutInflater inflater = actContext.getLayoutInflater();
                View confirmDialogView =
                        inflater.inflate(R.layout.dialoge_confirm_passcode, null);
                Button okButton = (Button) confirmDialogView.findViewById(R.id.okButton);
                Button cancelButton = (Button) confirmDialogView.findViewById(R.id.cancelButton);
                final EditText etPassword =
                        (EditText) confirmDialogView.findViewById(R.id.confirm_password);

                final TextInputLayout etPasswordLayout =
                        (TextInputLayout) confirmDialogView.findViewById(R.id.confirmPassword_layout);

                final AlertDialog alertDialog =
                        new AlertDialog.Builder(actContext).setView(confirmDialogView)
                                .create();

                etPassword.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						etPasswordLayout.setError("");
						etPasswordLayout.setErrorEnabled(false);
					}
				});

                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String[] userInfo = MCController.getInstance().getSavedUserInfo();
                        String userPassword = null;
                        if (userInfo.length > 0)
                        {
                            userPassword = userInfo[1];
                        }
                        String confirmPassword = etPassword.getText().toString();
                        if (confirmPassword.isEmpty())
                        {
                            etPasswordLayout.setError(getString(R.string.confirm_password));

                        }
                        else if (userPassword != null && !passwordMatches(userPassword, confirmPassword))
                        {
                            etPasswordLayout.setError(getString(R.string.pass_not_matched));
                        }
                        else
                        {
                            // The PIN dialog is shown before this confirmation dialog is
                            // dismissed.
                            showChangePinDialog();
                            alertDialog.dismiss();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                
            }
            else
            {
                showChangePinDialog();
            }
        }
        else if (id == R.id.shift_length || id == R.id.shift_length_layout) // Shift Length
        {
            showShiftLengthDialog();
        }
        else if (id == R.id.privacyLayout || id == R.id.privacyText) // Privacy
        {
            showLastSeenStatusOrderDialog();
        }
    }
    
    /**
     * Same pattern as showDisplayOrderDialog: mPrivacyType is reset from the profile on each open,
     * tapping an item only updates the field, and Save passes the chosen label to
     * updateLastSeenStatus.
     */
    private void showLastSeenStatusOrderDialog()
    {
        mPrivacyType = mUserProfile.getLastSeenInfo();
        AlertDialog dialog =
                new AlertDialog.Builder(actContext)
                        .setTitle(R.string.last_seen)
                        .setSingleChoiceItems(lastSeenArray, mPrivacyType,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        mPrivacyType = whichButton;
                                    }
                                })
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                updateLastSeenStatus(lastSeenArray[mPrivacyType]);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Maps the label back to a value: the every_one label gives 1 and anything else gives 0. The
     * displayed phone text is copied in because EditProfileAsyncTask sends the whole profile.
     */
    private void updateLastSeenStatus(String privacyName)
    {
        if (privacyName.equalsIgnoreCase(getResources().getString(R.string.every_one)))
        {
            mUserProfile.setLastSeenInfo(1);
        }
        else
        {
            mUserProfile.setLastSeenInfo(0);
        }
        
        mUserProfile.setPhoneNumber(mPhone.getText().toString());
        EditProfileAsyncTask editProfileAsyncTask = new EditProfileAsyncTask();
        editProfileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUserProfile);
    }	

	@Override
	public void OnProfileMenuSelected(int id) {

	}
}
