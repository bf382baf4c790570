/*
 * Reports per-adapter network details. It runs ifconfig for each adapter the current product model
 * has, scrapes MAC, IPv4 address, netmask and traffic counters from the text, and pairs them with
 * the configured mode kept in Context.networking. execute picks the adapters, GetInfo builds one
 * ResponseGetInfo per adapter through Gather, and execute then renders them as aligned text or as
 * a JSON tree under result.netinfo. The wireless adapter also gets access-point or client SSID
 * details from the shared networking state.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.networking.NetworkingEthernetInfo;
import com.garvarex.cloud.networking.NetworkingInfo;
import com.garvarex.cloud.networking.NetworkingWifiInfo;
import com.garvarex.tools.zProcess;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Command_Net_GetInfo implements ICommand {
	@Override
	public String getName() { return "Net:GetInfo"; }

	@Override
	public String getDescription() { return "Get the Network Inteface Information"; }

	@Override
	public String getFingerprint() { return "Net:GetInfo"; }

	@Override
	public String getHelp() {
		String help = "";
		StringBuffer sb = new StringBuffer();
		sb.append("Net:GetInfo");
		sb.append("\n");
		help = sb.toString();
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		ResponseGetInfo wlan0 = null;
		ResponseGetInfo eth1 = null;
		ResponseGetInfo eth0 = null;
	
		// VelocityGateway has two wired adapters; SW510W and BYOD have one wired and one wireless.
		// Any other model leaves all three null, which gives "" in human mode and
		// {"result":{"netinfo":{}}} in JSON mode.
		if( Product.Model.VelocityGateway == Context.model ) {			
			eth0 = GetInfo("eth0");
			eth1 = GetInfo("eth1");
		} else if( Product.Model.SW510W == Context.model || Product.Model.BYOD == Context.model ) {
			eth0 = GetInfo("eth0");
			wlan0 = GetInfo("wlan0");
		}
		
		// present to stream handler
		if( StreamContext.OutputMode.HUMAN == context.mode_output ) {			
			StringBuffer sb = new StringBuffer();
			// The blank line between blocks is written before eth1 here but after eth0 below. On
			// the SW510W/BYOD path it is therefore emitted even when wlan0 has no data.
			if( Product.Model.VelocityGateway == Context.model ) {
				if( null != eth0 ) {sb.append(eth0.toString());}
				if( null != eth1 ) {sb.append("\n\n");sb.append(eth1.toString());} 
			} else if( Product.Model.SW510W == Context.model || Product.Model.BYOD == Context.model ) {
				if( null != eth0 ) {sb.append(eth0.toString()); sb.append("\n\n");}
				if( null != wlan0 ) {
					sb.append(wlan0.toString());
					
					// The AP or connect block is read from the live settings at render time, not
					// from the ResponseGetInfo. Any other Wi-Fi mode adds nothing, and "%14s"
					// right-aligns the heading in 14 columns.
					if( Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP ) {
						sb.append(String.format("%14s\n",               "[Wireless AP]"));
						sb.append(String.format("   %14s: %s\n", "Channel",   Context.networking.ni.wifiinfo.ap_channel));
						sb.append(String.format("   %14s: %s\n", "SSID",      Context.networking.ni.wifiinfo.ap_ssid));
					} else if( Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.CONNECT ) {
						sb.append(String.format("%14s\n",               "[Connect]"));
						sb.append(String.format("   %14s: %s\n", "SSID",     Context.networking.ni.wifiinfo.connect_ssid));						
					}
				}
			}	
			result = sb.toString();
		} else if( StreamContext.OutputMode.JSON == context.mode_output ) {
			JSONObject jobj = new JSONObject();
			JSONObject jresult = new JSONObject();			
			JSONObject jnetinfo = new JSONObject(); 
			JSONObject jeth0    = new JSONObject();
			JSONObject jeth1    = new JSONObject();
			JSONObject jwlan0    = new JSONObject();
			// Only adapters that produced data get a key. For example, a BYOD unit whose wlan0
			// ifconfig output is empty yields a netinfo holding only eth0. Unlike the moderator
			// reply, this object has no "jsonrpc" member.
			jobj.put("result",jresult);
			jresult.put("netinfo", jnetinfo);
			if( Product.Model.SW510W == Context.model || Product.Model.BYOD == Context.model ) {	
				if( null != eth0 ) {
					jnetinfo.put("eth0", jeth0 );
					jeth0.put("mode", eth0.mode );
					jeth0.put("mac", eth0.mac );
					jeth0.put("ip", eth0.ip );
					jeth0.put("netmask", eth0.netmask );
					jeth0.put("txbytes", eth0.txbytes );
					jeth0.put("rxbytes", eth0.rxbytes );
					jeth0.put("txpackets", eth0.txpackets );
					jeth0.put("rxpackets", eth0.rxpackets );
				}
				if( null != wlan0 ) {
					jnetinfo.put("wlan0", jwlan0 );
					jwlan0.put("mode", wlan0.mode );
					jwlan0.put("mac", wlan0.mac );
					jwlan0.put("ip", wlan0.ip );
					jwlan0.put("netmask", wlan0.netmask );
					jwlan0.put("txbytes", wlan0.txbytes );
					jwlan0.put("rxbytes", wlan0.rxbytes );
					jwlan0.put("txpackets", wlan0.txpackets );
					jwlan0.put("rxpackets", wlan0.rxpackets );
					
					// Mirrors the human block: "ap" carries channel and ssid, while "connect"
					// carries ssid only.
					if( Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP ) {
						JSONObject jap = new JSONObject();
						jwlan0.put( "ap", jap );
						jap.put("channel", Context.networking.ni.wifiinfo.ap_channel);
						jap.put("ssid",    Context.networking.ni.wifiinfo.ap_ssid);
					} else if( Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.CONNECT ) {
						JSONObject jap = new JSONObject();
						jwlan0.put("connect", jap );
						jap.put("ssid", Context.networking.ni.wifiinfo.connect_ssid);
					}
				}				
			} else if( Product.Model.VelocityGateway == Context.model ) {
				if( null != eth0 ) {
					jnetinfo.put("eth0", jeth0 );
					jeth0.put("mode", eth0.mode );
					jeth0.put("mac", eth0.mac );
					jeth0.put("ip", eth0.ip );
					jeth0.put("netmask", eth0.netmask );
					jeth0.put("txbytes", eth0.txbytes );
					jeth0.put("rxbytes", eth0.rxbytes );
					jeth0.put("txpackets", eth0.txpackets );
					jeth0.put("rxpackets", eth0.rxpackets );
				}
				if( null != eth1 ) {
					jnetinfo.put("eth1", jeth1 );
					jeth1.put("mode", eth1.mode );
					jeth1.put("mac", eth1.mac );
					jeth1.put("ip", eth1.ip );
					jeth1.put("netmask", eth1.netmask );
					jeth1.put("txbytes", eth1.txbytes );
					jeth1.put("rxbytes", eth1.rxbytes );
					jeth1.put("txpackets", eth1.txpackets );
					jeth1.put("rxpackets", eth1.rxpackets );
				}
			}
			
			if( context.pretty ) { result = jobj.toString(3); }
			else {                 result = jobj.toString();   }			
		}
		
		return result;
	}
	
	/**
	 * Holds one adapter's values. Strings stay null and counters stay 0 when the matching ifconfig
	 * field is absent; mode comes from saved configuration, not from ifconfig.
	 */
	public static class ResponseGetInfo {
		public String adapter;
		public String mode;
		public String mac;
		public String ip;
		public String netmask;
		public long rxbytes;
		public long txbytes;
		public long rxpackets;
		public long txpackets;
		
		@Override
		public String toString() {
			String retval = "";
			StringBuffer sb = new StringBuffer();
			sb.append ( String.format("[%s]\n", this.adapter ));
			
			String smode = "Dynamic";
			if( this.mode.equalsIgnoreCase( "disabled") )          {smode = "Disabled";}
			else if( this.mode.equalsIgnoreCase( "dynamic") )      {smode = "Dynamic";}
			else if( this.mode.equalsIgnoreCase( "static") )       {smode = "Static";}
			else if( this.mode.equalsIgnoreCase( "access point") ) {smode = "Access Point";}
			
			String skvp     = "%14s: %s\n";
			sb.append(String.format("%14s: %s\n", "mode",    this.mode));			
			sb.append(String.format("%14s: %s\n", "mac",     this.mac));
			sb.append(String.format("%14s: %s\n", "ip",      this.ip));
			sb.append(String.format("%14s: %s\n", "netmask", this.netmask));
			sb.append(String.format("%14s: %s\n", "txbytes", this.txbytes));
			sb.append(String.format("%14s: %s\n", "rxbytes", this.rxbytes));
			sb.append(String.format("%14s: %s\n", "txpackets", this.txpackets));
			sb.append(String.format("%14s: %s\n", "rxpackets", this.rxpackets));
			retval = sb.toString();
			return retval;
		}
	}

	/**
	 * Returns trimmed ifconfig output for the adapter. Returns null for a null or empty name.
	 */
	public static String Gather(String adapter) {
		String retval = null;
		
		// A null or empty name skips running the process and returns null, which GetInfo treats as
		// no data.
		if( null != adapter && !adapter.isEmpty() ) { 
			zProcess zproc = new zProcess();
			List<String> params = new LinkedList<>();
			params.add(adapter);
			// The process is configured with the ifconfig path, "/" and a one-element argument
			// list holding the adapter name, e.g. /sbin/ifconfig wlan0.
			zproc.Configure("/sbin/ifconfig", "/", params );
			retval = zproc.GetFullOutput().trim();
		}
		
		return retval;
	}
	
	/**
	 * Returns null when Gather yields null or empty output, e.g. for an empty name; otherwise it
	 * returns a filled ResponseGetInfo.
	 */
	public static ResponseGetInfo GetInfo(String adapter) {
		ResponseGetInfo retval = null;
		
		String gathered = Gather(adapter);
		if( null != gathered && !gathered.isEmpty() ) {
			retval = new ResponseGetInfo();
			retval.adapter = adapter;
			
			NetworkingInfo ni = Context.networking.ni;
			// Mode is taken from saved settings, and DISABLED wins over style. When neither style
			// matches, mode is left null. eth0 reads ethernetinfo and eth1 reads ethernetinfo2.
			if( adapter.equalsIgnoreCase("eth0") ) {
				if( ni.ethernetinfo.mode == NetworkingEthernetInfo.Mode.DISABLED ) {
					retval.mode = "disabled";
				}
				else if( ni.ethernetinfo.style == NetworkingEthernetInfo.Style.STATIC ) {
					retval.mode = "static";
				}
				else if( ni.ethernetinfo.style == NetworkingEthernetInfo.Style.DYNAMIC ) {
					retval.mode = "dynamic";
				}
			}
			if( adapter.equalsIgnoreCase("eth1") ) {
				if( ni.ethernetinfo2.mode == NetworkingEthernetInfo.Mode.DISABLED ) {
					retval.mode = "disabled";
				}
				else if( ni.ethernetinfo2.style == NetworkingEthernetInfo.Style.STATIC ) {
					retval.mode = "static";
				}
				else if( ni.ethernetinfo2.style == NetworkingEthernetInfo.Style.DYNAMIC ) {
					retval.mode = "dynamic";
				}
			}
			// For wlan0 the Wi-Fi mode is checked before style, so an AP whose style is static
			// still reports "access point".
			if( adapter.equalsIgnoreCase("wlan0") ) {
				if( ni.wifiinfo.mode == NetworkingWifiInfo.Mode.DISABLED ) {
					retval.mode = "disabled";
				} else if( ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP         ) {
					retval.mode = "access point";
				} else if( ni.wifiinfo.style == NetworkingWifiInfo.Style.STATIC ) {
					retval.mode = "Static";
				} else if( ni.wifiinfo.style == NetworkingWifiInfo.Style.DYNAMIC) {
					retval.mode = "dynamic";
				}
			}			

			Matcher matcher;
			// extract the MAC Address
			Pattern mac_pattern = Pattern.compile("HWaddr (?<mac>[^\\s]*)");
			matcher = mac_pattern.matcher(gathered);
			if( matcher.find() ) {retval.mac = matcher.group("mac");}
			
			Pattern pattern = Pattern.compile("inet addr:(?<ip>[^\\s]*)");
			matcher = pattern.matcher(gathered);
			if( matcher.find() ) {retval.ip = matcher.group("ip");}
						
			pattern = Pattern.compile("Mask:(?<netmask>[^\\s]*)");
			matcher = pattern.matcher(gathered);
			if( matcher.find() ) {retval.netmask = matcher.group("netmask");}

			// "RX bytes:5120 (5.0 KiB)" gives 5120, because the capture stops at the space.
			// Long.parseLong throws NumberFormatException if the captured text is not a number,
			// and that propagates out of GetInfo and execute.
			pattern = Pattern.compile("RX bytes:(?<rxbytes>[^\\s]*)");
			matcher = pattern.matcher(gathered);
			if( matcher.find() ) {retval.rxbytes = Long.parseLong(matcher.group("rxbytes"));}

			pattern = Pattern.compile("TX bytes:(?<txbytes>[^\\s]*)");
			matcher = pattern.matcher(gathered);
			if( matcher.find() ) {retval.txbytes = Long.parseLong(matcher.group("txbytes"));}

			// Packet counts parse the same way, e.g. "RX packets:87" gives 87.
			pattern = Pattern.compile("RX packets:(?<rxpackets>[^\\s]*)");
			matcher = pattern.matcher(gathered);
			if( matcher.find() ) {retval.rxpackets = Long.parseLong(matcher.group("rxpackets"));}

			pattern = Pattern.compile("TX packets:(?<txpackets>[^\\s]*)");
			matcher = pattern.matcher(gathered);
			if( matcher.find() ) {retval.txpackets = Long.parseLong(matcher.group("txpackets"));}
		}
		
		return retval;
	}
	
}
