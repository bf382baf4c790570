/*
 * Builds a Vaadin portlet for choosing the display input and setting up matrix switching. The
 * constructor creates a two-column horizontal layout. Init attaches it and calls Build, which adds
 * the input buttons and fallback delay field (SW510W model only), an HTML info label and the
 * matrix combos, then starts a RefreshWorker. Every five seconds the worker runs updateMatrixGUI
 * while holding the UI lock. That copies the device's matrix mode and routes into the combos and
 * shows, hides, enables or disables controls to suit the mode; onDetach stops the worker. User
 * changes are written straight into the shared Context device state and the DisplaySettings
 * singleton.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Input_Set;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zFile;
import com.garvarex.tools.zThread;

import java.io.File;

public class Routing extends zPortlet {
	private static final long serialVersionUID = 1L;
	
	Panel panel_holder;
 
	VerticalLayout mainContent;
	VerticalLayout rightPaneContent;
	
	HorizontalLayout columns;
	
	zTelyCloudPortalUI mainui; 
	
	// Display routing	
	
	int panelwidth = 450;
	int panelheight = 600;
	/**
	 * Shared DisplaySettings instance that holds the matrix mode flag and the static source and
	 * output strings that are read and written here.
	 */
	DisplaySettings dispSettings;
	zPanel panel_matrix;
	zPanel panel_input_select;
	FormLayout layout_matrix;
	FormLayout layout_input_select;
	ComboBox comboStaticSource;
	ComboBox comboStaticOutput;
	ComboBox comboHDMIOutput;
	ComboBox comboHDBasetOutput;
	ComboBox comboMatrixSwitch;
	/**
	 * Five input buttons, indexed by input number 0 to 4. It stays null unless the model is
	 * SW510W, which is why the static combo listeners and updateMatrixGUI test it for null.
	 */
	Button[] button_inputs;
	TextField text_fallbackdelayms;

	Panel panel_info;
	VerticalLayout layout_infopanel;
	Label label_info;
	
	// Periodically refreshes the matrix controls from the device state
	class RefreshWorker extends zThread {
		@Override
		public void Work() {
			// Loops until a stop is requested. The update and push run under the UI lock because
			// this thread is not a request thread, and the 5000 ms sleep is outside the lock so
			// user requests can be served between refreshes.
			while(!ShouldStop()) {
				ui.Lock();
				updateMatrixGUI();
				ui.push();
				ui.Unlock();
				zSleep(5000);
			}
		}
	}
	/**
	 * Null until Build runs; onDetach checks it, so detaching a portlet that was never built does
	 * not fail.
	 */
	RefreshWorker refreshWorker = null;
	
	/**
	 * Creates only the container layouts; nothing is set as content or filled until Init is
	 * called.
	 */
	public Routing() {
		super();
		// Casts the base class's ui, so hosting this portlet in a different UI type throws
		// ClassCastException.
		mainui = ((zTelyCloudPortalUI) ui);
		dispSettings = DisplaySettings.INSTANCE;
		//remove border style
		setStyleName("borderless");
		ShowTitlebar(false);
		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");
		
		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();
		
		panel_holder.setContent(columns = new HorizontalLayout());
		columns.setMargin(true);
		
		// Main content
		columns.addComponent(mainContent = new VerticalLayout());
		mainContent.setMargin(true);
		
		mainContent.setSizeUndefined();
		mainContent.setWidth("100%");
	}
	
	public Routing(boolean borders) {
		super(borders);
	}
	
	/**
	 * Call once after construction: it sets the holder as content, then builds the controls and
	 * starts the refresh thread. A second call would add new panels and start a second worker.
	 */
	public void Init() {
		setContent(panel_holder);
		Build();
	}
	
	void Build() {		
		mainContent.setSpacing(true);
		
		///////////////////////////////////////////////////////////////////////////////
		// ** Input Select Panel
		mainContent.addComponent(panel_input_select = new zPanel("Input Selection"));
		panel_input_select.setContent(layout_input_select = new FormLayout());
		panel_input_select.setSizeUndefined();
		panel_input_select.setWidth(panelwidth, Sizeable.Unit.PIXELS);
		layout_input_select.setStyleName("zpanelformlayout");
		
		layout_input_select.setSpacing(true);
		
		// Input buttons and their handlers are created only for the SW510W model; other models get
		// an empty input selection panel.
		if(Context.model == Product.Model.SW510W) {
			final DeviceState ds = Context.devicestate;
			
			HorizontalLayout layout_inputs_row_one = new HorizontalLayout();
			HorizontalLayout layout_inputs_row_two = new HorizontalLayout();
			layout_inputs_row_one.setSpacing(true);
			layout_inputs_row_two.setSpacing(true);
			
			layout_input_select.addComponent(layout_inputs_row_one);
			layout_input_select.addComponent(layout_inputs_row_two);
			
			button_inputs = new Button[5];
			layout_inputs_row_one.addComponent(button_inputs[0] = new Button("USBC"));
			
			// Records the current input as the most recent previous one before switching, removing
			// any existing copy first so the stack holds each input at most once. With active
			// input 2 and stack [0, 2] (top first), a click on DP removes 2 and pushes it to give
			// [2, 0], sets inputprevious to 2 and inputactive to 1, then sends the input-set
			// command for 1.
			button_inputs[0].addClickListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					int input = 0;
					 
					int previous = ds.inputactive;
					if(ds.stackprevious.contains(previous)) {
				  		// Passing an Integer removes the element equal to previous rather than the
				  		// element at that index.
				  		ds.stackprevious.remove(Integer.valueOf(previous));
				  	}
					ds.stackprevious.push(previous);
					ds.inputprevious = Context.devicestate.inputactive;
					ds.inputactive = input;
					
					Command_Display_Input_Set.execute(input);
				}
			});
			
			layout_inputs_row_one.addComponent(button_inputs[1] = new Button("DP"));
			// Same sequence as the USBC handler, for input 1.
			button_inputs[1].addClickListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					int input = 1;
					int previous = ds.inputactive;
					if(ds.stackprevious.contains(previous)) {
				  		ds.stackprevious.remove(Integer.valueOf(previous));
				  	}
					ds.stackprevious.push(previous);
					Context.devicestate.inputprevious = Context.devicestate.inputactive;
					Context.devicestate.inputactive = input;
					Command_Display_Input_Set.execute(input);
				}
			});
			
			layout_inputs_row_one.addComponent(button_inputs[2] = new Button("HDMI3"));
			button_inputs[2].addClickListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					int input = 2;
					int previous = ds.inputactive;
					if(ds.stackprevious.contains(previous)) {
				  		ds.stackprevious.remove(Integer.valueOf(previous));
				  	}
					ds.stackprevious.push(previous);
					Context.devicestate.inputprevious = Context.devicestate.inputactive;
					Context.devicestate.inputactive = input;
					Command_Display_Input_Set.execute(input);
				}
			});
			
			layout_inputs_row_two.addComponent(button_inputs[3] = new Button("HDMI4"));
			button_inputs[3].addClickListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					int input = 3;
					int previous = ds.inputactive;
					if(ds.stackprevious.contains(previous)) {
				  		ds.stackprevious.remove(Integer.valueOf(previous));
				  	}
					ds.stackprevious.push(previous);
					Context.devicestate.inputprevious = Context.devicestate.inputactive;
					Context.devicestate.inputactive = input;
					Command_Display_Input_Set.execute(input);
				}
			});
			
			layout_inputs_row_two.addComponent(button_inputs[4] = new Button("BYOD"));
			button_inputs[4].addClickListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					int input = 4;
					int previous = ds.inputactive;
					if(ds.stackprevious.contains(previous)) {
				  		ds.stackprevious.remove(Integer.valueOf(previous));
				  	}
					ds.stackprevious.push(previous);
					Context.devicestate.inputprevious = Context.devicestate.inputactive;
					Context.devicestate.inputactive = input;
					Command_Display_Input_Set.execute(input);
				}
			});
			
			for(int i = 0; i < 5; i++) {
				button_inputs[i].setWidth(64, Sizeable.Unit.PIXELS);
			}
			
			// Manual input selection is allowed only while the matrix mode flag is 0; any nonzero
			// mode disables all five buttons. updateMatrixGUI reapplies this on every refresh.
			if(dispSettings.getMatrixModeFlag() != 0) {
				for(int i = 0; i < 5; i++) {
					button_inputs[i].setEnabled(false);
				}
			}
			else {
				for(int i = 0; i < 5; i++) {
					button_inputs[i].setEnabled(true);
				}
			}
		}
		
		///////////////////////////////////////////////////////////////////////////////
		// Right Pane
		columns.addComponent(rightPaneContent = new VerticalLayout());
		rightPaneContent.setMargin(true);
		rightPaneContent.setWidth(panelwidth, Sizeable.Unit.PIXELS);
		
		///////////////////////////////////////////////////////////////////////////////
		// ** Info label
		rightPaneContent.addComponent(label_info = new Label());
		label_info.setWidth("100%");
		label_info.setContentMode(ContentMode.HTML);
		
		// The info text is read from a file under WEB-INF and shown in HTML mode, so its markup is
		// rendered rather than escaped.
		File label_file = new File(Context.servletcontext.getRealPath("/WEB-INF/html/routinginfo.html"));
		String label_contents = zFile.GetString(label_file);
		label_info.setValue(label_contents);
		
		if(Context.model == Product.Model.SW510W) {
			layout_input_select.addComponent(text_fallbackdelayms = new TextField("Fallback Delay [ms]"));
			text_fallbackdelayms.setWidth(130, Sizeable.Unit.PIXELS);
			text_fallbackdelayms.setValue(String.format("%d", Context.devicestate.fallbackdelayms));
			// The value is committed on blur, not on each keystroke. Text that does not parse
			// becomes 0: "abc" or " 250" (parseInt rejects the space) stores 0, while "0250"
			// stores and shows 250. The result goes into device state and into the dictionary
			// under the fallback time key.
			text_fallbackdelayms.addBlurListener(new FieldEvents.BlurListener() {
				@Override
				public void blur(FieldEvents.BlurEvent event) {
					String sval = (String) text_fallbackdelayms.getValue();
					int val = 0;
					try {
						val = Integer.parseInt(sval);
					}
					catch(NumberFormatException e) {}
					// Writes the parsed number back, so the field always shows the value that was
					// stored.
					sval = String.format("%d", val);
					text_fallbackdelayms.setValue(sval);
					Context.devicestate.fallbackdelayms = val;					
					
					Context.dictionary.WriteInt("features/display/autoswitch/fallbacktime", val);
				}
			});
		}
		
	
		//////////////////////////////////////////////////////////
		// ** Matrix switching
		mainContent.addComponent(panel_matrix = new zPanel("Matrix Switching"));
		panel_matrix.setContent(layout_matrix = new FormLayout());
		panel_matrix.setSizeUndefined();
		panel_matrix.setWidth(panelwidth, Sizeable.Unit.PIXELS);
		layout_matrix.setStyleName("zpanelformlayout");
		
		layout_matrix.setSpacing(true);
		layout_matrix.setMargin(true);
		
		layout_matrix.addComponent(comboMatrixSwitch = new ComboBox("Matrix Switch:"));
		// The first value comes from the settings flag; each refresh then replaces it with the
		// device's MatrixMode enum.
		comboMatrixSwitch.setValue(dispSettings.getMatrixModeFlag());
		comboMatrixSwitch.setDescription("Enabling this setting disables autoswitching & display auto power.");
		
		comboMatrixSwitch.addItem(DeviceState.MatrixMode.NONE);
		comboMatrixSwitch.addItem(DeviceState.MatrixMode.MATRIX_MODE);
		comboMatrixSwitch.addItem(DeviceState.MatrixMode.MATRIX_MODE_STATIC);
		
		comboMatrixSwitch.setItemCaption(DeviceState.MatrixMode.NONE, "Disabled");
		comboMatrixSwitch.setItemCaption(DeviceState.MatrixMode.MATRIX_MODE, "Matrix Mode");
		comboMatrixSwitch.setItemCaption(DeviceState.MatrixMode.MATRIX_MODE_STATIC, "Matrix Mode w/static route");
		
		comboMatrixSwitch.setNullSelectionAllowed(false);
		comboMatrixSwitch.setTextInputAllowed(false);
		comboMatrixSwitch.setWidth("100%");
		
		// Passes the numeric value of the chosen enum to the device state. The refresh's setValue
		// also fires this listener, with the device's current mode.
		comboMatrixSwitch.addValueChangeListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				DeviceState.MatrixMode mode = (DeviceState.MatrixMode) event.getProperty().getValue();
				Context.devicestate.SetMatrixMode(mode.getValue());
			}
		});
		
		layout_matrix.addComponent(comboHDMIOutput = new ComboBox("Matrix Mode HDMI Source:"));
		layout_matrix.addComponent(comboHDBasetOutput = new ComboBox("Matrix Mode HDBaseT Source:"));
		
		comboHDMIOutput.setNullSelectionAllowed(false);
		comboHDMIOutput.setTextInputAllowed(false);
		comboHDMIOutput.setWidth("100%");
		// Hidden at first; updateMatrixGUI shows the two source combos only in MATRIX_MODE.
		comboHDMIOutput.setVisible(false);
				
		// Item ids are the input numbers 0 to 4 that the input buttons use, and the captions
		// follow the same order.
		for(int i = 0; i < 5; i++) {
			comboHDMIOutput.addItem(i);
		}
		
		comboHDMIOutput.setItemCaption(0, "USB-C");
		comboHDMIOutput.setItemCaption(1, "Display Port");
		comboHDMIOutput.setItemCaption(2, "HDMI 3");
		comboHDMIOutput.setItemCaption(3, "HDMI 4");
		comboHDMIOutput.setItemCaption(4, "BYOD");		
		
		comboHDBasetOutput.setNullSelectionAllowed(false);
		comboHDBasetOutput.setTextInputAllowed(false);
		comboHDBasetOutput.setWidth("100%");
		comboHDBasetOutput.setVisible(false);
		
		for(int i = 0; i < 5; i++) {
			comboHDBasetOutput.addItem(i);
		}
		
		comboHDBasetOutput.setItemCaption(0, "USB-C");
		comboHDBasetOutput.setItemCaption(1, "Display Port");
		comboHDBasetOutput.setItemCaption(2, "HDMI 3");
		comboHDBasetOutput.setItemCaption(3, "HDMI 4");
		comboHDBasetOutput.setItemCaption(4, "BYOD");
		
		// HDMI output is matrix slot 1 and HDBaseT is slot 0. The refresh thread's setValue also
		// fires these listeners, so writing only when the value differs avoids sending the device
		// its own current route.
		comboHDMIOutput.addValueChangeListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				int input = (int) event.getProperty().getValue();
				
				if(Context.devicestate.GetMatrix(1) != input) {
					Context.devicestate.SetMatrix(1, input);
				}
			}
		});
		
		comboHDBasetOutput.addValueChangeListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				int input = (int) event.getProperty().getValue();
				
				if(Context.devicestate.GetMatrix(0) != input) {
					Context.devicestate.SetMatrix(0, input);
				}
			}
		});
		
		layout_matrix.addComponent(comboStaticSource = new ComboBox("Matrix Mode Static Source:"));
		layout_matrix.addComponent(comboStaticOutput = new ComboBox("Matrix Mode Static Output:"));
		
		comboStaticSource.setNullSelectionAllowed(false);
		comboStaticSource.setTextInputAllowed(false);
		comboStaticSource.setWidth("100%");
		// Both static combos stay hidden unless the mode is MATRIX_MODE_STATIC.
		comboStaticSource.setVisible(false);
		
		comboStaticOutput.setNullSelectionAllowed(false);
		comboStaticOutput.setTextInputAllowed(false);
		comboStaticOutput.setWidth("100%");
		comboStaticOutput.setVisible(false);
		
		// The item ids are the caption strings themselves, the same String values that
		// DisplaySettings stores through setMatrixStaticSource.
		comboStaticSource.addItem("USB-C");
		comboStaticSource.addItem("Display Port");
		comboStaticSource.addItem("HDMI 3");
		comboStaticSource.addItem("HDMI 4");
		comboStaticSource.addItem("BYOD");
		
		comboStaticSource.setItemCaption(1, "USB-C");
		comboStaticSource.setItemCaption(2, "Display Port");
		comboStaticSource.setItemCaption(3, "HDMI 3");
		comboStaticSource.setItemCaption(4, "HDMI 4");
		comboStaticSource.setItemCaption(5, "BYOD");
		
		comboStaticOutput.addItem("HDMI");
		comboStaticOutput.addItem("HDBaseT");
		
		comboStaticOutput.setItemCaption(1, "HDMI");
		comboStaticOutput.setItemCaption(2, "HDBaseT");
		
		// Set before the listeners are added, so loading the stored values does not write them
		// straight back.
		comboStaticSource.setValue(dispSettings.getMatrixStaticSource());
		comboStaticOutput.setValue(dispSettings.getMatrixStaticOutput());
	
		// Stores the chosen source string, then reapplies the button rule from the matrix mode
		// flag; the null check covers models without input buttons.
		comboStaticSource.addValueChangeListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				dispSettings.setMatrixStaticSource((String) event.getProperty().getValue());
				if(button_inputs == null) {
					return;
				}
				if(dispSettings.getMatrixModeFlag() != 0) {
					for(int i = 0; i < 5; i++) {
						button_inputs[i].setEnabled(false);
					}
				}
				else {
					for(int i = 0; i < 5; i++) {
						button_inputs[i].setEnabled(true);
					}
				}
			}
		});
		
		comboStaticOutput.addValueChangeListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				dispSettings.setMatrixStaticOutput((String) event.getProperty().getValue());
				if(button_inputs == null) {
					return;
				}
				if(dispSettings.getMatrixModeFlag() != 0) {
					for(int i = 0; i < 5; i++) {
						button_inputs[i].setEnabled(false);
					}
				}
				else {
					for(int i = 0; i < 5; i++) {
						button_inputs[i].setEnabled(true);
					}
				}
			}
		});
		
		layout_matrix.addComponent(comboStaticOutput);
		layout_matrix.addComponent(comboStaticSource);
		
		// Started last, after every combo the refresh reads has been created.
		refreshWorker = new RefreshWorker();
		refreshWorker.Start();
	}

	@Override
	public void onDetach() {
		// Stops the worker when the portlet is removed, so it no longer locks and pushes to this
		// UI.
		super.onDetach();
		
		Context.log.info("Stopping Routing refresh thread");
		if(refreshWorker != null) {
			refreshWorker.Stop(false);
		}
	}
	
	/**
	 * Copies the device's matrix state into the controls. NONE enables the input buttons and hides
	 * all routing combos. MATRIX_MODE disables the buttons and shows the HDMI and HDBaseT combos,
	 * set from slots 1 and 0. MATRIX_MODE_STATIC disables the buttons and shows the static combos,
	 * set from DisplaySettings. The worker calls this with the UI lock held.
	 */
	void updateMatrixGUI() {
		
		DeviceState.MatrixMode mode = Context.devicestate.GetMatrixModeEnum();
		comboMatrixSwitch.setValue(mode);
		
		// Exceptions from the per-mode updates are logged and dropped, so one failed refresh does
		// not end the worker loop.
		try {
			switch (mode) {
				case NONE:
					// The null test in the loop condition skips the loop when the model has no
					// input buttons.
					for(int i = 0; button_inputs != null && i < 5; i++) {
						button_inputs[i].setEnabled(true);
					}
					
					comboHDMIOutput.setVisible(false);
					comboHDBasetOutput.setVisible(false);
					comboStaticSource.setVisible(false);
					comboStaticOutput.setVisible(false);
		     		break;
		     	
				case MATRIX_MODE:
					for(int i = 0; button_inputs != null && i < 5; i++) {
						button_inputs[i].setEnabled(false);
					}
					
					comboHDMIOutput.setVisible(true);
					comboHDBasetOutput.setVisible(true);
					// These setValue calls fire the combo listeners, whose compare-before-set
					// keeps them from writing back to the device.
					comboHDMIOutput.setValue(Context.devicestate.GetMatrix(1));
					comboHDBasetOutput.setValue(Context.devicestate.GetMatrix(0));
					
					comboStaticSource.setVisible(false);
					comboStaticOutput.setVisible(false);
		     		break;
		     	
				case MATRIX_MODE_STATIC:
					//Set the guis accordingly
					String staticSource = dispSettings.getMatrixStaticSource();
					String staticOutput = dispSettings.getMatrixStaticOutput();
					Context.log.info("Getting Static Source: " + staticSource + " and Static Output: " + staticOutput);
					// Each setValue fires its listener, which stores the same string back into
					// DisplaySettings and reapplies the button rule.
					comboStaticOutput.setValue(staticOutput);
					comboStaticSource.setValue(staticSource);
					
					for(int i = 0; button_inputs != null && i < 5; i++) {
						button_inputs[i].setEnabled(false);
					}
					
					comboHDMIOutput.setVisible(false);
					comboHDBasetOutput.setVisible(false);
					comboStaticSource.setVisible(true);
					comboStaticOutput.setVisible(true);
		     		break;
		     	
		        default:
		        	break;
			}
			
		} catch(Exception e) {
			Context.log.info("Exception updating GUI: " + e.getMessage());
		}
	}
}
