/*
 * Shows the lighthouse address, a Connect button and a console, and runs background threads that
 * talk to the lighthouse and report progress. Connect clears the console and creates and connects
 * one zTunnel; while the portlet is attached, a display thread shows that tunnel's two states
 * every half second. ThreadConnector follows a separate path: it registers this node with the
 * lighthouse RPC API, finds its peer by device role, exchanges UDP endpoints through the
 * lighthouse, then starts openvpn to the peer and echoes its log into the console. Threads touch
 * the screen only under the UI lock, and console lines share one synchronized buffer.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.cloud.tunnel.zTunnel;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zJSON;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zQueue;
import com.garvarex.tools.zThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectToLightHouse extends zPortlet
{
	private static final long serialVersionUID = 1L;

	Panel panel_holder;
	VerticalLayout content;

	zTelyCloudPortalUI mainui;

	Label label_lighthouse;

	HorizontalLayout layout_buttons;

	Button button_connect;
	Button button_cancel;
	Button button_test;

	Label label_state_connection;
	Label label_state_connecting;

	TextArea text_console;

	ThreadDisplay thread_display;

	/**
	 * Whole console text; AddLineToConsole appends to it and resends it all, and Connect resets
	 * it.
	 */
	StringBuffer sb = new StringBuffer();

	ThreadConnector thread_connector;

	/**
	 * Created by the first Connect click and dropped on detach; the display thread reads it
	 * through a local copy.
	 */
	zTunnel tunnel;

	/**
	 * Set by Init from the lighthouse/ipaddress node; Build and ThreadConnector read them, so Init
	 * must run before either.
	 */
	String url_lighthouse;
	String apibase_lighthouse;

	zProcess zproc = null;


	public ConnectToLightHouse()
	{
		mainui = (zTelyCloudPortalUI) ui;

		setStyleName("borderless");

		ShowTitlebar(false);

		setSizeFull();

		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();

		panel_holder.setContent(content = new VerticalLayout());

		content.setMargin(true);
		content.setSizeFull();
	}

	public void Init()
	{
		String lhipaddress = Context.dictionary.GetNode("lighthouse/ipaddress");
		url_lighthouse = String.format("http://%s:8080/zNode", lhipaddress);
		apibase_lighthouse = url_lighthouse + "/API";

		setContent(panel_holder);

		Build();
	}

	void Build()
	{
		content.setSpacing(true);

		content.addComponent(label_lighthouse = new Label());
		label_lighthouse.setValue(String.format("lighthouse = %s", url_lighthouse));

		content.addComponent(layout_buttons = new HorizontalLayout());
		layout_buttons.setSpacing(true);

		layout_buttons.addComponent(button_connect = new Button("Connect"));
		button_connect.setWidth(85.0f, Sizeable.Unit.PIXELS);
		button_connect.addClickListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					// Clears the buffer and the console together so the next appended line does
					// not bring back old text.
					sb.setLength(0);
					text_console.clear();

					// Only the first click makes a tunnel; later clicks while one exists just
					// clear the console.
					if (tunnel == null) {
						tunnel = new zTunnel();
						tunnel.Connect();
					}
				}
			});

		layout_buttons.addComponent(button_cancel = new Button("Cancel"));
		button_cancel.setWidth(85.0f, Sizeable.Unit.PIXELS);
		button_cancel.addClickListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
				}
			});

		content.addComponent(label_state_connection = new Label());
		label_state_connection.setValue( String.format("Connection: ---") );
		content.addComponent(label_state_connecting = new Label());
		label_state_connecting.setValue( String.format("Connecting: ---") );

		content.addComponent(text_console = new TextArea());
		text_console.setSizeFull();
		content.setExpandRatio(text_console, 1.0f);

	}

	// === onAttach ===
	//Attach: When the portlet becomes visible.
	@Override
	public void onAttach()
	{
		// A new display thread starts on every attach and onDetach stops it, so polling runs only
		// while the portlet is shown.
		thread_display = new ThreadDisplay();
		thread_display.Start();
	}

	// === onDetach ===
	//Detach: When the portlet is removed.
	@Override
	public void onDetach()
	{
		// Dropping the reference makes the display thread skip its update and lets the next
		// Connect create a fresh tunnel.
		if (tunnel != null) {
			tunnel = null;
		}

		if (thread_display != null) {
			thread_display.Stop( false );
		}
	}

	class ThreadDisplay extends zThread
	{
		@Override
		public void Work()
		{
			// The tunnel's states, twice a second, while the screen shows
			while (!ShouldStop())
			{
				// Copied once so a concurrent onDetach setting the field to null cannot affect the
				// check and the two reads below.
				zTunnel current = tunnel;
				if (current != null)
				{
					// The labels are changed from a non-request thread, so the UI lock is held
					// across the change and the push that sends it to the browser.
					ui.Lock();

					label_state_connection.setValue( String.format("Connection: %s", current.GetStateConnection()) );
					label_state_connecting.setValue( String.format("Connecting: %s", current.GetStateConnecting()) );

					ui.push();

					ui.Unlock();
				}
				zSleep(500);
			}
		}
	}

	void AddLineToConsole(final String line)
	{
		// Synchronized so lines arriving from different threads are appended whole and in order.
		synchronized (sb)
		{
			sb.append(line);
			sb.append("\n");

			ui.Lock();

			text_console.setValue( sb.toString() );

			// Moves the cursor to the end so the text area shows the newest line.
			text_console.setCursorPosition( ((String) text_console.getValue()).length() );

			ui.push();

			ui.Unlock();

		}
	}


	/**
	 * Shared by ThreadConnector and the openvpn log processor: the processor records the tun
	 * device name and triggers event_connected, which the connector waits on.
	 */
	class TunnelInfo
	{
		zEvent event_connected = new zEvent(false);
		boolean connected = false;
		String device = null;
	}

	class ThreadConnector extends zThread
	{
		String myipaddress;

		ThreadConnector()
		{
			tunnelinfo = new TunnelInfo();
		}

		zJSON zj = new zJSON();

		TunnelInfo tunnelinfo;

		/**
		 * URL-encodes one query value as UTF-8, so a display name of Living Room is sent as
		 * Living+Room; null stays null, and the raw text comes back only if UTF-8 were
		 * unsupported.
		 */
		private String encodeParam(String s)
		{
			if (s == null) return null;
			try {
				return URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return s;
			}
		}

		@Override
		public void Work()
		{
			// connectionmade ends the retry loop; failed makes the next attempt wait one second
			// first.
			boolean connectionmade = false;

			boolean failed = false;

			String role = "";

			String identifier = "";
			String displayname = "";
			String targetudpaddress = "";
			int    targetudpport = 0;
			int localudpport = 0;

			boolean msgshown_errorconnectionfailure = false;

			AddLineToConsole("*** Start Thread ***");

			// Each pass is one full attempt; a failed RPC or socket error sets failed and restarts
			// from the top.
			while (!connectionmade && !ShouldStop())
			{
				boolean success = false;

				if (failed) zSleep(1000);


				// Reread on every attempt so a changed mode or display name applies to the next
				// retry.
				identifier = Context.identifier;
				role = Context.dictionary.GetNode("device/mode");
				displayname = Context.dictionary.GetNode("device/displayname");

				zj.SetBase(apibase_lighthouse);

				String params;

				// The first call checks that the lighthouse answers; its failure message is logged
				// only once across retries, unlike the later steps.
				JSONObject jip = zj.GetRPC("Lighthouse:WhatIsMyIPAddress", "", 10000);

				if (jip == null) {
					if (!msgshown_errorconnectionfailure) {
						AddLineToConsole("!!! Error: Connection Failure");
						msgshown_errorconnectionfailure = true;
					}

					failed = true;
					continue;
				}

				AddLineToConsole("Get IP = " + jip.toString());

				// Only displayname is encoded; identifier and role are inserted as they are.
				params = String.format("identifier=%s&role=%s&displayname=%s", identifier, role, encodeParam(displayname));
				JSONObject jregister = zj.GetRPC("Lighthouse:RegisterNode", params);

				if (jregister == null) {
					AddLineToConsole("!!! Error: Connection Failure");

					failed = true;
					continue;
				}

				AddLineToConsole("RegisterNode = " + jregister.toString());

				String id_other = null;

				// find the target
				if (role.equalsIgnoreCase("home")) {
					// register the other node
					String paired_identifier = Context.dictionary.GetNode("device/paired_identifier");
					String paired_displayname = Context.dictionary.GetNode("device/paired_displayname");

					// A home node registers a group of one entry, its paired device, sent
					// URL-encoded as the group parameter, and targets that device.
					JSONArray jarray = new JSONArray();

					try {
						JSONObject jnode = new JSONObject();
						jnode.put("identifier", paired_identifier);
						jnode.put("displayname", paired_displayname);

						jarray.put(jnode);
					} catch (JSONException e) {}

					String sarray = "";

					try {
						sarray = "group=" + URLEncoder.encode(jarray.toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {}

					JSONObject jrg = zj.GetRPC("Lighthouse:RegisterGroup", "identifier="+identifier+"&"+sarray);

					if (jrg == null) {
						AddLineToConsole("!!! Error: Connection Failure");

						failed = true;
						continue;
					} else {
						AddLineToConsole("RegisterGroup = " + jrg.toString());
					}

					id_other = paired_identifier;
				} else if (role.equalsIgnoreCase("roaming")) {
					// find the other node
					JSONObject jfh = zj.GetRPC("Lighthouse:FindHome", "identifier="+identifier);

					if (jfh == null) {
						AddLineToConsole("!!! Error: Connection Failure");

						failed = true;
						continue;
					} else {
						AddLineToConsole("FindHome = " + jfh.toString());
					}

					// FindHome must answer with a return object; its id_home becomes the target,
					// or an empty string if that key is absent.
					JSONObject jreturn = jfh.optJSONObject("return");
					if (jreturn == null) {
						AddLineToConsole("!!! Error: Connection Failure");

						failed = true;
						continue;
					}
					id_other = jreturn.optString("id_home");
				}

				// For any other role id_other stays null and is written as the text null here and
				// in the requests below.
				AddLineToConsole(String.format("id_other = %s", id_other));

				// One socket serves the whole exchange so every datagram leaves from one local
				// port, the port later passed to openvpn as --lport; try-with-resources releases
				// it before openvpn starts.
				try (DatagramSocket socket = new DatagramSocket()) {
					boolean firstdisplay = true;

					boolean rcloop_done = false;

					// poll the lighthouse and send UDP packets until both sides know each other's endpoint
					while (!rcloop_done && !ShouldStop())
					{
						// Polled once a second until the lighthouse reports both targetinfo and
						// selfinfo.
						params = String.format("identifier=%s&id_target=%s", identifier, id_other);
						JSONObject jcr = zj.GetRPC("Lighthouse:RequestConnection", params);

						String udpaddress = null;
						int udpport = 0;

						// A missing reply or success=false leaves all three flags false, so the
						// pass only sleeps and asks again.
						success = jcr != null && jcr.optBoolean("success");

						boolean targetready = false;
						boolean targetinfo = false;
						boolean selfinfo = false;

						if (success) {
							JSONObject jret = jcr.optJSONObject("return");

							targetready = jret.optBoolean("targetready");
							targetinfo = jret.optBoolean("targetinfo");
							selfinfo = jret.optBoolean("selfinfo");

							udpaddress = jret.optString("udpserver", null);
							udpport = jret.optInt("udpport", 0);

							// Overwritten on each successful poll, so the values from the final
							// poll are the ones used.
							targetudpaddress = jret.optString("targetudpaddress", "");
							targetudpport = jret.optInt("targetudpport", 0);

							// The raw reply is logged only for the first not-ready answer, so it
							// does not repeat every second.
							if (!targetready && firstdisplay) {
								AddLineToConsole("jcr = " + jcr.toString());
								firstdisplay = false;
							}
						}

						// While the target is ready but selfinfo is still false, a JSON datagram
						// carrying identifier, id_target and localport is sent from this socket to
						// the lighthouse's UDP server.
						if (targetready && !selfinfo) {
							InetAddress ipaddress = InetAddress.getByName(udpaddress);

							localudpport = socket.getLocalPort();

							JSONObject jpayload = new JSONObject();
							jpayload.put("identifier", identifier);
							jpayload.put("id_target", id_other);
							jpayload.put("localport", localudpport);

							String payload = jpayload.toString();

							// getBytes uses the platform's default charset.
							byte[] data = payload.getBytes();

							DatagramPacket packet = new DatagramPacket(data, data.length, ipaddress, udpport);
							socket.send(packet);
						}

						if (targetinfo && selfinfo) {
							rcloop_done = true;
							break;
						}

						zSleep(1000);
					}

					socket.close();

				} catch (IOException | JSONException e) {
					AddLineToConsole("!!! Exception caught");
					e.printStackTrace();

					failed = true;
					continue;
				}

				AddLineToConsole("target ip   = " + targetudpaddress);
				AddLineToConsole("target port = " + targetudpport);
				AddLineToConsole("local port  = " + localudpport);

				params = String.format("identifier=%s&id_target=%s", identifier, id_other);
				// A null reply is still logged, as jrcc = null, and does not stop the connection.
				JSONObject jrcc = zj.GetRPC("Lighthouse:RequestConnectionClear", params);
				AddLineToConsole("jrcc = " + jrcc);

				connectionmade = true;
				failed = false;
			}


			// /usr/sbin/openvpn --dev tun --remote <targetudpaddress> --rport <targetudpport> --lport <localudpport> --comp-lzo --fast-io

			if (connectionmade)
			{
				// A tun device, the peer's exchanged endpoint as remote address and port, this
				// side's exchanged port as local port, plus compression and fast I/O options.
				List<String> list_args = new LinkedList<String>();

				list_args.add("--dev");
				list_args.add("tun");
				list_args.add("--remote");
				list_args.add(targetudpaddress);
				list_args.add("--rport");
				list_args.add(String.format("%d", targetudpport));
				list_args.add("--lport");
				list_args.add(String.format("%d", localudpport));

				list_args.add("--comp-lzo");
				list_args.add("--fast-io");

				if (role.equalsIgnoreCase("home")) {
					list_args.add("--ifconfig");
					list_args.add("25.1.0.1");
					list_args.add("25.1.0.2");
				} else {
					list_args.add("--ifconfig");
					list_args.add("25.1.0.2");
					list_args.add("25.1.0.1");
				}

				// Output capture and the log processor are configured before Start.
				zproc = new zProcess();
				zproc.Configure("/usr/sbin/openvpn", "/home/pi", list_args);
				zproc.CaptureOutput();
				zproc.RegisterOutputProcessor("log_analyzer", new zEvent.Action()
				{
					TunnelInfo tinfo = tunnelinfo;

					final zQueue<String> out = zproc.GetOutputQueue();

					// Splits a log line into five leading space-separated fields and the message;
					// for five fields followed by TUN/TAP device tun0 opened, line is that message
					// and pdev then records tun0. Lines with fewer than five spaces do not match
					// and are dropped.
					final Pattern pline = Pattern.compile("(?<weekday>[^ ]*) (?<month>[^ ]*) (?<day>[^ ]*) (?<time>[^ ]*) (?<year>[^ ]*) (?<line>.*)");
					final Pattern pdev = Pattern.compile("TUN/TAP device (?<dev>[^ ]*) opened");
					final Pattern pcomplete = Pattern.compile("Initialization Sequence Completed");

					Matcher m = null;

					@Override
					public void Work()
					{
						// Drains everything queued, echoing each message to the console and
						// checking it for the device name and the completion text.
						while (!out.IsEmpty()) {
							String logline = out.Dequeue();

							String line = null;

							if (logline != null) {
								m = pline.matcher(logline);

								if (m.find()) line = m.group("line");
							}

							if (line != null) {

								AddLineToConsole(line);

								m = pdev.matcher(line);
								if (m.find()) tinfo.device = m.group("dev");

								m = pcomplete.matcher(line);
								if (m.find()) tinfo.event_connected.Trigger();

							}

						}
					}
				});

				AddLineToConsole("Starting OpenVPN");

				zproc.Start();

				// Blocks until the log processor sees Initialization Sequence Completed; the state
				// check guards the CONNECTED line.
				tunnelinfo.event_connected.Wait();

				if (tunnelinfo.event_connected.GetState()) {
					AddLineToConsole(String.format("CONNECTED: dev = %s", tunnelinfo.device));
				}

				// Then blocks for as long as openvpn runs, so this thread ends only after the
				// process exits.
				int exitvalue = zproc.WaitForExit();

				AddLineToConsole("Finished OpenVPN = " + exitvalue);

			}

			// Also reached when the thread is stopped before any connection, in which case openvpn
			// is never started.
			AddLineToConsole("*** Stop Thread ***");
		}
	}

}
