package com.welvaren.sdk.base.ctrl;

import android.os.Bundle;

import com.welvaren.net.WelvarenException;

/**
 * Told how a phone registration ends: the login bundle, or the failure.
 */
public interface PhoneRegisterListener {
	void onComplete(Bundle values);

	void onWelvarenException(WelvarenException e);
}
