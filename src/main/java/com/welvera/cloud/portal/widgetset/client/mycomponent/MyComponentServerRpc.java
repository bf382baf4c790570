/*
 * Client-to-server call the browser side uses to report a click with its mouse details.
 */
package com.welvera.cloud.portal.widgetset.client.mycomponent;

import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.communication.ServerRpc;

public interface MyComponentServerRpc extends ServerRpc {
    public void clicked(MouseEventDetails mouseDetails);
}
