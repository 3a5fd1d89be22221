/*
 * Singleton that records the device's hotspot and Wi-Fi state so it can be put back later.
 * saveState turns off a running access point, then records whether Wi-Fi was on, the access-point
 * configuration (read by reflection), the current SSID and, when NetworkUtils.isLgDevice() is
 * true, four integer settings. restoreHotspot shuts the access point down and writes those values
 * back, so it depends on saveState having run first: until then savedConfig is null and the
 * integer fields are 0. restoreAppliedSsid and restorePendingSsid turn Wi-Fi on, move to the
 * recorded network and clear the SSID fields.
 */
package app.group;

import android.content.ContentResolver;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import app.context.ServerManager;
import app.network.NetworkUtils;
import app.network.WifiUtils;

import java.lang.reflect.Method;

public class HotspotSettings {

	/**
	 * Shared instance, created on first use by getInstance.
	 */
	public static HotspotSettings instance;

	public String originalSsid;

	/**
	 * Starts empty, so restoreAppliedSsid switches nothing until a value is assigned.
	 */
	public String appliedSsid = "";

	public WifiConfiguration savedConfig;

	/**
	 * Once true, saveState returns at once, so only the first snapshot is kept.
	 */
	public boolean stateSaved;

	public boolean wifiWasEnabled;

	public int channel2g;

	public int channel5g;

	public int frequency;

	public int maxClients;

	public String pendingSsid;

	/**
	 * Synchronized, so two first callers cannot each create an instance.
	 */
	public static synchronized HotspotSettings getInstance() {
		if (instance == null) {
			instance = new HotspotSettings();
		}
		return instance;
	}

	public final void restoreHotspot() {
		try {
			WifiUtils.disableWifiAp();
			// Wait up to five intervals for the access point to go down, repeating the request meanwhile
			int i = 0;
			// With the 500 ms sleep, the loop waits about 2.5 seconds at most.
			while (i < 5 && !WifiUtils.isWifiApDisabledOrFailed()) {
				try {
					Thread.sleep(500L);
					i++;
				} catch (InterruptedException e) {

				}

				// The disable request is sent again only while the access point is neither off,
				// failed nor already disabling.
				if (!WifiUtils.isWifiApDisabledOrFailed() && WifiUtils.getWifiApState() != WifiUtils.stateDisabling) {
					WifiUtils.disableWifiAp();
				}
			}

			// If the access point is still up after the wait, three more disable requests are sent
			// without pausing.
			if (!WifiUtils.isWifiApDisabledOrFailed()) {
				WifiUtils.disableWifiAp();
				WifiUtils.disableWifiAp();
				WifiUtils.disableWifiAp();

			}
		} catch (Exception e) {

		}
		// Any exception from the shutdown steps is swallowed above, so the saved configuration is
		// still written back here.
		WifiConfiguration savedConfig = this.savedConfig;
		if (savedConfig != null) {
			WifiUtils.setWifiApConfig(savedConfig);
		}
		if (NetworkUtils.isLgDevice()) {
			ContentResolver resolver = ServerManager.appContext.getContentResolver();
			NetworkUtils.putSettingInt(resolver, "mhs_2g_channel", this.channel2g);
			NetworkUtils.putSettingInt(resolver, "mhs_5g_channel", this.channel5g);
			NetworkUtils.putSettingInt(resolver, "mhs_max_client", this.maxClients);
			NetworkUtils.putSettingInt(resolver, "mhs_frequency", this.frequency);
		}
	}

	public synchronized void restoreAppliedSsid() {
		WifiUtils.enableWifi();
		// Switches only when an applied SSID exists and differs from the pending one; with applied
		// "A" and pending "B", switchNetwork("A", "B") runs, then both fields are cleared.
		if (!TextUtils.isEmpty(this.appliedSsid) && !TextUtils.equals(this.appliedSsid, this.pendingSsid)) {
			WifiUtils.switchNetwork(this.appliedSsid, this.pendingSsid);
		}

		this.appliedSsid = "";
		this.pendingSsid = "";
	}

	public synchronized void restorePendingSsid() {
		WifiUtils.enableWifi();
		// Connects only when the pending SSID is not the current one, so an already-joined network
		// is not joined again.
		if (!TextUtils.isEmpty(this.pendingSsid) && !TextUtils.equals(this.pendingSsid, WifiUtils.getSsid())) {
			WifiUtils.connectToSsid(this.pendingSsid);
		}
		this.pendingSsid = "";
	}

	public synchronized void saveState(boolean restoreWifi) {
		if (!this.stateSaved) {
			// A running or starting access point is turned off before the rest of the state is
			// read.
			if (WifiUtils.getWifiApState() == WifiUtils.stateEnabled || WifiUtils.getWifiApState() == WifiUtils.stateEnabling) {
				try {
					WifiUtils.disableWifiAp();
				} catch (Exception e) {
				}
			}
			this.wifiWasEnabled = WifiUtils.isWifiEnabled();
			WifiConfiguration wifiConfig = null;
			try {
				// getWifiApConfiguration is hidden, so it is read through reflection
				Method methodGetWifiApConfiguration = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
				methodGetWifiApConfiguration.setAccessible(true);
				Object config = methodGetWifiApConfiguration.invoke(WifiUtils.wifiManager);
				// If reflection fails or returns another type, savedConfig stays null and
				// restoreHotspot skips writing the configuration.
				if (config instanceof WifiConfiguration) {
					wifiConfig = (WifiConfiguration) config;
				}
			} catch (Exception e) {

			}
			this.savedConfig = wifiConfig;
			if (NetworkUtils.isLgDevice()) {
				ContentResolver resolver = ServerManager.appContext.getContentResolver();
				this.channel2g = NetworkUtils.getSettingInt(resolver, "mhs_2g_channel");
				this.channel5g = NetworkUtils.getSettingInt(resolver, "mhs_5g_channel");
				this.maxClients = NetworkUtils.getSettingInt(resolver, "mhs_max_client");
				this.frequency = NetworkUtils.getSettingInt(resolver, "mhs_frequency");
			}
			this.originalSsid = WifiUtils.getSsid();
			this.stateSaved = true;
			// Wi-Fi is turned on afterwards only when the caller asks for it.
			if (restoreWifi) {
				WifiUtils.enableWifi();
			}

		}
	}
}
