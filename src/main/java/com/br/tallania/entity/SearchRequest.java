/*
 * Mutable parameter holder for a search request: profile id, skip and limit, age range, gender,
 * language, global, online-only and with-image filters, and a token. It has no constructor and
 * does no validation, so unset ints are 0, booleans false and strings null.
 */
package com.br.tallania.entity;

public class SearchRequest {

    // Variaveis
    private String idProfile;
    private int skip;
    /**
     * ageFrom and ageTo are stored as given; nothing here checks that ageFrom is at most ageTo or
     * that either is positive.
     */
    private int ageFrom;
    private int ageTo;
    /**
     * An int rather than a boolean; no allowed values are defined in this class.
     */
    private int global;
    private String genderSearch;
    private String language;
    /**
     * Defaults to 0 if never set; nothing here enforces a minimum.
     */
    private int limit;
    private boolean onlines;
    private String token;
    private boolean withImage;

    public boolean isWithImage() {
        return withImage;
    }

    public void setWithImage(boolean withImage) {
        this.withImage = withImage;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isOnlines() {
        return onlines;
    }

    public void setOnlines(boolean onlines) {
        this.onlines = onlines;
    }


    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getAgeFrom() {
        return ageFrom;
    }

    public void setAgeFrom(int ageFrom) {
        this.ageFrom = ageFrom;
    }

    public int getAgeTo() {
        return ageTo;
    }

    public void setAgeTo(int ageTo) {
        this.ageTo = ageTo;
    }

    public int getGlobal() {
        return global;
    }

    public void setGlobal(int global) {
        this.global = global;
    }

    public String getGenderSearch() {
        return genderSearch;
    }

    public void setGenderSearch(String genderSearch) {
        this.genderSearch = genderSearch;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
