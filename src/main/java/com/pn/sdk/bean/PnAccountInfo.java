/*
 * Value holder for a signed-in account: the constructor stores the token string and the fields
 * taken from it, all final, and each getter returns one of them unchanged; age is the only int.
 */
package com.pn.sdk.bean;

/**
 * The signed-in account, read from the token's payload.
 */
public class PnAccountInfo {

    private final String jwt;
    private final String uid;
    /**
     * guest is kept as a string exactly as the caller passed it, not turned into a boolean.
     */
    private final String guest;
    private final String provider;
    private final String identifier;
    private final int age;
    private final String idmd5;

    public PnAccountInfo(String jwt, String uid, String guest, String provider, String identifier, int age, String idmd5) {
        this.jwt = jwt;
        this.uid = uid;
        this.guest = guest;
        this.provider = provider;
        this.identifier = identifier;
        this.age = age;
        this.idmd5 = idmd5;
    }

    public String getJwt() {
        return jwt;
    }

    public String getUid() {
        return uid;
    }

    public String getGuest() {
        return guest;
    }

    public String getProvider() {
        return provider;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getAge() {
        return age;
    }

    public String getIdmd5() {
        return idmd5;
    }
}
