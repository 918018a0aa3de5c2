#!/usr/bin/env bash
# Starts the game: the stand-in server (stubs/) on a loopback port as the HTTP proxy,
# then the MIDlet jar in MicroEmulator's window; the stand-in stops when the window closes.
set -eu
cd "$(dirname "$0")"
[ -f target/CryptRaidersMidlet.jar ] || mvn -B -q package -DskipTests
port=${PORT:-8642}
java stubs/StandInServer.java "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar" \
    org.microemu.app.Main target/CryptRaidersMidlet.jar
