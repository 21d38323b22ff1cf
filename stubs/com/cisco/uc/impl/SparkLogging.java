// Stand-in for the chat service SDK: where the client's log lines go.
package com.cisco.uc.impl;

public class SparkLogging {

    public interface LogSink {
        void log(int type, String tag, String message);
    }

    private static volatile LogSink sink;

    public void setLogging(LogSink logSink) {
        sink = logSink;
    }

    static void log(int type, String tag, String message) {
        LogSink current = sink;
        if (current != null) {
            current.log(type, tag, message);
        }
    }
}
