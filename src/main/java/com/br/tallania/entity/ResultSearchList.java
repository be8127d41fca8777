/*
 * Pairs a list of Search results with the token of the request they answer.
 */
package com.br.tallania.entity;

import java.util.List;

public class ResultSearchList {

    // Variaveis
    public String token;
    public List<Search> result;
}
