/*
 * Re-reads the configuration file on a loop that setServiceRules wraps in a runnable and passes to
 * setServiceRunnable. Each pass reloads the file, then sleeps for the SettingsRefreshInterval
 * property in milliseconds, with a default of 300000.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Service;

public class SettingsReloaderService extends Service {

    public SettingsReloaderService(MoonlightContext context) {
        super(context);
    }

    @Override
    public void setServiceRules() {
        Runnable reloaderRunnable = new Runnable() {
            @Override
            public void run() {
                logToConsole("Settings reloader service is now starting");

                // The enabled flag is checked only between passes, so a disabled service exits
                // after its current sleep ends.
                while (isServiceEnabled()) {
                    try {
                        reloadSettings();
                    } catch (Exception e) {
                        // A failed reload is printed to the context's error stream and the loop
                        // carries on to the next pass.
                        e.printStackTrace(getContext().getErrorStream());
                    }
                    try {
                        // The interval is read on every pass, so a newly reloaded value applies to
                        // the next sleep.
                        int reloadInterval = Integer.parseInt(getContext().getSystemProperties().getProperty("SettingsRefreshInterval", "300000"));
                        Thread.sleep(reloadInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                logToConsole("Settings reloader  service is now exiting");
            }
        };
        setServiceRunnable(reloaderRunnable);
    }

    protected void reloadSettings() {
        getContext().getSystemProperties().reloadConfigFile();
    }

}
