package com.sjl.idcard.listener;

import com.sjl.idcard.entity.IdentityCard;

/**
 * Replacement for the ID-card compound library: hears how drawing the card's two sides went.
 */
public interface CompoundListener {
    void onStart();

    void onSuccess(IdentityCard idCard);

    void onFailed(Throwable t);
}
