#!/usr/bin/env bash
# Starts the stand-in proxy (not the proxy program) on target/run/plugins, which holds the built jar;
# it reads its lines from standard input (see StandInProxy).
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests -Dmdep.outputFile=target/classpath.txt package dependency:build-classpath
mkdir -p target/run/plugins
cp target/Maintenance-*.jar target/run/plugins/
exec java -cp "target/test-classes:$(cat target/classpath.txt)" standin.StandInProxy target/run/plugins
