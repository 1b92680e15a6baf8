package unnamed;

/**
 * Receives log entries; flush and send are separate operations from log.
 */
public interface LogSink {
    void flush();

    void log(String str, String str2, Object obj);

    void send(Object obj);
}
