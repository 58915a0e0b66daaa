/*
 * Carries out a remote wipe request on a background thread and reports progress back to the
 * requester. An OPTIONS integer selects a device wipe, deletion of external-storage files, or
 * both. onStartCommand reads FROM and OPTIONS from the intent extras and starts one WipeThread,
 * guarded by a running flag that onDestroy clears. The thread acts only when two stored stage
 * flags are both true. Afterwards it writes those flags back to their default values and stops the
 * service. Replies go through notifyCommander when the sender is "Commander", and otherwise to the
 * sender as a user message.
 */
package com.elritec.wheresmyandroid.features;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.DebugLog;
import com.elritec.wheresmyandroid.DeviceAdmin;
import com.elritec.wheresmyandroid.FlagConstants;
import com.elritec.wheresmyandroid.GcmHandlerService;
import com.elritec.wheresmyandroid.sideload.R;

import java.io.File;

public class WipeService extends Service {
	private String sender;
	private boolean debugInitialized = false;
	private boolean debugEnabled = false;
	
	public WipeService() { }

	private void log(int priority, String message) {
		logWithException(priority, message, null);
	}
	
	/**
	 * The enable_debug preference is read on the first log call and cached, so this service
	 * instance does not see later changes to it.
	 */
	private void logWithException(int priority, String message, Exception exception) {
		if (!debugInitialized) {
			SharedPreferences settings = AppUtils.getPreferences(this);
			debugEnabled = settings.getBoolean("enable_debug", FlagConstants.flagResolved);
			debugInitialized = true;
		}
		DebugLog.logAndPersist(this, priority, "WipeService", message, exception, debugEnabled);
	}
	
	private void logStep(String message) {
		log(1, message);
	}
	
	/**
	 * Prevents a second WipeThread from starting while one is active; only onDestroy sets it back
	 * to false.
	 */
	private boolean running = false;
	
	private void resetStages() {
		logStep("resetStages");
		try {
			SharedPreferences settings = AppUtils.getPreferences(this);
			final SharedPreferences.Editor editor = settings.edit();
			// Writes the same defaults that WipeThread.run uses when reading these keys, so the
			// stage flags return to their starting values.
			editor.putBoolean("remote_wipe_stage_one", FlagConstants.flagAliasW);
			editor.putBoolean("remote_wipe_stage_two", FlagConstants.flagAliasZ);
			editor.apply();
			logStep("reset done");
		} catch (Exception e) {
			logWithException(4, "Error saving the reset", e);
		}
	}
	
	private void wipeDevice() {
		logStep("wipeDevice");
		try {
			DevicePolicyManager devPolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			devPolicyManager.wipeData(0);
			log(3, "DEATH!");
		} catch (Exception e) {
			logWithException(4, "Failed to wipe", e);
			if (sender.equals("Commander")) {
				AppUtils.notifyCommander(this, 63);
			} else {
				AppUtils.notifyUser(this, sender, getString(R.string.requires_device_admin));
			}
		}
	}
	
	@TargetApi(9)
	private void wipeDeviceAndSd() {
		logStep("wipeDeviceAndSD");
		try {
			DevicePolicyManager devPolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			// WIPE_EXTERNAL_STORAGE also erases external storage as part of the reset.
			devPolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
			log(3, "DEATH!");
		} catch (Exception e) {
			logWithException(4, "Failed to wipe", e);
			if (sender.equals("Commander")) {
				AppUtils.notifyCommander(this, 63);
			} else {
				AppUtils.notifyUser(this, sender, getString(R.string.requires_device_admin));
			}
		}
	}

	/**
	 * Deletes everything below dir depth-first, emptying each subdirectory before deleting it,
	 * because File.delete does not remove a non-empty directory. dir itself is deleted here only
	 * when it is empty or cannot be listed; otherwise the caller deletes it after this returns.
	 */
	private void wipeDirectory(String dir) {
		logStep("wipeDirectory");
		try {
			File dirToDel = new File(dir);
			File[] children = dirToDel.listFiles();
			if (children != null && children.length > 0) {
				for (File child : children) {
					if (child.isDirectory()) {
						wipeDirectory(child.toString());
						child.delete();
					} else {
						child.delete();
					}
				}
			} else {
				dirToDel.delete();
			}
		} catch (Exception e) {
			logWithException(4, "Failed to wipe", e);
		}
	}
	
