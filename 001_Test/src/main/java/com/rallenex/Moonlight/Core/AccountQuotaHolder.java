package com.rallenex.Moonlight.Core;

/**
 * The SMS count of one account in the current month, kept while a batch of its transactions is
 * processed.
 */
public class AccountQuotaHolder {

    private int currentQuota;

    public AccountQuotaHolder(int currentQuota) {
        this.currentQuota = currentQuota;
    }

    public int getCurrentQuota() {
        return currentQuota;
    }

    public void IncrementQuota(int by) {
        currentQuota += by;
    }

    public void DecrementQuota(int by) {
        currentQuota -= by;
    }
}
