#!/usr/bin/env bash
# Starts the app in its host (Robolectric) against the stand-in server: see README.md, Start.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/bootstrap.sh
mvn -q -B test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false
