/*
 * Holds two byte counts read by callers; in TrafficMeterTest, totals of 1000 and 400 followed by
 * 1500 and 700 give 500 received and 300 sent.
 */
package app.core;

/**
 * Bytes received and sent since the previous TrafficMeter.measureTraffic call.
 */
public class TrafficSample {
    private long rxBytes;
    private long txBytes;

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }
}
