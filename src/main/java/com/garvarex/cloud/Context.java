package com.garvarex.cloud;

import com.garvarex.cloud.accounts.Accounts;
import com.garvarex.cloud.api.zTelyCloudAPI;
import com.garvarex.cloud.beta.BetaFeatureSet;
import com.garvarex.cloud.byod.Reflector;
import com.garvarex.cloud.commandstreamprocessor.Command_Misc_Version_Get;
import com.garvarex.cloud.commandstreamprocessor.TelnetCommandServer;
import com.garvarex.cloud.cpustress.CPUStress;
import com.garvarex.cloud.database.zDatabaseEngine;
import com.garvarex.cloud.device.DeviceParameters;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.dictionary.zDictionary;
import com.garvarex.cloud.discovery.Discovery;
import com.garvarex.cloud.eventengine.EventProcessor;
import com.garvarex.cloud.eventengine.EventReceiver;
import com.garvarex.cloud.events.EventConnectionProcessor;
import com.garvarex.cloud.events.Events;
import com.garvarex.cloud.firmware.Firmware;
import com.garvarex.cloud.instruments.Instruments;
import com.garvarex.cloud.lighthouse.LighthouseUDPServer;
import com.garvarex.cloud.led.Led;
import com.garvarex.cloud.logs.ErrorLogger;
import com.garvarex.cloud.mail.Mail;
import com.garvarex.cloud.messages.Messages;
import com.garvarex.cloud.metrics.Metrics;
import com.garvarex.cloud.misc.Misc;
import com.garvarex.cloud.monitor.Monitor;
import com.garvarex.cloud.networking.Networking;
import com.garvarex.cloud.networking.NetworkingSecurity8021x;
import com.garvarex.cloud.registration.Registration;
import com.garvarex.cloud.scriptengine.ScriptEngine;
import com.garvarex.cloud.security.SecuritySubUserAPI;
import com.garvarex.cloud.services.HeadlessReport;
import com.garvarex.cloud.services.WiFiChangeDetector;
import com.garvarex.cloud.sessions.Sessions;
import com.garvarex.cloud.sessions.SessionsDB;
import com.garvarex.cloud.showimage.ShowImage;
import com.garvarex.cloud.splashscreen.SplashScreen_New;
import com.garvarex.cloud.subscriptions.Subscriptions;
import com.garvarex.cloud.system.Platform;
import com.garvarex.cloud.textmessaging.Messaging;
import com.garvarex.cloud.tokens.Tokens;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zNetworking;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * The hub of the application: every subsystem is held here as a static and built by Init in the
 * order their constructors need, then stopped by Destroy in reverse.
 */
public class Context {
	// Set by ContextListener before Init
	public static String			contextpath;
	public static ServletContext	servletcontext;

	// Logging and identity
	public static Logger			log=Logger.getLogger("zNode");
	public static String			version="";
	public static String			version_mcu="";
	public static String			identifier="";
	public static Product.Model		model=Product.Model.Unknown;
	public static volatile boolean	ready=false;

	// Storage and settings
	public static ServerProperties	serverproperties;
	public static zDatabase			database;
	public static zDictionary		dictionary;

	// Cloud subsystems
	public static Subscriptions		subscriptions;
	public static SessionsDB		sessiondb;
	public static Sessions			sessions;
	public static Accounts			accounts;
	public static Messages			messages;
	public static Monitor			monitor;
	public static com.garvarex.cloud.logs.Logger logs;
	public static ErrorLogger		errorJournal;
	public static Events			events;
	public static Messaging			messaging;
	public static Tokens			tokens;
	public static Mail				mail;
	public static SecuritySubUserAPI securitySubUser;
	public static Metrics			metrics;
	public static Discovery			discovery;
	public static DeviceParameters	deviceParam;
	public static Registration		registration;
	public static zTelyCloudAPI		api;

	// Device subsystems
	public static DeviceState		devicestate;
	public static Networking		networking;
	public static NetworkingSecurity8021x networksecurity;
	public static Reflector			reflector;
	public static Instruments		instruments;
	public static Firmware			firmware;
	public static Platform			platform;
	public static Led				led;
	public static Misc				misc;
	public static CPUStress			cpustress;
	public static ShowImage			showimage;
	public static SplashScreen_New	splashscreen;
	public static TelnetCommandServer telnetcommandserver;
	public static EventReceiver		event_receiver;
	public static EventProcessor	event_processor;

	// Background services
	public static WiFiChangeDetector service_wifichangedetect;
	public static HeadlessReport	service_headlessreport;
	public static BetaFeatureSet	betafeatureset;
	public static LighthouseUDPServer lighthouseudpserver;
	public static Maintenance		maintenance;
	public static EventConnectionProcessor eventconnectionprocessor;

	// Port of the hardware event receiver, where the controller and the helpers send their events
	public static final int EVENT_PORT=9000;

