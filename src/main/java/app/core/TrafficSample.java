package app.core;

/**
 * Bytes received and sent since the previous TrafficMeter.measureTraffic call.
 */
public class TrafficSample {
    private int rxBytes;
    private int txBytes;

    public int getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(int rxBytes) {
        this.rxBytes = rxBytes;
    }

    public int getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(int txBytes) {
        this.txBytes = txBytes;
    }
}
