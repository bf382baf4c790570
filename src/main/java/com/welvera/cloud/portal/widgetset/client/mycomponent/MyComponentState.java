/*
 * State Vaadin syncs to the client; text is the message the component shows.
 */
package com.welvera.cloud.portal.widgetset.client.mycomponent;

import com.vaadin.shared.AbstractComponentState;

public class MyComponentState extends AbstractComponentState {
    public String text = "This is MyComponent";
}
