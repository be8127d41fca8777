/*
 * Holds the values of one block or unblock request: the two profile ids, the flag and its date,
 * all set through setters.
 */
package com.br.tallania.entity;

import java.util.Date;

/**
 * Sent to profile/block; blocked false means unblock.
 */
public class BlockProfile {

    // Variaveis
    private String idFrom;
    private String idTo;
    private boolean blocked;
    private Date dateBlocked;

    public void setIdFrom(String idFrom) {
        this.idFrom = idFrom;
    }

    public void setIdTo(String idTo) {
        this.idTo = idTo;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setDateBlocked(Date dateBlocked) {
        this.dateBlocked = dateBlocked;
    }
}
