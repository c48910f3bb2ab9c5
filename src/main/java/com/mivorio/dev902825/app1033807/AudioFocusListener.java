/*
 * Callbacks from AudioFocusHelper; canDuck marks a loss where lowered volume suffices.
 */
package com.mivorio.dev902825.app1033807;

public interface AudioFocusListener {
    void onFocusGained();

    void onFocusLoss(boolean canDuck);
}
