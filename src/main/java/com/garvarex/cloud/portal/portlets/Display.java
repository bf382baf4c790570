/*
 * Builds the display-control page of the portal and ties each widget to the shared
 * DisplaySettings.INSTANCE or to Context.devicestate, so a change is stored as soon as the
 * widget's value-change listener fires. The constructor creates the outer panel and the left
 * column; Init attaches it and calls Build. Build adds the right information column and the
 * Control, CEC, Relay and Trigger I/O panels, fills the settings combos through ConfigureWidgets,
 * then creates the RS-232, IP and command panels and shows only those that match the saved control
 * type. Send buttons unescape the typed command into one byte per character. The bytes go to a TCP
 * client for IP control, or to UDP clients aimed at the slave address for RS-232 control after the
 * serial parameters are pushed with internal commands.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.event.FieldEvents.BlurEvent;
import com.vaadin.event.FieldEvents.BlurListener;
import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.AbstractTextField.TextChangeEventMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Set;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.displaycontrol.CommandsDatabase;
import com.garvarex.cloud.displaycontrol.HdbtPortSettings;
import com.garvarex.cloud.portal.components.CheckBoxForm;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zFile;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zStrUtils;
import com.garvarex.tools.zTcpSocketClient;
import com.garvarex.tools.zUDPSocketClient;

import java.io.File;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;

/**
 * Widgets are kept as fields so that listeners created in one build step can reach widgets created
 * in another. The constructor must run before Init, and Init should run only once, because Build
 * adds new panels and listeners every time it is called.
 */
