/*
 * Serializable summary of one found profile; SearchDialog copies these fields into a TalkChat and
 * a Presence.
 */
package com.br.tallania.entity;

import java.io.Serializable;

public class Search implements Serializable {

    // Variaveis
    public String id;
    public String nick;
    public int age;
    public String gender;
    public String img;
    public String imgThumb;
    public boolean online;
    public long lastPresence;
}
