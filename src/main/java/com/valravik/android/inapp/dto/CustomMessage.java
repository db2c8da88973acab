package com.valravik.android.inapp.dto;

import java.io.Serializable;

/**
 * A message the app builds itself, handed to the in-app dialog beside the fetched ones.
 */
public class CustomMessage implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized copies readable across compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;
}
