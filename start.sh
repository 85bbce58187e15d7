#!/bin/sh
# Builds the game, starts the stand-in ad server from stubs/ on PORT (8480 unless set) and runs
# the game in MicroEmulator's 240x320 window with Ad-Server pointing at it. The server stops
# when the emulator closes.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8480}
mvn -q package -DskipTests -Dad.server="http://localhost:$PORT/"
# The emulator reads the MIDlet's settings from a file: the jar's own manifest.
(cd target && jar xf game.jar META-INF/MANIFEST.MF)
java stubs/AdServer.java "$PORT" &
server=$!
trap 'kill $server' EXIT
java -cp 'target/lib/*' org.microemu.app.Main --resizableDevice 240 320 \
    --appclasspath target/game.jar --propertiesjad target/META-INF/MANIFEST.MF WRAPPER
