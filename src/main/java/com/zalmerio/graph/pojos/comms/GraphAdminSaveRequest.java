package com.zalmerio.graph.pojos.comms;

/**
 * Saves the locations with SAVE, or with BGSAVE when saveOnBackground is set.
 */
public class GraphAdminSaveRequest extends GraphAdminRequest {

    private boolean saveOnBackground;

    public boolean isSaveOnBackground() {
        return saveOnBackground;
    }

    public void setSaveOnBackground(boolean saveOnBackground) {
        this.saveOnBackground = saveOnBackground;
    }
}
