/*
 * Settings screen for the VoLTE and Wi-Fi calling preferences of one subscription. onCreate does
 * its setup only when the product model and name both match the expected values. That setup
 * resolves the subscription and slot, gets the slot's ImsManager, wires click listeners and, where
 * the platform allows Wi-Fi calling, may write its provisioning value. onResume then rebuilds
 * which preferences are shown in two passes: first from VoLTE and Wi-Fi provisioning and system
 * properties, then from the SIM's operator and carrier configuration, which can override the first
 * pass. Fields keep the preference objects so that removed ones can be added back later.
 */
package com.eltador.settings;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.ims.ImsConfig;
import com.android.ims.ImsException;
import com.android.ims.ImsManager;
import com.evdaro.ms.smf.R;
import com.up.common.operator.CarrierSimInfoQuery;

public class ImsServiceCallingSettings extends PreferenceActivity {

	private ImsManager imsManager;
	private TelephonyManager telephonyManager;
	private Preference volteCallingPref;
	private Preference activateWifiCallingPref;
	private Preference wifiCallingPref;

	private IntentFilter wfcIntentFilter;
	int subId;
	private int phoneId;
	private CarrierSimInfoQuery carrierSimInfoQuery;
	/**
	 * Read as module and operator; only index 1 is used here, in onResume, to decide whether Wi-Fi
	 * calling is shown.
	 */
	String[] e911AuthOperator;
    /**
     * onCreate's setup only runs when ro.product.model and ro.product.name equal these values; the
     * property default "null" never matches.
     */
    private String expectedModel = "UP01";
    private String expectedName = "UP01";

	@SuppressWarnings("deprecation")
    @Override
    public final void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        addPreferencesFromResource(R.xml.ims_calling_settings);
        String model = SystemProperties.get("ro.product.model", "null");
        String name = SystemProperties.get("ro.product.name", "null");
        boolean checkCustomFlag = model.equals(expectedModel) && name.equals(expectedName); 
        if (checkCustomFlag == false ) {
            Log.d("ImsServiceCallingSettings", "The project does not support this customization feature.");
        } else {
            Log.d("ImsServiceCallingSettings", "onCreate entry");
            if (getIntent() != null) {
                // Falls back to INVALID_SUBSCRIPTION_ID when the extra is missing; subId stays 0
                // if there is no intent.
                subId = getIntent().getIntExtra("carrier_subId", SubscriptionManager.INVALID_SUBSCRIPTION_ID);
                Log.d("ImsServiceCallingSettings","mSubId : " + subId);
            }
    
            SubscriptionManager subMgr = (SubscriptionManager) getSystemService("telephony_subscription_service");
            // With no active subscription info, phoneId keeps its default 0, and the ImsManager
            // below is fetched for slot 0.
            SubscriptionInfo siub = subMgr.getActiveSubscriptionInfo(subId);
            if (siub != null) {
                phoneId = siub.getSimSlotIndex();
                Log.d("ImsServiceCallingSettings","mPhoneId : " + phoneId);
            }
    
            imsManager = ImsManager.getInstance(this,phoneId);
            wfcIntentFilter = new IntentFilter();
            wfcIntentFilter.addAction("com.android.intent.action.IMS_CONFIG_CHANGED");
            wfcIntentFilter.addAction("com.eltador.intent.action.ACTIVATE_WFC_RSP");
    
            volteCallingPref = findPreference("volte_calling_key");
            // Each of the three preferences gets an ImsSettingClickListener built with this
            // activity and its own index, 0, 1 or 2.
            volteCallingPref.setOnPreferenceClickListener(new ImsSettingClickListener(this, 0));
            activateWifiCallingPref = findPreference("activate_wifi_calling_key");
            wifiCallingPref = findPreference("wifi_calling_key");
            carrierSimInfoQuery = CarrierSimInfoQuery.getInstance();
            e911AuthOperator = this.carrierSimInfoQuery.getE911AuthOperator(this,subId);
            activateWifiCallingPref.setOnPreferenceClickListener(new ImsSettingClickListener(this, 1));
            wifiCallingPref.setOnPreferenceClickListener(new ImsSettingClickListener(this, 2));
    
            // The opt-in control runs only when the platform supports Wi-Fi calling and
            // persist.sys.oma.wfc is false; otherwise both Wi-Fi preferences are removed.
            boolean disableWifiCallForOma = SystemProperties.getBoolean("persist.sys.oma.wfc", false);
            if (ImsManager.isWfcEnabledByPlatform(this) && !disableWifiCallForOma){
                Log.d("ImsServiceCallingSettings", "Control WFC Opt-in");
                String proTag = "persist.vendor.mtk_wfc_opt_in";
    
                // The mapping is inverted: the property value "0" gives 1, and anything else,
                // including the default "1", gives 0.
                int provisionStatus = SystemProperties.get(proTag,"1").equals("0") ? 1 : 0;
                if (imsManager != null) {
                    try {
                        ImsConfig imsConfig = imsManager.getConfigInterface();
    
                        if (imsConfig != null) {
                            // Item 28 is only written when it does not already read 1, so an
                            // existing value of 1 is kept.
                            if (imsConfig.getProvisionedValue(28) != 1) {
                                imsConfig.setProvisionedValue(28, provisionStatus);
                                Log.d("ImsServiceCallingSettings", "[controlWFCOptIn], set WFC provision : " + provisionStatus);
                            }
                        }
                    } catch (ImsException e) {
                        // Config failures are only logged; the screen still opens.
                        Log.e("ImsServiceCallingSettings","[controlWFCOptIn]WFC settings not updated, ImsConfig null");
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ImsServiceCallingSettings","[controlWFCOptIn]WFC settings not updated, ImsManager null");
                }
            } else {
                getPreferenceScreen().removePreference(activateWifiCallingPref);
                getPreferenceScreen().removePreference(wifiCallingPref);
            }
    
        }
    }

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on every resume, so the shown set follows the current provisioning and SIM state.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		boolean isWfcProvision = false;
		boolean isWfcPreferenceVisible = true;