public class Display extends zPortlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set as the portlet content in Init; it holds the columns layout, whose first child is
	 * mainContent (left column) and whose second is rightPaneContent (information).
	 */
	Panel panel_holder;
	VerticalLayout mainContent;
	VerticalLayout rightPaneContent;
	HorizontalLayout columns;
	zTelyCloudPortalUI mainui;
	
	/**
	 * Pixel sizes for the information panel and the left-column panels built in this class;
	 * panelheight is applied only to the information panel.
	 */
	int panelwidth = 450;
	int panelheight = 400;

	// items in settings panel
	zPanel panel_settings;
	FormLayout layout_settings;
	CheckBoxForm check_autoswitch;
	CheckBoxForm checkAutoPowerOnOff;
	CheckBoxForm check_powerbuttonlock;
	ComboBox combo_lampcooldowntimer;
	ComboBox combo_displaywarmuptimer;
	ComboBox combo_autopowerofftimer;
	ComboBox comboControlType;
	ComboBox combo_volumemute;
	Label label_note;
	ComboBox relayPulseDurationCombo;

	// items in the info panel
	zPanel panel_info;
	VerticalLayout layout_infopanel;
	Label label_info;
	
	zPanel panelRS;
	
	FormLayout layoutRS;
	Panel panelRSCmds;
	VerticalLayout layoutRSParamsCmd;
	ComboBox comboRS232;
	HorizontalLayout layoutRSParams;
	ComboBox lbBaudRate;
	ComboBox comboxBaudRate;
	/**
	 * The serial-port combos use these strings as item ids. Listeners parse numeric ones back with
	 * Integer.parseInt, and saved ints are formatted with %d before selection, so a stored 19200
	 * selects the item "19200".
	 */
	String[] baudRate = new String[] { "9600", "14400", "19200", "38400", "57600", "115200", };
	String[] dataBits = new String[] { "7", "8" };
	String[] stopBits = new String[] { "1", "2" };
	/**
	 * Flow control and parity are stored as the chosen strings themselves; parity becomes a
	 * numeric code only when a port command is built.
	 */
	String[] flowCtrl = new String[] { "none" };
	String[] parity = new String[] { "none", "even", "odd" };
	HorizontalLayout layoutRSCmd;
	Label labelRsCmd;
	TextArea txtArRsCmd;
	Button butnSendRs;
	
	zPanel panelIp;
	FormLayout layoutIp;
	Panel paneIpCmds;
	Label inputIpCmd;
	TextArea txtArIpCmd;
	Button butnSendIp;
	private ComboBox comboxDataBits;
	private ComboBox comboxStopBit;
	private ComboBox comboxParity;
	private ComboBox comboxFlowCtrl;
	private FormLayout layoutIpForm;
	private TextField txtFldIpAdr;
	private TextField txtFldIpPort;
	private Button butnTimerTest;
	private HorizontalLayout layoutIpCmd;
	/**
	 * Result of the last port text-change check; the port value-change listener stores the port
	 * only while this is true, so text such as "70000" that failed the range check is not saved.
	 */
	private boolean validPort = true;
	
	zPanel panelIpRsCmd;
	FormLayout layoutIpRsCmd;
	Panel paneIpRsCommands;
	Label labelDispCmds;
	TextField txtFldON;
	Button butnSendON;
	TextField txtFldOFF;
	Button butnSendOFF;
	TextField txtFldVolPlus;
	Button butnSendVolPlus;
	TextField txtFldVolMinus;
	Button butnSendVolMinus;
	TextField txtFldMute;
	Button butnSendMute;
	
	ComboBox combo_manufacturers;
	ComboBox combo_products;
	ComboBox combo_model;
	
	HorizontalLayout layoutCmdButtonGrp;
	private Button butnSaveCmd;
	private Button butnRevertCmd;
	
	
	public Label lablelCmdTest;
	public Label lablelCmdResponse;
	private Label labelCmdHint;
	
	/**
	 * Character limit used only for the caption countdown in the two command text areas.
	 */
	final int cmdLineLength = 1024;	
	
	DisplaySettings dispSettings;

	/**
	 * Holds the IP address and port fields while their input is invalid; the blur and text-change
	 * listeners add a field on failure and remove it once it passes.
	 */
	Set<Object> errors = new HashSet<>();
	
	/**
	 * Each send creates a new client and replaces the reference, so these fields point only to the
	 * most recent connection.
	 */
	zTcpSocketClient tcpSocket =null;
	zUDPSocketClient udpSocket = null;

	HdbtPortSettings hdbtSettings = null; 
	String[] portParams;
	
	// ctor
	public Display()
	{
		Context.log.info("Display: ctor entered");

		// ui comes from the base class; the cast gives access to Push, which showTcpServerResponse
		// calls after changing a widget.
		mainui = (zTelyCloudPortalUI) ui;

		ShowTitlebar(false);

		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");

		panel_holder = new Panel();
		panel_holder.setSizeFull();

		mainContent = new VerticalLayout();

		// The horizontal layout holds two columns: mainContent on the left and, once Build runs,
		// rightPaneContent on the right.
		panel_holder.setContent(columns = new HorizontalLayout()); // cols
		columns.setMargin(true);
		columns.addComponent(mainContent = new VerticalLayout()); // col-0
		mainContent.setMargin(true);
		mainContent.setSizeUndefined();
		// Full width with undefined height lets the left column grow to fit its stacked panels.
		mainContent.setWidth("100%");
		
		// Shared settings object that supplies every initial value here and receives most widget
		// changes, so edits on this page are visible to any other code reading the same instance.
		dispSettings = DisplaySettings.INSTANCE;
	}

	//
	// Init
	//
	@Override
	public void Init()
	{
		setContent(panel_holder);
		
		// Build adds the remaining panels and listeners; calling it again would add a second set.
		Build();
	}

	//
	// Build
	//
	void Build()
	{
		// col-0
		mainContent.setSpacing(true);

		// col-1
		columns.addComponent(rightPaneContent = new VerticalLayout()); // col-1
		// The right column receives only the information panel.
		rightPaneContent.setMargin(true);
		rightPaneContent.setWidth("100%");

		// add the information panel to col-1
		rightPaneContent.addComponent(panel_info = new zPanel("Information"));
		panel_info.addStyleName("borderless");
		layout_infopanel = new VerticalLayout();
		layout_infopanel.setMargin( new MarginInfo(false,true,true,true) );
		panel_info.setContent(layout_infopanel);

		layout_infopanel.setSizeUndefined();
		layout_infopanel.setWidth(panelwidth, Unit.PIXELS);
		// The panel is fixed at panelwidth by panelheight, 450 by 400 pixels, while the inner
		// layout has undefined height, so the layout may be taller than the panel that holds it.
		layout_infopanel.addStyleName("scrolling");

		panel_info.setSizeUndefined();
		panel_info.setWidth(panelwidth, Unit.PIXELS);
		panel_info.setHeight(panelheight, Unit.PIXELS);

		label_info = new Label();
		label_info.setContentMode(ContentMode.HTML);
		// The help text is read from a file under WEB-INF through the servlet context's real path
		// and shown in HTML mode, so its markup is rendered, not escaped.
		File label_file = new File(Context.servletcontext.getRealPath("/WEB-INF/Scripts/SW510W_BYOD/displayinfo.html"));
		String label_contents = zFile.GetString(label_file);
		label_info.setValue(label_contents);
		label_info.setHeight("100%");
		layout_infopanel.addComponent(label_info);

		// items to col-0
		mainContent.addComponent(panel_settings = new zPanel("Control"));
		
		// Left-column order is Control, CEC, Relay, Trigger I/O, then RS-232, IP and the command
		// panel added further down by the add methods.
		mainContent.addComponent( genCECPanel() );
		
		mainContent.addComponent( genRelayPanel() );
		mainContent.addComponent( genGPIOTriggerPanel() );
		
		VerticalLayout layout_settingspanel;
		panel_settings.setContent(layout_settingspanel = new VerticalLayout());
		layout_settingspanel.addComponent(label_note = new Label());
		label_note.setContentMode(ContentMode.HTML);
		label_note.setValue("<center>If auto switching is not enabled,</br>auto power on/off functionality will not work</center></br>");
		label_note.setWidth("100%");
		label_note.setHeightUndefined();
		
		layout_settingspanel.addComponent(layout_settings = new FormLayout());
		layout_settings.setStyleName("zpanelformlayout");
		panel_settings.setSizeUndefined();
		panel_settings.setWidth(panelwidth, Unit.PIXELS);

		layout_settings.setSpacing(true);
		layout_settings.setMargin(true);

		// The AutoSwitch checkbox exists only on the SW510W model; on other models
		// check_autoswitch stays null, so any code touching it must check the model first.
		if(Context.model == Product.Model.SW510W)
		{
			layout_settings.addComponent(check_autoswitch = new CheckBoxForm("AutoSwitch"));
			// With a matrix-mode flag other than 2 the box mirrors the device's auto-switch state.
			// With flag 2 it is disabled and cleared when both the static source and static output
			// are "None"; otherwise it also mirrors the device state.
			if(dispSettings.getMatrixModeFlag() != 2){
				check_autoswitch.setEnabled(true);
				check_autoswitch.setValue(Context.devicestate.GetAutoSwitch());
			}else{
				if("None".equals(dispSettings.getMatrixStaticSource()) && "None".equals(dispSettings.getMatrixStaticOutput())){
					check_autoswitch.setEnabled(false);
					check_autoswitch.setValue(false);
				}else{
					check_autoswitch.setEnabled(true);
					check_autoswitch.setValue(Context.devicestate.GetAutoSwitch());
				}	
		   }
			// Attached after the initial setValue, so loading does not call SetAutoSwitch; only
			// later changes do.
			check_autoswitch.addValueChangeListener(new ValueChangeListener()
			{
				@Override
				public void valueChange(ValueChangeEvent event)
				{
					boolean autosw = check_autoswitch.getValue();
					Context.devicestate.SetAutoSwitch(autosw);
				}
			});
		}
		
		layout_settings.addComponent(checkAutoPowerOnOff = new CheckBoxForm("Display Auto Power"));
		checkAutoPowerOnOff.setValue( dispSettings.getAutoPowerOffFlag() );
		// Auto power can be changed only when the matrix-mode flag is 0; for any other flag the
		// box shows the saved value but is disabled.
		checkAutoPowerOnOff.setEnabled( dispSettings.getMatrixModeFlag() == 0 );
		
		checkAutoPowerOnOff.addValueChangeListener(new ValueChangeListener()
		{
			@Override
			public void valueChange(ValueChangeEvent event)
			{
				boolean flag = checkAutoPowerOnOff.getValue();
				dispSettings.setAutoPowerOffFlag(flag);
				
				// The flag is logged as 1 or 0 with the saved timeout, e.g. checking the box with
				// a 900-second timeout logs "flag=1, timeout=900".
				String logMsg = String.format("Display: ->> ++ autopower flag=%d, timeout=%d", flag ? 1 : 0, dispSettings.getAutoPowerOffTime() );
				Context.log.info(logMsg);
				
				// Only switching the option on calls triggerAutoOff; switching it off just stores
				// the flag.
				if( flag )
					Context.devicestate.triggerAutoOff();
			}
		});

		// items in the settings panel to col-0
		
		layout_settings.addComponent(combo_lampcooldowntimer = new ComboBox("Lamp Cool Down Timer (15-300 sec)"));
		// As the labels say, ConfigureWidgets fills these two combos with one item per second from
		// 15 to 300.
		layout_settings.addComponent(combo_displaywarmuptimer = new ComboBox("Display Warm-Up Timer (15-300 sec)"));
		layout_settings.addComponent(combo_autopowerofftimer = new ComboBox("Auto Power Off Timer"));
		layout_settings.addComponent(comboControlType = new ComboBox("Control Type"));
		layout_settings.addComponent(combo_volumemute = new ComboBox("Volume / Mute"));
		
		// Must run after the five combos above exist, because it fills and selects them. Its
		// control-type listener refers to panelIp, panelRS and panelIpRsCmd, which are created
		// just below and exist by the time a later change fires it.
		ConfigureWidgets();
		
		// service panels to col-0
		addRS232Panel();
		panelRS.setVisible(false);
		
		addIPPanel();
		panelIp.setVisible(false);
		
		addIpRsCommandPanel();
		panelIpRsCmd.setVisible(false);
		
		String value = dispSettings.getControlType();
		// "IP" shows the IP and command panels, and "RS-232" shows the RS-232 and command panels.
		// For "CEC" or any other value the outer test needs panelRS visible, which it is not right
		// after the hiding above, so all three stay hidden. A null control type would throw
		// NullPointerException on equals.
		if(value.equals("IP")){
			if(null != panelIp && !panelIp.isVisible() ){
				panelIp.setVisible(true);
				panelRS.setVisible(false);
				panelIpRsCmd.setVisible(true);
			}
		}else if(value.equals("RS-232")){
			if(null != panelRS && !panelRS.isVisible() ){
				panelIp.setVisible(false);
				panelRS.setVisible(true);
				panelIpRsCmd.setVisible(true);
			}
		}else{
			if(null != panelRS && panelRS.isVisible() ){
				if(null != panelIp && !panelIp.isVisible() ){
					panelIp.setVisible(false);
					panelRS.setVisible(false);
					panelIpRsCmd.setVisible(false);
				}
			}
		}
	}

	/**
	 * The On/Off buttons are enabled from the output states the MCU reports while the panel is
	 * built; nothing here refreshes them afterwards.
	 */
	private zPanel genCECPanel(){
		final zPanel panel_cec = new zPanel("CEC");
		
		final FormLayout layoutCec;
		panel_cec.setContent(layoutCec = new FormLayout());
		panel_cec.setSizeUndefined();
		panel_cec.setWidth(panelwidth, Unit.PIXELS);
		layoutCec.setSpacing(false);
		layoutCec.setMargin(true);
		
		Panel panelCecCommands;
		layoutCec.addComponent(panelCecCommands = new Panel("<B>CEC Commands</B>"));
		panelCecCommands.setStyleName("borderless");
		panelCecCommands.setCaptionAsHtml(true);
		
		// this set the vbox and margins/padding
		VerticalLayout layoutCecCommands;
		panelCecCommands.setContent(layoutCecCommands = new VerticalLayout());
		layoutCecCommands.setMargin(false);
		layoutCecCommands.setMargin(true);
		
		Panel panelPower;
		layoutCecCommands.addComponent(panelPower = new Panel("<B>Power</B>"));
		panelPower.setStyleName("borders");
		panelPower.setCaptionAsHtml(true);
		HorizontalLayout layoutInput;
		panelPower.setContent( layoutInput=new HorizontalLayout() );
		layoutInput.setMargin(true);
		layoutInput.setSpacing(true);
		
		HorizontalLayout layoutCecPower0;
		layoutInput.addComponent( layoutCecPower0=new HorizontalLayout());
		layoutCecPower0.setMargin(true);
		layoutCecPower0.setSpacing(true);
		Label labelCecPower0;
		layoutCecPower0.addComponent( labelCecPower0=new Label("HDBaseT") );
		Button buttonCecOn0;
		layoutCecPower0.addComponent( buttonCecOn0=new Button("On") );
		Button buttonCecOff0;
		layoutCecPower0.addComponent( buttonCecOff0=new Button("Off") );
		layoutCecPower0.setComponentAlignment(labelCecPower0, Alignment.MIDDLE_LEFT);
		
		// The HDBaseT row is tied to output 1 and the HDMI row to output 0. Each pair is enabled
		// only when getOutputStateMCU reports "true" for its output; each call runs one internal
		// command, four in total for this panel.
		buttonCecOn0.setEnabled( getOutputStateMCU(1) );
		buttonCecOff0.setEnabled( getOutputStateMCU(1) );
		
		HorizontalLayout layoutCecPower1;
		layoutInput.addComponent( layoutCecPower1=new HorizontalLayout());
		layoutCecPower1.setMargin(true);
		layoutCecPower1.setSpacing(true);
		Label labelCecPower1;
		layoutCecPower1.addComponent( labelCecPower1=new Label("HDMI") );
		Button buttonCecOn1;
		layoutCecPower1.addComponent( buttonCecOn1=new Button("On") );
		Button buttonCecOff1;
		layoutCecPower1.addComponent( buttonCecOff1=new Button("Off") );
		layoutCecPower1.setComponentAlignment(labelCecPower1, Alignment.MIDDLE_LEFT);
		
		buttonCecOn1.setEnabled( getOutputStateMCU(0) );
		buttonCecOff1.setEnabled( getOutputStateMCU(0) );
		
		// Each button runs a TrigCEC internal command, index 0 for HDBaseT and 1 for HDMI, and
		// ignores the reply. When the saved control type is CEC it also calls Command_Display_Set
		// with 1 for On or 0 for Off.
		buttonCecOn0.addClickListener(new ClickListener() {
			@Override
			public void buttonClick(ClickEvent event) 
			{
			    String str = String.format("TrigCEC0 on");
				Context.log.info("Command: " + str);
				Command_InternalCommand cmd = new Command_InternalCommand(str);
				cmd.execute(null, null);
				if( dispSettings.getControlType().equals("CEC") ) {
					Command_Display_Set.execute(1);
				}
			}
		});

		buttonCecOff0.addClickListener(new ClickListener() {
			@Override
			public void buttonClick(ClickEvent event) 
			{
			    String str = String.format("TrigCEC0 off");
			    Command_InternalCommand cmd = new Command_InternalCommand(str);
				Context.log.info("Command: " + str);
				cmd.execute(null, null);
				if( dispSettings.getControlType().equals("CEC") ) {
					Command_Display_Set.execute(0);
				}
			}
		});

		buttonCecOn1.addClickListener(new ClickListener() {
			@Override
			public void buttonClick(ClickEvent event) 
			{
			    String str = String.format("TrigCEC1 on");
			    Command_InternalCommand cmd = new Command_InternalCommand(str);
				cmd.execute(null, null);
				if( dispSettings.getControlType().equals("CEC") ) {
					Command_Display_Set.execute(1);
				}
			}
		});

		buttonCecOff1.addClickListener(new ClickListener() {
			@Override
			public void buttonClick(ClickEvent event) 
			{
			    String str = String.format("TrigCEC1 off");
			    Command_InternalCommand cmd = new Command_InternalCommand(str);
				Context.log.info("Command: " + str);
				cmd.execute(null, null);
				if( dispSettings.getControlType().equals("CEC") ) {
					Command_Display_Set.execute(0);
				}
			}
		});
		
		return panel_cec;
	}
	
	
	/**
	 * The momentary checkbox writes to the display settings, while the pulse-duration combo reads
	 * from and writes to Context.devicestate.
	 */
	zPanel genRelayPanel(){
		zPanel zp = new zPanel("Relay");
		zp.setSizeUndefined();		
		zp.setWidth(panelwidth,Unit.PIXELS);
		
		final FormLayout layout = new FormLayout();
		layout.setSpacing(false);
		layout.setMargin(true);
		layout.setStyleName("zpanelformlayout");

		CheckBoxForm momentaryOptionChkbox = new CheckBoxForm("Enable Momentary Relay");
		momentaryOptionChkbox.addValueChangeListener( new ValueChangeListener()
			{
				@Override
				public void valueChange(ValueChangeEvent event) 
				{
					// The cast assumes the checkbox holds a Boolean.
					dispSettings.setRelayMomentaryFlag( (Boolean)event.getProperty().getValue() );
				}
			});
		
		// Unlike the combos elsewhere, the listener is registered before the initial setValue, so
		// any change event the load produces goes straight back to setRelayMomentaryFlag with the
		// value just read.
		momentaryOptionChkbox.setValue( dispSettings.getRelayMomentaryFlag() );
		
		relayPulseDurationCombo = new ComboBox("Relay Pulse Duration");
		relayPulseDurationCombo.setNullSelectionAllowed(false);
		relayPulseDurationCombo.setTextInputAllowed(false);
		relayPulseDurationCombo.setWidth("100%");

		// Item ids are the Integers 1 to 60 with captions such as "45 Seconds"; the listener casts
		// the chosen id back to Integer for SetRelayPulseDuration.
		for (int i = 1; i <= 60; ++i) {
			relayPulseDurationCombo.addItem(i);
			relayPulseDurationCombo.setItemCaption(i, i + " Seconds");
		}

		relayPulseDurationCombo.setValue( Context.devicestate.GetRelayPulseDuration() );
		
		relayPulseDurationCombo.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				Context.devicestate.SetRelayPulseDuration((Integer)event.getProperty().getValue());
			}
		});
		
		layout.addComponent(momentaryOptionChkbox);
		layout.addComponent(relayPulseDurationCombo);
		zp.setContent(layout);

		return zp;
	}
	
	
	/**
	 * As in the relay panel, both checkbox listeners are registered before the saved values are
	 * loaded, so a change event on load writes the same value back.
	 */
	zPanel genGPIOTriggerPanel(){
		zPanel zp = new zPanel("Trigger I/O");
		zp.setSizeUndefined();		
		zp.setWidth(panelwidth,Unit.PIXELS);
		
		final FormLayout layout = new FormLayout();
		layout.setSpacing(false);
		layout.setMargin(true);
		layout.setStyleName("zpanelformlayout");
		
		CheckBoxForm pwrOffChkbox = new CheckBoxForm("Enable Power Off");
		pwrOffChkbox.addValueChangeListener( new ValueChangeListener()
			{
				@Override
				public void valueChange(ValueChangeEvent event) 
				{
					dispSettings.setTriggerPwrOff( (Boolean)event.getProperty().getValue() );
				}
			});
		pwrOffChkbox.setValue( dispSettings.getTriggerPwrOff() );
		
		CheckBoxForm pwrOnChkbox = new CheckBoxForm("Enable Power On");
		pwrOnChkbox.addValueChangeListener( new ValueChangeListener()
			{
				@Override
				public void valueChange(ValueChangeEvent event) 
				{
					dispSettings.setTriggerPwrOn( (Boolean)event.getProperty().getValue() );
				}
			});
		pwrOnChkbox.setValue( dispSettings.getTriggerPwrOn() );
		
		layout.addComponent(pwrOffChkbox);
		layout.addComponent(pwrOnChkbox);
		zp.setContent(layout);
		
		return zp;
	}
	
	//
	// Initialize the settings widgets and set up servicing
	//
	void ConfigureWidgets()
	{
		// Null selection and typing are off, so a user can only pick one of the added items, which
		// keeps the Integer casts in the listeners valid.
		combo_lampcooldowntimer.setNullSelectionAllowed(false);
		combo_lampcooldowntimer.setTextInputAllowed(false);
		combo_lampcooldowntimer.setWidth("100%");

		// Item ids are the Integers 15 through 300 inclusive, 286 items, captioned like "120
		// seconds"; the warm-up combo below uses the same list.
		for (int i = 15; i <= 300; ++i) {
			combo_lampcooldowntimer.addItem(i);
			combo_lampcooldowntimer.setItemCaption(i, String.format("%d seconds", i));
		}

		combo_lampcooldowntimer.setValue( dispSettings.getCooldownTime() );
		
		// Attached after setValue, so loading does not rewrite the saved time; the other combos in
		// this method follow the same order.
		combo_lampcooldowntimer.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				int v = (Integer)combo_lampcooldowntimer.getValue();
				dispSettings.setCooldownTime(v);
			}
		});
		
		combo_displaywarmuptimer.setNullSelectionAllowed(false);
		combo_displaywarmuptimer.setTextInputAllowed(false);
		combo_displaywarmuptimer.setWidth("100%");

		for (int i = 15; i <= 300; ++i) {
			combo_displaywarmuptimer.addItem(i);
			combo_displaywarmuptimer.setItemCaption(i, String.format("%d seconds", i));
		}

		combo_displaywarmuptimer.setValue( dispSettings.getWarmupTime() );
		
		combo_displaywarmuptimer.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				int v = (Integer)combo_displaywarmuptimer.getValue();
				dispSettings.setWarmupTime(v);
			}
		});
		
		combo_autopowerofftimer.setNullSelectionAllowed(false);
		combo_autopowerofftimer.setTextInputAllowed(false);
		combo_autopowerofftimer.setWidth("100%");

		// All ids are seconds. 15 to 55 in steps of 5 gives 9 items; 60 to 300 in steps of 60 is
		// shown as 1 to 5 minutes; 600 to 3300 in steps of 300 as 10 to 55 minutes; 3600 to 28800
		// in steps of 3600 as 1 to 8 hours; 32 items in all. For example 1800 is captioned "30
		// minute", since 1800 / 60 = 30, and captions keep the singular unit.
		for (int i = 15; i <= 55; i += 5) {
			combo_autopowerofftimer.addItem(i);
			combo_autopowerofftimer.setItemCaption(i, String.format("%d seconds", i));
		}
		for (int i = 60; i <= 300; i += 60) {
			combo_autopowerofftimer.addItem(i);
			combo_autopowerofftimer.setItemCaption(i, String.format("%d minute", i / 60));
		}
		for (int i = 600; i <= 3300; i += 300) {
			combo_autopowerofftimer.addItem(i);
			combo_autopowerofftimer.setItemCaption(i, String.format("%d minute", i / 60));
		}
		for (int i = 3600; i <= 28800; i += 3600) {
			combo_autopowerofftimer.addItem(i);
			combo_autopowerofftimer.setItemCaption(i, String.format("%d hour", i / 3600));
		}

		int id = dispSettings.getAutoPowerOffTime();
		// The saved seconds are looked up among these ids, e.g. 900 selects "15 minute".
		combo_autopowerofftimer.select(id);

		combo_autopowerofftimer.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				int i = (Integer)combo_autopowerofftimer.getValue();
				dispSettings.setAutoPowerOffTime(i);
			}
		});
		
		// Items are the three type strings themselves; the saved type is selected before the
		// listener is attached, so loading does not rerun the panel switching.
		comboControlType.setNullSelectionAllowed(false);
		comboControlType.setTextInputAllowed(false);
		comboControlType.setWidth("100%");
		comboControlType.addItem("RS-232");
		comboControlType.addItem("IP");
		comboControlType.addItem("CEC");
		comboControlType.setValue(dispSettings.getControlType());
		// Reads the old volume/mute choice before saving the new control type, then rebuilds the
		// volume/mute list. That combo's own listener is attached at the end of this method, so
		// each select made here also saves the chosen entry.
		comboControlType.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event){
				if(null != comboControlType.getValue()){
					String value = (String)comboControlType.getValue();
					String volMute = dispSettings.getVolumeMute();
					dispSettings.setControlType(value);
					// The IP and RS-232 branches act only when their own panel is hidden. Each
					// replaces the volume list with "Audio Out" plus the type's own entry and
					// keeps the old choice only if it equals that entry; switching from RS-232
					// with "RS-232" chosen to IP therefore selects and saves "Audio Out".
					if(value.equals("IP")){
						if(null != panelIp && !panelIp.isVisible() ){
							panelIp.setVisible(true);
							panelRS.setVisible(false);
							panelIpRsCmd.setVisible(true);
							
							combo_volumemute.removeAllItems();
							combo_volumemute.addItem("Audio Out");
							combo_volumemute.addItem("IP");
							combo_volumemute.setEnabled(true);
							if(volMute.equals("IP")){
								combo_volumemute.select(volMute);
							}else{
								combo_volumemute.select("Audio Out");
							}
						}
						
					}else if(value.equals("RS-232")){
						if(null != panelRS && !panelRS.isVisible() ){
							panelIp.setVisible(false);
							panelRS.setVisible(true);
							panelIpRsCmd.setVisible(true);
							
							combo_volumemute.removeAllItems();
							combo_volumemute.addItem("Audio Out");
							combo_volumemute.addItem("RS-232");
							combo_volumemute.setEnabled(true);
							if(volMute.equals("RS-232")){
								combo_volumemute.select(volMute);
							}else{
								combo_volumemute.select("Audio Out");
							}
						}
				   }else{
				    // For CEC all three panels are hidden and volume/mute is fixed to a disabled
				    // "Audio Out". The list is not cleared here, and adding an id that is already
				    // present does not create a second one.
				    panelIp.setVisible(false);
				    panelRS.setVisible(false);
				    panelIpRsCmd.setVisible(false);
				    
					combo_volumemute.addItem("Audio Out");
					combo_volumemute.select("Audio Out");
					combo_volumemute.setEnabled(false);

			     }
			}	
			}
		});
		comboControlType.setImmediate(true);
				
		combo_volumemute.setNullSelectionAllowed(false);
		combo_volumemute.setTextInputAllowed(false);
		combo_volumemute.setWidth("100%");
		// ID caption mode shows the item ids, "Audio Out", "IP" or "RS-232", as their captions.
		combo_volumemute.setItemCaptionMode(ItemCaptionMode.ID);
		
		comboControlType.setImmediate(true);
		// The initial list always has "Audio Out" plus the entry for the saved control type. A
		// saved choice that belongs to the other type falls back to "Audio Out"; e.g. type RS-232
		// with a saved "IP" selects "Audio Out". For CEC the combo is disabled on "Audio Out".
		combo_volumemute.addItem("Audio Out");
		String currSel = dispSettings.getVolumeMute();
		if(dispSettings.getControlType().equals("RS-232")){
			combo_volumemute.addItem("RS-232");
			if(currSel.equals("IP")){
				combo_volumemute.select("Audio Out");
			}else{
				combo_volumemute.select(currSel);
			}
		}else if(dispSettings.getControlType().equals("IP")){
			combo_volumemute.addItem("IP");
			if(currSel.equals("RS-232")){
				combo_volumemute.select("Audio Out");
			}else{
				combo_volumemute.select(currSel);
			}
		}else{
			combo_volumemute.addItem("Audio Out");
			combo_volumemute.select("Audio Out");
			combo_volumemute.setEnabled(false);
		}
		combo_volumemute.setValue(dispSettings.getVolumeMute());
		// Attached last, after the initial selection, so loading does not rewrite the saved
		// choice, while later selects made by the control-type listener are saved.
		combo_volumemute.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event){
				String s = (String)combo_volumemute.getValue();
				dispSettings.setVolumeMute(s);
			}
		});
	}

	/**
	 * Sends "GetOutputState <n>" as an internal command and returns true only when the trimmed
	 * reply is exactly "true"; any other reply, including "True" or an error text, gives false,
	 * and a null reply would throw on trim.
	 */
	private boolean getOutputStateMCU(int output) {
		String queryStr = String.format("GetOutputState %d", output);
		Command_InternalCommand cmd = new Command_InternalCommand(queryStr);
		String res = cmd.execute(null, null).trim();

		return res.equals("true");
	}

	private void addRS232Panel() {
		// This local panelwidth hides the field of the same name with the same 450 pixels; the IP
		// and command panels do the same.
		final int panelwidth = 450;

		panelRS = new zPanel("RS-232");
		
		mainContent.addComponent(panelRS);
		layoutRS = new FormLayout();
		panelRS.setContent( layoutRS );
		layoutRS.setStyleName("zpanelformlayout");
		panelRS.setSizeUndefined();
		panelRS.setWidth(panelwidth, Unit.PIXELS);
		layoutRS.setSpacing(true);
		layoutRS.setMargin(true);

		comboxBaudRate = new ComboBox();
		comboxBaudRate.setNullSelectionAllowed(false);
		comboxBaudRate.setTextInputAllowed(false);
		comboxBaudRate.setWidth("100%");
		comboxBaudRate.setCaption("Baud Rate");
		comboxBaudRate.setInvalidAllowed(false);
		comboxBaudRate.addItems(baudRate);
		// The stored baud rate is formatted to its string id, e.g. 57600 becomes "57600"; the
		// listener parses the chosen string back to an int.
		comboxBaudRate.select(String.format("%d", dispSettings.getRsBaudRate() ));
		comboxBaudRate.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				String s = (String)comboxBaudRate.getValue();
				dispSettings.setRsBaudRate( Integer.parseInt(s) );
			}
		});
		
		comboRS232 = new ComboBox();
        comboRS232.setNullSelectionAllowed(false);
        comboRS232.setTextInputAllowed(false);
        comboRS232.setWidth("100%");
        comboRS232.setCaption("RS232 Mode");
        comboRS232.setInvalidAllowed(false);

        // Items are the DeviceState.RS232Mode constants with readable captions. The listener
        // stores the constant's getValue() in device state, and sendCommandRs232 reads the mode
        // back through GetRS232ModeEnum to choose its outputs.
        comboRS232.addItem(DeviceState.RS232Mode.HDBASET);
        comboRS232.addItem(DeviceState.RS232Mode.LOCAL);
        comboRS232.addItem(DeviceState.RS232Mode.BOTH);
        comboRS232.setItemCaption(DeviceState.RS232Mode.HDBASET, "HDBaseT RS232 Only");
        comboRS232.setItemCaption(DeviceState.RS232Mode.LOCAL, "Local RS232 Only");
        comboRS232.setItemCaption(DeviceState.RS232Mode.BOTH, "Both");
        comboRS232.setValue(Context.devicestate.GetRS232ModeEnum());

        comboRS232.addValueChangeListener(new ValueChangeListener()
        {
            @Override
            public void valueChange(ValueChangeEvent event)
            {
                DeviceState.RS232Mode mode = (DeviceState.RS232Mode) event.getProperty().getValue();
                Context.devicestate.SetRS232Mode(mode.getValue());
            }
        });
        
		comboxDataBits = new ComboBox();
		comboxDataBits.setNullSelectionAllowed(false);
		comboxDataBits.setTextInputAllowed(false);
		comboxDataBits.setWidth("100%");
		comboxDataBits.setCaption("Data Bits");
		comboxDataBits.setInvalidAllowed(false);
		comboxDataBits.addItems(dataBits);
		comboxDataBits.select(String.format("%d", dispSettings.getRsDataBits() ));
		comboxDataBits.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				String s = (String)comboxDataBits.getValue();
				dispSettings.setRsDataBits( Integer.parseInt(s) );
			}
		});
		
		comboxParity = new ComboBox();
		comboxParity.setNullSelectionAllowed(false);
		comboxParity.setTextInputAllowed(false);
		comboxParity.setWidth("100%");
		comboxParity.setCaption("Parity");
		comboxParity.setInvalidAllowed(false);
		comboxParity.addItems(parity);
		// Parity stays the string "none", "even" or "odd" until a port command is built.
		comboxParity.select(dispSettings.getRsParity());
		comboxParity.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				String s = (String)comboxParity.getValue();
				dispSettings.setRsParity( s );
			}
		});
		
		comboxStopBit = new ComboBox();
		comboxStopBit.setNullSelectionAllowed(false);
		comboxStopBit.setTextInputAllowed(false);
		comboxStopBit.setWidth("100%");
		comboxStopBit.setCaption("Stop Bits");
		comboxStopBit.setInvalidAllowed(false);
		comboxStopBit.addItems(stopBits);
		comboxStopBit.select(String.format("%d", dispSettings.getRsStopBit()));
		comboxStopBit.addValueChangeListener(new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				String s = (String)comboxStopBit.getValue();
				dispSettings.setRsStopBit( Integer.parseInt(s) );

			}
		});
		
		comboxFlowCtrl = new ComboBox();
		comboxFlowCtrl.setNullSelectionAllowed(false);
		comboxFlowCtrl.setTextInputAllowed(false);
		comboxFlowCtrl.setWidth("100%");
		comboxFlowCtrl.setCaption("Flow control");
		comboxFlowCtrl.setInvalidAllowed(false);
		comboxFlowCtrl.addItems(flowCtrl);
		comboxFlowCtrl.select(dispSettings.getRsFlowCtrl());
		comboxFlowCtrl.addValueChangeListener( new ValueChangeListener(){
			@Override
			public void valueChange(ValueChangeEvent event) {
				String s = (String) comboxFlowCtrl.getValue();
				dispSettings.setRsFlowCtrl( s );
			}
		});
		
	// These five combos are placed in the panel in this order: mode, baud rate, data bits, parity,
	// stop bits.
	layoutRS.addComponent(comboRS232);
	layoutRS.addComponent(comboxBaudRate);
	layoutRS.addComponent(comboxDataBits);
	layoutRS.addComponent(comboxParity);
	layoutRS.addComponent(comboxStopBit);
	
	layoutRSCmd = new HorizontalLayout();
	layoutRSCmd.setSpacing(true);
	layoutRSCmd.setMargin(true);
		
	txtArRsCmd = new TextArea( String.format("Command (up to %d characters)", cmdLineLength ) );
	txtArRsCmd.setWidth(100.0f, Unit.PERCENTAGE);
	txtArRsCmd.focus();
	txtArRsCmd.setInputPrompt("Enter a command");
	// EAGER mode sends a text change event as the user types, which keeps the caption countdown
	// current.
	txtArRsCmd.setTextChangeEventMode(TextChangeEventMode.EAGER);
	txtArRsCmd.focus();
	txtArRsCmd.setInputPrompt("Enter a command");
	txtArRsCmd.addTextChangeListener(new TextChangeListener()
	{
	    public void textChange(final TextChangeEvent event)
	    {
	        try
	        {
	            // The count uses the cursor position, not the text length. At position 1000 the
	            // caption reads "Command (24 characters left)"; at 0 it returns to the full-limit
	            // caption; at 1024 or beyond the cursor is moved to 1024. Any
	            // Validator.InvalidValueException thrown in the try is dropped, leaving the
	            // caption as it was.
	            int pos = event.getCursorPosition();
	            if ( pos == 0 )
	                txtArRsCmd.setCaption(String.format("Command (up to %d characters)", cmdLineLength ));
                else if ( pos > 0 && pos < cmdLineLength )
                {
	                String newCap = String.format("Command (%d characters left)", cmdLineLength - pos);
	                txtArRsCmd.setCaption( newCap );
                } else
	                txtArRsCmd.setCursorPosition( cmdLineLength );
	        } catch (Validator.InvalidValueException e)
	        {
	            // ignore
	        }
	    }
	});
	}
	
