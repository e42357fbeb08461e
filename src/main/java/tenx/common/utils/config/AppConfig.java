package tenx.common.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Application settings, read once from app.properties on the classpath. A JVM system property of
 * the same key overrides the file.
 */
public class AppConfig {

    private static final String CONFIG_FILE = "app.properties";

    private static Properties _properties;

    private AppConfig() {
    }

    /**
     * Returns null for a key that is set neither as a system property nor in the file.
     */
    public static String getString(final String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return properties().getProperty(key);
    }

    private static synchronized Properties properties() {
        if (_properties == null) {
            Properties properties = new Properties();
            try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            _properties = properties;
        }
        return _properties;
    }
}
