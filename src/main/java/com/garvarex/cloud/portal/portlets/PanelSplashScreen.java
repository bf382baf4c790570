/*
 * Builds a portal page for editing the splash screen's text settings and for managing three splash
 * background images. The constructor creates only an empty holder panel; Init must run next,
 * because it loads the shared SplashData from device state before Build creates the widgets and
 * Configure_SplashScreen fills them from that data. Save copies the form back into the same
 * SplashData object and hands it to device state. Each image slot binds its own file receiver to a
 * start action, which opens the upload dialog, and a finish action, which checks the uploaded
 * file's size with the identify tool, copies or resizes it into a fixed splash file, marks the
 * splash screen dirty and swaps in a fresh preview thumbnail. The reset button restores default
 * images, while the rotation checkbox and interval list write to device state as soon as they
 * change.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.FileResource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.portal.components.ButtonForm;
import com.garvarex.cloud.portal.components.CheckBoxForm;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.dialogs.DialogConfirm;
import com.garvarex.cloud.portal.dialogs.zDialog;
import com.garvarex.cloud.portal.zImage;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.cloud.receivers.zFileReceiver;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zVaadin;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Keeps every widget in a field so that the listeners and upload actions, which run long after
 * Build returns, can read values from them and replace them.
 */
public class PanelSplashScreen extends zPortlet 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Pixel width given to both the form panel and the images panel, so that the two stack at the
	 * same width.
	 */
	int panelwidth = 450;
	/**
	 * Pixel width shared by the three upload controls and the reset button.
	 */
	int buttonwidth = 85;
	
	/**
	 * Null until Init loads it. Configure_SplashScreen reads its fields, and the Save listener
	 * changes this same object in place before passing it back to SetSplashData.
	 */
	DeviceState.SplashData splashdata;
	
    Panel panel_holder;
    VerticalLayout content;
    zTelyCloudPortalUI mainui;
    
    zPanel panel_splashscreen;
    VerticalLayout layout_splashscreen_internal;
    FormLayout layout_splashscreen;
    HorizontalLayout layout_splashscreen_buttons;
    CheckBoxForm check_showkvps;
    CheckBoxForm check_showpanel;
    TextField text_yoffset, text_title, text_subtitle, text_columnstitle;
    TextArea text_column1;
    CheckBoxForm check_secondcolumn;
    TextArea text_column2;
    PopupView popup_help;
    FormLayout layout_help;
    /**
     * Five legend labels, one for each brace token listed in the help popup.
     */
    Label[] label_help;
    Button button_save;
    
    zPanel panel_images;
    FormLayout layout_images;
    Upload upload_image;
    Upload upload_image1;
    Upload upload_image2;
    /**
     * The three preview images are replaced, not updated, after each successful upload, so each
     * field always refers to the component currently inside its slot's layout.
     */
    Image splash;
    Image splash1;
    Image splash2;
    Label label_dimensions;

    ButtonForm button_resetsplash;

    CheckBoxForm  checkbox_imagerotation;
    ComboBox combo_rotationtime;

    /**
     * Each image slot has its own receiver, and that slot's finish action closes the upload dialog
     * of that same receiver.
     */
    zFileReceiver filereceiver           = new zFileReceiver();
    zFileReceiver filereceiver1           = new zFileReceiver();
    zFileReceiver filereceiver2           = new zFileReceiver();
		
	/**
	 * Sets up only the outer sizing and the holder panel with its vertical content layout. The
	 * widgets come later, in Build, once Init has loaded splashdata.
	 */
	public PanelSplashScreen()
	{
		super();
		mainui = (zTelyCloudPortalUI) ui;
		setStyleName("borderless");
		ShowTitlebar(false);
		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");
	
		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();
		// The content layout has a margin and full width but no fixed height, so the holder panel
		// can scroll as the two stacked panels grow.
		panel_holder.setContent(content = new VerticalLayout());
		content.setMargin(true);
		content.setSizeUndefined();
		content.setWidth("100%");
	}
	
	@Override
	public void Init()
	{
		// This must come before Build, because Configure_SplashScreen dereferences splashdata
		// right after the widgets exist.
		splashdata = Context.devicestate.GetSplashData(); 
	    setContent(panel_holder);
		Build();
	}	
	
	//Internal Methods
	
	void Build()
	{
	    // Spacing here separates the form panel from the images panel, both of which are added to
	    // this layout.
	    content.setSpacing(true);
		Build_SplashScreen();
		Configure_SplashScreen();
	}
	
	/**
	 * Creates the widgets and wires the upload, reset and rotation handlers. Form values and the
	 * Save handler are set later, in Configure_SplashScreen.
	 */
	void Build_SplashScreen()
	{
		// ***** Splash Screen Panel Layout ****************

		content.addComponent(panel_splashscreen = new zPanel("Splash Screen"));
		
			// The inner vertical layout stacks the form above the button row, since the panel
			// itself holds only one content component.
			panel_splashscreen.setContent(layout_splashscreen_internal = new VerticalLayout());
			layout_splashscreen_internal.addComponent(layout_splashscreen = new FormLayout());

			panel_splashscreen.setSizeUndefined();
			panel_splashscreen.setWidth(panelwidth, Sizeable.Unit.PIXELS);
			layout_splashscreen.setStyleName("zpanelformlayout");
			layout_splashscreen.setSpacing(true);
			layout_splashscreen.setMargin(true);
				
			layout_splashscreen.addComponent(check_showkvps = new CheckBoxForm("Show Meta Data:"));
			layout_splashscreen.addComponent(check_showpanel  = new CheckBoxForm("Show Panel:"));
			layout_splashscreen.addComponent(text_yoffset = new TextField("Y Offset:"));
			text_yoffset.setWidth(100, Sizeable.Unit.PERCENTAGE);

			layout_splashscreen.addComponent(text_title = new TextField("Title:"));
			text_title.setWidth(100, Sizeable.Unit.PERCENTAGE);

			layout_splashscreen.addComponent(text_subtitle = new TextField("Subtitle:"));
			text_subtitle.setWidth(100, Sizeable.Unit.PERCENTAGE);

			layout_splashscreen.addComponent(text_columnstitle = new TextField("Column Title:"));
			text_columnstitle.setWidth(100, Sizeable.Unit.PERCENTAGE);

			layout_splashscreen.addComponent(text_column1 = new TextArea("Column #1:"));
			text_column1.setWidth(100, Sizeable.Unit.PERCENTAGE);
			// With wrapping off, each typed line stays on one row and long lines scroll sideways.
			text_column1.setWordwrap(false);
			text_column1.setRows(6);

			layout_splashscreen.addComponent(check_secondcolumn = new CheckBoxForm("Show Second Column:"));
			layout_splashscreen.addComponent(text_column2 = new TextArea("Column #2:"));
			text_column2.setWidth(100, Sizeable.Unit.PERCENTAGE);
			text_column2.setWordwrap(false);
			text_column2.setRows(6);

			layout_splashscreen.addComponent(zVaadin.VerticalSpacer(1));
					
			// The popup shows "Legend" inline and opens layout_help when clicked. The labels list
			// the brace tokens with the description each label gives.
			layout_splashscreen.addComponent(popup_help = new PopupView("Legend",layout_help = new FormLayout()));
			popup_help.setCaption("Help:");
			layout_help.setSizeUndefined();
			layout_help.setMargin(true);
				label_help             = new Label[5];
				layout_help.addComponent(label_help[0] = new Label("Copy \"Name\" from General tab"));
				// Caption HTML is turned on so that the <b> tags render as bold rather than as
				// literal text.
				label_help[0].setCaption("<b>{name}</b>:");
				label_help[0].setCaptionAsHtml(true);
				layout_help.addComponent(label_help[1] = new Label("Derived Name from General tab"));
				label_help[1].setCaption("<b>{ssid}</b>:");
				label_help[1].setCaptionAsHtml(true);
				layout_help.addComponent(label_help[2] = new Label(" IP address from Wired Ethernet"));
				label_help[2].setCaption("<b>{eth0}</b>:");
				label_help[2].setCaptionAsHtml(true);
				layout_help.addComponent(label_help[3] = new Label(" IP address from Wireless Connection"));
				label_help[3].setCaption("<b>{wlan0}</b>:");
				label_help[3].setCaptionAsHtml(true);
				layout_help.addComponent(label_help[4] = new Label(" Master Firmware Version"));
				label_help[4].setCaption("<b>{version}</b>:");
				label_help[4].setCaptionAsHtml(true);

			layout_splashscreen_internal.addComponent(layout_splashscreen_buttons = new HorizontalLayout());
			layout_splashscreen_buttons.setMargin(true);
			layout_splashscreen_buttons.setSpacing(true);

				// This only creates the button; its click listener is attached in
				// Configure_SplashScreen.
				layout_splashscreen_buttons.addComponent(button_save = new Button("Save"));	
				
		//****** Splash Screen Images Panel ****************
	    
		content.addComponent(panel_images = new zPanel("Images"));
		
			panel_images.setContent(layout_images = new FormLayout());

			panel_images.setSizeUndefined();
			panel_images.setWidth(panelwidth, Sizeable.Unit.PIXELS);
			layout_images.setStyleName("zpanelformlayout");
			layout_images.setSpacing(true);
			layout_images.setMargin(true);

			
			//********* First Image
			
                upload_image  = new Upload("",filereceiver);
                // Slot 1 puts the upload straight into splash_layout, so it sits beside its
                // preview thumbnail.
                upload_image.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
                upload_image.setButtonCaption("Upload");
                
                HorizontalLayout splash_layout = new HorizontalLayout();
                splash_layout.addComponent(upload_image);
                splash_layout.setMargin(true);
                splash_layout.setSpacing(true);
                splash_layout.setCaption("Splash Screen 1");

                // The millisecond timestamp is added as a query string, for example
                // "thumb.jpg?<millis>", so each build asks for a URL the browser has not cached
                // before.
                String rnd = Long.toString((new Date()).getTime());
                splash = zImage.GetStaticImage("thumb.jpg?"+rnd);
                splash.setHeight(85,Sizeable.Unit.PIXELS);
				splash.setWidth(150,Sizeable.Unit.PIXELS);
				
                splash_layout.addComponent(splash);
                layout_images.addComponent(splash_layout);

            
                // *********** ACTION FOR SPLASH ************
            	zEvent.Action action_splash_start = new zEvent.Action() {
        			public void Work() {
        				filereceiver.dialog_upload.SetValues("Upload File","New background for splash screen 1", "Cancel");
        				new zDialog(filereceiver.dialog_upload, false,  false, false);
        		        filereceiver.dialog_upload.dialog.ShowModal();
        			}
        		};

            	// Runs after the receiver has stored the upload. It reads the file under the name
            	// and folder given to Bind below, so the path here and the Bind arguments have to
            	// agree.
            	zEvent.Action action_splash_finish = new zEvent.Action() {
        			public void Work() {
        	        
        				// The uploaded file keeps this fixed name whatever its original name was,
        				// so each new upload to slot 1 lands at the same path.
        				File file = new File("/opt/scripts/showimage_images/user_splash");
                		
                		//check the file is actually an image
        	    		zProcess zproc = new zProcess();
        				List<String> args = new LinkedList<>();
        			    args.add("-format");
        			    args.add("%Wx%H");
		                args.add(file.getName());
        			   	zproc.Configure("/usr/bin/identify", "/opt/scripts/showimage_images", args);
				        // Trimming removes the trailing newline, which would otherwise stop the
				        // full-string match below from succeeding.
				        String output = zproc.GetFullOutput().trim();
			        	// The exit code is only logged, in the resize branch. Whether the file is
			        	// treated as an image depends on the output format alone.
			        	int retval = zproc.WaitForExit();
			            
				        // matches() needs the whole output to be digits, an "x" and digits. Error
				        // text, or several size pairs for a multi-frame file, fails the match and
				        // goes to the "not an image" branch.
				        Pattern p = Pattern.compile("\\d+x\\d+");
				        Matcher m = p.matcher(output);
				        if(m.matches()){ //this is an image
				        	// After the pattern match, splitting on "x" always gives exactly two
				        	// digit strings, for example "1280x720" gives 1280 and 720.
				        	String width_height[] = output.split("x");
				        	int width = Integer.parseInt(width_height[0]);
				        	int height = Integer.parseInt(width_height[1]);
				        	Context.log.info("Image Width: "+width+", Height: "+height);
				        	
				        	//check image dimensions
							String splashImage = "/opt/scripts/showimage_images/splash.png";
							File filedest = new File(splashImage);
							        	
				        	// An upload of exactly 1920x1080 is copied byte for byte, with no
				        	// re-encoding. Any other size goes to the resize checks.
				        	if((width == 1920) && (height == 1080)){// the image is 1920x1080 so we can use it
				        		
				        		//just copy the image to showimage_images/splash.png
				        		try {
									// The copy overwrites splash.png, the fixed file for slot 1.
									FileUtils.copyFile(file, filedest);
								}
								catch (IOException e) {
									Context.log.info("Error copying file: "+ file.getName() + " to: " + filedest.getName());
									if (filereceiver.dialog_upload.dialog != null)
										filereceiver.dialog_upload.Close();
									return;
								}
				        		Context.log.info("Copying right size image, and showing it");

		 	        			// Index 0 is this slot; slots 2 and 3 pass 1 and 2.
		 	        			Context.devicestate.SetCurrentImage(0);
		 	        			Context.splashscreen.SetDirty();
					        	
			        			//set thumbnail on upload button
	 							zImage.CreateThumbnail(file.getName(),"thumb.jpg");
	 							ui.Lock();
	 							    // The old Image is removed and a new one is built, rather than
	 							    // retargeting the existing component. The removal, creation,
	 							    // add and push all happen between Lock and Unlock.
	 							    splash_layout.removeComponent(splash);
	 							    
	 			    				// The resource reads the thumbnail from the webapp's static
	 			    				// images folder on disk, using the servlet context's real
	 			    				// path.
	 			    				FileResource resource = new FileResource(new File(Context.servletcontext.getRealPath("/static/images/thumb.jpg")));
	 			    				// A cache time of 0 stops the browser from keeping the old
	 			    				// picture, since the file name thumb.jpg is the same after
	 			    				// every upload.
	 			    				resource.setCacheTime(0);
	 							    
	 				    			splash = new Image("",resource);
	 				    			splash.setHeight(85,Sizeable.Unit.PIXELS);
	 				    			splash.setWidth(150,Sizeable.Unit.PIXELS);
	 				    			splash.markAsDirty();
	 				    			splash_layout.addComponent(splash);
	 							ui.push();
	        		            ui.Unlock();

				        	}
				        	else{
				        		//check that dimensions are less that maximum image size
				        		if((width < 4000) && (height < 3000)){//the image dimensions are allowed, so just resize it to 1920x1080
				        			Context.log.info("Identify Command Output: "+ output + " retval: "+retval);

				        			//resize the image to 1920x1080 using convert
				        		    args.clear();
				        		    args.add("-resize");
				        		    // A plain WxH geometry scales the image to fit inside
				        		    // 1920x1080 while keeping its aspect ratio, enlarging it if
				        		    // needed. For example, 1280x720 becomes 1920x1080 and
				        		    // 1600x1200 becomes 1440x1080.
				        		    args.add("1920x1080");
				        		    args.add("-quality");
				        		    args.add("93");
				        		    // Both names are relative, and they resolve in the images
				        		    // folder set as the working directory below. The .png
				        		    // extension of the destination sets the output format.
				        		    args.add(file.getName());
				        		    args.add(filedest.getName());

				        		    zProcess convertImage_proc = new zProcess();
				        		    convertImage_proc.Configure("/usr/bin/convert","/opt/scripts/showimage_images",args);
				        		    // CaptureOutput is called before Start, and ConsumeOutput is
				        		    // read only after WaitForExit has returned the exit code.
				        		    convertImage_proc.CaptureOutput();
				        		    convertImage_proc.Start();
				        		    retval = convertImage_proc.WaitForExit();
				        		    output = convertImage_proc.ConsumeOutput();	
				        		    Context.log.info("Convert Command Output: "+ output + " retval: "+retval);

				        		    // Only exit code 0 counts as success. Any other code leaves
				        		    // splash.png as convert left it and shows an error dialog.
				        		    if(retval == 0){//converted file successfully
				        		    	
				     	        	    //show the new image
				     	        	    Context.log.info("Show the customized splash screen");

				     	        	    // The same state updates as in the exact-size branch:
				     	        	    // select slot 0, then mark the splash screen dirty.
				     	        	    Context.devicestate.SetCurrentImage(0);
							        	Context.splashscreen.SetDirty();

				       		        	//set thumbnail on upload button
				       					zImage.CreateThumbnail(file.getName(),"thumb.jpg");
				       				    ui.Lock();
				       		            
				       				    splash_layout.removeComponent(splash);
				       				    
				       				    FileResource resource = new FileResource(new File(Context.servletcontext.getRealPath("/static/images/thumb.jpg")));
				       				    resource.setCacheTime(0);
				       				    
							    		splash = new Image("",resource);
							    		splash.setHeight(85,Sizeable.Unit.PIXELS);
							    		splash.setWidth(150,Sizeable.Unit.PIXELS);
							    		splash.markAsDirty();
							    		splash_layout.addComponent(splash);
				       				    ui.push();
					    	            ui.Unlock();
					       				

				        		    }
				        		    else{
				        		    	// could not convert image, show a popup message
				     					Context.log.info("Error: couldn't convert the image");
				     					// The dialog has a single Close button, because the second
				     					// button label is null. SetActions gives that button an
				     					// action that closes this same dialog, and no action for
				     					// the absent second button.
				     					final DialogConfirm dialog_confirm = new DialogConfirm("Error", "Couldn't convert image", "Close", null);
			     						dialog_confirm.SetActions
			     						(
		     								new zEvent.Action()
		    								{
		    									public void Work()
		    									{
		    										dialog_confirm.Close();
		    									}
		    								}, 
		     								null
		     							);
				     					// The error dialog is shown modal on top of the upload
				     					// dialog, which the closing step at the end of Work
				     					// closes.
				     					zDialog dialog = new zDialog(dialog_confirm, false, false, false);
				     					dialog.ShowModal();
				        		    }
				        			 

				        		}
				        		else{//the dimensions are bigger than we accept. Show a popup message to the user
				        			// Reached when either side is at or above its limit, for
				        			// example 4500x2000. The file is not copied or converted, so
				        			// the previous splash.png stays in place.
				        			Context.log.info("Error: Dimensions exceed the maximum size: 4000 x 3000 pixels");
     		    					final DialogConfirm dialog_confirm = new DialogConfirm("Error", "Dimensions exceed the maximum size: 4000 x 3000 pixels", "Close", null);
 		    						dialog_confirm.SetActions
		    						(
		    							new zEvent.Action()
		    								{
		    									public void Work()
		    									{
		    										Context.log.info("Closing dialogs...");
		    										dialog_confirm.Close();
		    									}
		    								}, 
		    									null
				    				);
     		    					zDialog dialog = new zDialog(dialog_confirm, false, false, false);
     		    					dialog.ShowModal();
				        		}
				        	}
				        }
				        else{
				        	// Reached when identify's output is not a single WxH pair, such as a
				        	// text file uploaded by mistake.
				        	Context.log.info("File is not an image");
			     			DialogConfirm dialog_confirm = new DialogConfirm("Error", "File is not an image", "Close", null);
			     			dialog_confirm.SetActions
		     				(
		     					new zEvent.Action()
		    						{
		    							public void Work()
		    							{
		    								dialog_confirm.Close();
		    							}
		    						}, 
		     						null
				    		);
			     			dialog = new zDialog(dialog_confirm, false, false, false);
			     			dialog.ShowModal();
				         }

						//Close upload dialog
						if (filereceiver.dialog_upload.dialog != null)
							filereceiver.dialog_upload.Close();
						
        			}
        		};
        		// The name and folder given to Bind are where action_splash_finish reads the
        		// upload back from.
        		filereceiver.Bind(upload_image, "user_splash", "/opt/scripts/showimage_images", action_splash_start, action_splash_finish);
                
                
                
                
                //********* Second Image
    			
                layout_images.addComponent(upload_image1 = new Upload("",filereceiver1));
                upload_image1.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
                upload_image1.setButtonCaption("Upload");
                
                HorizontalLayout splash_layout1 = new HorizontalLayout();
                splash_layout1.addComponent(upload_image1);
                splash_layout1.setMargin(true);
                splash_layout1.setSpacing(true);
                splash_layout1.setCaption("Splash Screen 2");

                // The value is refreshed for this slot so that its thumbnail URL gets its own
                // timestamp.
                rnd = Long.toString((new Date()).getTime());
                splash1 = zImage.GetStaticImage("thumb1.jpg?"+rnd);
                splash1.setHeight(85,Sizeable.Unit.PIXELS);
				splash1.setWidth(150,Sizeable.Unit.PIXELS);
			
				splash_layout1.addComponent(splash1);
                
                layout_images.addComponent(splash_layout1);

                // Same start action as slot 1, using filereceiver1 and the "screen 2" text.
                zEvent.Action action_splash_start1 = new zEvent.Action() {
        			public void Work() {
        				filereceiver1.dialog_upload.SetValues("Upload File","New background for splash screen 2", "Cancel");
        				new zDialog(filereceiver1.dialog_upload, false,  false, false);
        		        filereceiver1.dialog_upload.dialog.ShowModal();
        			}
        		};

            	// Same checks as slot 1's finish action, but with user_splash1 as input,
            	// splash1.png as output, image index 1 and thumb1.jpg as the preview.
            	zEvent.Action action_splash_finish1 = new zEvent.Action() {
        			public void Work() {
        	        
        				File file = new File("/opt/scripts/showimage_images/user_splash1");
                		
                		//check the file is actually an image
        	    		zProcess zproc = new zProcess();
        				List<String> args = new LinkedList<String>();
        			    args.add("-format");
        			    args.add("%Wx%H");
		                args.add(file.getName());
        			   	zproc.Configure("/usr/bin/identify", "/opt/scripts/showimage_images", args);
				        // The output is trimmed so that the trailing newline does not break the
				        // full match of the WxH pattern.
				        String output = zproc.GetFullOutput().trim();
			        	int retval = zproc.WaitForExit();
			            
				        Pattern p = Pattern.compile("\\d+x\\d+");
				        Matcher m = p.matcher(output);
				        if(m.matches()){ //this is an image
				        	String width_height[] = output.split("x");
				        	int width = Integer.parseInt(width_height[0]);
				        	int height = Integer.parseInt(width_height[1]);
				        	Context.log.info("Image Width: "+width+", Height: "+height);
				        	
				        	//check image dimensions
							String splashImage = "/opt/scripts/showimage_images/splash1.png";
							File filedest = new File(splashImage);
							        	
				        	// An exact 1920x1080 upload is copied unchanged to splash1.png; any
				        	// other size is checked against the limits below.
				        	if((width == 1920) && (height == 1080)){// the image is 1920x1080 so we can use it
				        		
				        		//just copy the image to showimage_images/splash1.png
				        		try {
									FileUtils.copyFile(file, filedest);
								}
								catch (IOException e) {
									// On a failed copy, the handler logs the error, closes slot
									// 2's upload dialog and returns before any state or preview
									// change.
									Context.log.info("Error copying file: "+ file.getName() + " to: " + filedest.getName());
									if (filereceiver1.dialog_upload.dialog != null)
										filereceiver1.dialog_upload.Close();
									return;
								}
				        		Context.log.info("Copying right size image, and showing it");

		 	        			// Selects image index 1, the one belonging to this slot.
		 	        			Context.devicestate.SetCurrentImage(1);
		 	        			Context.splashscreen.SetDirty();
					        	
			        			//set thumbnail on upload button
	 							zImage.CreateThumbnail(file.getName(),"thumb1.jpg");
	 							ui.Lock();
	 							    splash_layout1.removeComponent(splash1);
	 							    
	 			    				// Reads the new thumb1.jpg with caching turned off, so the
	 			    				// unchanged file name still shows the new picture.
	 			    				FileResource resource = new FileResource(new File(Context.servletcontext.getRealPath("/static/images/thumb1.jpg")));
	 			    				resource.setCacheTime(0);
	 							    
	 				    			splash1 = new Image("",resource);
	 				    			splash1.setHeight(85,Sizeable.Unit.PIXELS);
	 				    			splash1.setWidth(150,Sizeable.Unit.PIXELS);
	 				    			splash_layout1.addComponent(splash1);
	 							ui.push();
	        		            ui.Unlock();

				        	}
				        	else{
				        		//check that dimensions are less that maximum image size
				        		if((width < 4000) && (height < 3000)){//the image dimensions are allowed, so just resize it to 1920x1080
				        			Context.log.info("Identify Command Output: "+ output + " retval: "+retval);

				        			//resize the image to 1920x1080 using convert
				        		    args.clear();
				        		    args.add("-resize");
				        		    args.add("1920x1080");
				        		    args.add("-quality");
				        		    args.add("93");
				        		    args.add(file.getName());
				        		    args.add(filedest.getName());

				        		    zProcess convertImage_proc = new zProcess();
				        		    convertImage_proc.Configure("/usr/bin/convert","/opt/scripts/showimage_images",args);
				        		    // CaptureOutput is called before Start, and the output is read
				        		    // only after the process has exited.
				        		    convertImage_proc.CaptureOutput();
				        		    convertImage_proc.Start();
				        		    retval = convertImage_proc.WaitForExit();
				        		    output = convertImage_proc.ConsumeOutput();	
				        		    Context.log.info("Convert Command Output: "+ output + " retval: "+retval);

				        		    // Exit code 0 means splash1.png was written. After that, slot
				        		    // 2 is selected and its preview is refreshed.
				        		    if(retval == 0){//converted file successfully
				        		    	
				     	        	    //show the new image
				     	        	    Context.log.info("Show the customized splash screen");

				     	        	    Context.devicestate.SetCurrentImage(1);
							        	Context.splashscreen.SetDirty();

				       		        	//set thumbnail on upload button
				       					zImage.CreateThumbnail(file.getName(),"thumb1.jpg");
				       				    ui.Lock();
				       		            
				       				    splash_layout1.removeComponent(splash1);
				       				    
				       				    FileResource resource = new FileResource(new File(Context.servletcontext.getRealPath("/static/images/thumb1.jpg")));
				       				    resource.setCacheTime(0);
				       				    
							    		splash1 = new Image("",resource);
							    		splash1.setHeight(85,Sizeable.Unit.PIXELS);
							    		splash1.setWidth(150,Sizeable.Unit.PIXELS);
							    		splash_layout1.addComponent(splash1);
				       				    ui.push();
					    	            ui.Unlock();
					       				

				        		    }
				        		    else{
				        		    	// could not convert image, show a popup message
				     					Context.log.info("Error: couldn't convert the image");
				     					// A single-button error dialog whose only action closes
				     					// it.
				     					final DialogConfirm dialog_confirm = new DialogConfirm("Error", "Couldn't convert image", "Close", null);
			     						dialog_confirm.SetActions
			     						(
		     								new zEvent.Action()
		    								{
		    									public void Work()
		    									{
		    										dialog_confirm.Close();
		    									}
		    								}, 
		     								null
		     							);
				     					zDialog dialog = new zDialog(dialog_confirm, false, false, false);
				     					dialog.ShowModal();
				        		    }
				        			 

				        		}
				        		else{//the dimensions are bigger than we accept. Show a popup message to the user
				        			// Too-large uploads leave the previous splash1.png untouched.
				        			Context.log.info("Error: Dimensions exceed the maximum size: 4000 x 3000 pixels");
     		    					final DialogConfirm dialog_confirm = new DialogConfirm("Error", "Dimensions exceed the maximum size: 4000 x 3000 pixels", "Close", null);
 		    						dialog_confirm.SetActions
		    						(
		    							new zEvent.Action()
		    								{
		    									public void Work()
		    									{
		    										Context.log.info("Closing dialogs...");
		    										dialog_confirm.Close();
		    									}
		    								}, 
		    									null
				    				);
     		    					zDialog dialog = new zDialog(dialog_confirm, false, false, false);
     		    					dialog.ShowModal();
				        		}
				        	}
				        }
				        else{
				        	// Non-image uploads are reported and nothing is copied.
				        	Context.log.info("File is not an image");
			     			DialogConfirm dialog_confirm = new DialogConfirm("Error", "File is not an image", "Close", null);
			     			dialog_confirm.SetActions
		     				(
		     					new zEvent.Action()
		    						{
		    							public void Work()
		    							{
		    								dialog_confirm.Close();
		    							}
		    						}, 
		     						null
				    		);
			     			dialog = new zDialog(dialog_confirm, false, false, false);
			     			dialog.ShowModal();
				         }

						//Close upload dialog
						if (filereceiver1.dialog_upload.dialog != null)
							filereceiver1.dialog_upload.Close();
						
        			}
        		};
        		// The Bind name user_splash1 matches the path read in action_splash_finish1.
        		filereceiver1.Bind(upload_image1, "user_splash1", "/opt/scripts/showimage_images", action_splash_start1, action_splash_finish1);


                
                
                //****** Third Image
    			
                layout_images.addComponent(upload_image2 = new Upload("",filereceiver2));
                upload_image2.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
                upload_image2.setButtonCaption("Upload");
                
                HorizontalLayout splash_layout2 = new HorizontalLayout();
                splash_layout2.addComponent(upload_image2);
                splash_layout2.setMargin(true);
                splash_layout2.setSpacing(true);
                splash_layout2.setCaption("Splash Screen 3");

                rnd = Long.toString((new Date()).getTime());
                splash2 = zImage.GetStaticImage("thumb2.jpg?"+rnd);
                splash2.setHeight(85,Sizeable.Unit.PIXELS);
				splash2.setWidth(150,Sizeable.Unit.PIXELS);
                
				splash_layout2.addComponent(splash2);
                layout_images.addComponent(splash_layout2);

                // Start action for slot 3, using filereceiver2's dialog and the "screen 3" text.
                zEvent.Action action_splash_start2 = new zEvent.Action() {
        			public void Work() {
        				filereceiver2.dialog_upload.SetValues("Upload File","New background for splash screen 3", "Cancel");
        				new zDialog(filereceiver2.dialog_upload, false,  false, false);
        		        filereceiver2.dialog_upload.dialog.ShowModal();
        			}
        		};

            	// Same flow as the other slots, with user_splash2 as input, splash2.png as output,
            	// image index 2 and thumb2.jpg as the preview.
            	zEvent.Action action_splash_finish2 = new zEvent.Action() {
        			public void Work() {
        	        
        				File file = new File("/opt/scripts/showimage_images/user_splash2");
                		
                		//check the file is actually an image
        	    		zProcess zproc = new zProcess();
        				List<String> args = new LinkedList<String>();
        			    args.add("-format");
        			    args.add("%Wx%H");
		                args.add(file.getName());
        			   	zproc.Configure("/usr/bin/identify", "/opt/scripts/showimage_images", args);
				        // The output is trimmed so that the WxH pattern can match the whole
				        // string.
				        String output = zproc.GetFullOutput().trim();
			        	int retval = zproc.WaitForExit();
			            
				        Pattern p = Pattern.compile("\\d+x\\d+");
				        Matcher m = p.matcher(output);
				        if(m.matches()){ //this is an image
				        	String width_height[] = output.split("x");
				        	int width = Integer.parseInt(width_height[0]);
				        	int height = Integer.parseInt(width_height[1]);
				        	Context.log.info("Image Width: "+width+", Height: "+height);
				        	
				        	//check image dimensions
							String splashImage = "/opt/scripts/showimage_images/splash2.png";
							File filedest = new File(splashImage);
							        	
				        	// An exact 1920x1080 upload is copied unchanged to splash2.png.
				        	if((width == 1920) && (height == 1080)){// the image is 1920x1080 so we can use it
				        		
				        		//just copy the image to showimage_images/splash2.png
				        		try {
									FileUtils.copyFile(file, filedest);
								}
								catch (IOException e) {
									// A failed copy closes the dialog and returns without touching
									// state or the preview.
									Context.log.info("Error copying file: "+ file.getName() + " to: " + filedest.getName());
									if (filereceiver2.dialog_upload.dialog != null)
										filereceiver2.dialog_upload.Close();
									return;
								}
				        		Context.log.info("Copying right size image, and showing it");

		 	        			// Selects image index 2, the one belonging to this slot.
		 	        			Context.devicestate.SetCurrentImage(2);
		 	        			Context.splashscreen.SetDirty();
					        	
			        			//set thumbnail on upload button
	 							zImage.CreateThumbnail(file.getName(),"thumb2.jpg");
	 							ui.Lock();
	 							    splash_layout2.removeComponent(splash2);
	 							    
	 			    				// The thumbnail resource has caching turned off, because the
	 			    				// file name is reused after each upload.
	 			    				FileResource resource = new FileResource(new File(Context.servletcontext.getRealPath("/static/images/thumb2.jpg")));
	 			    				resource.setCacheTime(0);
	 							    
	 				    			splash2 = new Image("",resource);
	 				    			splash2.setHeight(85,Sizeable.Unit.PIXELS);
	 				    			splash2.setWidth(150,Sizeable.Unit.PIXELS);
	 				    			splash_layout2.addComponent(splash2);
	 							ui.push();
	        		            ui.Unlock();

				        	}
				        	else{
				        		//check that dimensions are less that maximum image size
				        		if((width < 4000) && (height < 3000)){//the image dimensions are allowed, so just resize it to 1920x1080
				        			Context.log.info("Identify Command Output: "+ output + " retval: "+retval);

				        			//resize the image to 1920x1080 using convert
				        		    args.clear();
				        		    args.add("-resize");
				        		    args.add("1920x1080");
				        		    args.add("-quality");
				        		    args.add("93");
				        		    args.add(file.getName());
				        		    args.add(filedest.getName());

				        		    zProcess convertImage_proc = new zProcess();
				        		    convertImage_proc.Configure("/usr/bin/convert","/opt/scripts/showimage_images",args);
				        		    // CaptureOutput is called before Start, and ConsumeOutput is
				        		    // called after WaitForExit.
				        		    convertImage_proc.CaptureOutput();
				        		    convertImage_proc.Start();
				        		    retval = convertImage_proc.WaitForExit();
				        		    output = convertImage_proc.ConsumeOutput();	
				        		    Context.log.info("Convert Command Output: "+ output + " retval: "+retval);

				        		    // Only a zero exit code updates device state and the slot 3
				        		    // preview.
				        		    if(retval == 0){//converted file successfully
				        		    	
				     	        	    //show the new image
				     	        	    Context.log.info("Show the customized splash screen");

				     	        	    Context.devicestate.SetCurrentImage(2);
							        	Context.splashscreen.SetDirty();
							        	
				       		        	//set thumbnail on upload button
				       					zImage.CreateThumbnail(file.getName(),"thumb2.jpg");
				       				    ui.Lock();
				       		            
				       				    splash_layout2.removeComponent(splash2);
				       				    
				       				    FileResource resource = new FileResource(new File(Context.servletcontext.getRealPath("/static/images/thumb2.jpg")));
				       				    resource.setCacheTime(0);
				       				    
							    		splash2 = new Image("",resource);
							    		splash2.setHeight(85,Sizeable.Unit.PIXELS);
							    		splash2.setWidth(150,Sizeable.Unit.PIXELS);
							    		splash_layout2.addComponent(splash2);
				       				    ui.push();
					    	            ui.Unlock();
					       				

				        		    }
				        		    else{
				        		    	// could not convert image, show a popup message
				     					Context.log.info("Error: couldn't convert the image");
				     					// A single-button error dialog whose only action closes
				     					// it.
				     					final DialogConfirm dialog_confirm = new DialogConfirm("Error", "Couldn't convert image", "Close", null);
			     						dialog_confirm.SetActions
			     						(
		     								new zEvent.Action()
		    								{
		    									public void Work()
		    									{
		    										dialog_confirm.Close();
		    									}
		    								}, 
		     								null
		     							);
				     					zDialog dialog = new zDialog(dialog_confirm, false, false, false);
				     					dialog.ShowModal();
				        		    }
				        			 

				        		}
				        		else{//the dimensions are bigger than we accept. Show a popup message to the user
				        			// Too-large uploads leave splash2.png as it was.
				        			Context.log.info("Error: Dimensions exceed the maximum size: 4000 x 3000 pixels");
     		    					final DialogConfirm dialog_confirm = new DialogConfirm("Error", "Dimensions exceed the maximum size: 4000 x 3000 pixels", "Close", null);
 		    						dialog_confirm.SetActions
		    						(
		    							new zEvent.Action()
		    								{
		    									public void Work()
		    									{
		    										Context.log.info("Closing dialogs...");
		    										dialog_confirm.Close();
		    									}
		    								}, 
		    									null
				    				);
     		    					zDialog dialog = new zDialog(dialog_confirm, false, false, false);
     		    					dialog.ShowModal();
				        		}
				        	}
				        }
				        else{
				        	// Non-image uploads are reported and nothing is written.
				        	Context.log.info("File is not an image");
			     			DialogConfirm dialog_confirm = new DialogConfirm("Error", "File is not an image", "Close", null);
			     			dialog_confirm.SetActions
		     				(
		     					new zEvent.Action()
		    						{
		    							public void Work()
		    							{
		    								dialog_confirm.Close();
		    							}
		    						}, 
		     						null
				    		);
			     			dialog = new zDialog(dialog_confirm, false, false, false);
			     			dialog.ShowModal();
				         }

						//Close upload dialog
						if (filereceiver2.dialog_upload.dialog != null)
							filereceiver2.dialog_upload.Close();
						
        			}
        		};
        		// The Bind name user_splash2 matches the path read in action_splash_finish2.
        		filereceiver2.Bind(upload_image2, "user_splash2", "/opt/scripts/showimage_images", action_splash_start2, action_splash_finish2);

                
                layout_images.addComponent(label_dimensions = new Label());
                // HTML mode is set so that the list markup below renders as bullets instead of
                // showing as tags.
                label_dimensions.setContentMode(ContentMode.HTML);
                label_dimensions.setValue("<ul><li>Image should not exceed 1920x1080.</li>"
                						+"<li>Image should have 16:9 ratio.</li></ul>");

                
               //------------ Reset Splash Images

                button_resetsplash = new ButtonForm("Reset Splash Images:","Reset to default");
				// Uses the same width as the upload controls so the buttons line up.
				button_resetsplash.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
                
				button_resetsplash.addClickListener(new Button.ClickListener() 
				{ 
			    private static final long serialVersionUID = 1L; 
					@Override 
					public void buttonClick(Button.ClickEvent event)
					{
						// The OK action does the reset and Cancel has no action. The message is
						// HTML, so it renders centered.
						final DialogConfirm dialog_confirm = new DialogConfirm("Reset Splash ScreenImages", "<center>Are you sure?</br></center>", "OK", "Cancel");
						dialog_confirm.SetActions
						(
							new zEvent.Action()
							{ 
								public void Work()
								{
									try
									{
										//delete splash images
										Runtime.getRuntime().exec("rm -f /opt/scripts/showimage_images/splash.png").waitFor();
										Runtime.getRuntime().exec("rm -f /opt/scripts/showimage_images/splash1.png").waitFor();
										Runtime.getRuntime().exec("rm -f /opt/scripts/showimage_images/splash2.png").waitFor();
										Runtime.getRuntime().exec("rm -f /opt/scripts/showimage_images/user_splash").waitFor();
										Runtime.getRuntime().exec("rm -f /opt/scripts/showimage_images/user_splash_wait").waitFor();
										Runtime.getRuntime().exec("rm -f /opt/scripts/showimage_images/splash_wait").waitFor();
										Runtime.getRuntime().exec("rm -f /opt/scripts/showimage_images/splash_wait.jpg").waitFor();
										
										//copy default images
										Runtime.getRuntime().exec("cp -f /opt/tomcat/webapps/ROOT/WEB-INF/Scripts/SW510W_BYOD/showimage_images/splash.png /opt/scripts/showimage_images/splash.png").waitFor();
										Runtime.getRuntime().exec("cp -f /opt/tomcat/webapps/ROOT/WEB-INF/Scripts/SW510W_BYOD/showimage_images/splash1.png /opt/scripts/showimage_images/splash1.png").waitFor();
										Runtime.getRuntime().exec("cp -f /opt/tomcat/webapps/ROOT/WEB-INF/Scripts/SW510W_BYOD/showimage_images/splash2.png /opt/scripts/showimage_images/splash2.png").waitFor();
										Runtime.getRuntime().exec("cp -f /opt/tomcat/webapps/ROOT/WEB-INF/Scripts/SW510W_BYOD/showimage_images/splash_wait /opt/scripts/showimage_images/splash_wait.jpg").waitFor();

										// Thumbnails are rebuilt from the restored defaults. The
										// preview Images already on the page are not replaced
										// here, so the new thumbnails show the next time the panel
										// is built with a fresh timestamp URL.
										zImage.CreateThumbnail("/opt/scripts/showimage_images/splash.png","thumb.jpg");
										zImage.CreateThumbnail("/opt/scripts/showimage_images/splash1.png","thumb1.jpg");
										zImage.CreateThumbnail("/opt/scripts/showimage_images/splash2.png","thumb2.jpg");


										// Ownership of the wait image is changed before gsettings
										// points the desktop background at it.
										Runtime.getRuntime().exec("chown splashuser:splashuser /opt/scripts/showimage_images/splash_wait.jpg").waitFor();
										//set the desktop background to the wait image
										Runtime.getRuntime().exec("gsettings set org.mate.background picture-filename /opt/scripts/showimage_images/splash_wait.jpg").waitFor();


										// The splash screen is marked dirty before Generate is
										// called.
										Context.splashscreen.SetDirty();
										Context.splashscreen.Generate();	
										
									}
									catch(Exception e)
									{
										Context.log.info("Error while resetting splash images: + "+e.getMessage());

									}

								}
							}, 
							null
						);
						zDialog dialog = new zDialog(dialog_confirm, false, false,false);
						// The confirmation dialog is shown modal at a fixed size.
						dialog.ShowModal("300px","175px");
					}
				}); 
        			
                layout_images.addComponent(button_resetsplash);

			// Enabled Image Rotation

			checkbox_imagerotation = new CheckBoxForm();
			checkbox_imagerotation.setCaption("Enable Image Rotation: ");
			// The stored value is set before the listener is added, so loading it does not write
			// it straight back. Later toggles save immediately, without the Save button.
			checkbox_imagerotation.setValue(Context.devicestate.GetImageRotation());
			checkbox_imagerotation.addValueChangeListener(new Property.ValueChangeListener()
			{
				public void valueChange(Property.ValueChangeEvent event)
				{
					// Reads the checkbox's new value and passes it directly to device state.
					boolean autosw = checkbox_imagerotation.getValue(); 
					Context.devicestate.SetImageRotation(autosw);
				}	
			});
            layout_images.addComponent(checkbox_imagerotation);

			combo_rotationtime = new ComboBox();
			combo_rotationtime.setCaption("Image Rotation Time:");
			// Null selection and typing are both disabled, so the value is always one of the
			// Integer items added below.
			combo_rotationtime.setNullSelectionAllowed(false);				
			combo_rotationtime.setTextInputAllowed(false);
			combo_rotationtime.setWidth("90%");
			// Items are seconds from 60 to 1800 in steps of 60, which makes 30 entries. The
			// caption divides by 60, so item 300 shows as "5 minute".
			for (int i=60; i<=1800; i+=60)
			{
				combo_rotationtime.addItem(i);
				combo_rotationtime.setItemCaption(i, String.format("%d minute",i/60));
			}
			// The stored time is selected before the listener is added, so the initial selection
			// is not written back.
			combo_rotationtime.select(Context.devicestate.GetImageRotationTime());
			combo_rotationtime.addValueChangeListener(new Property.ValueChangeListener()
			{
				private static final long serialVersionUID = 1L;
				public void valueChange(Property.ValueChangeEvent event)
				{
					// The cast holds because every item is an Integer and an empty selection is
					// not allowed.
					int i = (Integer)combo_rotationtime.getValue();
					Context.devicestate.SetImageRotationTime(i);
				}
			});

            layout_images.addComponent(combo_rotationtime);

        	
    
	}
			
	/**
	 * Fills the form from splashdata, loaded in Init, and attaches the y-offset blur handler and
	 * the Save handler.
	 */
	void Configure_SplashScreen()
	{
		//General
		check_showkvps.setValue(splashdata.showkvps);
		check_showpanel.setValue(splashdata.showpanel);
		text_yoffset.setValue(Integer.toString(splashdata.yoffset));
		
		// Five characters allow values such as "-1000" or "99999".
		text_yoffset.setMaxLength(5);
		// On leaving the field, the text is replaced with its parsed integer. For example, "abc",
		// "" and " 15" (which has a space) all become "0", while "-20" stays "-20".
		text_yoffset.addBlurListener(new FieldEvents.BlurListener()
		{
			public void blur(FieldEvents.BlurEvent event)
			{
				int value = 0; 
				try
				{
					value = Integer.parseInt((String) text_yoffset.getValue());
				}
				catch (NumberFormatException e)
				{
					value = 0;
				}
				text_yoffset.setValue(Integer.toString(value));
			}
		});
		
		text_title.setValue(splashdata.title);
		// Title, subtitle and column title are limited to 64 characters; the two column text areas
		// have no length limit.
		text_title.setMaxLength(64);
		text_subtitle.setValue(splashdata.subtitle);
		text_subtitle.setMaxLength(64);
		text_columnstitle.setValue(splashdata.columntitle);
		text_columnstitle.setMaxLength(64);
		text_column1.setValue(splashdata.col1);
		check_secondcolumn.setValue(splashdata.secondcolumn);
		text_column2.setValue(splashdata.col2);
		
		// Save button
		button_save.addClickListener(new Button.ClickListener()
		{
			// Copies every form field into the shared splashdata object and stores it. The
			// rotation settings and images are not part of Save, because they are saved as they
			// change.
			public void buttonClick(Button.ClickEvent event)
			{
				splashdata.showkvps = check_showkvps.getValue();
				splashdata.showpanel = check_showpanel.getValue();
				
				int value = 0; 
				try
				{
					// Uses the same parsing as the blur handler, so the stored y-offset is always
					// an int and anything unparsable becomes 0.
					value = Integer.parseInt((String) text_yoffset.getValue());
				}
				catch (NumberFormatException e)
				{
					value = 0;
				}
				text_yoffset.setValue(Integer.toString(value));
				splashdata.yoffset = value;
				
				// Strings are trimmed before storing, so "  Welcome " is saved as "Welcome".
				splashdata.title = ((String) text_title.getValue()).trim();
				splashdata.subtitle = ((String) text_subtitle.getValue()).trim();
				splashdata.columntitle = ((String) text_columnstitle.getValue()).trim();
				splashdata.col1 = ((String) text_column1.getValue()).trim();
				splashdata.secondcolumn = check_secondcolumn.getValue();
				splashdata.col2 = ((String) text_column2.getValue()).trim();				
				// Passes back the same object that GetSplashData returned in Init, now holding the
				// edited values.
				Context.devicestate.SetSplashData(splashdata);
			}
		});
	}
	
}
