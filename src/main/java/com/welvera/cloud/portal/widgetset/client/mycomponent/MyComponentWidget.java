/*
 * Browser-side GWT HTML widget for this component, tagged with the "mycomponent" CSS style name
 * for styling.
 */
package com.welvera.cloud.portal.widgetset.client.mycomponent;

import com.google.gwt.user.client.ui.HTML;

public class MyComponentWidget extends HTML {

    public static final String CLASSNAME = "mycomponent";

    public MyComponentWidget() {
        setStyleName(CLASSNAME);
    }

}