private void addIPPanel() {
	final int panelwidth = 450;
	
	panelIp = new zPanel("IP");

    mainContent.addComponent(panelIp);
	layoutIp = new FormLayout();
	panelIp.setContent( layoutIp );
	layoutIp.setStyleName("zpanelformlayout");
	panelIp.setSizeUndefined();
	panelIp.setWidth(panelwidth, Unit.PIXELS);
	layoutIp.setSpacing(true);
	layoutIp.setMargin(true);

	txtFldIpAdr = new TextField();
	txtFldIpAdr.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldIpAdr.setCaption("IP address");
	txtFldIpAdr.focus();
	// getIpAddr must not return null, since isEmpty is called on it; an empty address shows a
	// placeholder instead of a value.
	final String addr = dispSettings.getIpAddr();
	if( addr.isEmpty() )
		txtFldIpAdr.setInputPrompt("XXX.XXX.XXX.XXX");
	else
		txtFldIpAdr.setValue( addr );
	
	// Checked when the field loses focus. Only an address that passes ValidateIPV4Address is
	// saved; an invalid one stays in the field marked "Invalid", and the saved address keeps its
	// old value.
	txtFldIpAdr.addBlurListener(new BlurListener()
	{

		@Override
		public void blur(BlurEvent event)
		{
			if(!zNetworking.ValidateIPV4Address((String)txtFldIpAdr.getValue())){
				txtFldIpAdr.setComponentError( new UserError("Invalid") );
				errors.add(txtFldIpAdr);
			}else{
				dispSettings.setIpAddr( (String)txtFldIpAdr.getValue() );
				txtFldIpAdr.setComponentError( null );
				errors.remove(txtFldIpAdr);
			}
		}
	});
	
	
	txtFldIpPort = new TextField();
	txtFldIpPort.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldIpPort.setCaption("Port [0-65535]");
	// Five characters are enough for the largest port, 65535.
	txtFldIpPort.setMaxLength(5);
	txtFldIpPort.focus();
	txtFldIpPort.setValue(String.format("%d", dispSettings.getIpPort()));
	
	
    // Grouping is turned off so a port such as 8080 is formatted as "8080", not with a locale
    // group separator such as "8,080", which the plain parsing in the listeners would reject.
    StringToIntegerConverter plainIntegerConverter = new StringToIntegerConverter()
	{
	    @Override
	    protected java.text.NumberFormat getFormat(Locale locale)
	    {
	        NumberFormat format = super.getFormat(locale);
	        format.setGroupingUsed(false);
	        return format;
	    }
	};
	txtFldIpPort.setConverter(plainIntegerConverter);
	txtFldIpPort.addValidator( new IntegerRangeValidator( "The value has to be an integer between 0 and 65535", 0, 65535 ));
	txtFldIpPort.setNullRepresentation("");
	txtFldIpPort.setValidationVisible(true);
	txtFldIpPort.setTextChangeEventMode(TextChangeEventMode.LAZY);
	
	// The listener validates the raw text itself. "8080" passes and marks the port valid; "abc"
	// fails in Integer.valueOf and "70000" fails the 0-65535 validator, both leaving validPort
	// false. Empty text is handed to the validators as null.
	txtFldIpPort.addTextChangeListener( new TextChangeListener()
	{
		@Override
		public void textChange(TextChangeEvent event) 
		{
	        try
	        {
	            txtFldIpPort.setCursorPosition( event.getCursorPosition() );
	            final String text = event.getText();
	            final Integer value = ( text == null || text.isEmpty() ) ? null : Integer.valueOf( text );
	            for( Validator v : txtFldIpPort.getValidators() )
	                v.validate( value );
	            errors.remove(txtFldIpPort);
	            validPort = true;
            }catch(Validator.InvalidValueException | NumberFormatException e)
            {
            	validPort = false;
            	errors.add(txtFldIpPort);
            }
		}
	});
	 
	txtFldIpPort.addValueChangeListener( new ValueChangeListener()
	{	
		@Override
		public void valueChange(ValueChangeEvent event) 
		{
			// Stores only when the last text check passed. The text is parsed again, and anything
			// unparseable, such as an empty field, is stored as 0.
			if( validPort )
			{
				int iport = 0;
				String port = (String)txtFldIpPort.getValue();
				try
				{
					iport = Integer.parseInt( port );
				}catch( NumberFormatException e )
				{
					iport = 0;
				}
				dispSettings.setIpPort( iport );				
			}
		}
	});
	
	// Immediate mode sends the value to the server as soon as it changes, so the value-change
	// listener runs without a separate submit.
	txtFldIpPort.setImmediate(true);
	
	// Same countdown behaviour as the RS-232 command area; showTcpServerResponse also overwrites
	// this area with the server's reply.
	txtArIpCmd = new TextArea( String.format("Command (up to %d characters)", cmdLineLength ) );
	txtArIpCmd.setWidth(100.0f, Unit.PERCENTAGE);
	txtArIpCmd.setTextChangeEventMode(TextChangeEventMode.EAGER);
	txtArIpCmd.focus();
	txtArIpCmd.setInputPrompt("Enter a command");
	
	txtArIpCmd.addTextChangeListener(new TextChangeListener()
	{
	    public void textChange(final TextChangeEvent event)
	    {
	        try
	        {
	            int pos = event.getCursorPosition();
	            if ( pos == 0 )
	                txtArIpCmd.setCaption( String.format("Command (up to %d characters)", cmdLineLength) );
                else if ( pos > 0 && pos < cmdLineLength )
                {
	                String newCap = String.format("Command (%d characters left)", cmdLineLength - pos);
	                txtArIpCmd.setCaption( newCap );
                } else
	                txtArIpCmd.setCursorPosition( cmdLineLength );
	        } catch (Validator.InvalidValueException e)
	        {
	            // ignore
	        }
	    }
	});

	layoutIp.addComponent(txtFldIpAdr);
	layoutIp.addComponent(txtFldIpPort);
	layoutIp.addComponent(txtArIpCmd);
}

	
private void addIpRsCommandPanel() {
	final int panelwidth = 450;
	
	panelIpRsCmd = new zPanel("RS-232/IP Commands");

    mainContent.addComponent(panelIpRsCmd);
	layoutIpRsCmd = new FormLayout();
	panelIpRsCmd.setContent( layoutIpRsCmd );
	layoutIpRsCmd.setStyleName("zpanelformlayout");
	panelIpRsCmd.setSizeUndefined();
	panelIpRsCmd.setWidth(panelwidth, Unit.PIXELS);
	layoutIpRsCmd.setSpacing(true);
	layoutIpRsCmd.setMargin(true);
	
	combo_manufacturers = new ComboBox("Manufacturer");
	combo_manufacturers.setNullSelectionAllowed(true);
	combo_manufacturers.setTextInputAllowed(false);
	combo_manufacturers.setWidth("100%");
	// The manufacturer list is loaded once when the panel is built; products and models are
	// fetched from CommandsDatabase on demand. Only this combo allows a null choice, and clearing
	// it empties both lower lists.
	combo_manufacturers.addItems( CommandsDatabase.getManufacturers() );
	combo_manufacturers.addValueChangeListener( new ValueChangeListener()
	{
		@Override
		public void valueChange(ValueChangeEvent event) 
		{
			String value = (String)combo_manufacturers.getValue();
			if(null != value){
				Context.log.info("Getting Products for manufacturer: " + value );
				List<String> products = CommandsDatabase.getProducts(value);
				// Replacing the product items clears the product selection, and the products
				// listener ignores the resulting null.
				combo_products.removeAllItems();
				combo_products.addItems( products );
			}else{
				combo_products.removeAllItems();
				combo_model.removeAllItems();
			}
			

		}
	});
	
	layoutIpRsCmd.addComponent( combo_manufacturers );
	
	combo_products = new ComboBox("Products");
	combo_products.setNullSelectionAllowed(false);
	combo_products.setTextInputAllowed(false);
	combo_products.setWidth("100%");
	
	// Models load only when both manufacturer and product are set; if either is null the model
	// list keeps its current items.
	combo_products.addValueChangeListener( new ValueChangeListener()
	{
		@Override
		public void valueChange(final ValueChangeEvent event) 
		{
			final String manufacturer = (String)combo_manufacturers.getValue();
			final String product = (String)combo_products.getValue();
			
			if(null != manufacturer && null != product){
				Context.log.info("Getting Models for manufacturer: " + manufacturer + " product: " + product);
				final List<String> models = CommandsDatabase.getModels(manufacturer, product);
				combo_model.removeAllItems();
				combo_model.addItems( models );
			}
		}
	});
	
	layoutIpRsCmd.addComponent( combo_products );
	
	combo_model = new ComboBox("Model");
	combo_model.setNullSelectionAllowed(false);
	combo_model.setTextInputAllowed(false);
	combo_model.setWidth("100%");
	
	// The command text fields are assigned later in this method; they exist by the time a model
	// choice fires this listener.
	combo_model.addValueChangeListener( new ValueChangeListener()
	{	
		@Override
		public void valueChange(ValueChangeEvent event) 
		{
			final String manufacturer = (String)combo_manufacturers.getValue();
			final String product = (String)combo_products.getValue();
			final String model = (String)combo_model.getValue();
			
			if(null != manufacturer && null != product && null != model ){
				final Map<String,String> commands = CommandsDatabase.getCommands(manufacturer, product, model);
				// The five fields are cleared first, so a command missing from the chosen model's
				// map leaves its field empty instead of keeping the previous model's text. Map
				// keys other than the five listed are ignored, and keys must match exactly,
				// including case.
				txtFldON.clear();
				txtFldOFF.clear();
				txtFldVolPlus.clear();
				txtFldVolMinus.clear();
				txtFldMute.clear();
				for ( Map.Entry< String,String> entry : commands.entrySet() ) {
					final String key;
					switch ( key=entry.getKey() ) {
						case "POWER ON":
							txtFldON.setValue( entry.getValue() );
							break;
						case "POWER OFF":
							txtFldOFF.setValue( entry.getValue() );
							break;
						case "VOLUME UP":
							txtFldVolPlus.setValue( entry.getValue() );
							break;
						case "VOLUME DOWN":
							txtFldVolMinus.setValue( entry.getValue() );
							break;
						case "MUTE TOGGLE":
							txtFldMute.setValue( entry.getValue() );
							break;
					}
				}
            }
		}		
	});
		
	layoutIpRsCmd.addComponent(combo_model);
		
	labelDispCmds = new Label("Display Commands");
	
	// Each row is a text field and a Send button with expand ratios 3 to 1, so the field takes
	// three quarters of the row width.
	HorizontalLayout formRowON = new HorizontalLayout();
	butnSendON = new Button("Send");
	butnSendON.addClickListener(new ClickListener()
	{
		@Override
		public void buttonClick(ClickEvent event)
		{
            // Routing uses the control type saved at click time: "IP" sends over TCP, "RS-232"
            // over the serial path, and for CEC the button does nothing. The text sent is whatever
            // the field holds now, saved or not.
            if( dispSettings.getControlType().equals("IP"))
            	sendCommandIp((String)txtFldON.getValue());
            else if( dispSettings.getControlType().equals("RS-232"))
            	sendCommandRs232(null, (String)txtFldON.getValue());
		}
	});
	butnSendON.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldON = new TextField();
	txtFldON.setWidth(100.0f, Unit.PERCENTAGE);
	// Each field starts from the saved command and is overwritten when a model is picked; its text
	// is stored only by the Save button.
	txtFldON.setValue( dispSettings.getCmdPowerOn() );
	formRowON.setCaption("ON");
	formRowON.setWidth(100.0f, Unit.PERCENTAGE);
	formRowON.setSpacing(true);
	formRowON.addComponent( txtFldON );
	formRowON.addComponent( butnSendON );
	formRowON.setExpandRatio(txtFldON, 3);
	formRowON.setExpandRatio(butnSendON, 1);

	
	HorizontalLayout formRowOFF = new HorizontalLayout();
	butnSendOFF = new Button("Send");
	butnSendOFF.addClickListener(new ClickListener()
	{
		@Override
		public void buttonClick(ClickEvent event)
		{
            if( dispSettings.getControlType().equals("IP"))
            	sendCommandIp((String)txtFldOFF.getValue());
            else if( dispSettings.getControlType().equals("RS-232"))
            	sendCommandRs232(null, (String)txtFldOFF.getValue());
		}
	});
	butnSendOFF.setWidth(100.0f, Unit.PERCENTAGE);	 
	txtFldOFF = new TextField();
	txtFldOFF.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldOFF.setValue( dispSettings.getCmdPowerOff() );
	formRowOFF.setCaption("OFF");
	formRowOFF.setWidth(100.0f, Unit.PERCENTAGE);
	formRowOFF.setSpacing(true);
	formRowOFF.addComponent( txtFldOFF );
	formRowOFF.addComponent( butnSendOFF );
	formRowOFF.setExpandRatio(txtFldOFF, 3);
	formRowOFF.setExpandRatio(butnSendOFF, 1);

	
	HorizontalLayout formRowVolPlus = new HorizontalLayout();
	butnSendVolPlus = new Button("Send");
	butnSendVolPlus.addClickListener(new ClickListener()
	{
		@Override
		public void buttonClick(ClickEvent event)
		{
            if( dispSettings.getControlType().equals("IP"))
            	sendCommandIp((String)txtFldVolPlus.getValue());
            else if( dispSettings.getControlType().equals("RS-232"))
            	sendCommandRs232(txtFldVolPlus, (String)txtFldVolPlus.getValue());
		}
	});
	butnSendVolPlus.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldVolPlus = new TextField();
	txtFldVolPlus.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldVolPlus.setValue( dispSettings.getCmdVolumePlus() );
	formRowVolPlus.setCaption("Volume+");
	formRowVolPlus.setWidth(100.0f, Unit.PERCENTAGE);
	formRowVolPlus.setSpacing(true);
	formRowVolPlus.addComponent( txtFldVolPlus );
	formRowVolPlus.addComponent( butnSendVolPlus );
	formRowVolPlus.setExpandRatio(txtFldVolPlus, 3);
	formRowVolPlus.setExpandRatio(butnSendVolPlus, 1);

	
	HorizontalLayout formRowVolMinus = new HorizontalLayout();
	butnSendVolMinus = new Button("Send");
	butnSendVolMinus.addClickListener(new ClickListener()
	{
		@Override
		public void buttonClick(ClickEvent event)
		{
            if( dispSettings.getControlType().equals("IP"))
            	sendCommandIp((String)txtFldVolMinus.getValue());
            else if( dispSettings.getControlType().equals("RS-232"))
            	sendCommandRs232(null, (String)txtFldVolMinus.getValue());
		}
	});
	butnSendVolMinus.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldVolMinus = new TextField();
	txtFldVolMinus.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldVolMinus.setValue( dispSettings.getCmdVolumeMinus() );
	formRowVolMinus.setCaption("Volume-");
	formRowVolMinus.setWidth(100.0f, Unit.PERCENTAGE);
	formRowVolMinus.setSpacing(true);
	formRowVolMinus.addComponent( txtFldVolMinus );
	formRowVolMinus.addComponent( butnSendVolMinus );
	formRowVolMinus.setExpandRatio(txtFldVolMinus, 3);
	formRowVolMinus.setExpandRatio(butnSendVolMinus, 1);

	HorizontalLayout formRowVolMute = new HorizontalLayout();
	butnSendMute = new Button("Send");
	butnSendMute.addClickListener(new ClickListener()
	{
		@Override
		public void buttonClick(ClickEvent event)
		{
            if( dispSettings.getControlType().equals("IP"))
            	sendCommandIp((String)txtFldMute.getValue());
            else if( dispSettings.getControlType().equals("RS-232"))
            	sendCommandRs232(null, (String)txtFldMute.getValue());
		}
	});
	butnSendMute.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldMute = new TextField();
	txtFldMute.setWidth(100.0f, Unit.PERCENTAGE);
	txtFldMute.setValue( dispSettings.getCmdMute() );
	formRowVolMute.setCaption("Mute");
	formRowVolMute.setWidth(100.0f, Unit.PERCENTAGE);
	formRowVolMute.setSpacing(true);
	formRowVolMute.addComponent( txtFldMute );
	formRowVolMute.addComponent( butnSendMute );
	formRowVolMute.setExpandRatio(txtFldMute, 3);
	formRowVolMute.setExpandRatio(butnSendMute, 1);
	
	
	butnSaveCmd = new Button("Save");
	butnSaveCmd.addClickListener(new ClickListener()
	{
		@Override
		public void buttonClick(ClickEvent event)
		{
			// push the current RS-232 port settings to the switch
			
			int baudRate = Context.devicestate.displaySettings.getRsBaudRate();
			// The port parameters are read through Context.devicestate.displaySettings, not the
			// dispSettings field.
			int dataBits = Context.devicestate.displaySettings.getRsDataBits();
			String parityStr = Context.devicestate.displaySettings.getRsParity();
			
			int stopBit = Context.devicestate.displaySettings.getRsStopBit();
			int parityVal = 0;

			// Parity codes are "none" 0, "odd" 1 and "even" 2, compared ignoring case; any other
			// string keeps 0.
			if( parityStr.equalsIgnoreCase("none") ) {
		 		parityVal = 0x0;
			} else if( parityStr.equalsIgnoreCase("odd") ) {
		 		parityVal = 0x1;
			} else if( parityStr.equalsIgnoreCase("even") ) {
		 		parityVal = 0x2;
			}

            // The HDBaseT port command goes out only for RS-232 control; e.g. 9600 baud, 8 data
            // bits, "none" and 1 stop bit give "HDBTCSpara 9600,8,0,1". The five command texts
            // below are saved for every control type.
            if( dispSettings.getControlType().equals("RS-232") )
            {
				String strPort = String.format("HDBTCSpara %d,%d,%d,%d", baudRate, dataBits, parityVal, stopBit);
				Context.log.info("HDBT-RS232 Port settings "+strPort);
				
				Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
				String resp = cmdPort.execute(null, null).trim();
				Context.log.info("response = "+resp);
            }

            dispSettings.setCmdPowerOn( txtFldON.getValue() );
            dispSettings.setCmdPowerOff( txtFldOFF.getValue() );
            dispSettings.setCmdVolumePlus( txtFldVolPlus.getValue() );
            dispSettings.setCmdVolumeMinus( txtFldVolMinus.getValue() );
            dispSettings.setCmdMute( txtFldMute.getValue() );
		}
	});
	
	
	butnRevertCmd = new Button("Revert");
	butnRevertCmd.addClickListener(new ClickListener()
	{
		@Override
		public void buttonClick(ClickEvent event)
		{
			// Clearing the manufacturer already empties products and models through its listener;
			// the explicit removeAllItems calls repeat that. The fields are then reloaded from the
			// saved commands, discarding unsaved edits.
			combo_manufacturers.select(null);
			
			combo_products.removeAllItems();
			combo_model.removeAllItems();
			txtFldON.setValue( dispSettings.getCmdPowerOn() );
			txtFldOFF.setValue( dispSettings.getCmdPowerOff() );
			txtFldVolPlus.setValue( dispSettings.getCmdVolumePlus() );
			txtFldVolMinus.setValue( dispSettings.getCmdVolumeMinus() );
			txtFldMute.setValue( dispSettings.getCmdMute() );
		}
	});	
	
	
	layoutIpRsCmd.addComponent( labelDispCmds );
	layoutIpRsCmd.setComponentAlignment(labelDispCmds, Alignment.MIDDLE_LEFT);
	// The Java literal "\\x" shows as \x in the label.
	layoutIpRsCmd.addComponent(labelCmdHint = new Label("[Please use \\x as a delimiter for HEX values]"));
	layoutIpRsCmd.setComponentAlignment(labelCmdHint, Alignment.MIDDLE_LEFT);
	layoutIpRsCmd.addComponent( formRowON );
	layoutIpRsCmd.addComponent( formRowOFF );
	layoutIpRsCmd.addComponent( formRowVolPlus );
	layoutIpRsCmd.addComponent( formRowVolMinus );
	layoutIpRsCmd.addComponent( formRowVolMute );
	
	layoutCmdButtonGrp = new HorizontalLayout();
	layoutCmdButtonGrp.addComponent( butnSaveCmd );
	layoutCmdButtonGrp.addComponent( butnRevertCmd );
	layoutIpRsCmd.addComponent( layoutCmdButtonGrp );
	layoutIpRsCmd.setComponentAlignment(layoutCmdButtonGrp, Alignment.MIDDLE_CENTER);
}