	private boolean wipeMemoryCard() {
		logStep("wipeMemoryCard");
		try {
			// Runs only when external storage is mounted read-write; in any other state the method
			// returns false without deleting anything.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File dirToDel = new File(Environment.getExternalStorageDirectory().toString());
				File[] children = dirToDel.listFiles();
				if (children != null && children.length > 0) {
					for (File child : children) {
						if (child.isDirectory()) {
							wipeDirectory(child.toString());
							child.delete();
						} else {
							child.delete();
						}
					}
				} else {
					dirToDel.delete();
				}
				logStep("wipe done");
				// true means the storage was mounted and the loop over its top-level entries
				// finished.
				return true;
			}
		} catch (Exception e) {
			logWithException(4, "Failed to wipe", e);
		}
		return false;
	}
	
	private void notifyCardWipeResult() {
		if (wipeMemoryCard()) {
			if (sender.equals("Commander")) {
				AppUtils.notifyCommander(this, 58);
			} else {
				AppUtils.notifyUser(this, sender, getString(R.string.wipe_done_card));
			}
		} else {
			if (sender.equals("Commander")) {
				AppUtils.notifyCommander(this, 62);
			} else {
				AppUtils.notifyUser(this, sender, getString(R.string.wipe_failed_sd_card));
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		logStep("onDestroy");
		// Clears the guard so that a later start command can launch a new wipe.
		running = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logStep("onStartCommand");
		if (!running) {
			running = true;
			// If the intent has no extras, the service stops right away. running stays true until
			// onDestroy resets it.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Stored in a field because wipeDevice and the other helpers read it when the
				// thread calls them through the outer service.
				sender = bundle.getString("FROM");
				int options = bundle.getInt("OPTIONS");
				WipeThread wt = new WipeThread(this, sender, options);
				wt.start();
			} else {
				log(4, "Bundle is null");
				stopSelf();
			}
		} else {
			log(3, "Wipe service is already running");
		}
		
		// START_NOT_STICKY means a killed process does not restart the service, so an interrupted
		// wipe is not resumed.
		return START_NOT_STICKY;
	}

	/**
	 * Declared as an inner class so it can call the service's helpers, getSystemService and
	 * stopSelf directly.
	 */
	public class WipeThread extends Thread {
		final Context context;
		final String sender;
		final int options;
		
		private DevicePolicyManager adminManager;
		private ComponentName adminComponent;

		public WipeThread(Context atContext, String sendingNum, int wipeOption) {
			logStep("startThread create");
			context = atContext;
			sender = sendingNum;
			options = wipeOption;
		}

		@Override
		public void run() {
			setName("startThread");
			SharedPreferences settings = AppUtils.getPreferences(context);
			boolean stageOne = settings.getBoolean("remote_wipe_stage_one", FlagConstants.flagAliasW);
			boolean stageTwo = settings.getBoolean("remote_wipe_stage_two", FlagConstants.flagAliasZ);
			try {
				adminManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				adminComponent = new ComponentName(context, DeviceAdmin.DeviceAdminWMDReceiver.class);
				// Both stage flags must be true before any option runs; otherwise a failure is
				// reported to the sender.
				if (stageOne && stageTwo) {
					// Option 1 wipes the device, 2 deletes external-storage files, and 3 does
					// both. Any other value skips straight to the reset and stop below.
					switch (options) {
					case 1:
						if (adminManager.isAdminActive(adminComponent)) {
							if (sender.equals("Commander")) {
								AppUtils.notifyCommander(context, 56);
							} else {
								AppUtils.notifyUser(context, sender, getString(R.string.wipe_processing_device));
							}
							wipeDevice();
						} else {
							log(4, "Not set as admin, can't wipe");
							if (sender.equals("Commander")) {
								AppUtils.notifyCommander(context, GcmHandlerService.CODE_NOT_ADMIN);
							} else {
								AppUtils.notifyUser(context, sender, getString(R.string.not_admin));
							}
						}
						break;
					case 2:
						if (sender.equals("Commander")) {
							AppUtils.notifyCommander(context, 55);
						} else {
							AppUtils.notifyUser(context, sender, getString(R.string.wipe_processing_card));
						}
						notifyCardWipeResult();
						break;
					case 3:
						if (adminManager.isAdminActive(adminComponent)) {
							if (sender.equals("Commander")) {
								AppUtils.notifyCommander(context, 57);
							} else {
								AppUtils.notifyUser(context, sender, getString(R.string.wipe_processing_both));
							}
							// The file deletion and its report come before wipeDeviceAndSd, so the
							// result can be sent before the device reset begins.
							notifyCardWipeResult();
							wipeDeviceAndSd();
						} else {
							log(4, "Not set as admin, can't wipe");
							if (sender.equals("Commander")) {
								AppUtils.notifyCommander(context, GcmHandlerService.CODE_NOT_ADMIN);
							} else {
								AppUtils.notifyUser(context, sender, getString(R.string.not_admin));
							}
						}
						break;
					}
				} else {
					log(3, "Both stages not hit yet");
					if (sender.equals("Commander")) {
						AppUtils.notifyCommander(context, 64);
					} else {
						AppUtils.notifyUser(context, sender, getString(R.string.wipe_failed_device));
					}
				}
			} catch (Exception e) {
				logWithException(4, "Error wipeing something", e);
				if (sender.equals("Commander")) {
					AppUtils.notifyCommander(context, 64);
				}else {
					AppUtils.notifyUser(context, sender, getString(R.string.wipe_failed_device));
				}
			}
			// Runs after every branch, including the error path, so each request ends with reset
			// stages and a stopped service.
			resetStages();
			logStep("stopSelf");
			stopSelf();
		}
	}
}
