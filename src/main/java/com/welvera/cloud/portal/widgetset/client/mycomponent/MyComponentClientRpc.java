/*
 * Server-to-client call letting the server make the browser side show a message.
 */
package com.welvera.cloud.portal.widgetset.client.mycomponent;

import com.vaadin.shared.communication.ClientRpc;

public interface MyComponentClientRpc extends ClientRpc {
    public void alert(String message);
}