/**
 * This overload passes the command string unchanged, without the unescaping and byte conversion of
 * the single-argument version.
 */
public void sendCommandIp(int port, String addr, String command){
	tcpSocket = new zTcpSocketClient( this, port, addr, command );
	tcpSocket.Start();
}

void sendCommandIp(String command){
	final int port;
	try {
		// parseUnsignedInt rejects an empty field or a minus sign, which shows a warning and sends
		// nothing.
		port = Integer.parseUnsignedInt((String)txtFldIpPort.getValue());
	} catch( NumberFormatException e ) {
		Notification.show("Invalid port", Notification.Type.WARNING_MESSAGE);
		return;
	}
	// Escapes in the typed text are turned into characters here; each char is then cast to byte,
	// keeping only its low eight bits, so a char 0x02 becomes byte 02 and 'A' becomes 0x41.
	final String cmdStr = zStrUtils.unescapeCString(command);
	
	// one byte per character of the unescaped command
	final byte[] commandBytes = new byte[cmdStr.length()];
        for( int i = 0; i < cmdStr.length(); ++i ) {
             commandBytes[i] = (byte)cmdStr.charAt(i);
        }

	// The first log line encodes the typed text with the platform default charset, the second the
	// bytes actually sent, so the two hex strings can be compared.
	Context.log.info("Original command: " + command + " HEX: 0x" + Hex.encodeHexString(command.getBytes()) + " length: " + command.length());
	Context.log.info("Command sent: " + new String(commandBytes) + " HEX: 0x" + Hex.encodeHexString(commandBytes) + " length: " + commandBytes.length);

	// The address is read from the text field at click time, not from the saved settings.
	tcpSocket = new zTcpSocketClient( this, port, (String)txtFldIpAdr.getValue(), commandBytes );
	tcpSocket.Start();
}

