/*
 * Builds the device's splash information in two ways. Generate reads the stock splash.png and
 * collects label/value rows for the current model into a Table. It then either outlines the rows
 * onto the image's lower-right corner or, on SW510W, sends them as on-screen-display strings, and
 * writes the image under the given filename. GenerateOSD does the same for a shorter row set,
 * drawing on the image when the device is stand-alone and using OSD strings otherwise. Both read
 * the model, network state and device state from Context, and current interface addresses from
 * zNetworking.
 */
package com.garvarex.cloud.splashscreen;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.commandstreamprocessor.Command_OSD_String_Enable;
import com.garvarex.cloud.commandstreamprocessor.Command_OSD_String_Position;
import com.garvarex.cloud.commandstreamprocessor.Command_OSD_String_Set;
import com.garvarex.cloud.commandstreamprocessor.Command_OSD_String_SetPalette;
import com.garvarex.cloud.networking.NetworkingEthernetInfo;
import com.garvarex.cloud.networking.NetworkingInfo;
import com.garvarex.cloud.networking.NetworkingWifiInfo;
import com.garvarex.tools.zGraphics;
import com.garvarex.tools.zNetworking;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.imageio.ImageIO;

public class SplashScreen
{
	/**
	 * Floating IP read from the dictionary; it is filled only for VelocityGateway, otherwise
	 * empty, and is passed with every eth0/eth1 address lookup in Generate.
	 */
	Set<String> set_floatingip = new HashSet<String>();
	
	public SplashScreen()
	{
		if ( Context.model == Product.Model.VelocityGateway )
		{
			set_floatingip.add( Context.dictionary.GetNode( "network/ethernet/floatingip" ) );		
		}
	}
	
	class Row
	{
		String key;
		String value;
	}
	
	/**
	 * Ordered rows; list order is the display order, top to bottom on the image and the OSD slot
	 * index in the OSD path.
	 */
	class Table
	{
		LinkedList<Row> list = new LinkedList<Row>();
		
		void addRow( String key , String value )
		{
			Row row = new Row();
			row.key = key;
			row.value = value;
			list.add( row );
		}
	}
	