	/**
	 * Builds every subsystem; returns false at the first step that fails.
	 */
	public boolean Init() {
		boolean retval=false;

		// Server properties, model and version
		log.info("Context: Initializing");
		serverproperties=new ServerProperties();
		serverproperties.Init();
		model=Product.GetModel(serverproperties.properties.optString("model"));
		version=ReadVersion();
		log.info(String.format("Context: model = %s, version = %s", Product.GetModelString(model), version));

		// The model's scripts and images, installed from the webapp into /opt/scripts
		ScriptEngine scriptengine=new ScriptEngine();
		scriptengine.Init();
		scriptengine.Execute();

		// Database and its schema
		database=new zDatabase(serverproperties.dirpath+"/znode.db");
		if(new zDatabaseEngine().Init()) {
			// Settings and the leaf services
			dictionary=new zDictionary("dictionary_system");
			instruments=new Instruments();
			firmware=new Firmware();
			events=new Events();
			messaging=new Messaging();
			tokens=new Tokens();
			platform=new Platform();
			led=new Led();
			misc=new Misc();
			cpustress=new CPUStress();
			securitySubUser=new SecuritySubUserAPI();
			mail=new Mail();
			showimage=new ShowImage();
			deviceParam=new DeviceParameters();
			metrics=new Metrics();
			discovery=new Discovery();
			registration=new Registration();
			monitor=new Monitor();
			monitor.Init();
			logs=new com.garvarex.cloud.logs.Logger(true);
			errorJournal=new ErrorLogger();
			identifier=zNetworking.GetDeviceMacAddress("eth0");

			// Networking
			networking=new Networking();
			networking.Load();
			networksecurity=new NetworkingSecurity8021x();
			networksecurity.Load();

			// Device state is assigned before its Init, which reads it back through Context
			devicestate=new DeviceState();
			devicestate.Init();

			// Firmware versions
			version_mcu=Command_Misc_Version_Get.execute("mcu", true);
			firmware.SetCurrentMaster(version);
			firmware.SetCurrentMCU(version_mcu);

			// Cloud services
			subscriptions=new Subscriptions();
			subscriptions.Init();
			sessiondb=new SessionsDB(GetSessionsDBType());
			sessiondb.Init();
			accounts=new Accounts();
			accounts.Init();
			sessions=new Sessions();
			sessions.Init();
			messages=new Messages();

			// Splash screen and the BYOD reflector
			reflector=new Reflector();
			splashscreen=new SplashScreen_New();
			splashscreen.Init();
			splashscreen.Start();

			// Command and event channels
			telnetcommandserver=new TelnetCommandServer();
			telnetcommandserver.Start();
			event_receiver=new EventReceiver(EVENT_PORT);
			event_receiver.Start();
			event_processor=new EventProcessor();
			event_processor.Start();
			EventProcessor.StartGolangAutoSwitching(true);
			api=new zTelyCloudAPI();

			// Background services
			betafeatureset=new BetaFeatureSet();
			betafeatureset.Init();
			service_wifichangedetect=new WiFiChangeDetector();
			service_wifichangedetect.Start();
			service_headlessreport=new HeadlessReport();
			service_headlessreport.Start();
			maintenance=new Maintenance();
			maintenance.Start();
			eventconnectionprocessor=new EventConnectionProcessor();
			eventconnectionprocessor.Init();

			// The Lighthouse's UDP rendezvous, on the node whose dictionary gives it a port
			int lighthouseudpport=dictionary.GetInt("lighthouse/udpport");
			if(lighthouseudpport>0) {
				lighthouseudpserver=new LighthouseUDPServer(lighthouseudpport);
				lighthouseudpserver.Start();
			}

			// Ready
			ready=true;
			log.info("Context: Initialized");
			retval=true;
		}
		else {
			log.severe("Context: database upgrade failed");
		}

		return retval;
	}

	/**
	 * Stops the subsystems in the reverse order of Init; those never built are skipped.
	 */
	public void Destroy() {
		// Nothing more is accepted
		ready=false;

		// Background services
		if(lighthouseudpserver!=null) lighthouseudpserver.Stop(false);
		if(eventconnectionprocessor!=null) eventconnectionprocessor.Destroy();
		if(maintenance!=null) maintenance.Stop();
		if(service_headlessreport!=null) service_headlessreport.Stop(true);
		if(service_wifichangedetect!=null) service_wifichangedetect.Stop();
		if(betafeatureset!=null) betafeatureset.Destroy();

		// Command and event channels
		if(event_processor!=null) event_processor.Stop();
		if(event_receiver!=null) event_receiver.Stop(false);
		if(telnetcommandserver!=null) telnetcommandserver.Stop(false);
		if(splashscreen!=null) splashscreen.Stop(false);

		// Cloud services
		if(sessions!=null) sessions.Destroy();
		if(accounts!=null) accounts.Destroy();
		if(sessiondb!=null) sessiondb.Destroy();
		if(subscriptions!=null) subscriptions.Destroy();

		// Device state and logs
		if(devicestate!=null) devicestate.Destroy();
		if(logs!=null) logs.Destroy();
		log.info("Context: Destroyed");
	}

	/**
	 * A device that names a central server keeps its sessions there; the central server itself
	 * and a standalone node keep them in memory.
	 */
	static SessionsDB.Type GetSessionsDBType() {
		SessionsDB.Type retval=SessionsDB.Type.Memory;

		String central=serverproperties.properties.optString("centralserver");
		if(!central.isEmpty() && !serverproperties.isCentralServer()) {
			retval=SessionsDB.Type.CentralServer;
		}

		return retval;
	}

	/**
	 * The build's version, written into version.properties when the project is packaged.
	 */
	static String ReadVersion() {
		String retval="";

		try(InputStream in=Context.class.getResourceAsStream("/version.properties")) {
			if(in!=null) {
				Properties props=new Properties();
				props.load(in);
				retval=props.getProperty("version", "");
			}
		} catch (Exception e) {
			log.warning("Context: version unreadable");
		}

		return retval;
	}
}
