/*
 * Holds the device's runtime settings and keeps each one in step with the persistent
 * Context.dictionary. The settings cover inputs, outputs, the matrix, audio, relays, EDID, HDCP,
 * the splash screen, passwords and security. Hardware settings are also pushed to the controller
 * as Command_InternalCommand text commands. Init must run once at startup: it moves an old
 * display-name key, loads settings with defaults, sends many of them back to the hardware, and
 * starts the volume thread and, on one model, the no-signal thread. After that, most setters
 * update a field under the shared mutex, write its dictionary key, then send a command or notify
 * EventProcessor or the telnet server; most getters copy values out under the same mutex. Several
 * methods, including the static display-name helpers and the auto-power-off code, go through
 * Context.devicestate rather than this, so they act on whichever instance that shared reference
 * holds.
 */
package com.garvarex.cloud.devicestate;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.commandstreamprocessor.Command_Audio_Mute_Set;
import com.garvarex.cloud.commandstreamprocessor.Command_Audio_Volume_Set;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Input_All_Get;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Input_Get;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.displaycontrol.AutoOffMessage;
import com.garvarex.cloud.displaycontrol.AutoPowerOff;
import com.garvarex.cloud.displaycontrol.PostponedQueueMonitor;
import com.garvarex.cloud.displaycontrol.StringUtils;
import com.garvarex.cloud.eventengine.EventProcessor;
import com.garvarex.cloud.eventengine.ThreadNoSignalCheck;
import com.garvarex.cloud.networking.Networking;
import com.garvarex.cloud.portal.portlets.DisplaySettings;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zTcpSocketClient;
import com.garvarex.tools.zTime;
import com.garvarex.tools.zUDPSocketClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceState {
	/**
	 * Sizes inputlive, hdcpinputstate and audioinputs; indices 0..3 are the HDMI inputs and 4 is
	 * BYOD, which is why inputactive and switchinput_newinput start at 4.
	 */
	public final int numInputs = 5;			// four HDMI inputs and BYOD
	public final int numOutputs = 2;			// HDMI and HDBaseT Outputs
	/**
	 * The int values are what is stored under features/rs232/mode and read back by the switches in
	 * Init and SetRS232Mode; an unmatched stored value leaves the field at HDBASET.
	 */
	public enum RS232Mode
	{
		HDBASET(0),
		LOCAL (1),	
		BOTH (2); 
		int mode;
		RS232Mode(int mode) {
	        this.mode = mode;
	    }
		public int getValue() { return mode; }		
	}
	
	public enum ArrowButtons { VOLUME, OSD }
	/**
	 * Values are stored under features/matrix/mode. In MATRIX_MODE each output keeps its own
	 * input; in MATRIX_MODE_STATIC only matrix.staticOutput does and the other output follows
	 * inputactive; NONE makes every output report inputactive (see GetMatrix).
	 */
	public enum MatrixMode { NONE(0), MATRIX_MODE(1), MATRIX_MODE_STATIC(2);
		int mode;
		MatrixMode(int mode) {
	        this.mode = mode;
	    }
		public int getValue() { return mode; }
	}
	/**
	 * Persisted by enum name and matched case-insensitively when Init reads it back.
	 */
	public enum WebSecurityMode { NORMAL, HTTPSONLY };
	
	public enum AudioInput { DIGITAL, ANALOG };
	
	public enum StreamType { UNKNOWN, AIRPLAY, GOOGLECAST, MIRACAST };
	
	/**
	 * Lock for nearly all fields below. Java monitors are reentrant, so code holding it may call
	 * the other synchronized getters and setters here, as SetStressActive, SetMatrixMode and
	 * SetOSDMasterEnable do.
	 */
	public Object mutex = new Object();
	boolean evt;
	private volatile String displayname_original;// what the user has typed in
	private volatile String displayname;		// id subsituted displayname
	private volatile String displayname_derived;	// displayname without specials + whitespace
	/**
	 * Indexed 0..4; Init marks only 0..3 live, and SetInputState sets any index in range.
	 */
	public volatile boolean inputlive[] = new boolean[numInputs];
	/**
	 * Only indices 0..3 are written, by SetInputHDCPState.
	 */
	public volatile boolean hdcpinputstate[] = new boolean[numInputs];
	/**
	 * Index 0 is HDMI and 1 is HDBaseT, set through setOutputState from getOutputStatefromMCU.
	 */
	public volatile boolean outputState[] = new boolean[numOutputs];
	/**
	 * Same indexing as outputState; stays "Unknown" until getOutputEdidfromMCU reads an EDID for a
	 * connected output.
	 */
	public volatile String outputEDID[] = {"Unknown","Unknown"};
	/**
	 * One slot per HDMI input, holding the selection from SetInputEdid, where a selection of 0 is
	 * kept as 5.
	 */
	public volatile int inputEDID[] = new int[numInputs-1];
	/**
	 * True means closed: SetRelayState sends "close" for true and "open" for false.
	 */
	public volatile boolean relaystate[] = new boolean[2];
	/**
	 * SetRelayPulseDuration accepts only 1..60.
	 */
	public volatile int relayPulseDuration = 1;
	public volatile int inputactive;
	public volatile int inputprevious;
	volatile boolean autoswitch;
	
	volatile boolean rotateImages = false;
	volatile int imageRotationTime = 300;
	volatile int currentimage = 0;
	
	public volatile int fallbackdelayms;
	boolean standalone;
	/**
	 * Init seeds this with the starting input 4.
	 */
	public Stack<Integer> stackprevious = new Stack<Integer>();
	volatile boolean displaystate;
	String slaveipaddress;
	public volatile long switchinput_delayedtime;
	public volatile int switchinput_newinput; 
	public volatile boolean hidepassword; 
	public volatile boolean nopassword;
	public volatile boolean rotatepassword;
	
	/**
	 * Changed only through SetStressActive, and only while shouldstress is true.
	 */
	public volatile boolean stressactive;
	public volatile boolean shouldstress;
	public volatile int activesignals;
	public volatile int nosignaltimeout;
	/**
	 * Set to the Unix time by triggerAutoOff and cleared, together with timernosignals_active, by
	 * cancelAutoPowerOff.
	 */
	public volatile long timestart_nosignals;
	public volatile boolean timernosignals_active;
	public volatile AutoPowerOff autoOffTimer;
	public volatile AutoPowerOff thread_nosignalchec = null;
	ThreadNoSignalCheck nosignalcheck;
	
	public String miracast_edidname; 
	public BYOD byod;
	SplashData splashdata;
	public Audio audio;	// Sw510w specific 
	public DisplaySettings displaySettings;
	
	/*
	 * power on lock and power off options
	 */
	public volatile boolean powerLock;
	public volatile boolean isAutoPowerOff; // will have initial DB value, then will be as per user set value
	/**
	 * Cleared in Init only on the Product.Model.SW510W model.
	 */
	public volatile Queue<Integer> postponed = new LinkedList<Integer>();
	public PostponedQueueMonitor queueMonitor;
		
	boolean osd_show_state;
	boolean osd_master_enable;
	public AutoOffMessage autoOffMsg;
	
	ArrowButtons frontpanelbuttons;
	BetaFeatures betafeatures;
	
	boolean apimethodreturn;
	boolean apievents;
	
	public ModeratorMode moderatormode;
	public Matrix matrix;
    public volatile RS232Mode rs232mode = RS232Mode.HDBASET;
    
    private WebSecurityMode websecuritymode;
    private boolean lockusbhid;
    
    public volatile int passwordrotatemaxtime;
    public AudioInput[] audioinputs;  	   // Audio inputs
    public MasterVolumeEngine volumeengine;
	/**
	 * Read and written only as copies through GetBetaFeatures and SetBetaFeatures, persisted under
	 * the beta/ keys.
	 */
	public class BetaFeatures {
		public boolean USBPortRemapping;
		public boolean AtlonaMACAddresses;
	}
	/**
	 * Init starts this disabled with activeindex -1 and an empty list, then loads enabled;
	 * SetModeratorModeStatus replaces index, flag and list together.
	 */
	public class ModeratorMode {
		public boolean enabled;
		public int activeindex;
		public List<ModeratorStream> streams;
		public SplashData backupSplash;		/* not used for moderator mode */
		public SplashData sourceChangeSplash;
	};
	/**
	 * thumburl holds the portal-relative path built by SetModeratorModeStatus, not the path the
	 * client reported.
	 */
	public class ModeratorStream {
		public int clientIndex;
		public String name;
		public String thumburl;
		public ModeratorStream(int clientIndex, String name, String thumburl) {
			this.clientIndex = clientIndex;
			this.name = name;
			this.thumburl = thumburl;
		}
	}
	/**
	 * output[i] is the input (0..4) routed to output i. It is kept and persisted even in NONE
	 * mode, so SetMatrixMode can replay it when the matrix is turned back on.
	 */
	public class Matrix {
		public MatrixMode mode = MatrixMode.NONE;
		public int[] output = new int[2];			// 0 is BaseT, 1 is Others
		public int staticOutput = 0;
	}
	/**
	 * Used both for the live splash screen and for the fixed moderator source-change screen. The
	 * default subtitle and column texts carry a {name} placeholder.
	 */
	public class SplashData
	{
		public boolean showkvps;
		public boolean showpanel;
		public boolean showaudioonly;	// not saved to database
		public int yoffset;
		public String title;
		public String subtitle;
		public String columntitle;
		public boolean secondcolumn;
		public String col1;
		public String col2;
	}

	/**
	 * GetAudio returns copies of this; SetAudio compares the requested values against the held
	 * instance to send only the changes.
	 */
	public class Audio
	{
		public int mastervolume;
		public boolean mutehdmi;
		public boolean muteanalog;
	}
	
	/**
	 * predisplayname is the raw configured name, displayname is that name after {id} substitution
	 * and truncation to 15 characters, and derivedname is displayname filtered by DeriveName.
	 */
	public static class DisplayNameResult
	{
		public String predisplayname;
		public String displayname;
		public String derivedname;
	}
	
	/**
	 * Allocates splashdata, audio, matrix, moderatormode and the other holders that later getters
	 * dereference, so it must run before them. Order inside matters: displaySettings is assigned
	 * before initRs232 reads it, and matrix.mode is set before SetMatrix so routing commands go
	 * out only when a matrix mode is stored.
	 */
	public void Init()
	{
		// support translation of old displayname storage to new
		String tname = Context.dictionary.GetNode("device/displayname");
		// Moves a non-empty value from the old key to the new one and blanks the old key, so the
		// move happens once; an empty or absent old key is left alone.
		if(tname != null && tname.isEmpty() == false)
		{
			Context.dictionary.WriteNode("device/displayname", "");
			Context.dictionary.WriteNode("features/device/displayname", tname);
		}
		displayname = Context.dictionary.GetNode("features/device/displayname", "SW510W-{id}");
		// SetDisplayName is static and writes into Context.devicestate, so the names land on this
		// object only when it is that shared instance; it also writes the raw name back to the
		// dictionary.
		SetDisplayName(displayname);
	
		displaystate = true;
		
		// set inputactive and stack
		inputactive = 4;
		inputprevious = 4;
		autoswitch = false;
		// The previous-input stack starts with BYOD (index 4) as its only entry.
		stackprevious.push(inputactive);

		// evt mode
		evt = Context.dictionary.GetBoolean("device/evt", false);
				
		// autoswitch
		boolean autosw = Context.dictionary.GetBoolean("features/display/autoswitch/enable", true);
		SetAutoSwitch(autosw);
		// standalone (swi510w switch is on other half)
		if(Context.model == Product.Model.SW510W)
		{
			SetStandAlone(false);
		}
		else
		{
			SetStandAlone(true);
		}
		// hidepassword
		passwordrotatemaxtime = Context.dictionary.GetInt("features/passwordrotate_maxtime", 60 * 60);
		
		boolean hidepassword = Context.dictionary.GetBoolean("features/hidepassword");
		SetHidePassword(hidepassword);
	
		boolean rotatepassword = Context.dictionary.GetBoolean("features/rotatepassword", false);
		SetRotatePassword(rotatepassword);
		
		boolean nopassword = Context.dictionary.GetBoolean("features/nopassword", false);
		SetNoPassword(nopassword);
		
		// ipaddress of other half, the controller
		String slave = Context.dictionary.GetNode("slaveswitch/ipaddress", "1.1.1.2");
		SetSlaveIPAddress(slave);
		
		// fallback delay
		fallbackdelayms = Context.dictionary.GetInt("features/display/autoswitch/fallbacktime", 5000);
		
		// initialize switchinput_delayedtime
		switchinput_delayedtime = 0;
		switchinput_newinput = 4;	// BYOD
		
		// stressactive
		stressactive = false;
		
		// shouldstress
		shouldstress = false;
		// Writes features/nostress as true and turns CPU stress off on every start, whatever was
		// stored before.
		SetShouldStress(shouldstress);
		
		// nosignals times
		activesignals = 0;
		timestart_nosignals = 0;
		timernosignals_active = false;
		nosignaltimeout = Context.dictionary.GetInt("features/nosignaltimeout", 0);
		
		// miracast edid name
		miracast_edidname = Context.dictionary.GetNode("features/miracast/edidname", "none");

		byod = new BYOD();
		byod.Load();
		
		Context.log.info("SplashData");
		splashdata = new SplashData();
		// The defaults differ by model: this model shows the panel and hides the key/value pairs,
		// the others do the reverse; stored values override both.
		if(Context.model == Product.Model.SW510W)
		{
			splashdata.showpanel = Context.dictionary.GetBoolean("features/splashscreen/data/showpanel", true);
			splashdata.showkvps = Context.dictionary.GetBoolean("features/splashscreen/data/showkvps", false);
		}
		else
		{
			// defaults for other models
			splashdata.showpanel = Context.dictionary.GetBoolean("features/splashscreen/data/showpanel", false);
			splashdata.showkvps = Context.dictionary.GetBoolean("features/splashscreen/data/showkvps", true);
		}
		splashdata.yoffset = Context.dictionary.GetInt("features/splashscreen/data/yoffset", 65);
		splashdata.title = Context.dictionary.GetNode("features/splashscreen/data/title", "Welcome");
		splashdata.subtitle = Context.dictionary.GetNode("features/splashscreen/data/subtitle", "{name}");
		splashdata.columntitle = Context.dictionary.GetNode("features/splashscreen/data/columntitle", "To begin your presentation:");
		// Default column texts, used only when no value is stored under the column keys.
		String col1 = "Connect wired:\n";
		col1 += "\n";
		col1 += "Connect the HDMI, USB-C,\n";
		col1 += "or DisplayPort cable\n";
		col1 += "at the table to your\n";
		col1 += "device.";
		splashdata.col1 = Context.dictionary.GetNode("features/splashscreen/data/column1", col1);
		splashdata.secondcolumn = Context.dictionary.GetBoolean("features/splashscreen/data/secondcolumn", true);
		String col2 = "Connect wirelessly:\n";
		col2 += "\n";
		col2 += "Search for {name}\n";
		col2 += "on your AirPlay, \n";
		col2 += "GoogleCast (Google Home App),\n";
		col2 += "or Miracast device.\n";
		splashdata.col2 = Context.dictionary.GetNode("features/splashscreen/data/column2", col2);
		// Never persisted, so it always starts false.
		splashdata.showaudioonly = false;

		rotateImages = Context.dictionary.GetBoolean("features/splashscreen/imagerotation", false);
		imageRotationTime = Context.dictionary.GetInt("features/splashscreen/imagerotation/time", 300);
		
		// Audio (for Sw510 switch)
		Context.log.info("Audio");
		audio = new Audio();
		if(Context.model == Product.Model.SW510W)
		{
			audio.mastervolume = Context.dictionary.GetInt("features/audio/volume", 0);
			audio.mutehdmi = Context.dictionary.GetBoolean("features/audio/mutehdmi", false);
			audio.muteanalog = Context.dictionary.GetBoolean("features/audio/muteanalog", false);
			// force=true makes SetAudio send volume and both mutes even though audio already holds
			// these values; without it, the change checks would skip them all.
			SetAudio(GetAudio(), true);
		}
		
		// original display settings object, read on every model
		displaySettings = DisplaySettings.INSTANCE;
	    if (Context.model == Product.Model.SW510W) {

		isAutoPowerOff = Context.dictionary.GetBoolean("features/display/settings/pw_auto_on");
		// autoOffMsg starts from the stored auto-power flag, 1 when set and 0 when clear.
		int state = isAutoPowerOff ? 1 : 0; // start with the initial DB value
		autoOffMsg = new  AutoOffMessage(state);
		queueMonitor = PostponedQueueMonitor.getInstance();
		postponed.clear();
		initRs232();
		// The no-signal checker receives this instance and is stopped by Destroy.
		nosignalcheck = new ThreadNoSignalCheck(this);
		nosignalcheck.Start();
	  }
		
		//OSD Show State - SW510W Only
		if(Context.model == Product.Model.SW510W)
		{
			osd_master_enable = Context.dictionary.GetBoolean("features/osd/masterenable", true);
			osd_show_state = Context.dictionary.GetBoolean("features/osd/show", true);
			// SetOSDShowState sends OSDSetMode and rewrites the key, so the stored OSD mode is
			// reapplied to the controller on each start.
			SetOSDShowState(osd_show_state);
		}
		
		// Front Panel Arrow Buttons
		frontpanelbuttons = ArrowButtons.OSD;
		// On other models the arrow buttons stay OSD; on this model a stored string that matches
		// neither name also leaves OSD.
		if(Context.model == Product.Model.SW510W)
		{
			String sarrow = Context.dictionary.GetNode("features/frontpanel/arrowbuttons", ArrowButtons.VOLUME.toString());
			if(sarrow.equals(ArrowButtons.VOLUME.toString()))
			{
				frontpanelbuttons = ArrowButtons.VOLUME;
			}
			else if(sarrow.equals(ArrowButtons.OSD.toString()))
			{
				frontpanelbuttons = ArrowButtons.OSD;
			}
		}
		
		// BetaFeatures
		betafeatures = new BetaFeatures();
		betafeatures.USBPortRemapping = Context.dictionary.GetBoolean("beta/usbportmapping", false);
		betafeatures.AtlonaMACAddresses = Context.dictionary.GetBoolean("beta/atlonamacaddresses", false);
		
		// APIMethod Returns 
		apimethodreturn = Context.dictionary.GetBoolean("features/apimethodreturn", true);
		// APIEvents
		apievents = Context.dictionary.GetBoolean("features/apievents", true);
		
		// Matrix Mode
		matrix = new Matrix();
		int modeValue = Context.dictionary.GetInt("features/matrix/mode", 0);	
		int hdBasetInput = Context.dictionary.GetInt("features/matrix/output/0", 4);	
		int hdmiInput = Context.dictionary.GetInt("features/matrix/output/1", 4);		
		matrix.staticOutput = Context.dictionary.GetInt("features/matrix/static_output", 0);
		// A stored mode other than 1 or 2 falls back to NONE.
		switch (modeValue) {
			case 1:  matrix.mode = MatrixMode.MATRIX_MODE; break;
			case 2:  matrix.mode = MatrixMode.MATRIX_MODE_STATIC; break;
			default: matrix.mode = MatrixMode.NONE;	break;
		}
		Context.log.info("Setting Matrix Mode: " + modeValue);
		// Each SetMatrix call persists the routing, sends x<input+1>AVx<output> only when the mode
		// is not NONE, and posts a telnet routing event.
		SetMatrix(1, hdmiInput);
		SetMatrix(0, hdBasetInput);
		// Resends the stored EDID selection for each input to the controller.
		EDIDProcessInputs();

		String inputpath = "features/display/hdcp/state";
		// Covers the four HDMI inputs only; each is marked live and its stored HDCP setting
		// (default on) is sent with HDCPSet.
		for (int i = 0; i < numInputs-1; i++) {
			inputlive[i] = true;
			String path = String.format("%s/%d",inputpath , i);
			boolean hdcpEnabled = Context.dictionary.GetBoolean(path, true);
			Context.log.info("Setting HDCP for input " + (i+1) + " to: " + (hdcpEnabled ? "true" : "false" ));
			SetInputHDCPState(i, hdcpEnabled);
		}

		int relayCounter = 0;
		// relayCounter supplies the index; a stored true, the default, sends "close", so both
		// relays start closed unless false was stored.
		for (boolean state : relaystate) {
			String path = String.format("%s/%d","features/relay/state", relayCounter);
			boolean relayOpen = Context.dictionary.GetBoolean(path, true);
			Context.log.info("Setting Relay number" + relayCounter + " to: " + (relayOpen ? "close" : "open" ));
			SetRelayState(relayCounter++, relayOpen);
		}

		relayPulseDuration = Context.dictionary.GetInt("features/relay/pulse_duration", 1);

		// An EDID is read only for outputs that the controller reports as connected.
		if (getOutputStatefromMCU("HDMI")) {
			getOutputEdidfromMCU("HDMI");
		}

		if (getOutputStatefromMCU("HDBaseT")) {
			getOutputEdidfromMCU("HDBaseT");
		}
		
		String displayPowerStateKey = "features/display/power_state";
		boolean displayPowerState = Context.dictionary.GetBoolean(displayPowerStateKey,true);
		// Only stores and persists the power state; unlike SetDisplayState, it sends no
		// EventProcessor update.
		SetDisplayStateOnly(displayPowerState);
		Context.log.info("Setting Display state to: " + displayPowerState);

		volumeengine = new MasterVolumeEngine();
		volumeengine.Start();
		
		// Moderator Mode
		moderatormode = new ModeratorMode();
		moderatormode.enabled = false;
		moderatormode.activeindex = -1;
		moderatormode.streams = new ArrayList<ModeratorStream>();
		// Replaces the false set just above with the stored flag, default false.
		moderatormode.enabled = Context.dictionary.GetBoolean("features/moderatormode/enabled", false);
		
		Context.log.info("Moderator Source Change Splash");
		// Fixed texts for the screen shown while the moderator changes source; none of them are
		// persisted.
		moderatormode.sourceChangeSplash = new SplashData();
		moderatormode.sourceChangeSplash.showpanel = true;
		moderatormode.sourceChangeSplash.showkvps = false;
		moderatormode.sourceChangeSplash.yoffset = 65;
		moderatormode.sourceChangeSplash.title = "Moderator Mode";
		moderatormode.sourceChangeSplash.subtitle = "Changing Source";
		moderatormode.sourceChangeSplash.columntitle = "Please wait...";
		moderatormode.sourceChangeSplash.col1 = " ";
		moderatormode.sourceChangeSplash.secondcolumn = false;
		moderatormode.sourceChangeSplash.col2 = " ";
		
		// RS232
		int mode = Context.dictionary.GetInt("features/rs232/mode", 0);
		// An unmatched value leaves rs232mode at its initial HDBASET.
		switch(mode)
		{
		case 0: rs232mode = RS232Mode.HDBASET; break;
		case 1: rs232mode = RS232Mode.LOCAL; break;
		case 2: rs232mode = RS232Mode.BOTH; break;
		default: break;
		}
		Context.log.info("Setting RS232 Config state to: " + rs232mode);
		
		// Web Security Mode
		String wsm = Context.dictionary.GetNode("features/security/portal/mode", "NORMAL");
		if (wsm.equalsIgnoreCase("NORMAL")) {
			websecuritymode = WebSecurityMode.NORMAL;
		} else if (wsm.equalsIgnoreCase("HTTPSONLY")) {
			websecuritymode = WebSecurityMode.HTTPSONLY;
		}
		Context.log.info(String.format("WebSecruityMode = %s", websecuritymode.toString()));
		
		lockusbhid = Context.dictionary.GetBoolean("features/security/hid/lock", false);
		// Runs the enable or disable script on each start so the stored lock state is applied.
		LockUSBHID(lockusbhid);

		// Audio Inputs
		audioinputs = new AudioInput[numInputs];			// audio inputs
		String ainputpath = "features/audioinput/mode";
		// One mode per input, BYOD included: 0 maps to DIGITAL and 1 to ANALOG.
		for (int i = 0; i < numInputs; i++) {
			String path = String.format("%s/%d",ainputpath , i);
			int amode = Context.dictionary.GetInt(path, 0);
			switch(amode)
			{
			case 0: audioinputs[i] = AudioInput.DIGITAL; break;
			case 1: audioinputs[i] = AudioInput.ANALOG; break;
			default: break;
			}
		}
	}
	
	/**
	 * Stops the threads started in Init. The null checks cover models on which nosignalcheck is
	 * never created.
	 */
	public void Destroy()
	{
		if(volumeengine != null) volumeengine.Stop(false);
		if(nosignalcheck != null) nosignalcheck.Stop(false);
	}

	public boolean GetImageRotation() {
		boolean retval = false;
		synchronized(mutex) {
			retval = rotateImages;
		}
		return retval;
	}
	
	/**
	 * Persisted, so the choice survives restarts.
	 */
	public void SetImageRotation(boolean shouldRotate) {
		synchronized(mutex) {
			rotateImages = shouldRotate;
		}
		Context.log.info("Setting Image Rotation: " + shouldRotate);
		Context.dictionary.WriteBoolean("features/splashscreen/imagerotation", shouldRotate);
	}

	public int GetImageRotationTime() {
		int retval = 300;
		synchronized(mutex) {
			retval = imageRotationTime;
		}
		return retval;
	}
	
	/**
	 * Persisted under the same subtree that Init reads; the default is 300.
	 */
	public void SetImageRotationTime(int seconds) {
		synchronized(mutex) {
			imageRotationTime = seconds;
		}
		Context.log.info("Setting Image Rotation Time: " + seconds);
		Context.dictionary.WriteInt("features/splashscreen/imagerotation/time", seconds);
	}

	public int GetCurrentImage() {
		int retval = 0;
		synchronized(mutex) {
			retval = currentimage;
		}
		return retval;
	}
	
	/**
	 * Kept in memory only; Init never reads it back.
	 */
	public void SetCurrentImage(int imageNumber) {
		synchronized(mutex) {
			currentimage = imageNumber;
		}
	}

	// autoswitch
	public boolean GetAutoSwitch()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = autoswitch;
		}
		return retval;
	}
	/**
	 * Notifies EventProcessor after persisting, so it sees the new value.
	 */
	public void SetAutoSwitch(boolean value)
	{
		synchronized(mutex)
		{
			autoswitch = value;
		}
		Context.dictionary.WriteBoolean("features/display/autoswitch/enable", value);
		EventProcessor.UpdateAutoSwitchSettingGoBinary();
	}
	// standalone
	public boolean GetStandAlone()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = standalone;
		}
		return retval;
	}
	public void SetStandAlone(boolean value)
	{
		synchronized(mutex)
		{
			standalone = value;
		}
		Context.dictionary.WriteBoolean("features/standalone", value);
	}
	// display state
	public boolean GetDisplayState()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = displaystate;
		}
		return retval;
	}

	/**
	 * Stores and persists without notifying EventProcessor; always returns true.
	 */
	public boolean SetDisplayStateOnly(boolean value)
	{
		boolean retval = false;
		synchronized(mutex)
		{
			displaystate = value;
		}
		Context.dictionary.WriteBoolean("features/display/power_state", value);
		retval = true;
		return retval;
	}

	/**
	 * On other models it returns false and changes nothing; on this model it also calls
	 * UpdateGoAutoSwitchGoBinary.
	 */
	public boolean SetDisplayState(boolean value)
	{
		boolean retval = false;
		if(Context.model == Product.Model.SW510W)
		{
			SetDisplayStateOnly(value);
			EventProcessor.UpdateGoAutoSwitchGoBinary();
			retval = true;
		}
		return retval;
	}
	// slave IP address
	public String GetSlaveIPAddress()
	{
		String retval = "";
		synchronized(mutex)
		{
			retval = slaveipaddress;
		}
		return retval;
	}
	public void SetSlaveIPAddress(String value)
	{
		synchronized(mutex)
		{
			slaveipaddress = value; 
		}
		Context.dictionary.WriteNode("slaveswitch/ipaddress", value);
	}
	// nopassword
	public boolean GetNoPassword()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = nopassword;
		}
		return retval;
	}
	public void SetNoPassword(boolean value)
	{
		synchronized(mutex)
		{
			nopassword = value;
		}
		Context.dictionary.WriteBoolean("features/nopassword", value);
	}
	// hidepassword
	public boolean GetHidePassword()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = hidepassword;
		}
		return retval;
	}
	public void SetHidePassword(boolean value)
	{
		synchronized(mutex)
		{
			hidepassword = value;
		}
		Context.dictionary.WriteBoolean("features/hidepassword", value);
	}
	// rotatepassword
	public boolean GetRotatePassword()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = rotatepassword;
		}
		return retval;
	}
	public void SetRotatePassword(boolean value)
	{
		synchronized(mutex)
		{
			rotatepassword = value;
		}
		Context.dictionary.WriteBoolean("features/rotatepassword", value);
	}
	// stress
	public boolean GetStressActive()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = stressactive;
		}
		return retval;
	}
	/**
	 * Does nothing unless shouldstress is set, and calls On or Off only on a real change. Example:
	 * from inactive, true calls On; a second true changes nothing; false then calls Off.
	 */
	public void SetStressActive(boolean value)
	{
		synchronized(mutex)
		{
			if(GetShouldStress())
			{
				if(value == true && stressactive == false)
				{
					Context.cpustress.On();
				}
				else if(value == false && stressactive == true)
				{
					Context.cpustress.Off();
				}
				stressactive = value;
			}
		}
	}
	// shouldstress
	public boolean GetShouldStress()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = shouldstress;
		}
		return retval;
	}
	/**
	 * Persisted inverted, under features/nostress; disabling also calls Context.cpustress.Off().
	 */
	public void SetShouldStress(boolean value)
	{
		synchronized(mutex)
		{
			shouldstress = value;
		}
		Context.dictionary.WriteBoolean("features/nostress", !value);
		if(shouldstress == false)
		{
			Context.cpustress.Off();
		}
	}
	//nosignaltimeout
	public int GetNoSignalTimeout()
	{
		int retval = 60 * 60;
		synchronized(mutex)
		{
			retval = nosignaltimeout;
		}
		return retval;
	}
	public void SetNoSignalTimeout(int value)
	{
		synchronized(mutex)
		{
			nosignaltimeout = value;
		}
		Context.dictionary.WriteInt("features/nosignaltimeout", value);
	}
	/**
	 * Returns an empty string when no name has been set yet.
	 */
	public String GetDisplayname()
	{
		String retval = "";
		synchronized(mutex)
		{
			if(displayname != null)
				retval = displayname;
		}
		return retval;
	}
	public boolean GetEVT()
	{
		boolean retval = false;
		synchronized(mutex) {
			retval = evt;
		}
		return retval;
	}
	public void SetEVT(boolean value)
	{
		synchronized(mutex) {
			evt = value;
		}
		Context.dictionary.WriteBoolean("device/evt", value);
	}
	public String GetMiracastEDID()
	{
		String edid;
		synchronized(mutex) {
			edid = miracast_edidname;
		}
		return edid;
	}
	public void SetMiracastEDID(String name)
	{
		synchronized(mutex) {
			miracast_edidname = name;
		}
		Context.dictionary.WriteNode("features/miracast/edidname", miracast_edidname);
	}
	/**
	 * Returns a copy, so callers can edit it and hand it back to SetSplashData without touching
	 * the live data.
	 */
	public SplashData GetSplashData() {
		SplashData retval = new SplashData();
		synchronized(mutex) {
			retval.showkvps = splashdata.showkvps;
			retval.showpanel = splashdata.showpanel;
			retval.yoffset = splashdata.yoffset;
			retval.title = splashdata.title;
			retval.subtitle = splashdata.subtitle;
			retval.columntitle = splashdata.columntitle;
			retval.col1 = splashdata.col1;
			retval.secondcolumn = splashdata.secondcolumn;
			retval.col2 = splashdata.col2;
			retval.showaudioonly = splashdata.showaudioonly;
		}
		return retval;
	}
	/**
	 * Persists every field except showaudioonly, then calls SetDirty on the splash screen; all of
	 * it happens under the mutex.
	 */
	public void SetSplashData(SplashData data)
	{
		synchronized(mutex) {
			splashdata.showpanel = data.showpanel;
			Context.dictionary.WriteBoolean("features/splashscreen/data/showpanel", splashdata.showpanel);
			splashdata.showkvps = data.showkvps;
			Context.dictionary.WriteBoolean("features/splashscreen/data/showkvps", splashdata.showkvps);
			splashdata.yoffset = data.yoffset;
			Context.dictionary.WriteInt("features/splashscreen/data/yoffset", splashdata.yoffset);
			splashdata.title = data.title;
			Context.dictionary.WriteNode("features/splashscreen/data/title", splashdata.title);
			splashdata.subtitle = data.subtitle;
			Context.dictionary.WriteNode("features/splashscreen/data/subtitle", splashdata.subtitle);
			splashdata.columntitle = data.columntitle;
			Context.dictionary.WriteNode("features/splashscreen/data/columntitle", splashdata.columntitle);
			splashdata.col1 = data.col1;
			Context.dictionary.WriteNode("features/splashscreen/data/column1", splashdata.col1);
			splashdata.secondcolumn = data.secondcolumn;
			Context.dictionary.WriteBoolean("features/splashscreen/data/secondcolumn", splashdata.secondcolumn);
			splashdata.col2 = data.col2;
			Context.dictionary.WriteNode("features/splashscreen/data/column2", splashdata.col2);
			splashdata.showaudioonly= data.showaudioonly;
			Context.splashscreen.SetDirty();
		}
	}

	
	/**
	 * Same as SetSplashData but writes nothing to the dictionary, so the stored values come back
	 * on the next Init.
	 */
	public void SetSplashDataVolatile(SplashData data) {
		synchronized(mutex) {
			splashdata.showpanel = data.showpanel;
			splashdata.showkvps = data.showkvps;
			splashdata.yoffset = data.yoffset;
			splashdata.title = data.title;
			splashdata.subtitle = data.subtitle;
			splashdata.columntitle = data.columntitle;
			splashdata.col1 = data.col1;
			splashdata.secondcolumn = data.secondcolumn;
			splashdata.col2 = data.col2;
			splashdata.showaudioonly = data.showaudioonly;
			Context.splashscreen.SetDirty();
		}
	}

	/**
	 * Maps "HDMI" to 0 and "HDBaseT" to 1; any other name, null or empty gives false.
	 */
	public boolean getOutputState (String outputName) {

		boolean retval = false;
		if (outputName != null && !outputName.equals("")) {
			switch (outputName) {
				case "HDMI": retval = getOutputState(0); break;
				case "HDBaseT": retval = getOutputState(1); break;
			}
		}
		return retval;
	}

	/**
	 * An index outside 0..numOutputs-1 gives false.
	 */
	public boolean getOutputState (int output) {
		boolean retval = false;
		if (output >= 0 && output < this.numOutputs) {
			synchronized (this.mutex) {
				retval = this.outputState[output];
			}
		}
		return retval;
	}

	
	/**
	 * Retries GetOutputState up to 5 times while the reply is empty. Any reply other than "true",
	 * including an empty one after the fifth try, counts as disconnected, and the result is cached
	 * through setOutputState.
	 */
	public boolean getOutputStatefromMCU (String outputName) {

		boolean retval = false;
		
		if (outputName != null && !outputName.equals("")) {
			int output = 0;
			switch (outputName) {
				case "HDMI": output = 0; break;
				case "HDBaseT": output = 1; break;
			}
			// Query the mcu for the output status and set the output
			String response = "";
			int commandCount = 0;
			
			while (response.isEmpty() && commandCount < 5) {
				String queryStr = String.format("GetOutputState %d", output);
				Command_InternalCommand cmd = new Command_InternalCommand(queryStr);
				cmd.setWaitForResponse(true);
				response = cmd.execute(null, null);
				Context.log.info("Querying Output State on attempt number " + commandCount++ +" : " + queryStr);
				Context.log.info("Response: " + response);
			}
			retval = response.equals("true");
			setOutputState(outputName, retval);
		}
		return retval;
	}

	/**
	 * Queries only when the cached state is true, so getOutputStatefromMCU must run first, as Init
	 * does. It retries EDIDQuery up to 5 times while the reply is "Unknown". The trimmed result,
	 * "Unknown" when disconnected, goes to setOutputEdid, which also issues an EDIDCopy command.
	 */
	public String getOutputEdidfromMCU (String outputName) {

		String edid = "";
		
		if (outputName != null && !outputName.equals("")) {
			int memIndex = 0;
			switch (outputName) {
				case "HDMI":
					memIndex = 1; break;
				case "HDBaseT":
					memIndex = 2; break;
			}
			// Query the mcu for the output EDID and set the output Edid data structure
			String response = "Unknown";

			if (getOutputState(outputName)) {
				int commandCount = 0;
				while (response.equals("Unknown") && commandCount < 5) {
					String queryStr = String.format("EDIDQuery mem%d", memIndex);
					Command_InternalCommand cmd = new Command_InternalCommand(queryStr);
					response = cmd.execute(null, null);
					Context.log.info("Querying Output EDID on attempt number " + commandCount++ + " : " + queryStr);
					Context.log.info("Response: " + response);
				}
			}
			edid = response.trim();
			setOutputEdid(outputName, edid);
		}
		return edid;
	}

	/**
	 * Acts only on this model; an unrecognised name changes nothing but still returns true.
	 */
	public boolean setOutputState (String outStr, boolean state) {
		boolean retVal = false;
		synchronized (this.mutex) {
			if (Context.model == Product.Model.SW510W) {

				//1. Set the outputState data structure to the value of the state for the given output.
				switch(outStr) {
					case "HDMI":
						this.outputState[0] = state;
						Context.dictionary.WriteBoolean("output/HDMI", state); 
						break;
					case "HDBaseT":
						this.outputState[1] = state;
						Context.dictionary.WriteBoolean("output/HDBaseT", state);
						break;
				}
				retVal = true;
			}
		}
		return retVal;
	}

	public String getOutputEdid (String outputName) {
		String edid = "";
		if (outputName != null && !outputName.equals("")) {
			synchronized (this.mutex) {
				switch (outputName) {
					case "HDMI":
						edid = this.outputEDID[0];
						break;
					case "HDBaseT":
						edid = this.outputEDID[1];
						break;
					default:
						edid = "Unknown";
						break;

				}
			}
		}
		return edid;
	}

	/**
	 * Stores the EDID, persists it and sends a copy command. Example: "HDMI" sends "EDIDCopy2
	 * mem1" and "HDBaseT" sends "EDIDCopy1 mem2". The whole call holds the mutex while the command
	 * runs.
	 */
	public boolean setOutputEdid (String outputName, String edid) {
		boolean retVal = false;

		if (outputName != null && !outputName.equals("")) {
			String outputEdidPath = "features/edid/outputs";
			synchronized (this.mutex) {
				String path = ""; 
				int memSlot=0;
				int out = 0;
				switch (outputName) {
					case "HDMI":
						this.outputEDID[0] = edid;
						path = "features/edid/outputs/HDMI";
						out = 2;
						memSlot = 1;
						break;
					case "HDBaseT":
						this.outputEDID[1] = edid;
						path = "features/edid/outputs/HDBaseT";
						out = 1;
						memSlot = 2;
						break;
					default:
						edid = "Unknown";
						break;

				}
				Context.dictionary.WriteNode(path,edid);
				String command = String.format("EDIDCopy%d mem%d",out, memSlot);
				Command_InternalCommand cmd = new Command_InternalCommand(command);
				Context.log.info("Command to copy EDID: " + command);
				String response = cmd.execute(null, null);
				Context.log.info("Response: " + response);
				retVal = true;
			}
		}
		return retVal;
	}
	
	/**
	 * in is sent as given, so 1 gives "EDIDMSet1 default"; other models get an empty string
	 * without a command being sent.
	 */
	public String setDefaultInputEdid(int in){
		String retval = "";
		if(Context.model == Product.Model.SW510W)
		{
			String execStr = String.format("EDIDMSet%d default", in);
			Command_InternalCommand com1 = new Command_InternalCommand(execStr);
			String resStr = com1.execute(null, null).trim();
			retval = resStr;
		}
		return retval;
	}
	
	/**
	 * Each part is sent only when forced or changed. The mutes are stored and persisted whatever
	 * their command returns, while the volume is kept only on success. The result is false when
	 * the volume is rejected or either mute command returns false, and always false on other
	 * models.
	 */
	public boolean SetAudio(Audio param, boolean force)
	{
		boolean retval = false;
		if(Context.model == Product.Model.SW510W)
		{
			retval = true;
			synchronized(mutex)
			{
				if(force || audio.mastervolume != param.mastervolume)
				{
					// the controller takes -80..0 dB; the volume is kept and saved only when it does
					if(Command_Audio_Volume_Set.execute_internal(param.mastervolume))
					{
						audio.mastervolume = param.mastervolume;
						Context.dictionary.WriteInt("features/audio/volume", audio.mastervolume);
					}
					else
					{
						retval = false;
					}
				}

				if(force || audio.mutehdmi != param.mutehdmi)
				{
					audio.mutehdmi = param.mutehdmi;
					retval &= Command_Audio_Mute_Set.execute(Command_Audio_Mute_Set.Output.HDMI, audio.mutehdmi);
					Context.dictionary.WriteBoolean("features/audio/mutehdmi", audio.mutehdmi);
				}
				if(force || audio.muteanalog != param.muteanalog)
				{
					audio.muteanalog = param.muteanalog;
					retval &= Command_Audio_Mute_Set.execute(Command_Audio_Mute_Set.Output.ANALOG, audio.muteanalog);
					Context.dictionary.WriteBoolean("features/audio/muteanalog", audio.muteanalog);
				}
			}
		}
		return retval;
	}
	
	public boolean SetAudio(Audio param)
	{
		// Non-forced form: only the changed values are sent.
		return SetAudio(param, false);
	}
	
	/**
	 * Returns a copy; on other models the copy keeps zero volume and both mutes off.
	 */
	public Audio GetAudio()
	{
		Audio retval = new Audio();
		if(Context.model == Product.Model.SW510W)
		{
			synchronized(mutex)
			{
				retval.mastervolume = audio.mastervolume;
				retval.mutehdmi = audio.mutehdmi;
				retval.muteanalog = audio.muteanalog; 
			}
		}
		return retval;
	}

	/**
	 * Channel is 0..4; anything else gives false.
	 */
	public boolean GetInputState(int channel) {
		boolean retval = false;
		if(channel >= 0 && channel <= numInputs-1) {
			synchronized(mutex)
			{
				retval = inputlive[channel];
			}
		}
		return retval;
	}

	// set Input State (1-5)
	public void SetInputState(int channel, boolean value)
	{
		// Out-of-range channels are ignored but still logged.
		if(channel >= 0 && channel <= numInputs-1)
		{
			synchronized(mutex)
			{
				inputlive[channel] = value;
			}
		}
		Context.log.info("Updating input : " + channel + " state: " + value);
	}
	
	public boolean GetInputHDCPState(int channel)
	{
		boolean retval = false;
		if(channel >= 0 && channel <= numInputs-1)
		{
			synchronized(mutex)
			{
				retval = hdcpinputstate[channel];
			}
		}
		return retval;
	}
	
	// set HDCP Input State (1-4)
	public void SetInputHDCPState(int channel, boolean value) 
	{
		if(channel >= 0 && channel <= numInputs-2)
		{
   		    String inputpath = "features/display/hdcp/state";
			synchronized(mutex)
			{
			    String path = String.format("%s/%d",inputpath, channel);
				hdcpinputstate[channel] = value;
				Context.dictionary.WriteBoolean(path, value);

				String newcommand = String.format("HDCPSet %d %s", channel + 1, value ? "on" : "off");
				Context.log.info(newcommand);
				Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
				com1.setWaitForResponse(true);
				com1.execute(null, null);
			}
		}
	}
	
	public void SetRelayPulseDuration(int duration)
	{
		// Values outside 1..60 are ignored without a log line or an update.
		if(duration >= 1 && duration <= 60)
		{
			synchronized(mutex) {
				relayPulseDuration = duration;
			}
			Context.dictionary.WriteInt("features/relay/pulse_duration", duration);
			EventProcessor.UpdateGoAutoSwitchGoBinary();
		}
	}

	public int GetRelayPulseDuration() {
		int retval = 1;
		synchronized(mutex)
		{
			retval = relayPulseDuration;
		}
		return retval;
	}

	public boolean GetRelayState(int relayNumber) {
		boolean retval = false;
		if(relayNumber >= 0 && relayNumber <= 1) {
			synchronized(mutex)
			{
				retval = relaystate[relayNumber];
			}
		}
		return retval;
	}

	// set Relay State (1-2)
	public void SetRelayState(int relayNumber, boolean value)
	{
		if(relayNumber >= 0 && relayNumber <= 1)
		{
	   		String inputpath = "features/relay/state";
			synchronized(mutex)
			{
				String path = String.format("%s/%d", inputpath, relayNumber);
				relaystate[relayNumber] = value;
				Context.dictionary.WriteBoolean(path, value);

				String newcommand = String.format("RelayAct%d %s", relayNumber + 1, value ? "close" : "open");
				Context.log.info(newcommand);
				Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
				com1.setWaitForResponse(true);
				com1.execute(null, null);
			}
		}
	}
	
	/**
	 * Reads the flag from displaySettings each time and refreshes the cached powerLock field with
	 * it.
	 */
	public boolean getPowerLock() {
		boolean retval = false;
		synchronized(mutex)
		{
			retval = Context.devicestate.displaySettings.getPowerButtonLockFlag();
			powerLock = retval; 
		}
		return retval;
	}
	
	public boolean GetOSDMasterEnable()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = osd_master_enable;
		}
		return retval;
	}
	
	/**
	 * Replays the current show state so that the controller matches the new master flag right
	 * away.
	 */
	public void SetOSDMasterEnable(boolean value)
	{
		synchronized(mutex)
		{
			osd_master_enable = value;
			Context.dictionary.WriteBoolean("features/osd/masterenable", value);
			SetOSDShowState(GetOSDShowState());
		}
	}
		
	public boolean GetOSDShowState()
	{
		boolean retval = false;
		synchronized(mutex)
		{
			retval = osd_show_state;
		}
		return retval;
	}
	
	/**
	 * With the master flag off, the controller gets "off", but the requested value is still
	 * stored, so turning the master back on restores it through SetOSDMasterEnable.
	 */
	public void SetOSDShowState(boolean value)
	{
		synchronized(mutex)
		{
			if(osd_master_enable)
			{
				String newcommand = String.format("OSDSetMode %s", value ? "internal" : "off");
				Context.log.info(newcommand);
				Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
				com1.setWaitForResponse(true);
				String response = com1.execute(null, null);
			    Context.log.info("Response: " + response);
				osd_show_state = value;
				Context.dictionary.WriteBoolean("features/osd/show", value);
			}
			else
			{
				String newcommand = String.format("OSDSetMode %s", "off");
				Context.log.info(newcommand);
				Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
				com1.setWaitForResponse(true);
				String response = com1.execute(null, null);
				Context.log.info("Response: " + response);
				osd_show_state = value;
				Context.dictionary.WriteBoolean("features/osd/show", value);
			}
		}
	}

	/**
	 * Reloads the flag from the dictionary, stops the timer and clears the no-signal timing.
	 * autoOffTimer must already exist, which triggerAutoOff ensures.
	 */
	public void cancelAutoPowerOff() {
		isAutoPowerOff = getAutoPowerOffFlag();  // reload from dictionary
			Context.log.info("Calling autoOffTimer.Stop()");
			Context.devicestate.autoOffTimer.Stop();
        synchronized(mutex)
		{
            Context.devicestate.timernosignals_active = false;
            Context.devicestate.timestart_nosignals = 0;
		}

		Context.log.info("DeviceState: ->> ++ flag = "+(isAutoPowerOff? 1:0)+", at: "+System.currentTimeMillis());

	}

	/**
	 * Reads the dictionary on every call instead of using the cached isAutoPowerOff.
	 */
	public boolean getAutoPowerOffFlag() {
		boolean retval = false;
		synchronized(mutex)
		{
			retval = Context.dictionary.GetBoolean("features/display/settings/pw_auto_on");
		}
		return retval;
	}

	public int getAutoPowerOffTimeout() {
		int retval = 0;
		synchronized(mutex)
		{
			retval = Context.dictionary.GetInt("features/display/settings/auto_pw_off_time");
		}
		return retval;
	}
	/**
	 * Acts only when at most one signal is active. It creates the timer on first use; later it
	 * returns early if the timer is running, or else refreshes the timeout. It then records the
	 * start time and starts the timer.
	 */
	public void triggerAutoOff() {
		if (Context.devicestate.activesignals <= 1) {		// only one device is still connected when nosignals occurs
				if (Context.devicestate.autoOffTimer == null) {
					Context.devicestate.autoOffTimer = AutoPowerOff.getInstance(Context.devicestate.displaySettings.getAutoPowerOffTime());
				} else {
					Context.log.info("triggerAutoOff: timer running: "+ Context.devicestate.autoOffTimer.IsRunning());
					// timer already running
					if (Context.devicestate.autoOffTimer.IsRunning()) {
						return;
					}
					AutoPowerOff.setTimeout(Context.devicestate.displaySettings.getAutoPowerOffTime());
				}		
				Context.devicestate.timestart_nosignals = zTime.GetUnixTime();
				Context.devicestate.timernosignals_active = true;
				
				Context.log.info("triggerAutoOff: timer about to start at: "+Context.devicestate.timestart_nosignals);

				Context.devicestate.autoOffTimer.Start();
		} // activesignals <= 1
	}
	
	// send display on/off command
	public void sendOutputCmdOnOff(String cmdMode, String option) {
		String cmdStr = "";
		
		if (option.equals("on")) {
			cmdStr = Context.devicestate.displaySettings.getCmdPowerOn();
		} else {
			cmdStr = Context.devicestate.displaySettings.getCmdPowerOff();
		}
		cmdStr = StringUtils.unescapePerlString(cmdStr);
		if (cmdMode.equals("IP")) {
			int port = Context.devicestate.displaySettings.getIpPort();
			String addr = Context.devicestate.displaySettings.getIpAddr();
			zTcpSocketClient tcpSocket = new zTcpSocketClient(port, addr, cmdStr);
			tcpSocket.Start();
		} else if (cmdMode.equals("RS-232")) {
			int baudRate = Context.devicestate.displaySettings.getRsBaudRate();
			int dataBits = Context.devicestate.displaySettings.getRsDataBits();
			int stopBit = Context.devicestate.displaySettings.getRsStopBit();
			String parityStr = Context.devicestate.displaySettings.getRsParity();
			// Set Modes Appropriately
			RS232Mode mode = Context.devicestate.GetRS232ModeEnum();
			// The serial parameters are set on the HDBaseT port, the local port or both, before
			// the same command string is sent to a UDP port on the slave address that matches each
			// one, 9002 or 9001.
			if(mode == RS232Mode.HDBASET || mode == RS232Mode.BOTH)
			{
				String strPort = String.format("HDBTCSpara %d,%d,%d,%d", baudRate, dataBits, convertParity(parityStr), stopBit);
				Context.log.info ("HDBT RS232 Port settings " + strPort);
			
				Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
				String resp = cmdPort.execute(null, null).trim();
				Context.log.info ("response = " + resp);
				try {
					zUDPSocketClient udpSocket = new zUDPSocketClient(Context.devicestate.GetSlaveIPAddress(), 9002, cmdStr);
					udpSocket.Start();
				} catch (Exception e) {
					Context.log.info("Error sending Telnet Command" + e.getMessage());
				}
			}
			if(mode == RS232Mode.LOCAL || mode == RS232Mode.BOTH)
			{
				String strPort = String.format("CSpara %d,%d,%d,%d", baudRate, dataBits, convertParity(parityStr), stopBit);
				Context.log.info ("Local RS232 Port settings " + strPort);
			
				Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
				String resp = cmdPort.execute(null, null).trim();
				Context.log.info ("response = " + resp);
				try {
					zUDPSocketClient udpSocket = new zUDPSocketClient(Context.devicestate.GetSlaveIPAddress(), 9001, cmdStr);
					udpSocket.Start();
				} catch (UnknownHostException e) {
					Context.log.info(e.getMessage());
				}
			}
		} else  if (cmdMode.equals("CEC")) {
			String str0 = String.format("TrigCEC0 %s", option);
			Context.log.info (String.format("Sending %s ",  str0));
			Command_InternalCommand cmd = new Command_InternalCommand(str0);
			String resQry = cmd.execute(null, null);
			String str1 = String.format("TrigCEC1 %s", option);
			Context.log.info (String.format("Sending %s ",  str1));
			cmd = new Command_InternalCommand(str1);
			resQry = cmd.execute(null, null);
		} 
	}
	
	/**
	 * True only when the active input reports "4", the BYOD index, with a type other than
	 * "unknown"; a missing key gives false.
	 */
	private boolean isBYODStreaming() {
		boolean retval = false;
		// its not from standby state ... Need to check if BYOD is streaming
		Command_Display_Input_Get com1 = new Command_Display_Input_Get();
		String response = com1.execute(null, null);
		JSONObject obj = new JSONObject(response);			
		String channel = null;
		String type = null;
		Context.log.info ("isBYODStreaming?");
		try { 
			channel = obj.getString("activeinput");
			type = obj.getString("type");
			Context.log.info("[activeinput]=" + channel + " [type]="+type);
			} 
			catch (JSONException e) {				 
				channel = "";
				type = "";
				Context.log.info("No [activeinput] or [type] key ");
				return retval;		
			}
				
		if(channel.equals("4") && !(type.equalsIgnoreCase("unknown"))) 
		{
			retval = true;
		}
		
		return retval;
	}
	
	// Init RS232 port settings
	private void initRs232() {
		
		
		// send RS232 params to set up the local serial port
		int baudRate = Context.devicestate.displaySettings.getRsBaudRate();
		int dataBits = Context.devicestate.displaySettings.getRsDataBits();
		String parityStr = Context.devicestate.displaySettings.getRsParity();
		int parityVal = convertParity(parityStr);
		int stopBit = Context.devicestate.displaySettings.getRsStopBit();
		// send cmd string <baudrate>,<databits>,<parity>,<stopbit>
		String cmdStr = String.format("CSpara %d,%d,%d,%d", baudRate, dataBits, parityVal, stopBit);
		Command_InternalCommand cmdPort = new Command_InternalCommand(cmdStr);
		cmdPort.execute(null, null).trim();	
	}
	
		/**
		 * "none" maps to 0, "odd" to 1 and "even" to 2, ignoring case; any other string maps to 0.
		 */
		int convertParity(String parityStr) {
		int parityVal = 0;
		if (parityStr.equalsIgnoreCase("none") ) {
			parityVal = 0;
		} else if (parityStr.equalsIgnoreCase("odd") ) {
			parityVal = 1;
		} else if (parityStr.equalsIgnoreCase("even") ) {
			parityVal = 2;
		}
		return parityVal;
	}
	
	/**
	 * Returns the comma-separated fields between the brackets, e.g. "x[9600,8,0,1]" gives
	 * {"9600","8","0","1"}; without a ']' it returns null.
	 */
	String[] parsePortParams(String str) {
		String response = null;

		int first = str.indexOf('[') + 1;
		int last = str.indexOf(']');


		if (first > -1 && last > -1) {
			response = str.substring(first, last);
			Context.log.info ("Parsed RS232 Port settings: response = " + response);
			String[] parts = response.split(",");
			return parts;
		}
		return null;
	}
	
	/**
	 * Reads from Context.devicestate, not from any particular instance.
	 */
	public static DisplayNameResult GetDisplayNames()
	{
		DisplayNameResult retval = new DisplayNameResult();
		retval.predisplayname = Context.devicestate.displayname_original;
		retval.displayname = Context.devicestate.displayname;
		retval.derivedname = Context.devicestate.displayname_derived;
		return retval;
	}
	/**
	 * Persists the raw name, so {id} is expanded again from the current MAC address on the next
	 * start.
	 */
	public static void SetDisplayName(String name)
	{
		DisplayNameResult names = GenerateDisplayNames(name);
		Context.devicestate.displayname_original = names.predisplayname;
		Context.devicestate.displayname = names.displayname;
		Context.devicestate.displayname_derived = names.derivedname;
		Context.dictionary.WriteNode("features/device/displayname", name);
	}
	/**
	 * Replaces {id} with four hex digits taken from the eth0 MAC address, or with "0000" when
	 * there is no MAC, then cuts the result to 15 characters. If an exception occurs, the result
	 * keeps whatever substitution had already been done.
	 */
	public static DisplayNameResult GenerateDisplayNames(String name)
	{
		DisplayNameResult retval = new DisplayNameResult();
		// displayname translation
		String dispname = name;
		try
		{
			zNetworking net = new zNetworking();
			Networking.GetNetworkingValuesResult nres =  Context.networking.GetNetworkValues("eth0");
			String idmac = nres.mac;
			if(idmac != null)
			{
				// Takes the last two octets without their separator; for a MAC ending "...:ee:ff",
				// substring(len-5, len-3) is "ee" and substring(len-2, len) is "ff", giving
				// "eeff".
				String mid = idmac.substring(idmac.length() - 5, idmac.length() - 3) + idmac.substring(idmac.length() - 2, idmac.length());
				dispname = dispname.replaceAll("\\{id\\}",mid);	
			}
			else
			{
				dispname = dispname.replaceAll("\\{id\\}", "0000");
			}

			// Truncation happens after substitution. Example: "Conference {id}" becomes
			// "Conference eeff", 15 characters, which is kept whole.
			int maxlength = 15;
			if(dispname.length() > maxlength)
			{
				dispname = dispname.substring(0, maxlength);
			}
		}
		catch(Exception e)
		{
			
		}
		retval.predisplayname = name;
		retval.displayname = dispname;
		retval.derivedname = DeriveName(dispname);
		return retval;
	}
	/**
	 * Lowercases each character first, then keeps only letters, digits and '-'. Example: "Room A-1
	 * eeff" becomes "rooma-1eeff".
	 */
	public static String DeriveName(String name)
	{
		String retval = "";
		
		String patternString = "[A-Za-z0-9-]";
		Pattern pattern = Pattern.compile(patternString);
		
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < name.length(); i++)
		{
			String c = name.substring(i, i + 1);
			c = c.toLowerCase();
			Matcher matcher = pattern.matcher(c);
			boolean matches = matcher.matches();
			if(matches)
			{
				sb.append(c);
			}
		}
		String derived = sb.toString();
		retval = derived;
		return retval;
	}
	
	public ArrowButtons GetArrowButtons()
	{
		ArrowButtons retval;
		synchronized(mutex)
		{
			retval = frontpanelbuttons;
		}
		return retval;
	}

	/**
	 * Persisted by enum name, which Init compares against when reading it back.
	 */
	public void SetArrowButtons(ArrowButtons value)
	{
		synchronized(mutex)
		{
			frontpanelbuttons = value;
		}
		Context.dictionary.WriteNode("features/frontpanel/arrowbuttons", value.toString());
	}
	
	public BetaFeatures GetBetaFeatures()
	{
		BetaFeatures beta = new BetaFeatures();
		synchronized(mutex)
		{
			beta.USBPortRemapping = betafeatures.USBPortRemapping;
			beta.AtlonaMACAddresses = betafeatures.AtlonaMACAddresses;
		}
		return beta;
	}

	/**
	 * Copies both flags in and persists them under the mutex.
	 */
	public void SetBetaFeatures(BetaFeatures beta)
	{
		synchronized(mutex)
		{
			betafeatures.USBPortRemapping = beta.USBPortRemapping;
			Context.dictionary.WriteBoolean("beta/usbportmapping", betafeatures.USBPortRemapping);

			betafeatures.AtlonaMACAddresses = beta.AtlonaMACAddresses;
			Context.dictionary.WriteBoolean("beta/atlonamacaddresses", betafeatures.AtlonaMACAddresses);
		}
	}
	
	public boolean GetAPIMethodReturn()
	{
		boolean retval;
		synchronized(mutex)
		{
			retval = apimethodreturn;
		}
		return retval;
	}
	public void SetAPIMethodReturn(boolean value)
	{
		synchronized(mutex)
		{
			apimethodreturn = value;
		}
		Context.dictionary.WriteBoolean("features/apimethodreturn", value);
	}
	public boolean GetAPIEvents()
	{
		boolean retval;
		synchronized(mutex)
		{
			retval = apievents;
		}
		return retval;
	}
	public void SetAPIEvents(boolean value)
	{
		synchronized(mutex)
		{
			apievents = value;
		}
		Context.dictionary.WriteBoolean("features/apievents", value);
	}
	
	public int GetMatrixMode()
	{
		int retval;
		synchronized(mutex)
		{
			retval = matrix.mode.getValue();
		}
		return retval;
	}
	
	public MatrixMode GetMatrixModeEnum()
	{
		MatrixMode retval;
		synchronized(mutex)
		{
			retval = matrix.mode;
		}
		return retval;
	}
	
	/**
	 * Accepts 0..2. Modes 1 and 2 turn the matrix switch on and replay the stored routing; 0 turns
	 * it off and posts a routing event. Every accepted value notifies EventProcessor and is
	 * persisted, and the method always returns true.
	 */
	public boolean SetMatrixMode(int value)
	{
		boolean retval = true;
		if (value >= MatrixMode.NONE.getValue() && value < MatrixMode.values().length)
		{
			synchronized(mutex)
			{
				String newcommand;
				Command_InternalCommand com1; 

				switch(value)
				{
				case 1:
				case 2:
					matrix.mode = value == 1 ? MatrixMode.MATRIX_MODE : MatrixMode.MATRIX_MODE_STATIC;
					newcommand = String.format(String.format("MatrixSwitch on"));	
					com1 = new Command_InternalCommand(newcommand);
					com1.execute(null, null);
					for(int i = 0; i < matrix.output.length ; i++) // reapply the stored routing
						SetMatrix(i, matrix.output[i]);
					Context.log.info("Matrix Mode enabling Command: " + newcommand );
					break; 

				default:
					matrix.mode = MatrixMode.NONE;
					newcommand = String.format(String.format("MatrixSwitch off"));	
					com1 = new Command_InternalCommand(newcommand);
					com1.execute(null, null);
					if(Context.telnetcommandserver != null) // report the active input on every output, keeping the stored routing
						Context.telnetcommandserver.AddEvent(Command_Display_Input_All_Get.getEvent());
					Context.log.info("Matrix Mode enabling Command: " + newcommand );
					break; 
				}
				EventProcessor.UpdateGoAutoSwitchGoBinary();
				Context.dictionary.WriteInt("features/matrix/mode", value);
				Context.log.info("Setting Matrix mode to: " + value);
			}
		}
		return retval;
	}
	
	/**
	 * Returns the input stored for the static output, whichever mode is active.
	 */
	public int GetMatrixStaticSource()
	{
		int retval = 0;
		synchronized(mutex)
		{
			retval = matrix.output[matrix.staticOutput];
			Context.log.info("Getting static input: " + retval + " for output: " + matrix.staticOutput);

		}
		return retval;
	}

	/**
	 * Accepts inputs 0..4; SetMatrix takes the lock itself and persists the routing.
	 */
	public boolean SetMatrixStaticSource(int staticSource)
	{
		boolean retval = false;
		
		if(staticSource >= 0 && staticSource <= 4) {
			SetMatrix(matrix.staticOutput, staticSource);
			Context.log.info("Setting Static input: " + staticSource + " for output: " + matrix.staticOutput);
			retval = true;
		}
		return retval;
	}

	/**
	 * Reads the current static source before moving, so the same input follows to the new output.
	 * Example: static output 0 carrying input 2, then moving to output 1, sets output[1] = 2.
	 */
	public boolean SetMatrixStaticOutput(int output)
	{
		boolean retval = false;
		synchronized(mutex)
		{
			if(output >=0 && output < matrix.output.length) {
				int staticSource = GetMatrixStaticSource();
				matrix.staticOutput = output;
				SetMatrix(matrix.staticOutput, staticSource);
				Context.dictionary.WriteInt("features/matrix/static_output", output);
				Context.log.info("Setting static output: " + output);
				retval = true;
			}
		}
		return retval;
	}

	public int GetMatrixStaticOutput()
	{
		int retval = 0;
		synchronized(mutex)
		{
			retval = matrix.staticOutput;
			Context.log.info("Getting static output: " + retval);
		}
		return retval;
	}
	
	// Get the specified Output Input 
	public int GetMatrix(int output)
	{
		int retval = 0;
		synchronized(mutex)
		{
			if(output >= 0 && output < matrix.output.length)
			{
				switch(matrix.mode)
				{
					case MATRIX_MODE: retval = matrix.output[output]; break;
					case MATRIX_MODE_STATIC:
						retval =  matrix.staticOutput != output ? inputactive :  matrix.output[output];
						break;
					default: retval = inputactive; break;
				}
			}
			Context.log.info("Getting input: " + retval + " for output: " + output);
		}
		return retval;
	}

	/**
	 * Stores and persists the routing in any mode and sends x<input+1>AVx<out> only in the two
	 * matrix modes. Output 0 maps to 1 and output 1 to 2, so input 2 on output 1 sends "x3AVx2".
	 */
	public boolean SetMatrix(int output, int input)
	{
		boolean retval = false;
		if(output >= 0 && output < matrix.output.length 
				&& input >= 0 && input <= 4) // input (0..4 : 1-5)
		{
			synchronized(mutex)
			{
				matrix.output[output] = input;
				String path = String.format("features/matrix/output/%d", output);
				Context.dictionary.WriteInt(path, input);
				Context.log.info("Setting Matrix mode: " + path + " value: " + input);
				switch (matrix.mode)
				{
				case MATRIX_MODE:
				case MATRIX_MODE_STATIC:
					int inputValue = input + 1; 
					int outputValue = output == 0 ? 1 : 2;
					String newcommand = String.format(String.format("x%dAVx%d",inputValue, outputValue));	
					Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
					com1.execute(null, null);
					Context.log.info("Setting Matrix command: " + newcommand );
					break;
				default:
					break;
				}
				EventProcessor.UpdateGoAutoSwitchGoBinary();
				retval = true;
			}
		}

		// notify telnet clients of the current routing
		if( Context.telnetcommandserver != null) {

				String event = Command_Display_Input_All_Get.getEvent();
				Context.telnetcommandserver.AddEvent(event);
		}
		return retval;
	}
	
	/**
	 * Inputs 0..3 only; anything else gives 0.
	 */
	public int GetInputEdid(int input)
	{
		int retVal=0;
		if(input >= 0 && input <= 3)
		{
			synchronized(mutex)
			{
				retVal = inputEDID[input];
			}
		}
		return retVal;
	}
	
	/**
	 * Accepts values 0..19: 1..11 select int1..int11, 12..19 select save1..save8, and 0 selects
	 * int5 and is kept as 5 in memory, while the dictionary keeps the raw value. Example: input 1
	 * with value 14 sends "EDIDMSet2 save3".
	 */
	public void SetInputEdid(int inputNumber, int inputValue)
	{
   		String inputpath = "features/edid/inputs";
		if(inputNumber >= 0 && inputNumber <= 3  
				&& inputValue >= 0 && inputValue <= 19)
		{
			synchronized(mutex)
			{
				inputEDID[inputNumber] = inputValue == 0 ? 5 : inputValue; // migration
			}
			
			String sval = "";
			if(inputValue == 0)
			{
				sval = String.format("int%d", 5);
			}
			else if(inputValue > 0 && inputValue <= 11)
			{
				sval = String.format("int%d", inputValue);
			}
			else
			{
				sval = String.format("save%d", inputValue - 11); 
			}
			String path = String.format("%s/%d", inputpath, inputNumber);
			Context.dictionary.WriteInt(path, inputValue);
			String scom = String.format("EDIDMSet%d %s", inputNumber + 1, sval);
			Context.log.info(String.format("EDID - Execute : %s", scom));
			Command_InternalCommand com1 = new Command_InternalCommand(scom);
			com1.execute(null, null);
		}
	}

	// called at startup
	public void EDIDProcessInputs()
	{	
		String inputpath = "features/edid/inputs";
		for(int i = 0; i < numInputs; i++)
		{
			String path = String.format("%s/%d",inputpath , i);
			int ival = Context.dictionary.GetInt(path, 5);
			SetInputEdid(i, ival);
		}
	}
	
	public boolean GetModeratorMode()
	{
		boolean retval;
		synchronized(mutex)
		{
			retval = moderatormode.enabled;
		}
		return retval;
	}
	
	/**
	 * Forwards the flag to the reflector while holding the mutex, then persists it; always returns
	 * true.
	 */
	public boolean SetModeratorMode(boolean value)
	{
		synchronized(mutex)
		{
			moderatormode.enabled = value;
			Context.reflector.ModeratorEnable(value);
		}
		Context.dictionary.WriteBoolean("features/moderatormode/enabled", value);
		return true;
	}
	
	/**
	 * Persisted under the key that Init reads.
	 */
	public void SetPasswordRotateMaxTime(int time)
	{
		synchronized(mutex) {
			passwordrotatemaxtime = time;
		}
		Context.dictionary.WriteInt("features/passwordrotate_maxtime", time);
		Context.log.info("Setting AP Password Rotation time to: " + time);
	}
	
	public int GetPasswordRotateMaxTime()
	{
		int time = 0;
		synchronized(mutex) {
			time = passwordrotatemaxtime;
		}
		return time;
	}
	
	public RS232Mode GetRS232ModeEnum()
	{
		RS232Mode retval;
		synchronized(mutex)
		{
			retval = rs232mode;
		}
		return retval;
	}
	
	public int GetRS232Mode()
	{
		int retval;
		synchronized(mutex)
		{
			retval = rs232mode.getValue();
		}
		return retval;
	}
	
	/**
	 * Accepts 0..2; other values are ignored with no log or notification.
	 */
	public void SetRS232Mode(int value)
	{
		if (value >= RS232Mode.HDBASET.getValue() && value < RS232Mode.values().length)
		{
			synchronized(mutex)
			{
				switch(value)
				{
				case 0: rs232mode = RS232Mode.HDBASET; break;
				case 1: rs232mode = RS232Mode.LOCAL; break;
				case 2: rs232mode = RS232Mode.BOTH; break;
				default: break;
				}
			}
			Context.log.info("Setting RS232Mode to: " + rs232mode);
			EventProcessor.UpdateGoAutoSwitchGoBinary();
			Context.dictionary.WriteInt("features/rs232/mode", value);
		}
	}
		
	/**
	 * Expects activeindex, enabled and a streams array. Each thumbnail is put into the portal's
	 * static images folder: a file of the same name is removed, then ln creates a hard link.
	 * Example: "/tmp/t/a.jpg" is stored as "/static/images/a.jpg". A missing key returns false and
	 * leaves the state unchanged, though links made for earlier streams stay.
	 */
	public boolean SetModeratorModeStatus(String status)
	{
		JSONArray jstreams = null;
		int activeindex = -1;
		boolean enabled = false;
		boolean retval = false;
		
		JSONObject jstatus = new JSONObject(status);
		List<ModeratorStream> streamsArr = new ArrayList<ModeratorStream>();
		
		Context.log.info("Set Moderator Mode Status");
		
		try { 
			activeindex = jstatus.getInt("activeindex");
			enabled = jstatus.getBoolean("enabled");
			jstreams = jstatus.getJSONArray("streams");
			if (jstreams != null) {
			     int len = jstreams.length();
			     for (int i=0;i<len;i++){ 
			         JSONObject o = (JSONObject) jstreams.get(i);
			         /*
			          * Link the thumbnail into the portal's static images folder
			          * so the media player can reach it.
			          */
			            String portalimgpath = Context.servletcontext.getRealPath("/static/images");
				        String thumburl = o.getString("thumburl");
				        String imgName = thumburl.substring (thumburl.lastIndexOf("/") + 1);
				        Context.log.info("Creating link to thumbnail " + imgName);
				        try {
				            Runtime.getRuntime().exec(new String[] {"rm", portalimgpath + "/" + imgName}).waitFor();
				            Runtime.getRuntime().exec(new String[] {"ln", thumburl, portalimgpath}).waitFor();
				        } catch (InterruptedException | IOException e) {}
				        
			            streamsArr.add(new ModeratorStream(o.getInt("clientindex"),
			            		o.getString("name"),
			            		"/static/images/" + imgName));
			     }
			 }
			Context.log.info(String.format("Set ModeratorMode Status streamsize:  = %d", streamsArr.size()));
		} catch (JSONException e) {
			Context.log.info("Not a valid Moderator Mode Status String ");
			return retval;		
		}		
		synchronized(mutex)
		{
			moderatormode.activeindex = activeindex;
			moderatormode.enabled = enabled;
			moderatormode.streams.clear();
			moderatormode.streams = new ArrayList<ModeratorStream>(streamsArr);
			retval = true;
		}
		return retval;
	}
	/**
	 * Produces {"enabled","activeindex","streams":[{"clientindex","name","thumburl"}]} from the
	 * current state, or an empty string when building the JSON fails.
	 */
	public String GetModeratorModeStatus()
	{
		String result = "";
		JSONObject jobj = new JSONObject();
		JSONArray streamsArr = new JSONArray();
		try { 
			synchronized(mutex)
			{
				jobj.put("enabled", moderatormode.enabled);
				jobj.put("activeindex", moderatormode.activeindex);
				int len = moderatormode.streams.size();
				for(int i = 0; i < len; i++)
				{
					JSONObject obj = new JSONObject();
					obj.put("clientindex", moderatormode.streams.get(i).clientIndex);
					obj.put("name", moderatormode.streams.get(i).name);
					obj.put("thumburl", moderatormode.streams.get(i).thumburl);
					streamsArr.put(obj);
				}
				jobj.put("streams", streamsArr);
				result = jobj.toString();
				
			}
		} catch (JSONException e) {
				Context.log.info("Not a valid Moderator Mode Status String Created");
				return "";		
			}
		return result;	
	}
	
	/**
	 * Out-of-range channels give DIGITAL.
	 */
	public AudioInput GetAudioInput(int channel)
	{
		AudioInput retval = AudioInput.DIGITAL;
		synchronized(mutex)
		{
			if(channel >= 0 && channel < numInputs)
			{
				retval = audioinputs[channel];
			}
		}
		return retval;
	}
	
	/**
	 * Any mode other than DIGITAL is stored as 1.
	 */
	public void SetAudioInput(int channel, AudioInput mode)
	{
		synchronized(mutex)
		{
			if(channel >= 0 && channel < numInputs)
			{		
				audioinputs[channel] = mode;
        	    String ainputpath = "features/audioinput/mode";
				String path = String.format("%s/%d",ainputpath , channel);
				int ival = 0;
				if(mode == AudioInput.DIGITAL)
				{
					ival = 0;
				}
				else
				{
					ival = 1;
				}
				Context.dictionary.WriteInt(path, ival);
			}
		}
	}
	
	public WebSecurityMode GetWebSecurityMode() {
		WebSecurityMode retval;
		synchronized(mutex) {
			retval = websecuritymode;
		}
		return retval;
	}
	
	/**
	 * Persisted by name, which Init matches ignoring case.
	 */
	public void SetWebSecurityMode(WebSecurityMode mode) {
		synchronized(mutex) {
			websecuritymode = mode;
			Context.dictionary.WriteNode("features/security/portal/mode", mode.toString());
		}
	}

	public boolean GetLockUSBHID() {
		boolean retval = false;
		synchronized(mutex) {
			retval = lockusbhid;
		}
		return retval;
	}
	/**
	 * The script runs while the mutex is held, so other users of the lock wait until it exits.
	 */
	public void SetLockUSBHID(boolean value) {
		synchronized(mutex) {
			lockusbhid = value;
			LockUSBHID(value);
			Context.dictionary.WriteBoolean("features/security/hid/lock", value);
		}
	}
	
	/**
	 * Waits for the script to finish; a failure is only logged, and the stored flag stays as set.
	 */
	private void LockUSBHID(boolean value) {
		if(value)
		{
			Context.log.info("Locking USB HID Devices");
			try {
				Process p = Runtime.getRuntime().exec("/opt/scripts/disablekeyboardandmouse");
				p.waitFor();
			} catch (InterruptedException | IOException e) {
				Context.log.severe("Error: Failed to lock USB HID devices");
			}

		}
		else
		{
			Context.log.info("Unlocking USB HID Devices");
			try {
				Process p = Runtime.getRuntime().exec("/opt/scripts/enablekeyboardandmouse");
				p.waitFor();
			} catch (InterruptedException | IOException e) {
				Context.log.severe("Error: Failed to enable USB HID devices");
			}

		}
	}
	
	
}
