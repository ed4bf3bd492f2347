#!/bin/bash
# Starts one program under Robolectric (the host) with the stand-ins of stubs/ running, writes
# target/start-<program>.png and prints the texts on its first screen.
#   ./start.sh flashback    the Flashback app (MainActivity)
#   ./start.sh relay        the Relay client (RelayClientActivity)
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start.sh up
trap 'bash stubs/start.sh down' EXIT
mvn -q test -Dtest=StartProgram -Dstart.program="${1:-flashback}" -Dsurefire.failIfNoSpecifiedTests=false
