/*
 * Routes the JAIN-SIP stack's log calls to the app log. Exceptions, errors and fatal errors are
 * written under the tag SipStack, and debug, trace, info and warning messages are discarded. The
 * level checks agree with this: the general check reports logging off, and the per-level check
 * reports it on only for levels up to TRACE_ERROR.
 */
package com.midetor.midetorApp.service;

import com.midetor.midetorApp.utils.Log;

import java.util.Properties;

import gov.nist.core.StackLogger;

/**
 * The JAIN-SIP stack's logger ("gov.nist.javax.sip.STACK_LOGGER"): errors go to the app log, the
 * rest is dropped. The stack's default logger needs log4j, which the app does not ship.
 */
public class SipStackLogger implements StackLogger {

    private static final String TAG = "SipStack";

    @Override public void logStackTrace() { }
    @Override public void logStackTrace(int traceLevel) { }
    /**
     * Reports zero because this logger keeps no line count.
     */
    @Override public int getLineCount() { return 0; }
    @Override public void logException(Throwable ex) { Log.e(TAG, "exception", ex); }
    @Override public void logDebug(String message) { }
    @Override public void logDebug(String message, Exception ex) { }
    @Override public void logTrace(String message) { }
    @Override public void logFatalError(String message) { Log.e(TAG, message); }
    @Override public void logError(String message) { Log.e(TAG, message); }
    @Override public boolean isLoggingEnabled() { return false; }
    /**
     * Levels numbered at or below TRACE_ERROR report enabled, which are the levels whose messages
     * logError and logFatalError write; higher levels report disabled.
     */
    @Override public boolean isLoggingEnabled(int logLevel) { return logLevel <= TRACE_ERROR; }
    @Override public void logError(String message, Exception ex) { Log.e(TAG, message, ex); }
    @Override public void logWarning(String message) { }
    @Override public void logInfo(String message) { }
    @Override public void disableLogging() { }
    @Override public void enableLogging() { }
    @Override public void setBuildTimeStamp(String buildTimeStamp) { }
    @Override public void setStackProperties(Properties stackProperties) { }
    @Override public String getLoggerName() { return TAG; }
}