		Log.d("ImsServiceCallingSettings", "onResume");
		Log.d("ImsServiceCallingSettings", "handleProvision entry, ");

		// findPreference returns null for a preference not on the screen. The locals therefore
		// tell what is shown now, while the fields hold the objects to add back.
		Preference activatePref = findPreference("activate_wifi_calling_key");
		Preference preference = findPreference("wifi_calling_key");
		if (ImsManager.isVolteProvisionedOnDevice(this)) {
			Log.d("ImsServiceCallingSettings", "Volte is provisioned");

			boolean isDisVoLTE = SystemProperties.getBoolean("persist.sys.oma.vlt", false);
			// If persist.sys.oma.vlt is true, the VoLTE preference is hidden; if false, it is
			// added back.
			if (isDisVoLTE) {
				if (volteCallingPref != null) {
					getPreferenceScreen().removePreference(volteCallingPref);
				}
			} else {
				if (volteCallingPref != null) {
					getPreferenceScreen().addPreference(volteCallingPref);
				}
			}
			if (volteCallingPref != null) {
				volteCallingPref.setSummary(getString(R.string.volte_summary_provisioned));
			}

			if (ImsManager.isWfcEnabledByPlatform(this)) {
				boolean isDisWfc = SystemProperties.getBoolean("persist.sys.oma.wfc", false);
				Log.d("ImsServiceCallingSettings", "handleProvision oma disable wfc : " + isDisWfc);
				// When the property is set, both Wi-Fi preferences are hidden regardless of
				// provisioning.
				if (isDisWfc) {
					Log.d("ImsServiceCallingSettings", "WFC disabled by oma");
					if (activatePref != null) {
						getPreferenceScreen().removePreference(activatePref);
						Log.d("ImsServiceCallingSettings", "removed the activate wfc calling preference");
					}
					if (preference != null) {
						getPreferenceScreen().removePreference(preference);
						Log.d("ImsServiceCallingSettings", "removed the wfc calling preference");
					}
				} else {
					Log.d("ImsServiceCallingSettings", "Wfc isWifiCallingProvisioned entry");
					boolean prov = false;
					if (imsManager != null) {
						try {
							ImsConfig  imsConfig = imsManager.getConfigInterface();
							// Counts as provisioned only when item 28 reads exactly 1; a missing
							// config or an ImsException leaves it false.
							if ((imsConfig != null) && 
								(imsConfig.getProvisionedValue(28) == 1)) {
								prov = true;
							}
						} catch (ImsException e) {
							Log.e("ImsServiceCallingSettings", "WFC settings not updated, ImsConfig null");
							e.printStackTrace();
						}
					} else {
						Log.e("ImsServiceCallingSettings", "WFC settings not updated, ImsManager null");
					}
					Log.d("ImsServiceCallingSettings", "Wfc provisioned:" + prov);

					// Provisioned: the activation entry is hidden, and the Wi-Fi calling entry is
					// added if absent.
					if (prov) {
						Log.d("ImsServiceCallingSettings", "WFC provisioned");
						if (activatePref != null) {
							getPreferenceScreen().removePreference(activatePref);
						}
						if (preference == null) {
							getPreferenceScreen().addPreference(wifiCallingPref);
						}
					} else {
						// Not provisioned: the activation entry is shown and enabled, and the
						// Wi-Fi calling entry is hidden.
						Log.d("ImsServiceCallingSettings", "WFC de-provisioned");

						if (activatePref == null) {
							getPreferenceScreen().addPreference(activateWifiCallingPref);
							activateWifiCallingPref.setEnabled(true);
						} else {
							activatePref.setEnabled(true);
						}
						if (preference != null) {
							getPreferenceScreen().removePreference(preference);
						}
					}
				}
			}
		} else {
			// VoLTE not provisioned: the activation entry stays visible but disabled, and the
			// Wi-Fi calling entry is hidden.
			Log.d("ImsServiceCallingSettings", "VOLTE is de-provisioned");

			boolean isDisVoLTE = SystemProperties.getBoolean("persist.sys.oma.vlt", false);
			Log.d("ImsServiceCallingSettings", "handleProvision oma disable vlt : " + isDisVoLTE);
			if (isDisVoLTE) {
				if (volteCallingPref != null) {
					getPreferenceScreen().removePreference(volteCallingPref);
				}
			} else if (volteCallingPref != null) {
				volteCallingPref.setEnabled(true);
				volteCallingPref.setSummary(getString(R.string.volte_summary_deprovisioned));
			}
			if (ImsManager.isWfcEnabledByPlatform(this)) {
				if (activatePref == null) {
					getPreferenceScreen().addPreference(activateWifiCallingPref);
					activateWifiCallingPref.setEnabled(false);
				} else {
					activatePref.setEnabled(false);
				}
				if (preference != null) {
					getPreferenceScreen().removePreference(preference);
				}
			}
		}