void sendCommandRs232(TextField txtField, String str)
{
        // Same unescaping and one-byte-per-character conversion as sendCommandIp.
        final String cmdStr = zStrUtils.unescapeCString(str);
	final byte[] commandBytes = new byte[cmdStr.length()];
        for( int i = 0; i < cmdStr.length(); ++i ) {
             commandBytes[i] = (byte)cmdStr.charAt(i);
        }

	Context.log.info("Original command: " + str + " HEX: 0x" + Hex.encodeHexString(str.getBytes()) + " length: " + str.length());
	Context.log.info("Command sent: " + new String(commandBytes) + " HEX: 0x" + Hex.encodeHexString(commandBytes) + " length: " + commandBytes.length);


// Port parameters are read on every send, so each command carries the values stored at that
// moment, without needing Save.
int baudRate = Context.devicestate.displaySettings.getRsBaudRate();
int dataBits = Context.devicestate.displaySettings.getRsDataBits();
String parityStr = Context.devicestate.displaySettings.getRsParity();
int stopBit = Context.devicestate.displaySettings.getRsStopBit();
Context.log.info( String.format("baudRate=%d, dataBits=%d, parityStr=%s, stopBit=%d", baudRate, dataBits, parityStr, stopBit) );
int parityVal = 0;

// Same parity mapping as the Save button: none 0, odd 1, even 2, any other string 0.
if( parityStr.equalsIgnoreCase("none") ) {
 		parityVal = 0x0;
} else if( parityStr.equalsIgnoreCase("odd") ) {
 		parityVal = 0x1;
} else if( parityStr.equalsIgnoreCase("even") ) {
 		parityVal = 0x2;
}

// The saved mode picks the outputs. HDBASET sets the HDBaseT port with HDBTCSpara and sends to UDP
// port 9002 on the slave address; LOCAL sets the local port with CSpara and sends to port 9001;
// BOTH does both in that order, leaving udpSocket on the second client.
DeviceState.RS232Mode mode = Context.devicestate.GetRS232ModeEnum();
if( mode == DeviceState.RS232Mode.HDBASET || mode == DeviceState.RS232Mode.BOTH )
{
	String strPort = String.format("HDBTCSpara %d,%d,%d,%d", baudRate, dataBits, parityVal, stopBit);
	Context.log.info("HDBT RS232 Port settings "+strPort);
	
	Command_InternalCommand cmdPort = new Command_InternalCommand( strPort );
	String resp = cmdPort.execute(null, null).trim();
	Context.log.info("response = "+resp);

	// An unresolvable slave address is only logged; the notification below still appears.
	try {
		udpSocket = new zUDPSocketClient( Context.devicestate.GetSlaveIPAddress(), 9002, commandBytes );
		udpSocket.Start();
	}catch( UnknownHostException e ) {
		Context.log.info(e.getMessage());
	}
}

if( mode == DeviceState.RS232Mode.LOCAL || mode == DeviceState.RS232Mode.BOTH )
{
	String strPort = String.format("CSpara %d,%d,%d,%d", baudRate, dataBits, parityVal, stopBit);
	Context.log.info("Local RS232 Port settings "+strPort);
	
	Command_InternalCommand cmdPort = new Command_InternalCommand( strPort );
	String resp = cmdPort.execute(null, null).trim();
	Context.log.info("response = "+resp);
	
	try {
		udpSocket = new zUDPSocketClient( Context.devicestate.GetSlaveIPAddress(), 9001, commandBytes );
		udpSocket.Start();
	}catch( UnknownHostException e ) {
		Context.log.info(e.getMessage());
	}
}

// Shows the unescaped text for 10000 ms, i.e. 10 seconds, and appears even when neither mode
// branch ran.
final Notification notification = new Notification("Command sent: " + cmdStr);
notification.setDelayMsec(10000);
notification.show(Page.getCurrent());
}

