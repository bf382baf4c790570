// Stand-in for the reCAPTCHA add-on (not served by Maven Central). reCAPTCHA is an outside
// sign-in check that cannot be reached here: this plain stand-in shows a note in its place and
// validates nothing, so a form that asks for it is always refused.
package com.wcs.wcslib.vaadin.widget.recaptcha;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.wcs.wcslib.vaadin.widget.recaptcha.shared.ReCaptchaOptions;

public class ReCaptcha extends CustomComponent {

	public ReCaptcha(String privatekey, String publickey, ReCaptchaOptions options) {
		setCompositionRoot(new Label("reCAPTCHA is not available"));
	}

	public boolean validate() {
		return false;
	}
}
