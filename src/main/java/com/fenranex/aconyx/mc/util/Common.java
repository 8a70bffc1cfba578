/*
 * Wires the quick-access tab bar found in an activity's layout. quickAccessType names the screen
 * the bar sits on (0 contacts, 1 settings, 2 messages, 3 call log, 4 patient list, 5 alerts). That
 * tab gets the header tint, and tapping it only vibrates. Every other tab opens its screen,
 * passing the calling activity's class name. Tabs for messages, patient list and alerts depend on
 * app mode and license state. On tablets, or when the caller asks, the bar is hidden.
 */
package com.fenranex.aconyx.mc.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCCallLogScreen;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCSettings;

public class Common {

    public static void initQuickAccess(final int quickAccessType, final Activity actContext, boolean hideQuickAccess) {
        // Returns null when the activity layout has no quick-access bar, and then nothing is
        // changed.
        final CardView quickAccessCV = actContext.findViewById(R.id.quick_access);
        if (quickAccessCV != null) {
            // Tablets and callers that pass hideQuickAccess get the whole bar set to GONE instead
            // of wired tabs.
            if (!hideQuickAccess && !MobileCare.sIsTablet) {
                ImageView tabContacts = quickAccessCV.findViewById(R.id.tab_contacts);
                ImageView tabSettings = quickAccessCV.findViewById(R.id.tab_settings);
                ImageView tabMessages = quickAccessCV.findViewById(R.id.tab_messages);
                ImageView tabCallLog = quickAccessCV.findViewById(R.id.tab_call_log);
                ImageView tabPatientList = quickAccessCV.findViewById(R.id.tab_patient_list);
                ImageView tabAlert = quickAccessCV.findViewById(R.id.tab_alerts);

                tabContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        // Each listener compares against its own type code, so tapping the tab of
                        // the current screen never starts a second copy of that screen.
                        if (quickAccessType != 0) {
                            MCAllContact.actionMCAllContact(actContext, actContext.getClass().getName(), 0);
                        }
                    }
                });

                // The messages tab gets a listener only in app mode 0 or the mixed unify mode;
                // otherwise it is removed from the layout.
                if (MobileCare.getAppMode() == 0 || MobileCare.isMCUnifyMixed()) {
                    tabMessages.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MCUtil.performClickVibrate();
                            if (quickAccessType != 2) {
                                MCPagerListScreen.actionMCMessage(actContext, actContext.getClass().getName());
                            }
                        }
                    });
                } else {
                    tabMessages.setVisibility(View.GONE);
                }

                tabCallLog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        if (quickAccessType != 3) {
                            MCCallLogScreen.actionMCCallLog(actContext, actContext.getClass().getName());
                        }
                    }
                });
                // The patient list tab needs app mode 0 plus an enabled, unexpired eChart license;
                // failing any of the three removes it.
                if (MobileCare.getAppMode() == 0 && MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired()) {
                    tabPatientList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MCUtil.performClickVibrate();
                            if (quickAccessType != 4) {
                                MCPatientListScreen.actionPatientList(actContext, actContext.getClass().getName());
                            }
                        }
                    });
                } else {
                    tabPatientList.setVisibility(View.GONE);
                }
                tabSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        if (quickAccessType != 1) {
                            MCSettings.actionSettings(actContext, actContext.getClass().getName());
                        }
                    }
                });
                tabAlert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        if (quickAccessType != 5) {
                            MCAlertListScreen.actionMCAlert(actContext, actContext.getClass().getName());
                        }
                    }
                });


                // An unknown quickAccessType leaves tabClicked null, so no tab is tinted.
                ImageView tabClicked = null;
                switch (quickAccessType) {
                    case 0:
                        tabClicked = tabContacts;
                        break;
                    case 1:
                        tabClicked = tabSettings;
                        break;
                    case 2:
                        tabClicked = tabMessages;
                        break;
                    case 3:
                        tabClicked = tabCallLog;
                        break;
                    case 4:
                        tabClicked = tabPatientList;
                        break;
                    case 5:
                        tabClicked = tabAlert;
                        break;
                }
                if (tabClicked != null) {
                    // MULTIPLY blends the header colour into the icon's existing pixels rather
                    // than replacing them.
                    tabClicked.setColorFilter(actContext.getResources().getColor(R.color.header_bg), PorterDuff.Mode.MULTIPLY);
                }
                // Only one of the two tabs is made visible here and neither is hidden, so the
                // other keeps whatever visibility the layout gave it.
                if (MobileCare.getAppMode() == 0 && MCLicenseManager.isAlertEnabled() && !MCLicenseManager.isAlertsExpired()) {
                    tabAlert.setVisibility(View.VISIBLE);
                } else {
                    tabSettings.setVisibility(View.VISIBLE);
                }
            } else {
                quickAccessCV.setVisibility(View.GONE);
            }
        }

    }

}
