package com.garvarex.cloud.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.api.TestContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A firmware package on a USB device that appears is unpacked, and its newer master queued.
 */
public class HeadlessReportTest {

	@Test
	public void FirmwarePackageOnNewDeviceIsInstalled() throws Exception {
		TestContext.Start();
		byte[] master = "master firmware".getBytes("UTF-8");
		JSONObject manifest = new JSONObject()
			.put("firmware", new JSONObject()
				.put("master", new JSONObject().put("version", "99.0.0").put("file", "master.war").put("checksum", DigestUtils.md5Hex(master)))
				.put("mcu", new JSONObject().put("version", "1.0.3").put("file", "mcu.BIN").put("checksum", "")))
			.put("scripts", new JSONObject().put("preinstall", "none").put("postinstall", "none"));

		// The device appears at once, with its package
		File staging = new File("/media/atlona-staging");
		File device = new File("/media/atlona/FWTEST");
		staging.mkdirs();
		device.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(staging, "firmware-99.0.0.zip")))) {
			zip.putNextEntry(new ZipEntry("manifest.json"));
			zip.write(manifest.toString().getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("master.war"));
			zip.write(master);
		}
		// The holder's folder, which always exists on the device
		File hold = new File("/opt/zNode/firmware_hold.war");
		hold.getParentFile().mkdirs();
		hold.delete();
		// The MCU has the package's version, so only the master is installed
		String mcu = Context.firmware.GetCurrentMCU();
		Context.firmware.SetCurrentMCU("V1.0.3");
		try {
			Files.move(staging.toPath(), device.toPath());
			for (int i = 0; i < 200 && !Context.dictionary.GetBoolean("features/update/master", false); i++) Thread.sleep(100);
			assertTrue(Context.dictionary.GetBoolean("features/update/master", false));
			assertArrayEquals(master, Files.readAllBytes(hold.toPath()));
		} finally {
			Context.firmware.SetCurrentMCU(mcu);
			for (File file : device.listFiles()) file.delete();
			device.delete();
		}
	}
}
