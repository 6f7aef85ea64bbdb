package net.caldetra.mea.database;

/**
 * The importer of the configuration data; here only the flag that cancels a running import, which
 * the convention list clears (the configuration issue completes it).
 */
public class ConfigurationData {

    private static volatile boolean sCancelImport = false;

    public static void setCancelImport(boolean cancel) {
        sCancelImport = cancel;
    }
}
