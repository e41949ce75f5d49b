/*
 * Typed getters and setters for two persisted values, both stored through LocalStorageService
 * under fixed keys. The single instance fetches the storage service once, when it is first
 * created.
 */
package de.valdario.viewneo.serviceapp.utilities;

import de.valdario.viewneo.serviceapp.services.LocalStorageService;
import de.valdario.viewneo.serviceapp.services.ServiceProvider;

public class Preferences {

    private static final String TAG = Preferences.class.getSimpleName();
    private final LocalStorageService mLocalStorageService;

    /**
     * These strings are the stored keys, so renaming one makes values saved earlier unreachable.
     */
    private static final String REBOOT_COUNTER = "reboot_counter";
    private static final String REBOOT_AFTER_DELETING = "reboot_after_deleting";

    private static Preferences instance = null;

    private Preferences() {
        mLocalStorageService = ServiceProvider.getLocalStorageService();
    }

    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    public int getRebootCounter() {
        // Returns 0 until a counter has been stored.
        return mLocalStorageService.get(REBOOT_COUNTER, 0);
    }

    public void setRebootCounter(int value) {
        mLocalStorageService.put(REBOOT_COUNTER, value);
    }

    public boolean getRebootAfterDeleting() {
        // Returns false until a value has been stored.
        return mLocalStorageService.get(REBOOT_AFTER_DELETING, false);
    }

    public void setRebootAfterDeleting(boolean value) {
        mLocalStorageService.put(REBOOT_AFTER_DELETING, value);
    }
}
