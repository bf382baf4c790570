package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.ContextListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.json.JSONObject;

/**
 * Starts the program once per test run, as the container does: ContextListener with a servlet
 * context whose files are the unpacked webapp, at the context path /znodetest (so its files are in
 * /opt/znodetest).
 */
public class TestContext {
	public static final String CONTEXTPATH = "/znodetest";
	public static final File DIR = new File("/opt" + CONTEXTPATH);
	static boolean started = false;

	/**
	 * The servlet context of the container: its path, and its files under src/main/webapp.
	 */
	public static ServletContext ServletContext() {
		return (ServletContext) Proxy.newProxyInstance(TestContext.class.getClassLoader(), new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
			Object retval = null;
			if (method.getName().equals("getContextPath")) retval = CONTEXTPATH;
			else if (method.getName().equals("getRealPath")) retval = new File("src/main/webapp" + args[0]).getAbsolutePath();
			return retval;
		});
	}

	/**
	 * Writes the properties file of the model, then starts the program on an empty directory.
	 */
	public static synchronized void Start(String properties) throws Exception {
		if (!started) {
			DIR.mkdirs();
			new File(DIR, "znode.db").delete();
			Files.write(new File(DIR, "properties.json").toPath(), properties.getBytes("UTF-8"));
			StartDevice();
			new ContextListener().contextInitialized(new ServletContextEvent(ServletContext()));
			started = true;
		}
	}

	/**
	 * The device stand-in, which points the new database's controller address at this machine, and
	 * the device scripts in /opt/scripts, as start.sh does.
	 */
	static void StartDevice() throws Exception {
		Process device = new ProcessBuilder("python3", "stubs/device.py", "--database", new File(DIR, "znode.db").getPath()).redirectErrorStream(true).redirectOutput(new File("target/device.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(device::destroy));
		// Ready when the controller answers; one that ends at once found another stand-in serving
		for (int i = 0; i < 100 && device.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", 23)) { break; } catch (IOException e) { Thread.sleep(100); }
		}
		new File("/opt/scripts").mkdirs();
		for (File script : new File("stubs/scripts").listFiles()) {
			Files.copy(script.toPath(), new File("/opt/scripts", script.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			new File("/opt/scripts", script.getName()).setExecutable(true);
		}
	}

	public static void Start() throws Exception {
		Start("{\"model\":\"SW510W\",\"roles\":\"portalserver, apiserver, centralserver\",\"globalredisserver\":\"127.0.0.1:6379\",\"localredisserver\":\"127.0.0.1:6379\"}");
	}

	/**
	 * Calls an API method through the program's function map, as /API does, and gives its reply:
	 * {"result":…} or {"error":…}.
	 */
	public static JSONObject Call(String method, JSONObject params) {
		zAPIFunction.Result result = Context.api.functions.get(method).Execute(params);
		JSONObject retval = new JSONObject();
		if (result.result != null) retval.put("result", result.result);
		else retval.put("error", result.error);
		return retval;
	}

	public static JSONObject Result(String method, JSONObject params) {
		return Call(method, params).getJSONObject("result");
	}
}
