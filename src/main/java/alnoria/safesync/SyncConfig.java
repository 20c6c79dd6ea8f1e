package alnoria.safesync;

import java.util.Map;

/** Database settings from the storage section of config.yml. */
record SyncConfig(String host, int port, String database, String user, String password,
        Map<String, String> properties) {

    /** Printed in the log, so it names the database but never the password. */
    @Override
    public String toString() {
        return host + ":" + port + "/" + database;
    }
}
