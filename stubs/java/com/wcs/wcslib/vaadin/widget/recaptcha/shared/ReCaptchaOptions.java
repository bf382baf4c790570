// Stand-in for the reCAPTCHA add-on's options (not served by Maven Central): only the member the
// portal sets.
package com.wcs.wcslib.vaadin.widget.recaptcha.shared;

public class ReCaptchaOptions implements java.io.Serializable {
	public String theme;
}
