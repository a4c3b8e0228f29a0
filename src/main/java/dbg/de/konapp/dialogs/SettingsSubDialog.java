/*
 * Builds the settings rows for push notifications and accessibility into a given list layout and
 * wires up how they behave. The constructor inflates and appends the rows and finds the three
 * switches; addLogic must then be called to load the stored state from ProfileManager and attach
 * the listeners. The stored push token doubles as the on/off state, so a non-empty token means
 * notifications are on. Switch changes call ApiManager to register or unregister the token. Each
 * change first installs a register listener that reverts the changed switch and shows an error
 * dialog when the server call fails.
 */
package dbg.de.konapp.dialogs;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import dbg.de.konapp.R;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.notification.NotificationHelper;
import dbg.de.konapp.utils.AccessibilityHelper;

public class SettingsSubDialog {
	private static String TAG = "SETTINGS_SUB_DIALOG";
	FragmentActivity activity;
	ProfileManager profileManager;
	ApiManager apiManager;
	View settingsRowHigherContrast;
	View settingsRowActivateNotifications;
	View settingsRowGroupManagerOnly;
	View settingsRowDisplaySettings;
	View settingsRowAccessibility;
	Switch switchNotificationsActive;
	Switch switchNotificationsGroupOnly;
	Switch switchHigherContrast;
	
	/**
	 * Rows appear in layoutList in the order of the addView calls: the two notification rows, the
	 * accessibility headline, the contrast row, then the two system-settings rows.
	 */
	public SettingsSubDialog(FragmentActivity activity, LayoutInflater inflater, LinearLayout layoutList) {
		this.activity = activity;
		apiManager = ApiManager.getInstance(activity);
		profileManager = ProfileManager.getInstance(activity);
		
		settingsRowActivateNotifications = inflater.inflate(R.layout.row_switch, layoutList, false);
		TextView textRowTitle = settingsRowActivateNotifications.findViewById(R.id.textSettingsRowTitle);
		textRowTitle.setText("Push Benachrichtigungen\naktiviert");
		layoutList.addView(settingsRowActivateNotifications);
		
		settingsRowGroupManagerOnly = inflater.inflate(R.layout.row_switch, layoutList, false);
		textRowTitle = settingsRowGroupManagerOnly.findViewById(R.id.textSettingsRowTitle);
		textRowTitle.setText("Nur für Beiträge von\nGruppenleitung");
		layoutList.addView(settingsRowGroupManagerOnly);
		
		View vHeadline = inflater.inflate(R.layout.row_headline, layoutList, false);
		AccessibilityHelper.toHeadline(vHeadline);
		TextView headline = vHeadline.findViewById(R.id.textRowHeadlineHeadline);
		headline.setText("Barrierearmut");
		layoutList.addView(vHeadline);
		
		settingsRowHigherContrast = inflater.inflate(R.layout.row_switch, layoutList, false);
		final TextView textHigherContrast = settingsRowHigherContrast.findViewById(R.id.textSettingsRowTitle);
		textHigherContrast.setText("Höherer Kontrast");
		layoutList.addView(settingsRowHigherContrast);
		
		settingsRowDisplaySettings = inflater.inflate(R.layout.row_settings_text, layoutList, false);
		TextView textRowTitleDisplaySettings = settingsRowDisplaySettings.findViewById(R.id.textSettingsRowTitle);
		textRowTitleDisplaySettings.setText("Anzeigeeinstellungen");
		TextView textRowSubTitleDisplaySettings = settingsRowDisplaySettings.findViewById(R.id.textSettingsRowSubTitle);
		textRowSubTitleDisplaySettings.setText("Hier können u.a. Schriftgröße und Bildschirmzoom systemweit angepasst werden");
		layoutList.addView(settingsRowDisplaySettings);
		
		settingsRowAccessibility = inflater.inflate(R.layout.row_settings_text, layoutList, false);
		TextView textRowTitleAccessibility = settingsRowAccessibility.findViewById(R.id.textSettingsRowTitle);
		textRowTitleAccessibility.setText("Eingabehilfen");
		TextView textRowSubTitleAccessibility = settingsRowAccessibility.findViewById(R.id.textSettingsRowSubTitle);
		textRowSubTitleAccessibility.setText("Erweiterte Systemeinstellungen für weitere Hilfen zum besseren Sehen und Hören");
		layoutList.addView(settingsRowAccessibility);
		
		// All switch rows use the same row_switch layout and so share one switch id. Each lookup
		// is done on its own row view, since a lookup over the whole list would find only one of
		// them.
		switchNotificationsActive = settingsRowActivateNotifications.findViewById(R.id.switchSettingsRow);
		switchNotificationsGroupOnly = settingsRowGroupManagerOnly.findViewById(R.id.switchSettingsRow);
		switchHigherContrast = settingsRowHigherContrast.findViewById(R.id.switchSettingsRow);
	}
	
