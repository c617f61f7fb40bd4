/*
 * Maps a Capacitor PermissionState to the status string sent to the web layer and to the action a
 * user tap should trigger; both permission plugins use it.
 */
package com.telnerix.app;

import com.getcapacitor.PermissionState;

final class DecisionDAcces {
    enum Action {
        RIEN,
        DEMANDER,
        OUVRIR_LES_REGLAGES
    }

    private DecisionDAcces() {
    }

    static String etat(PermissionState etat) {
        if (etat == PermissionState.GRANTED) {
            return "accordee";
        }
        if (etat == PermissionState.DENIED) {
            return "refusee";
        }
        // Any other state, including null and the prompt states, maps here to "a-demander" and in
        // apresUnAppui to DEMANDER.
        return "a-demander";
    }

    static Action apresUnAppui(PermissionState etat) {
        if (etat == PermissionState.GRANTED) {
            return Action.RIEN;
        }
        if (etat == PermissionState.DENIED) {
            return Action.OUVRIR_LES_REGLAGES;
        }
        return Action.DEMANDER;
    }
}