	/**
	 * Any exception, including a missing splash.png, is logged and the output file is not written;
	 * on SW510W the rows go to the OSD and the written image is the unmodified background.
	 */
	public void Generate( String filename )
	{
		NetworkingInfo ni = Context.networking.ni;
		
		zNetworking znet = new zNetworking();
		zNetworking.GetNetworkAddressesResponse net = znet.GetNetworkAddresses();
		
		BufferedImage img = null;
		
		try 
		{
			img = ImageIO.read( new File( "/opt/scripts/showimage_images/splash.png" ) );
			
			Graphics2D g = img.createGraphics();
			zGraphics zg = new zGraphics( g );
			zg.SetFont( "Arial" , 36);
			
			Table table = new Table();
			
			String ip = net.FindAddressByName( "eth0" , set_floatingip );
			String ip2 = "";
			
			// On VelocityGateway both ports are reported, and a port whose ethernet mode is
			// DISABLED shows the word Disabled instead of an address.
			if ( Context.model == Product.Model.VelocityGateway )
			{
				NetworkingEthernetInfo ni2 = Context.networking.ni.ethernetinfo2;
				NetworkingEthernetInfo ni1 = Context.networking.ni.ethernetinfo;
				
				if ( ni1.mode == NetworkingEthernetInfo.Mode.DISABLED )
				ip = "Disabled";
				else
				ip = net.FindAddressByName( "eth0" , set_floatingip );
				
				if ( ni2.mode == NetworkingEthernetInfo.Mode.DISABLED )
				ip2 = "Disabled";
				else
				ip2 = net.FindAddressByName( "eth1" , set_floatingip );
			}
			
			String mac = net.FindMACByName( "eth0" );
			String nettype = "Wired";
			// SW510W and BYOD fall back to wlan0 when eth0 has no address or wired ethernet is
			// disabled; a null that remains becomes Not Connected below.
			if ( ( Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD ) && ( ip == null || Context.networking.ni.ethernetinfo.mode == NetworkingEthernetInfo.Mode.DISABLED ) )
			{
				ip = net.FindAddressByName( "wlan0" );
				mac = net.FindMACByName( "wlan0" );
				nettype = "Wireless";
			}
	
			if ( ip == null )
			{
				ip = "Not Connected";
				mac = "Not Connected";
				nettype = "None";
			}
			
			// ip2 is only looked up on VelocityGateway, so on other models it stays empty and
			// becomes Not Connected, though only VelocityGateway displays it.
			if ( ip2 == null || ip2.isEmpty() )
			{
				ip2 = "Not Connected";
			}
			
			String dispname = Context.devicestate.GetDisplayname();
			
			table.addRow( "Name: " , dispname );
			
			// Both branches add the same row, so every model except SW510W shows Model.
			if ( Context.model == Product.Model.VelocityGateway )
			{
				table.addRow( "Model: " , Product.GetModelString( Context.model ) );
			}
			else if ( Context.model != Product.Model.SW510W )
			{
				table.addRow( "Model: " , Product.GetModelString( Context.model ) );
			}
			
			
			// Show IP only on SW510W and BYOD
			if ( Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD )
			{
				table.addRow( "IP: " , ip );				
			}
			
			if ( Context.model == Product.Model.VelocityGateway )
			{
				// Device IP #1 carries the eth1 address and Device IP #2 the eth0 address.
				table.addRow( "Device IP #1: " , ip2 );				
				table.addRow( "Device IP #2: " , ip );
			}
			
			// SSID and password rows appear only when Wi-Fi runs as an access point; with
			// hidepassword set the password shows as asterisks.
			if ( (Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD) && ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP )
			{
				table.addRow( "SSID: " , ni.wifiinfo.ap_ssid );
				
				table.addRow( "Password: " , Context.devicestate.hidepassword == false ? ni.wifiinfo.ap_password : "********" );
			}
			
			if ( Context.model != Product.Model.SW510W )
			{
				table.addRow( "Version: " , Context.version );
			}

			int height = table.list.size();
			
			// Get the maximum text width in pixels, and right side width in characters, and left side in characters
			int maxwidth = 0;
			int maxtrwidth = 0;
			int maxtlwidth = 0;
			// Null keys and values count as empty; the pixel width of the widest value places the
			// image column, while character lengths pad the OSD lines.
			for( int i=0; i<height; i++ )
			{
				String v = table.list.get( i ).value;
				if ( v == null ) v = "";
				String k = table.list.get( i ).key;
				if ( k == null ) k = "";
				
				int width = zg.GetTextWidth( v );
				
				if ( width > maxwidth ) maxwidth = width;
				
				int trwidth = v.length();
				if ( trwidth > maxtrwidth ) maxtrwidth = trwidth;

				int tlwidth = k.length();
				if ( tlwidth > maxtlwidth ) maxtlwidth = tlwidth;
			}
			
			if ( Context.model != Product.Model.SW510W )
			{
				for( int i=0; i<height; i++ )
				{
					String text = table.list.get( i ).value;
					
					// Values are left-aligned in a column whose widest entry ends 50 px from the
					// right edge, and each key ends where its value starts. Rows are 40 px apart
					// with the last 50 px above the bottom: with 4 rows on a 1080-high image, row
					// 0 sits at y = 1080 - 50 - 3*40 = 910.
					int x = img.getWidth() - 50 - maxwidth;
					int y = img.getHeight() - 50 - ( height - 1 - i ) * 40;
					
					zg.OutlineText(text , x , y );
					
					text = table.list.get( i ).key;
					
					x -= zg.GetTextWidth( text );
					
					zg.OutlineText(text , x , y );
				
				}
			}
			else
			{
				// The OSD is hidden while its strings are rewritten and shown again afterwards
				// only if it was visible before.
				boolean osdshown = Context.devicestate.GetOSDShowState();
				if ( osdshown == true )
					Context.devicestate.SetOSDShowState(false);									
				
				for( int i=0; i<height; i++ )
				{
					String v = table.list.get( i ).value;
					if ( v == null ) v = "";
					String k = table.list.get( i ).key;
					if ( k == null ) k = "";
					
					// Each line is the key right-aligned in maxtlwidth+1 characters followed by
					// the value left-aligned in maxtrwidth+1, so every line has the same length;
					// with Password: (10 chars) as the longest key, IP: gets 7 leading spaces.
					int lwidth = maxtlwidth+1;
					int rwidth = maxtrwidth+1;
					
					StringBuffer sb = new StringBuffer();
					
					for( int j=0; j<lwidth - k.length(); j++ )
						sb.append( " " );
					
					sb.append( table.list.get( i ).key );
					sb.append( table.list.get( i ).value );
					
					for( int j=0; j<rwidth - v.length(); j++ )
						sb.append( " " );					

					String line = sb.toString();
					
					int linew = line.length();
					// Estimated pixel width at 32 px per character, used so even-index rows end at
					// the screen centre.
					int lineb = linew * 32;
					
					// Rows are laid out two per line on a 1920x1080 screen, even indices left of
					// centre and odd ones right of it, stacked up from the bottom: 5 rows give 3
					// lines, linty = 1080 - 96 = 984, and row 4 lands at y = 984 + 2*32 = 1048.
					int rows = (table.list.size() + 1) / 2;
					
					int linty = 1080 - rows*32 ;
					
					// The row index doubles as the OSD string slot, so slot i carries row i.
					Command_OSD_String_Set.execute( i , 1 , 0 , 0.35 , 2 , line );

					
					if ( (i&1) == 0 )
						Command_OSD_String_Position.execute( i , (1920/2) - lineb , linty+ i/2*32 );
					else
						Command_OSD_String_Position.execute( i , (1920/2) , linty+ i/2*32 );
					
					Command_OSD_String_Enable.execute( i , 1 );
				}
				
				Command_OSD_String_SetPalette.execute( 0 , 0,0,0 );
				Command_OSD_String_SetPalette.execute( 1 , 220,220,220 );
				
				if ( osdshown == true )
					Context.devicestate.SetOSDShowState(true);		
			}
			
			// Output goes into the same directory as splash.png, under the caller's filename.
			ImageIO.write(img , "png" , new File( "/opt/scripts/showimage_images/" + filename ) );
				
				
		}
		catch (Exception e) 
		{
			Context.log.info( "Context: Exception during Splashscreen Generation" );
			e.printStackTrace();
		}			
	}
	
