/*
 * Plain holder whose private fields can only be read, through one getter each; there are no
 * setters, so the values come only from the store filling it. It holds an app name and two
 * numbered sets of twelve ids each, nbkey1 to nbkey12 and interestitialkey1 to interestitialkey12.
 * Any key absent from the stored entry leaves its field, and so its getter, at null, so callers
 * must expect null for each one.
 */
package com.branovel.models;

/**
 * One entry under /Keys in the remote key store: the app name and its ad placement ids. The store
 * fills the fields by name through the no-arg constructor.
 */
public class GetModel {

    /**
     * Read through getappName, whose lowercase "a" departs from the other getters.
     */
    private String appName;
    /**
     * Field names must match the stored keys exactly, since filling goes by name; renaming one
     * leaves it null without any error.
     */
    private String nbkey1;
    private String nbkey2;
    private String nbkey3;
    private String nbkey4;
    private String nbkey5;
    private String nbkey6;
    private String nbkey7;
    private String nbkey8;
    private String nbkey9;
    private String nbkey10;
    private String nbkey11;
    private String nbkey12;
    /**
     * Same naming rule as the nbkey fields: the spelling here has to equal the stored key, or the
     * value is lost.
     */
    private String interestitialkey1;
    private String interestitialkey2;
    private String interestitialkey3;
    private String interestitialkey4;
    private String interestitialkey5;
    private String interestitialkey6;
    private String interestitialkey7;
    private String interestitialkey8;
    private String interestitialkey9;
    private String interestitialkey10;
    private String interestitialkey11;
    private String interestitialkey12;

    /**
     * The store needs this no-arg constructor to create the object before it fills the fields;
     * removing it, or adding only constructors with arguments, breaks loading.
     */
    public GetModel() {
    }

    /**
     * Returns null when the entry has no app name.
     */
    public String getappName() {
        return appName;
    }

    public String getNbkey1() {
        return nbkey1;
    }

    public String getNbkey2() {
        return nbkey2;
    }

    public String getNbkey3() {
        return nbkey3;
    }

    public String getNbkey4() {
        return nbkey4;
    }

    public String getNbkey5() {
        return nbkey5;
    }

    public String getNbkey6() {
        return nbkey6;
    }

    public String getNbkey7() {
        return nbkey7;
    }

    public String getNbkey8() {
        return nbkey8;
    }

    public String getNbkey9() {
        return nbkey9;
    }

    public String getNbkey10() {
        return nbkey10;
    }

    public String getNbkey11() {
        return nbkey11;
    }

    public String getNbkey12() {
        return nbkey12;
    }

    public String getInterestitialkey1() {
        return interestitialkey1;
    }

    public String getInterestitialkey2() {
        return interestitialkey2;
    }

    public String getInterestitialkey3() {
        return interestitialkey3;
    }

    public String getInterestitialkey4() {
        return interestitialkey4;
    }

    public String getInterestitialkey5() {
        return interestitialkey5;
    }

    public String getInterestitialkey6() {
        return interestitialkey6;
    }

    public String getInterestitialkey7() {
        return interestitialkey7;
    }

    public String getInterestitialkey8() {
        return interestitialkey8;
    }

    public String getInterestitialkey9() {
        return interestitialkey9;
    }

    public String getInterestitialkey10() {
        return interestitialkey10;
    }

    public String getInterestitialkey11() {
        return interestitialkey11;
    }

    public String getInterestitialkey12() {
        return interestitialkey12;
    }
}
