/*
 * Plain holder for one report: who reported, who was reported, when, and an integer reason, with
 * getters and setters and no checks.
 */
package com.br.tallania.entity;

import java.util.Date;

public class ReportProfile {

    // Variaveis
    private String idFrom;
    private String idReported;
    private Date dateReported;
    /**
     * No mapping for the codes is defined here, and the value is 0 until set.
     */
    private int reason;

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public String getIdFrom() {
        return idFrom;
    }

    public void setIdFrom(String idFrom) {
        this.idFrom = idFrom;
    }

    public String getIdReported() {
        return idReported;
    }

    public void setIdReported(String idReported) {
        this.idReported = idReported;
    }

    public Date getDateReported() {
        return dateReported;
    }

    public void setDateReported(Date dateReported) {
        this.dateReported = dateReported;
    }

}
