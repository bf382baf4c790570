/*
 * Runs as a background thread that keeps the splash image and, on SW510W, the OSD up to date. Init
 * must run first: it creates the ramdisk output directory and declares the labelled keys on the
 * Screen and OSD. Work starts the OSD and then, once a second, calls Generate, which pushes name,
 * model, date, addresses and Wi-Fi details into both and asks them to render. When rotation is on,
 * Work also steps through the numbered splash background images. SetDirty passes a dirty mark on
 * to the screen.
 */
package com.garvarex.cloud.splashscreen;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.networking.NetworkingWifiInfo;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTime;

import java.io.File;
import java.io.IOException;

public class SplashScreen_New extends zThread
{
	Screen screen = new Screen();
	
	public OSD osd = new OSD();
	
	public void Init()
	{
		try
		{
			// waitFor lets the directory exist before the output path under it is used; a failure
			// to create it is ignored.
			Runtime.getRuntime().exec( "mkdir -p /media/ramdisk/images" ).waitFor();
		}
		catch( InterruptedException | IOException e )
		{
			
		}
		
		screen.SetBackgroundImageFilename("/opt/scripts/showimage_images/splash.png");
		screen.SetOutputImageFilename("/media/ramdisk/images/splash_custom.png");
		screen.SetMargins( 50 , 100 );		
		screen.AddKey( "name" , "Name" , "" );
		screen.AddKey( "model" , "Model" , "" );
		screen.AddKey( "date" , "Date" , "" );
		screen.AddKey( "eth0" , "Wired IP" , "" );
		screen.AddKey( "wlan0" , "WiFi IP" , "" );
		screen.AddKey( "ssid" , "SSID" , "" );
		screen.AddKey( "password" , "Password" , "" );
		screen.AddKey( "version" , "Version" , "" );
		
		osd.AddKey( "id" , "Name" , "" );
		osd.AddKey( "password" , "Password" , "" );
	}
	
	/**
	 * Values are read fresh on every call; the date row uses month/day/year.
	 */
	public void Generate()
	{	
		String displayname = Context.devicestate.GetDisplayname();
		String ip = zNetworking.GetInterfaceAddressHuman( "eth0" );
		String wip = zNetworking.GetInterfaceAddressHuman( "wlan0" );
		String id = Context.networking.ni.wifiinfo.ap_ssid;
		String password = Context.networking.ni.wifiinfo.ap_password;
		String extra = osd.getExtra();
		
		screen.SetValue("name", displayname );
		screen.SetValue("model", Context.model.toString() );
		screen.SetValue("date", zTime.GetTime( "MM/dd/yyyy" ) );
		screen.SetValue("eth0", ip );
		
		// wlan0, SSID and password rows are hidden when Wi-Fi is DISABLED; SSID shows only in
		// access-point mode, and the password row is hidden entirely when no-password or
		// hide-password is set.
		if ( Context.networking.ni.wifiinfo.mode != NetworkingWifiInfo.Mode.DISABLED )
		{
			screen.SetVisible( "wlan0" , true );
			screen.SetValue("wlan0", wip );

			if ( Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP )
			{
				screen.SetVisible( "ssid" , true );
				screen.SetValue("ssid", Context.networking.ni.wifiinfo.ap_ssid );
				
				if ( Context.devicestate.GetNoPassword() == true || Context.devicestate.GetHidePassword() == true )
				{
					screen.SetVisible( "password" , false );
				}
				else
				{
					screen.SetVisible( "password" , true );
					// Without password rotation the value shown is the OSD's extra string; with
					// rotation it is the current AP password.
					if ( Context.devicestate.GetRotatePassword() == false )
						screen.SetValue("password", extra );
					else
						screen.SetValue("password", password );
				}
			}
			else
			{
				screen.SetVisible( "ssid" , false );
				screen.SetVisible( "password" , false );
			}
		}
		else
		{
			screen.SetVisible( "wlan0" , false );
			screen.SetVisible( "ssid" , false );
			screen.SetVisible( "password" , false );			
		}
		
		
		screen.SetValue("version", Context.version );
		
		screen.RenderIfNeeded();
		
		// Only SW510W feeds the OSD; in AP mode it shows the wlan0 address, otherwise eth0.
		if ( Context.model == Product.Model.SW510W )
		{
			osd.SetValue( "name" , displayname );
			osd.SetValue( "id" , id );
		
			osd.SetVisible( "id" , true );
			
			if ( Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP )
			{
				osd.SetValue( "ip" , wip );

				if ( Context.devicestate.GetNoPassword() == true )
				{
					osd.SetVisible( "password" , false );
				}
				else
				{
					osd.SetVisible( "password" , true );					
				}
				
				// Unlike the screen, the OSD keeps the password row as asterisks when hiding is
				// set; only no-password hides it.
				if ( Context.devicestate.GetHidePassword() == false )
				{
					if ( Context.devicestate.GetRotatePassword() == false )
						osd.SetValue( "password" , extra );
					else
						osd.SetValue( "password" , password );
				}
				else
				{
					osd.SetValue( "password" , "********" );
				}
				
				// In AP mode the OSD show state is switched on if it was off.
				if ( Context.devicestate.GetOSDShowState() == false )
					Context.devicestate.SetOSDShowState(true);
			}
			else
			{
				osd.SetValue( "ip" , ip );
				osd.SetVisible( "password" , false );
			}
			
			
			osd.RenderIfNeeded();
		}
	}
	