		// Created on the first resume and reused afterwards.
		if (this.telephonyManager == null) {
			this.telephonyManager = (TelephonyManager) getSystemService("phone");
		}
		String simOperatorNumeric = this.telephonyManager.getSimOperatorNumeric();
		Resources res = SubscriptionManager.getResourcesForSubId(this,this.subId);
		// Boolean resource looked up for this subscription; the log calls it the device config.
		boolean config_regional_wfc_support = res.getBoolean(17891611);

		CarrierConfigManager localCarrierConfigManager = (CarrierConfigManager) getSystemService("carrier_config");
		PersistableBundle pb = null;
		if (localCarrierConfigManager != null) {
			pb = localCarrierConfigManager.getConfigForSubId(this.subId);
		}
		// Uses the subscription's carrier config when available, otherwise the platform default
		// config.
		boolean wfcImsAvailable = true;
		if (pb != null) {
			wfcImsAvailable = pb.getBoolean("carrier_wfc_ims_available_bool");
		} else {
			wfcImsAvailable = CarrierConfigManager.getDefaultConfig().getBoolean("carrier_wfc_ims_available_bool");
		}

		String operator = null;
		if (this.e911AuthOperator != null) {
			operator = this.e911AuthOperator[1];
		}
		Log.d("ImsServiceCallingSettings", " displayViewBySim, deviceConfig : " + config_regional_wfc_support
				+ " CarrierConfig : " + wfcImsAvailable + " operator : " + operator);

