/*
 * Sends trace lines and business events for one application to the java.util.logging Logger of
 * that name, so a handler on it sees records from every Tracer of the app. Business events carry
 * the event type as the source method and their data as JSON in the message.
 */
package tenx.common.utils.logs;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes an application's trace and business events (bc) to the java.util.logging logger named
 * after the application.
 */
public class Tracer {

    private final Logger _logger;
    private final String _source;

    public Tracer(final String appName, final String className) {
        this(appName, className, null);
    }

    public Tracer(final String appName, final String className, final String threadId) {
        _logger = Logger.getLogger(appName);
        // className "Worker" with threadId "3" gives source "Worker[3]".
        _source = threadId == null ? className : className + "[" + threadId + "]";
    }

    public void debug(final String method, final String message) {
        // FINE is below java.util.logging's default INFO level, so debug lines appear only where
        // the logger and its handlers are set lower.
        _logger.logp(Level.FINE, _source, method, message);
    }

    public void error(final String method, final Throwable e) {
        _logger.logp(Level.SEVERE, _source, method, String.valueOf(e), e);
    }

    public void bcInfo(final String key, final String component, final String bcType,
            final BcData data) {
        bc(Level.INFO, key, component, bcType, data);
    }

    public void bcWarn(final String key, final String component, final String bcType,
            final BcData data) {
        bc(Level.WARNING, key, component, bcType, data);
    }

    public void bcError(final String key, final String component, final String bcType,
            final BcData data) {
        bc(Level.SEVERE, key, component, bcType, data);
    }

    private void bc(final Level level, final String key, final String component,
            final String bcType, final BcData data) {
        _logger.logp(level, _source, bcType, "key=" + key + " component=" + component
                + " bcType=" + bcType + " data=" + data.toJson());
    }
}
