#!/usr/bin/env python3
# Stand-in for the device's hardware side, not the device itself. It plays:
# - the controller (MCU) on TCP 23: a greeting on accept, one command ending in CR, one reply;
#   it keeps the state the setters send and answers the queries from it;
# - the serial pass-through on UDP 9001 (RS-232) and 9002 (HDBaseT), which shares 9001 with the
#   BYOD reflector's JSON ({"data":...});
# - the auto-switch helper on UDP 10000, which answers inputSet and OnOff with media/activeSignals
#   and powerState events to the program's event receiver, UDP 9000.
# What it holds and receives is written to DEVICE_DIR (default /opt/device): state.json, and one
# line per datagram in serial1, serial2, reflector and autoswitch.
# With --database FILE it first points the program's controller address (slaveswitch/ipaddress)
# at this machine, creating the dictionary's table if the database is new.
import json, os, re, socket, socketserver, sqlite3, sys, threading

DIR = os.environ.get("DEVICE_DIR", "/opt/device")
HERE = os.path.dirname(os.path.abspath(__file__))
SCHEMA = os.path.join(HERE, "..", "src", "main", "webapp", "WEB-INF", "SQL", "upgrade -1 to 0.sql")
lock = threading.Lock()

# The controller's state: what a fresh device holds
state = {
	"input": "ODROID", "leds": [False] * 5, "chaser": "off", "powerled": "red",
	"volume": 0, "source": "i2s", "bass": 0, "treble": 0, "mute": {"analog": "off", "hdmi": "off"},
	"hdcp": {}, "relays": {"1": "open", "2": "open"}, "matrix": "off", "routes": {},
	"osd": "internal", "osdstrings": {}, "edid": {}, "cec": {}, "broadcast": "off",
	"ports": {"CSpara": "9600,8,0,1", "HDBTCSpara": "9600,8,0,1"},
	# Inputs 1-5 with a signal; outputs 0 (HDMI) and 1 (HDBaseT) with a display, and its name
	"signals": [True, False, False, False, True], "outputs": [True, False],
	"displays": {"1": "HDBT-DISPLAY", "2": "HDMI-DISPLAY"}, "mem": {"1": "HDMI-DISPLAY", "2": ""},
	"version": "V1.0.3", "macs": ["00:1a:2b:3c:4d:01", "00:1a:2b:3c:4d:02"], "requests": [],
}


def save():
	with open(os.path.join(DIR, "state.json.new"), "w") as f:
		json.dump(state, f, indent=1)
	os.replace(os.path.join(DIR, "state.json.new"), os.path.join(DIR, "state.json"))


def record(name, data):
	with open(os.path.join(DIR, name), "a") as f:
		f.write(data.decode("latin-1").encode("unicode_escape").decode() + "\n")


def controller(line):
	"""One command to the controller; gives its reply."""
	words = line.split()
	cmd, args = (words[0], words[1:]) if words else ("", [])
	reply = line
	onoff = args[-1] if args and args[-1] in ("on", "off") else None
	m = re.match(r"x(\d)AVx(\d)$", cmd)
	with lock:
		if cmd == "Version":
			reply = state["version"]
		elif cmd == "RAtlMac":
			reply = "\r\n".join(state["macs"])
		elif cmd == "GetOutputState" and args in (["0"], ["1"]):
			reply = "true" if state["outputs"][int(args[0])] else "false"
		elif cmd == "GetInputState" and args and args[0] in "01234":
			reply = "true" if state["signals"][int(args[0])] else "false"
		elif cmd == "EDIDQuery" and args and args[0] in ("mem1", "mem2"):
			reply = state["mem"][args[0][3:]] or "Unknown"
		elif re.match(r"EDIDCopy[12]$", cmd) and args and args[0] in ("mem1", "mem2"):
			state["mem"][args[0][3:]] = state["displays"][cmd[-1]]
		elif re.match(r"EDIDMSet[1-4]$", cmd) and args and re.match(r"(int\d+|save\d|default)$", args[0]):
			state["edid"][cmd[-1]] = args[0]
		elif cmd == "SetAudioVolume" and args == ["sta"]:
			reply = "volume %s %d" % (state["source"], state["volume"] & 0xffffffff)
		elif cmd in ("SetAudioVolume", "SetAudioBass", "SetAudioTreble") and args and re.match(r"-?\d+$", args[0]):
			key = {"SetAudioVolume": "volume", "SetAudioBass": "bass", "SetAudioTreble": "treble"}[cmd]
			if cmd == "SetAudioVolume" and not -80 <= int(args[0]) <= 0:
				reply = "command FAILED"
			else:
				state[key] = int(args[0])
		elif cmd in ("SetAudioBass", "SetAudioTreble") and args == ["sta"]:
			key = cmd[8:].lower()
			reply = "%s %d" % (key, state[key] & 0xffffffff)
		elif cmd == "SetAudioSource" and args in (["i2s"], ["adc"]):
			state["source"] = args[0]
		elif cmd == "GetOutputAudioMute" and args and args[0] in state["mute"]:
			reply = "%s mute %s" % (args[0], state["mute"][args[0]])
		elif cmd == "SetOutputAudioMute" and len(args) == 2 and args[0] in state["mute"] and onoff:
			state["mute"][args[0]] = onoff
		elif cmd == "Input" and args and args[0] in ("USBC", "DP", "HDMI3", "HDMI4", "ODROID"):
			state["input"] = args[0]
		elif cmd == "SetLED" and len(args) == 2 and args[0] in "012345" and onoff:
			for n in (range(5) if args[0] == "5" else [int(args[0])]):
				state["leds"][n] = onoff == "on"
		elif cmd == "LEDChaser" and args and args[0] in ("on", "off"):
			state["chaser"] = " ".join(args)
		elif cmd == "SetPowerLED" and args in (["blue"], ["red"]):
			state["powerled"] = args[0]
		elif cmd == "HDCPSet" and len(args) == 2 and args[0] in "1234" and onoff:
			state["hdcp"][args[0]] = onoff
		elif re.match(r"RelayAct[12]$", cmd) and args in (["open"], ["close"]):
			state["relays"][cmd[-1]] = args[0]
		elif cmd == "OSDSetMode" and args in (["internal"], ["off"]):
			state["osd"] = args[0]
		elif cmd in ("OSDSetString", "OSDPositionStri", "OSDEnableString", "OSDSetStringPal") and len(args) > 2:
			# Keyed by screen layer and string index
			state["osdstrings"][" ".join([cmd] + args[:2])] = " ".join(args[2:])
		elif cmd == "MatrixSwitch" and onoff:
			state["matrix"] = onoff
		elif m:
			state["routes"][m.group(2)] = int(m.group(1))
		elif cmd in ("CSpara", "HDBTCSpara") and args == ["sta"]:
			reply = "%s [%s]" % (cmd, state["ports"][cmd])
		elif cmd in ("CSpara", "HDBTCSpara") and args and re.match(r"\d+,\d,\d,\d$", args[0]):
			state["ports"][cmd] = args[0]
		elif cmd == "Broadcast" and args == ["sta"]:
			reply = "Broadcast %s" % state["broadcast"]
		elif cmd == "Broadcast" and onoff:
			state["broadcast"] = onoff
		elif re.match(r"TrigCEC[01]$", cmd) and onoff:
			state["cec"][cmd[-1]] = onoff
		elif line in ("update mcu", "Mreset"):
			state["requests"].append(line)
			# For an update the controller shows its USB drive, where the firmware is copied
			if line == "update mcu":
				os.makedirs(os.environ.get("DEVICE_USB", "/media/vendor/USB UPDATE"), exist_ok=True)
		else:
			reply = "command FAILED"
		save()
	return reply


