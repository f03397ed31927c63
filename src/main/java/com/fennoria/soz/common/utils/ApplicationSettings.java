/*
 * Copies key=value lines from files into the process-wide properties held by
 * ApplicationProperties, or returns them as a map or a string. loadSOZSettings is guarded by the
 * "soz_settings.loaded" property. It reads the main settings file, expands one key into entries
 * from another file through loadSettingsFromFile, and may read credentials from a permissions
 * file. Each public method wraps any failure in a SOZException with code ERROR_SYSTEM.
 */
package com.fennoria.soz.common.utils;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.ApplicationProperties;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApplicationSettings {

    private static Logger generalLogger = Logger.getLogger(ApplicationSettings.class);

    /**
     * The loaded flag is set only after both files are read, so a failure leaves it unset and the
     * next call starts over; properties already set by the failed call remain.
     */
    public static void loadSOZSettings() throws SOZException {
        try {
            boolean sozSettingsLoaded = Boolean.parseBoolean(ApplicationProperties.getSystemProperty("soz_settings.loaded"));
            generalLogger.debug("ApplicationSettings >> perform --> soz_settings.loaded " + sozSettingsLoaded);

            if (!sozSettingsLoaded) {
                generalLogger.info("ApplicationSettings >> perform --> load soz settings...");
                // app.path is joined with no separator added, so it needs a trailing one:
                // "/opt/app/" gives "/opt/app/../../conf/sopka/soz_settings.properties".
                BufferedReader propertiesFileReader = new BufferedReader(new InputStreamReader(new FileInputStream(ApplicationProperties.getSystemProperty("app.path") + "../../conf/"  + "sopka" + "/soz_settings.properties"), "UTF-8"));
                String line;
                try {
                while ((line = propertiesFileReader.readLine()) != null) {
                    // Only a "#" in the first column marks a comment; lines with no "=" are
                    // ignored as well.
                    if(line.indexOf("=") == -1 || line.startsWith("#")) {
                        continue;
                    }

                    // Splits at the first "=": the name is not trimmed but the value is, so "a =
                    // b=c" gives name "a " and value "b=c".
                    String propertyName = line.substring(0, line.indexOf("="));
                    String propertyValue = line.substring(line.indexOf("=") + 1).trim();

                    // This key's value is a file name: each entry in that file becomes its own
                    // property, and the key itself is never set, though the log line below still
                    // prints it.
                    if(propertyName.equals("soz_settings.userDesignations.storage.file")){
                        Map<String, String> userDesignations = loadSettingsFromFile(propertyValue);
                        for(String user : userDesignations.keySet()) {
                            ApplicationProperties.setSystemProperty(user, userDesignations.get(user));
                        }
                    } else {
                        ApplicationProperties.setSystemProperty(propertyName, propertyValue);
                    }

                    generalLogger.info("ApplicationSettings >> perform --> set system property " + propertyName + ": " + propertyValue);
                }
                } finally {
                    propertiesFileReader.close();
                }

                if(ApplicationProperties.getBooleanProperty("soz_settings.reAuthenticate") || ApplicationProperties.getBooleanProperty("soz_settings.useAuth")){
                    // soz_settings.permissionsFile must already be set, for example by the main
                    // file read above.
                    BufferedReader permissionsFileReader = new BufferedReader(new InputStreamReader(new FileInputStream(ApplicationProperties.getSystemProperty("soz_settings.permissionsFile")), "UTF-8"));
                    try {
                    while((line = permissionsFileReader.readLine()) != null){
                        // The value starts one character past the key, skipping the separator:
                        // "soz_settings.soz_username=admin" gives "admin", untrimmed. A later
                        // matching line overwrites an earlier one.
                        if(line.startsWith("soz_settings.soz_username")){
                            ApplicationProperties.setSystemProperty("soz_settings.soz_username", line.substring("soz_settings.soz_username".length() + 1));
                        } else if(line.startsWith("soz_settings.soz_password")){
                            ApplicationProperties.setSystemProperty("soz_settings.soz_password", line.substring("soz_settings.soz_password".length() + 1));
                        }
                    }
                    } finally {
                        permissionsFileReader.close();
                    }
                }

                ApplicationProperties.setSystemProperty("soz_settings.loaded", "true");
            }
        } catch (Exception exc) {
            throw new SOZException(Constants.ERROR_SYSTEM, "Невозможно выполнить установки системы", exc);
        }
    }

    public static Map<String, String> loadSettingsFromFile(final String fileName) throws SOZException {
        try {
            BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
            return readSettings(fileReader);

        } catch (Exception exc) {
            throw new SOZException(Constants.ERROR_SYSTEM, exc);
        }
    }

    /**
     * readSettings closes the caller's reader once it has been read to the end.
     */
    public static Map<String, String> loadSettingsFromReader(final Reader reader) throws SOZException {
        try {
            BufferedReader fileReader = new BufferedReader(reader);
            return readSettings(fileReader);

        } catch (Exception exc) {
            throw new SOZException(Constants.ERROR_SYSTEM, exc);
        }
    }

    /**
     * Unlike loadSOZSettings, keeps "#" lines that contain "=" and trims nothing. LinkedHashMap
     * keeps file order. A repeated key keeps its first position but takes the last value.
     */
    private static Map<String, String> readSettings(final BufferedReader fileReader) throws IOException {
        String line;
        Map<String, String> settings = new LinkedHashMap<String, String>();
        while ((line = fileReader.readLine()) != null) {
            if(line.indexOf("=") == -1) {
                continue;
            }

            settings.put(line.substring(0, line.indexOf("=")), line.substring(line.indexOf("=") + 1));
        }

        fileReader.close();

        return settings;
    }

    /**
     * Lines are appended with no separator between them, so a file with lines "a" and "b" gives
     * "ab".
     */
    public static String loadStringFromFile(final String fileName) throws SOZException {
        try {
            String line;
            StringBuilder content = new StringBuilder();
            BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
            while ((line = fileReader.readLine()) != null) {
                content.append(line);
            }

            fileReader.close();

            return content.toString();
        } catch (Exception exc) {
            throw new SOZException(Constants.ERROR_SYSTEM, exc);
        }
    }
}