	/**
	 * Static variant that builds its own floating-IP set instead of using the constructor's and
	 * catches only IOException, so other exceptions reach the caller.
	 */
	public static void GenerateOSD()
	{
		Set<String> set_floatingip = new HashSet<String>();
		
		if ( Context.model == Product.Model.VelocityGateway )
		{
			set_floatingip.add( Context.dictionary.GetNode( "network/ethernet/floatingip" ) );		
		}
		
		NetworkingInfo ni = Context.networking.ni;
		
		zNetworking znet = new zNetworking();
		zNetworking.GetNetworkAddressesResponse net = znet.GetNetworkAddresses();
		
		BufferedImage img = null;
		
		try 
		{
			img = ImageIO.read( new File( "/opt/scripts/showimage_images/splash.png" ) );
			
			Graphics2D g = img.createGraphics();
			zGraphics zg = new zGraphics( g );
			zg.SetFont( "Arial" , 36);
			
			// An instance exists only to create the inner Table; its constructor repeats the
			// dictionary lookup on VelocityGateway.
			SplashScreen ss = new SplashScreen();
			Table table = ss.new Table();
			
			String ip = net.FindAddressByName( "eth0" , set_floatingip );
			String mac = net.FindMACByName( "eth0" );
			String nettype = "Wired";
			// Unlike Generate, the wlan0 fallback here applies to every model.
			if ( ip == null || Context.networking.ni.ethernetinfo.mode == NetworkingEthernetInfo.Mode.DISABLED )
			{
				ip = net.FindAddressByName( "wlan0" );
				mac = net.FindMACByName( "wlan0" );
				nettype = "Wireless";
			}
	
			if ( ip == null )
			{
				ip = "Not Connected";
				mac = "Not Connected";
				nettype = "None";
			}
			
			// Name comes from the network hostname rather than the display name.
			table.addRow( "Name: " , ni.hostname );
			table.addRow( "IP: " , ip );
			
			if ( ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP )
			{
				table.addRow( "SSID: " , ni.wifiinfo.ap_ssid );
				
				table.addRow( "Password: " , Context.devicestate.hidepassword == false ? ni.wifiinfo.ap_password : "********" );
			}
			
			// Embedded and Version rows appear only on stand-alone devices that are not SW510W.
			if ( Context.model != Product.Model.SW510W )
			{					
				if ( Context.devicestate.GetStandAlone() == true )
				{
					table.addRow( "Embedded: " , "False" );
					table.addRow( "Version: " , "Development" );
				}
			}
		
			int height = table.list.size();
			
			// Get the maximum text width in pixels, and right side width in characters, and left side in characters
			int maxwidth = 0;
			int maxtrwidth = 0;
			int maxtlwidth = 0;
			for( int i=0; i<height; i++ )
			{
				int width = zg.GetTextWidth( table.list.get( i ).value );
				
				if ( width > maxwidth ) maxwidth = width;
				
				int trwidth = table.list.get( i ).value.length();
				if ( trwidth > maxtrwidth ) maxtrwidth = trwidth;

				int tlwidth = table.list.get( i ).key.length();
				if ( tlwidth > maxtlwidth ) maxtlwidth = tlwidth;
			}
			
			boolean osdshown = Context.devicestate.GetOSDShowState();
			if ( osdshown == true )
				Context.devicestate.SetOSDShowState(false);									
			
			// Stand-alone devices get the rows drawn onto the in-memory image with the same layout
			// as Generate; otherwise they go to the OSD with the same two-per-line placement.
			if ( Context.devicestate.GetStandAlone() == true )
			{			
				for( int i=0; i<height; i++ )
				{
					String text = table.list.get( i ).value;
					
					int x = img.getWidth() - 50 - maxwidth;
					int y = img.getHeight() - 50 - ( height - 1 - i ) * 40;
					
					zg.OutlineText(text , x , y );
					
					text = table.list.get( i ).key;
					
					x -= zg.GetTextWidth( text );
					
					zg.OutlineText(text , x , y );
				}
			}
			else
			{
				for( int i=0; i<height; i++ )
				{
					int lwidth = maxtlwidth+1;
					int rwidth = maxtrwidth+1;
					
					StringBuffer sb = new StringBuffer();
					
					for( int j=0; j<lwidth - table.list.get( i ).key.length(); j++ )
						sb.append( " " );
					
					sb.append( table.list.get( i ).key );
					sb.append( table.list.get( i ).value );
					
					for( int j=0; j<rwidth - table.list.get( i ).value.length(); j++ )
						sb.append( " " );					

					String line = sb.toString();
					
					int linew = line.length();
					int lineb = linew * 32;
					
					int rows = (table.list.size() + 1) / 2;
					
					int linty = 1080 - rows*32 ;
					
					Command_OSD_String_Set.execute( i , 1 , 0 , 0.35 , 2 , line );

					
					if ( (i&1) == 0 )
						Command_OSD_String_Position.execute( i , (1920/2) - lineb , linty+ i/2*32 );
					else
						Command_OSD_String_Position.execute( i , (1920/2) , linty+ i/2*32 );
					
					Command_OSD_String_Enable.execute( i , 1 );
				}
				
				Command_OSD_String_SetPalette.execute( 0 , 0,0,0 );
				Command_OSD_String_SetPalette.execute( 1 , 220,220,220 );
				
				if ( osdshown == true )
					Context.devicestate.SetOSDShowState(true);		
			}
				
		}
		catch (IOException e) 
		{
			Context.log.info( "Context: Exception during Splashscreen OSD Generation" );
			e.printStackTrace();
		}
		
		// The palette is also set after the try, so it is applied even when reading splash.png
		// fails with an IOException.
		Command_OSD_String_SetPalette.execute( 0 , 0,0,0 );
		Command_OSD_String_SetPalette.execute( 1 , 220,220,220 );
	}
}
