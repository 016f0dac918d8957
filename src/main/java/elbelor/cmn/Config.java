package elbelor.cmn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's settings: elbelor/settings.properties on the class path, each key overridable by a
 * system property of the same name (-Dinstitution/name=...).
 */
public final class Config {
    private static final Logger log = LoggerFactory.getLogger(Config.class);
    private static final Config INSTANCE = new Config();
    private final Properties settings = new Properties();

    private Config() {
        try (InputStream in = Config.class.getResourceAsStream("/elbelor/settings.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            log.warn("settings not read: {}", e.getMessage());
        }
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    /** A missing key gives an empty string. */
    public String getString(String key) {
        return System.getProperty(key, settings.getProperty(key, ""));
    }
}