	@Override
	public void Work()
	{
		osd.Start();
		
		// secondCounter counts one-second passes since the last image change; rotationTime keeps
		// the last seen interval so a change can be spotted.
		int secondCounter = 0;
		int rotationTime = 0;
		
		// Starting at index 1 matches the reset state below; the first rotation step then shows
		// splash1.png.
		Context.devicestate.SetCurrentImage( 1 );
				
		while( ShouldStop() == false )
		{
			Generate();
			
			zSleep( 1000L );
			
			// Is rotation active?
			if ( Context.devicestate.GetImageRotation() == true )
			{
				// Detect a change in the timer, if so restart the counting
				if ( rotationTime != Context.devicestate.GetImageRotationTime() )
				{
					Context.log.info( "Timer was changed from: " + rotationTime + " to: " + Context.devicestate.GetImageRotationTime() );
					secondCounter = 0;
				}
				
				rotationTime = Context.devicestate.GetImageRotationTime();
				
				// Compared before incrementing, so with an interval of 5 the change happens on the
				// sixth pass, about six seconds after the last reset.
				if( secondCounter++ == rotationTime )
				{
					int imageNumber = Context.devicestate.GetCurrentImage();
					String splashImage = "";

					// Index 0 means splash.png, and any other N means splashN.png.
					if ( imageNumber == 0 )
						splashImage = "/opt/scripts/showimage_images/splash.png";
					else
						splashImage = "/opt/scripts/showimage_images/splash" + imageNumber + ".png";
					
					screen.SetBackgroundImageFilename(splashImage);
					screen.SetDirty();
					
					// Advance to the next image, or wrap around to the first one if it doesn't exist
					splashImage = "/opt/scripts/showimage_images/splash" + (imageNumber+1) + ".png";
					
					File s = new File( splashImage );

					if ( s.exists() == true )
						Context.devicestate.SetCurrentImage(imageNumber+1);
					else
						Context.devicestate.SetCurrentImage( 0 );
					
					secondCounter = 0;
				}
			}
			else  // Image shouldn't be rotating
			{
				// secondCounter is nonzero, or the current image index differs from 1, only while
				// rotation was running, so this reset happens once after rotation is switched off.
				if ( secondCounter != 0 || Context.devicestate.GetCurrentImage() != 1 )
				{
					Context.devicestate.SetCurrentImage( 1 );	
					Context.log.info( "Resetting splash image to first one" );
					
					String splashImage = "/opt/scripts/showimage_images/splash.png";
					screen.SetBackgroundImageFilename(splashImage);
					screen.SetDirty();						
				}

				secondCounter = 0;
			}
			
		}
		
		osd.Stop();
	}
	
	public void SetDirty()
	{
		screen.SetDirty();
	}
}
