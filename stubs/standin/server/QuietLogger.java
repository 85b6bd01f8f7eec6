/*
 * Discards the SIP stack's logging, prints only errors and fatal errors to standard error, and
 * reports logging as disabled.
 */
package standin.server;

import gov.nist.core.StackLogger;

import java.util.Properties;

/** Stand-in SIP server's stack logger: keeps JAIN-SIP quiet without log4j (errors go to stderr). */
public class QuietLogger implements StackLogger {
    public void logStackTrace() { }
    public void logStackTrace(int level) { }
    public int getLineCount() { return 0; }
    public void logException(Throwable t) { }
    public void logDebug(String s) { }
    public void logDebug(String s, Exception e) { }
    public void logTrace(String s) { }
    public void logFatalError(String s) { System.err.println("standin sip: " + s); }
    public void logError(String s) { System.err.println("standin sip: " + s); }
    public boolean isLoggingEnabled() { return false; }
    public boolean isLoggingEnabled(int level) { return false; }
    public void logError(String s, Exception e) { System.err.println("standin sip: " + s + ": " + e); }
    public void logWarning(String s) { }
    public void logInfo(String s) { }
    public void disableLogging() { }
    public void enableLogging() { }
    public void setBuildTimeStamp(String s) { }
    public void setStackProperties(Properties p) { }
    public String getLoggerName() { return "standin"; }
}
