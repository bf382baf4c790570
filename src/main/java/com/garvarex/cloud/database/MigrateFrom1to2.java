/*
 * Migration step from version 1 to 2. If the dnsmasq configuration file exists, it is overwritten
 * as a whole with a fixed configuration: a local domain, a DHCP range and router, one upstream
 * server, and binding to wlan0 only. If the file is absent, nothing is written. The step always
 * returns SUCCESS.
 */
package com.garvarex.cloud.database;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.database.zDatabaseEngine.MigrateResult;
import com.garvarex.tools.zFile;

import java.io.File;

public class MigrateFrom1to2 {

	public static MigrateResult Execute() {
		MigrateResult retval = MigrateResult.SUCCESS;
		
		Context.log.info("Migration Function From 1 to 2");

		File file = new File("/etc/dnsmasq.conf");
		if(file.exists()) {
			StringBuffer sb = new StringBuffer();
			sb.append("# From DB build #2\n");
			sb.append("domain-needed\n");
			sb.append("bogus-priv\n");
			sb.append("no-resolv\n");
			sb.append("no-poll\n");
			sb.append("server=8.8.8.8\n");
			sb.append("no-hosts\n");
			sb.append("addn-hosts=/etc/dnsmasq.d/hosts.conf\n");
			sb.append("expand-hosts\n");
			sb.append("domain=hub.example\n");
			sb.append("dhcp-range=192.168.43.64,192.168.43.200,72h\n");
			sb.append("dhcp-option=option:router,192.168.43.1\n");
			// These two dhcp-option lines are written commented out, so dnsmasq ignores them.
			sb.append("#dhcp-option=19,0       # ip-forwarding off\n");
			sb.append("#dhcp-option=46,8        # netbios node type\n");
			sb.append("no-negcache\n");
			sb.append("bind-interfaces\n");
			sb.append("interface=wlan0\n");
			sb.append("\n");
			String data = sb.toString();

			// Replaces the whole file rather than editing lines in it, so any local edits to it
			// are lost.
			zFile.WriteString(file, data);
		}
		
		return retval;
	}

}
