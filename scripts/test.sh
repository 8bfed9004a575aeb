#!/usr/bin/env bash
# Builds and runs the tests: bootstrap (AAR jars, aapt R.java + resources.ap_), then Maven.
# Needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/bootstrap.sh
mvn -B -ntp test "$@"
