/*
 * Server side of a custom Vaadin component. Browser clicks arrive through the registered
 * MyComponentServerRpc, which counts them, updates the shared state text that Vaadin syncs to the
 * client, and on every fifth click calls the client alert RPC.
 */
package com.welvera.cloud.portal.widgets;

import com.welvera.cloud.portal.widgetset.client.mycomponent.MyComponentClientRpc;
import com.welvera.cloud.portal.widgetset.client.mycomponent.MyComponentServerRpc;
import com.welvera.cloud.portal.widgetset.client.mycomponent.MyComponentState;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractComponent;

public class MyComponent extends AbstractComponent {
    private MyComponentServerRpc rpc = new MyComponentServerRpc() {
    	// Lives in the anonymous RPC object, so each component instance keeps its own count.
    	private int clickCount = 0;
        
        @Override
        public void clicked(MouseEventDetails mouseDetails) {
        	clickCount++;
        	
            // Send a message to the client-side Connector
            if (clickCount % 5 == 0) {
                getRpcProxy(MyComponentClientRpc.class).alert("Ok, that's enough!");
            }

            // Update shared state. This state update is automatically 
            // send to the client. 
            getState().text = "You have clicked " + clickCount + " times";
        }
    };

    public MyComponent() {
        registerRpc(rpc);
    }

    @Override
    public MyComponentState getState() {
        // The cast holds because Vaadin creates the state object from this overridden return type.
        return (MyComponentState) super.getState();
    }

    /**
     * Overwrites the displayed text until the next click replaces it with the click count.
     */
    public void zSet(String html) {
        this.getState().text = html;
    }
}
