#!/bin/bash
# Starts the program on this machine: its properties file in /opt/zNode, the device stand-in
# (stubs/device.py, which points the program's controller address at this machine), the device
# scripts in /opt/scripts and the OS command stand-ins first on the PATH, the device's install path
# /opt/tomcat/webapps/ROOT leading to the web application, the web terminal on port 4200, then the
# web application in Jetty on port 8080. A properties file may be given instead of the shipped one.
set -e
cd "$(dirname "$0")"
PROPERTIES="${1:-src/main/config/properties.json}"

# What the device has: the web terminal (shellinabox, with a telnet client) and ImageMagick
if ! command -v shellinaboxd >/dev/null || ! command -v telnet >/dev/null || [ ! -x /usr/bin/identify ] || [ ! -x /usr/bin/convert ]; then
	apt-get update && apt-get install -y shellinabox telnet imagemagick
fi

# Properties
mkdir -p /opt/zNode
cp "$PROPERTIES" /opt/zNode/properties.json

# The device: its stand-in, ready when the controller answers on port 23, and its scripts
python3 stubs/device.py --database /opt/zNode/znode.db &
DEVICE=$!
trap 'kill $DEVICE 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/23) 2>/dev/null; do sleep 0.2; done
mkdir -p /opt/scripts
cp -P stubs/scripts/* /opt/scripts/
export PATH="$PWD/stubs/bin:$PATH"

# The device's install path of the web application, where its default files are copied from
mkdir -p /opt/tomcat/webapps
ln -sfnT "$PWD/src/main/webapp" /opt/tomcat/webapps/ROOT

# The web terminal: /telnet a telnet session to the program's command server, / a login shell
shellinaboxd -q --disable-ssl -p 4200 -s "/telnet:nobody:nogroup:/:telnet 127.0.0.1 2323" -s /:LOGIN &
TERMINAL=$!
trap 'kill $DEVICE $TERMINAL 2>/dev/null' EXIT

# The web application, unpacked; further arguments go to Maven (e.g. -Dznode.contextpath=/zNode)
mvn -q -B jetty:run "${@:2}"
