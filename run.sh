#!/bin/bash
# Builds the program and starts it in MicroEmulator's window (under xvfb-run where there is no display).
# Extra arguments go to the JVM before the main class, e.g. -Duser.home=/tmp/phone
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
    -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties "$@" \
    -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --usesystemclassloader --impl org.microemu.cldc.file.FileSystem app.MapMidlet
