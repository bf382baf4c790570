// Stand-in for the Restrain add-on (not served by Maven Central): only the members the portal
// calls. It sets the size limit as an inline CSS rule on the component through JavaScript.
package org.vaadin.jouni.restrain;

import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;

public class Restrain {
	Component component;

	public Restrain(Component component) {
		this.component = component;
	}

	public Restrain setMaxWidth(String value) {
		return SetStyle("maxWidth", value);
	}

	public Restrain setMinHeight(String value) {
		return SetStyle("minHeight", value);
	}

	Restrain SetStyle(String property, String value) {
		// The component is found by its id, given one here when it has none
		if (component.getId() == null) {
			component.setId("restrain-" + System.identityHashCode(component));
		}
		JavaScript js = JavaScript.getCurrent();
		if (js != null) {
			js.execute(String.format("setTimeout(function(){var e=document.getElementById('%s'); if(e) e.style.%s='%s';},0);", component.getId(), property, value));
		}
		return this;
	}
}
