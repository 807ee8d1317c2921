package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.NetworkResponseModel;

/**
 * The signed-in user, as the whoami, login and sign-up calls return it. A null username means no
 * user is signed in.
 */
public class UserModelV2 extends NetworkResponseModel {

    private String username;
    private String email;
    private String first_name;
    private String last_name;
    private String phone;
    private String address;
    private boolean sandbox;
    private int promotional_credit;

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    /**
     * @return true for an account an associate created for a customer, not yet confirmed by them
     */
    public boolean isSandbox() {
        return sandbox;
    }

    public int getPromotionalCredit() {
        return promotional_credit;
    }

    public void setPromoCredit(int promoCredit) {
        promotional_credit = promoCredit;
    }
}