		// Second pass. Unless the operator is known and CarrierSimInfoQuery says to show the Wi-Fi
		// calling menu, both Wi-Fi entries are removed and disabled, overriding the first pass.
		if ((operator != null) && carrierSimInfoQuery.isShowWifiCallingMenu(operator)) {
			// Needs a non-empty SIM operator numeric and either an invalid slot index or both the
			// resource flag and the carrier flag true. For example, slot 0 with the resource true
			// but the carrier config false hides the entries.
			isWfcPreferenceVisible = (!TextUtils.isEmpty(simOperatorNumeric)) && ((this.phoneId == SubscriptionManager.INVALID_PHONE_INDEX) || (config_regional_wfc_support && wfcImsAvailable));

			if (isWfcPreferenceVisible) {
				isWfcProvision = true;
				// The list checks only log, except the third, which turns isWfcProvision off; a
				// SIM in none of the lists keeps it on.
				if (OperatorListChecker.isInOperatorList(simOperatorNumeric, MmaxOperatorList.OPID.ATT)) {
					Log.d("ImsServiceCallingSettings", "AT&T SIM card");
				} else if (OperatorListChecker.isInOperatorList(simOperatorNumeric, MmaxOperatorList.OPID.TMO)) {
					Log.d("ImsServiceCallingSettings", "T-mobile SIM card");
				} else if (OperatorListChecker.isInOperatorList(simOperatorNumeric, MmaxOperatorList.OPID.VZW)) {
					Log.d("ImsServiceCallingSettings", "Verizon SIM card");
					isWfcProvision = false;
				} else if (OperatorListChecker.isInOperatorList(simOperatorNumeric, MmaxOperatorList.OPID.SPRINT)) {
					Log.d("ImsServiceCallingSettings", "Sprint SIM card");
				}
				// Records the decision as the string "true" or "false" in a persistent system
				// property.
				SystemProperties.set("persist.sys.general.wfc.view", isWfcProvision + "");

				// When true, the activation entry is replaced by the enabled Wi-Fi calling entry;
				// when false, the first pass's layout is left as it was.
				if (isWfcProvision) {
					if (activateWifiCallingPref != null) {
						getPreferenceScreen().removePreference(activateWifiCallingPref);
						activateWifiCallingPref.setEnabled(false);
					}
					Preference wifiPref = wifiCallingPref;
					// Falls back to a lookup if the field was never set.
					if (wifiPref == null) {
						wifiPref = findPreference("wifi_calling_key");
					}
					getPreferenceScreen().addPreference(wifiPref);
					wifiPref.setEnabled(true);
				}
			} else {
				if(activateWifiCallingPref != null) {
					getPreferenceScreen().removePreference(activateWifiCallingPref);
					activateWifiCallingPref.setEnabled(false);
				}
				if (wifiCallingPref != null) {
					getPreferenceScreen().removePreference(wifiCallingPref);
					wifiCallingPref.setEnabled(false);
				}
			}
		} else {
			if(activateWifiCallingPref != null) {
				getPreferenceScreen().removePreference(activateWifiCallingPref);
				activateWifiCallingPref.setEnabled(false);
			}
			if (wifiCallingPref != null) {
				getPreferenceScreen().removePreference(wifiCallingPref);
				wifiCallingPref.setEnabled(false);
			}
		}
	}
}
