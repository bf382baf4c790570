/*
 * Builds an audio settings screen with two form panels: a master volume slider and, for each of
 * four video inputs, a Digital/Analog audio choice. Each control is loaded from
 * Context.devicestate before its listener is added, so building the screen never writes a value
 * back, while every later user change is stored at once. The constructor only prepares an empty
 * holder panel; Init must then attach it and run Build, so the control fields stay null until Init
 * runs. Input choices also go out through Command_Audio_SetSource, but only for the input that is
 * currently active.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.slider.SliderOrientation;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Slider;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_Audio_SetSource;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zEvent;

import java.awt.Checkbox;

public class AudioSystem extends zPortlet
{
	private static final long serialVersionUID = 1L;

	Panel panel_holder;
	VerticalLayout content;

	/**
	 * Fixed pixel width shared by both form panels so their columns line up.
	 */
	int panelwidth = 450;
	int buttonwidth = 85;

	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI) ui;

	/**
	 * Sizes the portlet to fill its parent and puts a margined vertical layout inside a borderless
	 * panel; the layout has full width but undefined height, so it grows with its rows and the
	 * panel can scroll.
	 */
	public AudioSystem()
	{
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
	}

	/**
	 * Must run once after construction, since Build_Audio adds new components on every call.
	 */
	public void Init()
	{
		setContent(panel_holder);

		Build();
	}

	void Build()
	{
		content.setSpacing(true);

		Build_Audio();
	}

	zPanel panel_audio;
	FormLayout layout_audio;
	ComboBox combo_audiosource;
	Checkbox check_mute;
	Slider slider_mastervolume;

	zPanel panel_audio_input;
	FormLayout layout_audio_input;
	ComboBox combo_hdmi3;
	ComboBox combo_hdmi4;
	ComboBox combo_usbc;
	ComboBox combo_dp;

	void Build_Audio()
	{
		content.addComponent(panel_audio = new zPanel("Audio"));
		panel_audio.setContent(layout_audio = new FormLayout());
		panel_audio.setSizeUndefined();
		panel_audio.setWidth(panelwidth, Sizeable.Unit.PIXELS);
		layout_audio.setStyleName("zpanelformlayout");
		layout_audio.setSpacing(true);
		layout_audio.setMargin(true);

		// The slider spans -80 to 0; with immediate off, Vaadin holds a drag result until the next
		// immediate request, so the listener below may fire later than the drag.
		layout_audio.addComponent(slider_mastervolume = new Slider("Master Volume:", -80, 0));
		slider_mastervolume.setOrientation(SliderOrientation.HORIZONTAL);
		slider_mastervolume.setImmediate(false);
		slider_mastervolume.setWidth(200.0f, Sizeable.Unit.PIXELS);
		int mvol = Context.devicestate.GetAudio().mastervolume;
		// Set before the listener is attached so the initial load does not trigger the write-back
		// below.
		slider_mastervolume.setValue((double) mvol);
		slider_mastervolume.addValueChangeListener(new Property.ValueChangeListener() {

				@Override
				public void valueChange(Property.ValueChangeEvent event)
				{
					// The slider holds a Double; intValue drops any fraction, so -12.0 becomes
					// -12.
					int value = ((Double) slider_mastervolume.getValue()).intValue();

					// Read-modify-write of the Audio record: fetch it, change only mastervolume
					// and store it back, so the other audio fields go back as they were read;
					// Execute runs it.
					zEvent.Action action = new zEvent.Action()
					{
						@Override
						public void Work()
						{
							DeviceState.Audio audio = Context.devicestate.GetAudio();
							audio.mastervolume = value;
							Context.devicestate.SetAudio(audio);
						}
					};
					action.Execute();

					Context.log.info(String.format("volume = %d", value));
				}
			});



		// === Audio Input Panel ===

		content.addComponent(panel_audio_input = new zPanel("Audio Input"));
		// Same styling and width as the audio panel so the two panels look alike.
		panel_audio_input.setContent(layout_audio_input = new FormLayout());
		panel_audio_input.setSizeUndefined();
		panel_audio_input.setWidth(panelwidth, Sizeable.Unit.PIXELS);
		layout_audio_input.setStyleName("zpanelformlayout");
		layout_audio_input.setSpacing(true);
		layout_audio_input.setMargin(true);

		// Each combo maps to a fixed device-state input index (HDMI 3 is 2, HDMI 4 is 3, USB-C is
		// 0, DP is 1), used for the initial value, the stored setting and the active-input check.
		layout_audio_input.addComponent(combo_hdmi3 = new ComboBox("HDMI 3:"));
		combo_hdmi3.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
		// Null selection and typing are off, so the user can only pick one of the two items added
		// below.
		combo_hdmi3.setNullSelectionAllowed(false);
		combo_hdmi3.setTextInputAllowed(false);

		combo_hdmi3.addItem(DeviceState.AudioInput.DIGITAL);
		combo_hdmi3.setItemCaption(DeviceState.AudioInput.DIGITAL, "Digital");
		combo_hdmi3.addItem(DeviceState.AudioInput.ANALOG);
		combo_hdmi3.setItemCaption(DeviceState.AudioInput.ANALOG, "Analog");

		// Loaded before the listener is added, like the slider, so the initial value is not sent
		// back.
		combo_hdmi3.setValue(Context.devicestate.GetAudioInput(2));
		combo_hdmi3.addValueChangeListener(new Property.ValueChangeListener() {

				@Override
				public void valueChange(Property.ValueChangeEvent event)
				{
					// Stores the choice first; the source command is sent only when input 2 is the
					// one in use, otherwise only the stored setting changes.
					DeviceState.AudioInput value = (DeviceState.AudioInput) combo_hdmi3.getValue();
					Context.devicestate.SetAudioInput(2, value );

					if (Context.devicestate.inputactive == 2) {
						// DIGITAL maps to the DIGITAL option and any other value to ANALOG.
						Command_Audio_SetSource.Option option = (value == DeviceState.AudioInput.DIGITAL) ? Command_Audio_SetSource.Option.DIGITAL : Command_Audio_SetSource.Option.ANALOG;
						Command_Audio_SetSource.execute( option );
					}
				}
			});


		layout_audio_input.addComponent(combo_hdmi4 = new ComboBox("HDMI 4:"));
		combo_hdmi4.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
		combo_hdmi4.setNullSelectionAllowed(false);
		combo_hdmi4.setTextInputAllowed(false);

		combo_hdmi4.addItem(DeviceState.AudioInput.DIGITAL);
		combo_hdmi4.setItemCaption(DeviceState.AudioInput.DIGITAL, "Digital");
		combo_hdmi4.addItem(DeviceState.AudioInput.ANALOG);
		combo_hdmi4.setItemCaption(DeviceState.AudioInput.ANALOG, "Analog");

		// Index 3, matching the SetAudioInput call and inputactive check in its listener.
		combo_hdmi4.setValue(Context.devicestate.GetAudioInput(3));
		combo_hdmi4.addValueChangeListener(new Property.ValueChangeListener() {

				@Override
				public void valueChange(Property.ValueChangeEvent event)
				{
					DeviceState.AudioInput value = (DeviceState.AudioInput) combo_hdmi4.getValue();
					Context.devicestate.SetAudioInput(3, value );

					if (Context.devicestate.inputactive == 3) {
						Command_Audio_SetSource.Option option = (value == DeviceState.AudioInput.DIGITAL) ? Command_Audio_SetSource.Option.DIGITAL : Command_Audio_SetSource.Option.ANALOG;
						Command_Audio_SetSource.execute( option );
					}
				}
			});

		layout_audio_input.addComponent(combo_usbc = new ComboBox("USB-C:"));
		combo_usbc.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
		combo_usbc.setNullSelectionAllowed(false);
		combo_usbc.setTextInputAllowed(false);

		combo_usbc.addItem(DeviceState.AudioInput.DIGITAL);
		combo_usbc.setItemCaption(DeviceState.AudioInput.DIGITAL, "Digital");
		combo_usbc.addItem(DeviceState.AudioInput.ANALOG);
		combo_usbc.setItemCaption(DeviceState.AudioInput.ANALOG, "Analog");

		// Index 0, the same index used by the listener below.
		combo_usbc.setValue(Context.devicestate.GetAudioInput(0));
		combo_usbc.addValueChangeListener(new Property.ValueChangeListener() {

				@Override
				public void valueChange(Property.ValueChangeEvent event)
				{
					DeviceState.AudioInput value = (DeviceState.AudioInput) combo_usbc.getValue();
					Context.devicestate.SetAudioInput(0, value );

					if (Context.devicestate.inputactive == 0) {
						Command_Audio_SetSource.Option option = (value == DeviceState.AudioInput.DIGITAL) ? Command_Audio_SetSource.Option.DIGITAL : Command_Audio_SetSource.Option.ANALOG;
						Command_Audio_SetSource.execute( option );
					}
				}
			});


		layout_audio_input.addComponent(combo_dp = new ComboBox("DP:"));
		combo_dp.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
		combo_dp.setNullSelectionAllowed(false);
		combo_dp.setTextInputAllowed(false);

		combo_dp.addItem(DeviceState.AudioInput.DIGITAL);
		combo_dp.setItemCaption(DeviceState.AudioInput.DIGITAL, "Digital");
		combo_dp.addItem(DeviceState.AudioInput.ANALOG);
		combo_dp.setItemCaption(DeviceState.AudioInput.ANALOG, "Analog");

		// Index 1, the same index used by the listener below.
		combo_dp.setValue(Context.devicestate.GetAudioInput(1));
		combo_dp.addValueChangeListener(new Property.ValueChangeListener() {

				@Override
				public void valueChange(Property.ValueChangeEvent event)
				{
					DeviceState.AudioInput value = (DeviceState.AudioInput) combo_dp.getValue();
					Context.devicestate.SetAudioInput(1, value );

					if (Context.devicestate.inputactive == 1) {
						Command_Audio_SetSource.Option option = (value == DeviceState.AudioInput.DIGITAL) ? Command_Audio_SetSource.Option.DIGITAL : Command_Audio_SetSource.Option.ANALOG;
						Command_Audio_SetSource.execute( option );
					}
				}
			});
	}

}
