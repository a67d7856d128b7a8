package com.welvera.txa100.easy.installation.rest.dto;

import java.io.Serializable;

/**
 * The master reset as the REST API shows it: its state and its type.
 */
public final class ResetDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Until a setter runs, state is 0 and type is null.
     */
    private int state;

    private String type;

    public int getState() {
        return state;
    }

    public void setState(final int state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }
}