class Controller(socketserver.StreamRequestHandler):
	def handle(self):
		self.connection.settimeout(5)
		self.wfile.write(b"Welcome to TELNET.\r\n")
		line = b""
		try:
			while not line.endswith(b"\r"):
				c = self.rfile.read(1)
				if not c:
					return
				line += c
		except socket.timeout:
			return
		self.wfile.write((controller(line.decode("latin-1").strip()) + "\r\n").encode("latin-1"))


def udp(port):
	sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
	sock.bind(("127.0.0.1", port))
	return sock


def serial(sock, name):
	"""The serial pass-through: records each datagram; the reflector's JSON arrives on 9001 too."""
	while True:
		data = sock.recv(65536)
		record("reflector" if data.startswith(b'{"data"') else name, data)


def autoswitch(sock):
	"""The auto-switch helper: records what the program sends, answers inputSet and OnOff."""
	out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
	while True:
		data = sock.recv(65536)
		record("autoswitch", data)
		try:
			event = json.loads(data).get("event", {})
		except ValueError:
			continue
		replies = []
		if "inputSet" in event:
			ident = event["inputSet"].get("id", "")
			n = 4 if ident == "input.byod" else int(ident[6:]) - 1
			with lock:
				live = state["signals"][n]
				count = sum(state["signals"])
			replies.append({"media": {"id": ident, "state": "true" if live else "false"}})
			replies.append({"activeSignals": {"signals": count, "activeInput": n}})
		elif event.get("api", {}).get("command") == "OnOff":
			replies.append({"powerState": {"value": str(event["api"].get("value")) in ("on", "1", "true")}})
		for reply in replies:
			out.sendto(json.dumps({"event": reply}).encode(), ("127.0.0.1", 9000))


def address(database):
	"""Points the program's controller address at this machine."""
	db = sqlite3.connect(database)
	# A new database gets only the dictionary's table, as the schema writes it; the program's
	# upgrade engine creates the rest
	with open(SCHEMA) as f:
		db.execute(re.search(r"CREATE TABLE IF NOT EXISTS dictionary_system [^;]*", f.read()).group(0))
	db.execute("REPLACE INTO dictionary_system (node, value, type) VALUES (?, ?, 'string')", ("slaveswitch/ipaddress", "127.0.0.1"))
	db.commit()
	db.close()


def main():
	if "--database" in sys.argv:
		address(sys.argv[sys.argv.index("--database") + 1])
	os.makedirs(DIR, exist_ok=True)
	save()
	# One connection at a time, in the order they come, as the controller takes them
	socketserver.TCPServer.allow_reuse_address = True
	server = socketserver.TCPServer(("127.0.0.1", 23), Controller)
	for target, args in ((serial, (udp(9001), "serial1")), (serial, (udp(9002), "serial2")), (autoswitch, (udp(10000),))):
		threading.Thread(target=target, args=args, daemon=True).start()
	print("device stand-in ready", flush=True)
	server.serve_forever()


if __name__ == "__main__":
	main()
