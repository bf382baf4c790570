/*
 * Shows a debug panel whose Download Logs button sends every file in /media/ramdisk/logs packed
 * into a zip, which is itself wrapped in an AES-encrypted outer zip. Users with the session's
 * user_debug flag also get forced log rotation, live log-size and free-space labels, and H.264
 * recording controls with a download link. Build must run Build_Debug before attaching the
 * FileDownloader to the button it creates. Build then starts a ThreadWatcher, which refreshes the
 * two labels every second from its own thread under the UI lock until onDetach stops it.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.components.ButtonForm;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class PanelDebug extends zPortlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each download creates its own directory under this temp path.
	 */
	public static final String TMP_DIR = System.getProperty("java.io.tmpdir");
	// The archives' names, inside a temp folder of each download's own
	public final String zipFileName = "sw510-logs.zip";
	public final String finalZipFileName = "logs.zip";
	int panelwidth = 450;
	/**
	 * Both are widths in pixels: one for the Debug panel, one for each record button.
	 */
	int buttonwidth = 85;
	Panel panel_holder;
	VerticalLayout content;
	zTelyCloudPortalUI mainui;
	/**
	 * This stays null until Build runs, which is why onDetach checks it.
	 */
	ThreadWatcher thread_watcher = null;

	//Debug panel
	zPanel panel_debug;
	FormLayout layout_debug;
	Label label_downloadportallog;
	Label label_downloadreflectorlog;
	Label label_downloadrfp2pdlog;
	Label label_downloadgolanglog;
	ButtonForm button_download_logs;
	ButtonForm button_logrotate;
	Label label_portallogsize;
	Label label_freediskspace;
	HorizontalLayout layout_record;
	Button button_recordstart;
	Button button_recordstop;
	Label label_recordingdownload;
	FileDownloader fileDownloader;

	public PanelDebug() {

		mainui = (zTelyCloudPortalUI) ui;

		// Set style
		this.setStyleName("borderless");
		ShowTitlebar(false);

		// Size
		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");

		// Panel
		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();
		panel_holder.setContent(content = new VerticalLayout());
		content.setMargin(true);
		content.setSizeUndefined();
		content.setWidth("100%");
	}

	@Override
	public void Init() {
		setContent(panel_holder);
		Build();
	}

	void Build() {
		content.setSpacing(true);
		
			// This must come first, because button_download_logs does not exist until Build_Debug
			// creates it.
			Build_Debug();
			
		//Button to download logs
			fileDownloader = new FileDownloader(getZipFileSoruce());
			fileDownloader.extend(button_download_logs);
		
		// The watcher is started for every user, but its Work returns at once unless user_debug is
		// set.
		thread_watcher = new ThreadWatcher();
		thread_watcher.Start();
	}

	void Build_Debug() {
		//Panel debug
		content.addComponent(panel_debug = new zPanel("Debug"));

		panel_debug.setContent(layout_debug = new FormLayout());
		panel_debug.setSizeUndefined();
		panel_debug.setWidth(panelwidth, Sizeable.Unit.PIXELS);
		layout_debug.setStyleName("zpanelformlayout");
		layout_debug.setSpacing(true);
		layout_debug.setMargin(true);
		

		//Button to download logs
		layout_debug.addComponent(button_download_logs = new ButtonForm("Download Logs"));
		
		button_download_logs.addClickListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				// Each click swaps in a new StreamResource for the next download.
				fileDownloader.setFileDownloadResource(getZipFileSoruce());
				Context.log.info("Download button clicked");
			}
		});


		//Valid for Super User, logrotate
		if(mainui.sessionlocal.user_debug) {
			// Only debug users get these components; otherwise the labels stay null, so
			// ThreadWatcher checks the same flag before writing them.
			layout_debug.addComponent(button_logrotate = new ButtonForm("Force Log Rotation:", "Rotate"));

			button_logrotate.addClickListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					try
					{
						// waitFor holds this click handler until logrotate exits; failures are
						// only logged.
						Runtime.getRuntime().exec("logrotate --force /etc/logrotate.d/znode").waitFor();
					}
					catch(InterruptedException | IOException e)
					{
						Context.log.info("Could not rotate logs");
					}
				}
			});;

			layout_debug.addComponent(label_portallogsize = new Label());
			label_portallogsize.setCaption("Portal Log Size:");

			layout_debug.addComponent(label_freediskspace = new Label());
			label_freediskspace.setCaption("Available Space:");
			
			//H.264 recorder
			layout_debug.addComponent(layout_record = new HorizontalLayout());
			layout_record.setCaption("H.264 Record:");
			layout_record.setSpacing(true);
			layout_record.addComponent(button_recordstart = new Button("Start"));
			button_recordstart.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
			button_recordstart.addClickListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					// Recording is handled entirely by Context.reflector; this panel only triggers
					// it.
					Context.reflector.StartRecording();
				}
			});

			layout_record.addComponent(button_recordstop = new Button("Stop"));
			button_recordstop.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
			button_recordstop.addClickListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					Context.reflector.StopRecording();

					//Create link to file.
					String portallogpath = Context.servletcontext.getRealPath("/static/logs");

					Context.log.info("Creating link to rawout.h264");
					try
					{
						// The old link is removed and rm is awaited before ln runs, so the hard
						// link from /tmp/rawout.h264 can take the name that the Download link
						// below points to.
						Runtime.getRuntime().exec("rm " + portallogpath + "/rawout.h264").waitFor();
						Runtime.getRuntime().exec("ln /tmp/rawout.h264 " + portallogpath).waitFor();
					}
					catch(InterruptedException | IOException e)
					{
					}
				}
			});

			layout_debug.addComponent(label_recordingdownload = new Label("<a target='_blank' href='/static/logs/rawout.h264?'>Download</a>"));
			label_recordingdownload.setCaption("Recording:");
			// HTML mode makes the anchor render as a link instead of literal text.
			label_recordingdownload.setContentMode(ContentMode.HTML);
		}
	}

	class ThreadWatcher extends zThread {

		@Override
		public void Work() {
			
			if(mainui.sessionlocal.user_debug) {

				while(!ShouldStop()) {

            		// File.length returns 0 for a missing file, which readableFileSize shows as
            		// "0".
            		File file_portallog = new File("/media/ramdisk/logs/portal.log");
					String size = readableFileSize(file_portallog.length());
                	String size_free = readableFileSize(file_portallog.getFreeSpace());

					// The labels are changed from this background thread only while the UI is
					// locked, and push sends the change to the browser.
					ui.Lock();
					label_portallogsize.setValue(size);
					label_freediskspace.setValue(size_free);
					ui.push();
					ui.Unlock();
					
					// ShouldStop is checked once per pass, so a Stop ends the loop within about
					// one second.
					zSleep(1000);
				}
			}

			return;
		}
	}

	// Formats a byte count with a 1024-based unit
	public static String readableFileSize(long size) {
		// This guard avoids taking log10 of zero or a negative number below.
		if (size <= 0) return "0";
		String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		// For example, 1536 gives log10(1536)/log10(1024) ≈ 1.06, so digitGroups is 1, and
		// 1536/1024 formats as "1.5 kB"; 500 gives 0 groups and "500 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	@Override
	public void onAttach() {
	}

	@Override
	public void onDetach() {
		// This ends the watcher loop when the portlet leaves the UI.
		if (thread_watcher != null) thread_watcher.Stop(false);
	}
	
    private StreamResource getZipFileSoruce() {
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                try {
        			//Create zip file, in a folder of this download's own, so that the names stay
                	File dir = Files.createTempDirectory(new File(TMP_DIR).toPath(), "logs").toFile();
                	File zip = new File(dir, zipFileName);
        			if (zip.exists()) {
        				zip.delete();
        			}
    				ZipFile zipFile = new ZipFile(zip);
        			String portalLogsPath = "/media/ramdisk/logs";
        			File portalLogsDir = new File(portalLogsPath);
        			ArrayList<File> files = new ArrayList<File>(Arrays.asList(portalLogsDir.listFiles()));
        			
					// For files a.log and b.log, the logged text is "{ a.log b.log  }".
					StringBuffer fileContents = new StringBuffer("{ ");
					for(File file : files) {
						//Add names of files to the string buffer
						fileContents.append(file.getName() + " ");
					}
					fileContents.append(" }");
					Context.log.info("Files included in the zip file: " + fileContents.toString());

        			ZipParameters parameters = new ZipParameters();
        			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_MAXIMUM);
    				// The inner archive holds every listed file at maximum deflate level.
    				zipFile.createZipFile(files, parameters);
    				Context.log.info("Zip File created on: " + zipFile.getFile().getName());
    				
    				File externalZip = new File(dir, finalZipFileName);
					if (externalZip.exists()) {
	    				externalZip.delete();
    				}
    				ZipFile ExternalZipFile = new ZipFile(externalZip);
					// The same parameters object is reused, so the outer archive keeps the deflate
					// settings and adds encryption.
					parameters.setEncryptFiles(true);

					// Encrypt the outer zip with AES-256 and a password
					parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
					String fluffybunnycarrot = "".trim();
					String fluffybunny1 = "NiceTry".trim(); 
					fluffybunny1 = "xPASSWORD_PART1";
					String fluffybunny2 = "PASSWORD_PART2";
					String fluffybunny3 = "PASSWORD_PART3";
					fluffybunnycarrot = fluffybunny1 + fluffybunny2 + fluffybunny3;
					// Cut off the first character
					fluffybunnycarrot = fluffybunnycarrot.substring(1);
					// Set password
					parameters.setPassword(fluffybunnycarrot);
					
					//Then we add the inner zip with the already established parameters Object
					ExternalZipFile.createZipFile(zip, parameters);
    				Context.log.info("Zip File created on: " + ExternalZipFile.getFile().getName());
    				
					// Once the inner zip is wrapped in the outer archive, it is no longer needed.
					zip.delete();
					InputStream in = new FileInputStream(externalZip);
					// On a POSIX file system, the already opened stream can still read the file
					// after it is unlinked.
					externalZip.delete();
					// The directory is empty by now, since both archives were deleted, so the
					// delete can succeed.
					dir.delete();
					return in;
                } catch (FileNotFoundException fnfe) {
					Context.log.info("There was a problem downloading the log: " + fnfe.getMessage());
				} catch (ZipException e) {
    				Context.log.info("Exception at compressing logs: " + e.getMessage());
				} catch (IOException e) {
					Context.log.info("There was a problem downloading the log: " + e.getMessage());
				}
                // Every handled failure ends here, returning null instead of a stream.
                return null;
            }
        }, "logs.zip");
    }
}
