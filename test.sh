#!/bin/bash
# Builds the app and runs the tests with the stand-ins of stubs/ running.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start.sh up
trap 'bash stubs/start.sh down' EXIT
mvn -B test "$@"
