/*
 * Event carrying a profile id and whether that user is typing. Both values are set in the
 * constructor and can be changed later through the setters.
 */
package com.br.tallania.events;

/**
 * Evento que indica se o usuario está escrevendo
 */

public class TypingEvent {

    // Variaveis
    private String idProfile;
    private boolean typing;

    public TypingEvent(String idProfile, boolean typing) {
        this.idProfile = idProfile;
        this.typing = typing;
    }

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }
}
