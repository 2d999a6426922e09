package com.telrenex.android;

import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's rule for services started by action alone: Android refuses them only for apps that
 * target API 21 or later, while Robolectric's ShadowContextImpl refuses them always. This app targets
 * API 19 (its rs485sendService is started with the action "PassioLEDmsgToServiceInt"), so the host
 * lets them through, to be resolved from the manifest as a device does. Use with @Config(shadows = ...).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowContextImplForTargetSdk extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 19) super.validateServiceIntent(service);
	}
}