	public void addLogic() {
		// Initial states are set here before any change listener is attached, so loading them
		// triggers no server call and no activity recreation.
		switchHigherContrast.setChecked(profileManager.getHighContrast());
		// Without groups, the two notification rows are dimmed and disabled and get no listeners
		// at all; only the contrast and system-settings rows stay active.
		if(!profileManager.hasGroups()) {
			switchNotificationsActive.setEnabled(false);
			switchNotificationsGroupOnly.setEnabled(false);
			settingsRowActivateNotifications.setAlpha(0.5f);
			settingsRowGroupManagerOnly.setAlpha(0.5f);
		} else {
			// A stored non-empty push token is taken to mean notifications are on.
			if(profileManager.getPushToken().length() > 0) {
				switchNotificationsActive.setChecked(true);
			} else {
				switchNotificationsActive.setChecked(false);
			}
			
			// The group-only flag is stored as an int, and only 1 counts as on.
			if(profileManager.getPushGroupOnly() == 1) {
				switchNotificationsGroupOnly.setChecked(true);
			} else {
				switchNotificationsGroupOnly.setChecked(false);
			}
			// Group-only depends on the main switch, so it is disabled while notifications are
			// off.
			if(!switchNotificationsActive.isChecked()) {
				switchNotificationsGroupOnly.setEnabled(false);
			} else {
				switchNotificationsGroupOnly.setEnabled(true);
			}
			
			switchNotificationsActive.setOnCheckedChangeListener((buttonView, isChecked) -> {
				// Turning off needs no system permission; only turning on is checked.
				if (!isChecked || NotificationHelper.areNotificationsEnabled(activity)) {
					// Installed before any API call, so a failed register or unregister reverts
					// this switch and not whichever switch last set the shared listener.
					apiManager.setOnRegisterPushTokenListener(getOnRegisterPushTokenListener(buttonView));
					
					switchNotificationsGroupOnly.setEnabled(isChecked);
					if(isChecked) {
						//on received new push token, save it and register on server
						FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
							if (!task.isSuccessful()) {
								Log.w("MAIN_ACTIVITY", "Fetching FCM registration token failed", task.getException());
								// The switch is still checked here, so unchecking it re-enters
								// this listener with isChecked false and runs the turn-off branch
								// before the token is cleared.
								switchNotificationsActive.setChecked(false);
								profileManager.setPushToken("");
								
								NotificationHelper.openErrorDialog(activity, "Benachrichtigungen konnten aus unbekannten Gründen nicht aktiviert werden.", false);
								return;
							}
							
							String token = task.getResult();
							
							// A token is registered only when none is stored yet, so turning
							// notifications on while a token is kept does not register twice.
							// Registration sends the current group-only flag.
							if(profileManager.getPushToken().length() == 0) {
								apiManager.registerPushToken(token, profileManager.getPushGroupOnly());
								profileManager.setPushToken(token);
							}
						});
					} else {
						// This fires the group-only listener. The main switch is already unchecked
						// at that point, so it only stores 0 locally without a server call, but it
						// sets its own register listener, so this switch's one is set again.
						switchNotificationsGroupOnly.setChecked(false);
						apiManager.setOnRegisterPushTokenListener(getOnRegisterPushTokenListener(buttonView));
						if(profileManager.getPushToken().length() > 0) {
							apiManager.unregisterPushToken(profileManager.getPushToken());
						}
						// The token is cleared at once without waiting for the unregister result;
						// onUnregistrationError re-checks the switch but does not restore the
						// token.
						profileManager.setPushToken("");
					}
					
				} else {
					// Unchecking here fires this listener again with isChecked false, so the
					// turn-off branch runs before the token is cleared below.
					switchNotificationsActive.setChecked(false);
					profileManager.setPushToken("");
					
					NotificationHelper.openErrorDialog(activity, "Die Push Benachrichtigungen konnten nicht aktiviert werden. Bitte überprüfe in den Systemeinstellungen, ob du dieser App erlaubt hast, Push Benachrichtigungen anzuzeigen.", true);
					return;
				}
			});
			
