/*
 * Holds the outcome of one profile search as three values, each read and written through its own
 * getter and setter pair. Nothing is set on construction, so every field stays null until its
 * setter runs.
 */
package com.br.tallania.events;

import com.br.tallania.entity.Search;

/**
 * Resultado da busca de um perfil
 */

public class ResultSearchEvent {

    // Variaveis
    private String idProfile;
    /**
     * Null when no profile was found.
     */
    private Search search;
    private String token;

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public Search getSearch() {
        return search;
    }

    public void setSearch(Search search) {
        this.search = search;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
