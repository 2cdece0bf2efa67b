#!/usr/bin/env bash
# Starts every stand-in of stubs/servers on 127.0.0.1, then the web app in Jetty on port 8080.
# Usage: bash stubs/run.sh [pay.config]
#   default: the single-account file src/main/resources/pay.properties
#   grouped: bash stubs/run.sh src/main/resources/pay-shop.properties,src/main/resources/pay-mall.properties
set -euo pipefail
cd "$(dirname "$0")/.."
config=${1:-src/main/resources/pay.properties}
mkdir -p target/standins
javac -d target/standins stubs/servers/standin/*.java
java -cp target/standins standin.StandIns &
standins=$!
trap 'kill $standins' EXIT
mvn -B jetty:run -Dpay.config="$config"
