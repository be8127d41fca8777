/*
 * Serializable online flag and last-update time, which SearchDialog puts into Intent extras.
 */
package com.br.tallania.entity;

import java.io.Serializable;

public class Presence implements Serializable{

    // Variaveis
    public String id;
    public boolean online;
    public long lastUpdate;

}
