#!/bin/bash
# Starts the program on this machine: its properties file in /opt/zNode, the device stand-in
# (stubs/device.py, which points the program's controller address at this machine), the device
# scripts in /opt/scripts and the OS command stand-ins first on the PATH, the device's install path
# /opt/tomcat/webapps/ROOT leading to the web application, the web terminal on port 4200, then the
# web application in Jetty on port 8080, in a mount namespace of its own where the stand-ins of the
# device OS's ifconfig, hostnamectl and iw stand over those paths. A properties file may be given
# instead of the shipped one.
set -e
cd "$(dirname "$0")"
PROPERTIES="${1:-src/main/config/properties.json}"

# What the device has: the web terminal (shellinabox, with a telnet client), ImageMagick, and the
# paths of the OS tools that the stand-ins stand over
if ! command -v shellinaboxd >/dev/null || ! command -v telnet >/dev/null || [ ! -x /usr/bin/identify ] || [ ! -x /usr/bin/convert ] \
	|| ! command -v ip >/dev/null || [ ! -e /sbin/ifconfig ] || [ ! -e /sbin/iw ] || [ ! -e /usr/bin/hostnamectl ]; then
	apt-get update && apt-get install -y shellinabox telnet imagemagick iproute2 net-tools iw systemd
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

# The web application, unpacked, with the device OS's ifconfig, hostnamectl and iw; further
# arguments go to Maven (e.g. -Dznode.contextpath=/zNode)
unshare -m sh -c 'mount --bind stubs/bin/ifconfig /sbin/ifconfig && mount --bind stubs/bin/hostnamectl /usr/bin/hostnamectl \
	&& mount --bind stubs/bin/iw /sbin/iw && exec mvn -q -B jetty:run "$@"' sh "${@:2}"
