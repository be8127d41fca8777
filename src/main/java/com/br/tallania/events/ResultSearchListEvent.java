/*
 * EventBus event carrying a search result list and the token of the request it answers.
 * SearchDialog handles it only when the token equals its own, and retries if the list is empty.
 */
package com.br.tallania.events;

import com.br.tallania.entity.Search;

import java.util.List;

/**
 * Resultado da lista de busca
 */

public class ResultSearchListEvent {

    // Variaveis
    private List<Search> resultSearchList;
    private String token;

    public List<Search> getResultSearchList() {
        return resultSearchList;
    }

    public void setResultSearchList(List<Search> resultSearchList) {
        this.resultSearchList = resultSearchList;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
