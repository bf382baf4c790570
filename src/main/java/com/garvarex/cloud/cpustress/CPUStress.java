/*
 * Switches a CPU stress script on or off by running it through bash with argument 1 or 0, and
 * keeps the last requested state for Get to report as ON or OFF.
 */
package com.garvarex.cloud.cpustress;

import com.garvarex.tools.zProcess;

import java.util.LinkedList;
import java.util.List;

public class CPUStress {
	enum CPUState {
		ON,
		OFF
	}
	
	CPUState state = CPUState.OFF;
	
	void Set(boolean state) {
		zProcess zproc = new zProcess();
		
		List<String> params = new LinkedList<String>();
		params.add("/opt/scripts/stress");
		params.add(String.format("%d", state?1:0));
		
		zproc.Configure("/bin/bash", "/", params);
		
		// Blocks until the script exits; its exit status is not read.
		zproc.Start();
		zproc.WaitForExit();
	}
	
	public String Get() {
		String retval = "";
		
		retval = state.toString();
		
		return retval;
	}
	
	public void On() {
		// Only On skips the script when already ON; Off runs it every time.
		if(state==CPUState.OFF) {
			Set(true);
			state = CPUState.ON;
		}
	}
	
	public void Off() {
		Set(false);
		state = CPUState.OFF;
	}
}
