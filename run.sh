#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's phone window (needs a DISPLAY; under Xvfb: DISPLAY=:1).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
exec java -cp "target/lib/microemulator-2.0.4.jar:target/classes:device" org.microemu.app.Main --usesystemclassloader --device org/microemu/device/default/keys.xml --propertiesjad GloftSPHO.jad GloftSPHO "$@"
