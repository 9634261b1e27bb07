// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib.model;

public class AdBidLossReason {
    private String lossCode;
    private String winAdnId;
    private double winPrice;

    public void setLossCode(String lossCode) {
        this.lossCode = lossCode;
    }

    public void setWinAdnId(String winAdnId) {
        this.winAdnId = winAdnId;
    }

    public void setWinPrice(double winPrice) {
        this.winPrice = winPrice;
    }

    @Override
    public String toString() {
        return "code=" + lossCode + " winAdn=" + winAdnId + " winPrice=" + winPrice;
    }
}
