#!/bin/sh
# Starts the map server stand-in on 127.0.0.1 and the MIDlet in MicroEmulator (under Xvfb when
# there is no DISPLAY), with navigator.jad's properties pointed at that server.
# Usage: ./run.sh [gpsMode]   0 JSR-179 location (default), 1 Bluetooth NMEA, 2 serial NMEA
# PORT (default 8642) sets the server's port.
set -e
cd "$(dirname "$0")"
MODE=${1:-0}
PORT=${PORT:-8642}
REPO=${M2_REPO:-$HOME/.m2/repository}/org/microemu
CP=target/classes
for a in microemu-javase-swing microemu-javase microemu-midp microemu-cldc; do
    CP=$CP:$REPO/$a/2.0.4/$a-2.0.4.jar
done

mvn -q compile
sed -e "s|^Server-URL:.*|Server-URL: http://127.0.0.1:$PORT|" -e "s|^GPS-Mode:.*|GPS-Mode: $MODE|" \
    navigator.jad > target/run.jad

java -cp target/classes mapserver.MapServer "$PORT" stubs/mapserver/town.txt &
PIDS=$!
if [ -z "$DISPLAY" ]; then
    export DISPLAY=${XVFB_DISPLAY:-:99}
    Xvfb "$DISPLAY" -screen 0 640x480x24 &
    PIDS="$PIDS $!"
    echo "MicroEmulator runs on Xvfb display $DISPLAY"
fi
trap 'kill $PIDS 2>/dev/null' EXIT INT TERM
sleep 1

java -Dtrack.nmea="$PWD/stubs/tracks/drive.nmea" -Dtrack.location="$PWD/stubs/tracks/drive.txt" -cp "$CP" \
    org.microemu.app.Main --appclassloader system com.webraska.nav.midlet.MainMidlet \
    --propertiesjad target/run.jad