			// Tapping anywhere on the row toggles the switch, which fires the listener above.
			settingsRowActivateNotifications.setOnClickListener(view -> {
				switchNotificationsActive.setChecked(!switchNotificationsActive.isChecked());
			});
			
			switchNotificationsGroupOnly.setOnCheckedChangeListener((buttonView, isChecked) -> {
				apiManager.setOnRegisterPushTokenListener(getOnRegisterPushTokenListener(buttonView));
				
				// With notifications on, the flag is saved and the existing token is registered
				// again with it, so the server gets the new setting. With notifications off, only
				// the local flag is reset to 0.
				if(switchNotificationsActive.isChecked()) {
					if(isChecked) {
						profileManager.setPushGroupOnly(1);
					} else {
						profileManager.setPushGroupOnly(0);
					}
					apiManager.registerPushToken(profileManager.getPushToken(), profileManager.getPushGroupOnly());
				} else {
					profileManager.setPushGroupOnly(0);
				}
			});
			
			// A disabled switch does not block a programmatic setChecked, so the row click checks
			// isEnabled itself.
			settingsRowGroupManagerOnly.setOnClickListener(view -> {
				if(switchNotificationsGroupOnly.isEnabled()) {
					switchNotificationsGroupOnly.setChecked(!switchNotificationsGroupOnly.isChecked());
				}
			});
		}
		
		settingsRowHigherContrast.setOnClickListener(view -> {
			switchHigherContrast.setChecked(!switchHigherContrast.isChecked());
		});
		
		// The new value is stored before recreate rebuilds the activity; any exception from
		// recreate is only printed.
		switchHigherContrast.setOnCheckedChangeListener((buttonView, isChecked) -> {
			profileManager.setHighContrast(isChecked);
			try {
				this.activity.recreate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		settingsRowDisplaySettings.setOnClickListener(view -> {
			// Opens the system display settings; request code 0 is not read anywhere in this
			// class.
			activity.startActivityForResult(new Intent(Settings.ACTION_DISPLAY_SETTINGS), 0);
		});
		settingsRowAccessibility.setOnClickListener(view -> {
			activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
		});
	}
	
	/**
	 * Builds the error callbacks for one switch. A register error unchecks the switch and an
	 * unregister error checks it again, each on the UI thread and with an error dialog. Changing a
	 * switch this way also fires its change listener.
	 */
	private ApiManager.OnRegisterPushTokenListener getOnRegisterPushTokenListener(CompoundButton compoundButton) {
		return new ApiManager.OnRegisterPushTokenListener() {
			@Override
			public void onRegistrationError(int errorCode) {
				Log.e("API_REGISTER_PUSH", String.valueOf(errorCode));
				activity.runOnUiThread(new Runnable() {
					public void run() {
						compoundButton.setChecked(false);
						NotificationHelper.openErrorDialog(
								activity,
								"Beim Aktivieren der Benachrichtigungen ist ein Fehler aufgetreten" +
								" (Fehlercode: " + errorCode + ").",
								false);
					}
				});
				// The token is cleared on the calling thread and not inside the Runnable, so it
				// may already be empty when the posted Runnable unchecks the switch.
				profileManager.setPushToken("");
			}
			@Override
			public void onUnregistrationError(int errorCode) {
				Log.e("API_REGISTER_PUSH", String.valueOf(errorCode));
				activity.runOnUiThread(new Runnable() {
					public void run() {
						compoundButton.setChecked(true);
						NotificationHelper.openErrorDialog(
								activity,
								"Beim Deaktivieren der Benachrichtigungen ist ein Fehler aufgetreten" +
								" (Fehlercode: " + errorCode + ").",
								false);
					}
				});
			}
		};
	}
}
