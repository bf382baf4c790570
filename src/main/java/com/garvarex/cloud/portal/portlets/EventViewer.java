/*
 * Shows the event stream in a text area. Build first fills it with up to 20 historic events, and a
 * Watcher thread started from Init then polls the event receiver for events newer than the last
 * index shown and appends them. Both paths add one line per event in the form "[index - timestamp]
 * : event" and move the cursor to the end of the text. SendEvent sends a text as one UDP datagram
 * to an address and port read from text fields. onDetach asks the watcher to stop.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.eventengine.EventReceiver;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

@SuppressWarnings("serial")
public class EventViewer extends zPortlet {
	DatagramSocket socket;
	Watcher thread_watcher = null;
	/**
	 * Per viewer. It holds the index of the last event appended, and
	 * -1 before any.
	 */
	long index = -1;

	private static final long serialVersionUID = 1L;

    Panel panel_holder;
    VerticalLayout content;

    zTelyCloudPortalUI mainui = (zTelyCloudPortalUI) ui;
    TextArea  text_events;
    HorizontalLayout layout_send;
    TextField text_sendaddress;
    TextField text_sendport;
    TextField text_sendevent;
    Button    button_send;

    public EventViewer() {
        setStyleName("borderless");
        ShowTitlebar(false);

        setSizeUndefined();
        setWidth("100%");
        setHeight("100%");

        panel_holder = new Panel();
        panel_holder.addStyleName("borderless");
        panel_holder.setSizeFull();

        panel_holder.setContent(content = new VerticalLayout());
        content.setMargin(true);
        content.setSizeUndefined();
        content.setWidth("100%");
        content.setHeight("100%");

        //instantiate the watch on a separate thread
        thread_watcher = new Watcher();
    }

    @Override
    public void Init() {
        setContent(panel_holder);
        Build();

        //Start the thread that polls for new events
        thread_watcher.Start();
    }

    void Build()
    {
        int width = 700;

        // set the spacing in the holder
        content.setSpacing(true);

        content.addComponent(text_events = new TextArea("Events"));
        text_events.setSizeFull();

        // Show the most recent historic events when we start
        ShowHistoric();
    }

    /**
     * The event text is sent as one UDP datagram. A port field that is not a number falls back to
     * the event port.
     */
    void SendEvent(String event)
    {
    	// getBytes uses the platform's default charset.
    	byte[] sendData = event.getBytes();

    	try
    	{
            String ip = ((String)text_sendaddress.getValue()).trim();
            String sport = ((String)text_sendport.getValue()).trim();

            InetAddress address = InetAddress.getByName(ip);

            int port = Context.EVENT_PORT;
            try { port = Integer.parseInt(sport); } catch (NumberFormatException e) { port = Context.EVENT_PORT; }

            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, port);
            socket.send(packet);
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    }


    @Override
    public void onAttach() {
    };

    @Override
    public void onDetach() {
        //Stop thread
        if (thread_watcher != null)
            thread_watcher.Stop(false);
    };

    void ShowHistoric()
    {
    	// The shared list is consumed from the front, and index ends as the last node's index. For
    	// an event with index 42 and timestamp 1000 the line reads "[42 - 1000] : " followed by
    	// the event text.
    	List<EventReceiver.EventNode> list = Context.event_receiver.GetHistoricEvents(20, false); // Maximum number of events to return

        String line = "";
        while(!list.isEmpty())
        {
        	EventReceiver.EventNode node = list.remove(0);
        	index = node.index;
        	line = String.format("[%d - %d] : %s", node.index, node.timestamp,node.event.toString());


        	String existing = (String) text_events.getValue();

            // The first line is written without a leading newline, so the text never begins with
            // an empty line.
            if ( existing.isEmpty()) //first time
				text_events.setValue(line);
			else
				text_events.setValue(((String) text_events.getValue()) + "\n" + line);

			text_events.setCursorPosition(((String) text_events.getValue()).length());
        }
    }

    class Watcher extends zThread {
        @Override
        public void Work() {
            super.Work();

            while (!ShouldStop()) {
            	List<EventReceiver.EventNode> list = Context.event_receiver.GetEventsSince(index, false);
            	// The UI is locked only when there are events to append. It is unlocked before the
            	// push, and an empty poll waits 100 ms before asking again.
            	if (!list.isEmpty()) {
            		mainui.Lock();

            		String line = "";
            		while(!list.isEmpty())
					{
						EventReceiver.EventNode node = list.remove(0);

						index = node.index;
						line = String.format("[%d - %d] : %s", node.index, node.timestamp,node.event.toString());

						String existing = (String) text_events.getValue();

						if ( existing.isEmpty()) //first time
							text_events.setValue(line);
						else
							text_events.setValue(((String) text_events.getValue()) + "\n" + line);

						text_events.setCursorPosition(((String) text_events.getValue()).length());
					}

					mainui.Unlock();
					mainui.Push();
				}
				else
					zSleep(100); // Sleep 100ms
            }
        }
    }
}
