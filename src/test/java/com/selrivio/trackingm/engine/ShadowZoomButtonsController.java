package com.selrivio.trackingm.engine;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric the platform ZoomButtonsController has no ZoomControls (its mControls is null),
 * so osmdroid's MapView zoom calls (setZoom -> checkZoomButtons) throw a NullPointerException.
 * Tests that open MapActivity use this shadow: @Config(shadows = ShadowZoomButtonsController.class).
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
