#!/bin/bash
# Starts the program on this machine: its properties file in /opt/zNode, then the web
# application in Jetty on port 8080. A properties file may be given instead of the shipped one.
set -e
cd "$(dirname "$0")"
PROPERTIES="${1:-src/main/config/properties.json}"

# Properties
mkdir -p /opt/zNode
cp "$PROPERTIES" /opt/zNode/properties.json

# The web application, unpacked; further arguments go to Maven (e.g. -Dznode.contextpath=/zNode)
exec mvn -q -B jetty:run "${@:2}"