public void showTcpServerResponse( String response )
{
	// This puts a reply into the IP command area and replaces whatever the user typed there. The
	// reply comes on the TCP client's thread: set under the session lock, then pushed.
	ui.Lock();
	try {
		txtArIpCmd.setValue( response );
	} finally {
		ui.Unlock();
	}
	mainui.Push();
}

/**
 * Queries the local port settings with "CSpara sta" and returns the comma-separated fields found
 * between brackets.
 */
String[] getRs232PortParamsMCU()
{
	Command_InternalCommand cmdPort = new Command_InternalCommand("CSpara sta");
    String response = cmdPort.execute(null, null).trim();
    Context.log.info(new StringBuilder("Current RS232 Port settings: response = ").append(response).toString());
    // keep only the text between the brackets
    int first = response.indexOf('[') + 1;
    int last = response.indexOf(']');

    // first is indexOf plus 1, so it is 0 when there is no '[' and this test then depends only on
    // ']'. A reply "OK [9600,8,0,1]" gives "9600,8,0,1" and four strings; with no ']' the whole
    // trimmed reply is split.
    if( first > -1 && last > -1 )
    {
	response = response.substring(first, last);
    }

    Context.log.info(new StringBuilder("Parsed RS232 Port settings: response = ").append(response).toString());

    String[] params = response.split(",");
    return params;
}
}
