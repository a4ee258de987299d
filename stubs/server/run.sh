#!/usr/bin/env bash
# Stand-in for the app's server: builds and starts it on 127.0.0.1 (ports and accounts: settings.properties).
set -euo pipefail
exec mvn -B -q -f "$(dirname "$0")/pom.xml" compile exec:java
